/*
 * Renders dbt model Jinja into SQL with Jinjava, resolving ref, source, var, env_var and
 * is_incremental against a project's manifest and dbt_project.yml. The constructor builds one
 * Jinjava instance and registers static functions in its global context. render strips config(...)
 * blocks, reads the project vars, puts the manifest and vars in ThreadLocals, renders, and clears
 * the ThreadLocals in a finally block. The static functions read those ThreadLocals, so they see
 * project data only while render runs on the same thread; outside a render, ref and source return
 * their placeholder text and var returns its default.
 */
package com.mivelor.server.dbt.service;

import com.hubspot.jinjava.Jinjava;
import com.hubspot.jinjava.JinjavaConfig;
import com.hubspot.jinjava.interpret.Context;
import com.hubspot.jinjava.interpret.RenderResult;
import com.hubspot.jinjava.lib.fn.ELFunctionDefinition;
import com.mivelor.server.dbt.model.DbtManifest;
import com.mivelor.server.dbt.model.DbtNode;
import com.mivelor.server.dbt.model.DbtSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * dbt Jinja 上下文构建器 — 基于 Jinjava 提供 ref/source/var/env_var/is_incremental 函数。
 * <p>
 * ref → manifest 中 relation_name 或 schema.alias
 * source → manifest 中 sources 的 schema.identifier
 * var → 从 dbt_project.yml vars 读取
 * env_var → 从 System.getenv() 读取
 * is_incremental() → 渲染编译 SQL 时返回 false（全量编译）
 */
@Component
public class DbtJinjaContext {

    private static final Logger log = LoggerFactory.getLogger(DbtJinjaContext.class);

    /**
     * Matches only a vars: key at column 0, so vars keys nested under other sections do not start
     * the block.
     */
    private static final Pattern VARS_PATTERN = Pattern.compile("^vars\\s*:");
    /**
     * An entry is an indented word key with a value on the same line; a key whose value starts on
     * the next line has nothing after the colon and does not match.
     */
    private static final Pattern VAR_ENTRY_PATTERN = Pattern.compile("^\\s+(\\w+)\\s*:\\s*(.+)");

    // 用于匹配 config 块以便在渲染前预处理
    private static final Pattern CONFIG_BLOCK_PATTERN = Pattern.compile(
            "\\{\\{\\s*config\\s*\\([^)]*\\)\\s*\\}\\}");

    /**
     * One shared instance holds the dbt functions in its global context; each render passes a
     * fresh, empty bindings map.
     */
    private final Jinjava jinjava;
    // 当前渲染的 manifest 和 vars — 通过 ThreadLocal 传递（fnRef/fnSource/fnVar 为 static 方法，
    // 在 render() 中设定后由它们读取）
    private static final ThreadLocal<DbtManifest> CURRENT_MANIFEST = new ThreadLocal<>();
    /**
     * Being per thread, these let concurrent render calls on different threads each see only their
     * own manifest and vars.
     */
    private static final ThreadLocal<Map<String, String>> CURRENT_VARS = new ThreadLocal<>();

    public DbtJinjaContext() {
        JinjavaConfig config = JinjavaConfig.newBuilder()
                .withFailOnUnknownTokens(false) // 未知 token 不报错
                .build();
        this.jinjava = new Jinjava(config);
        // Must finish before any render, since templates look these functions up by name in the
        // global context.
        registerDbtFunctions();
    }

    private void registerDbtFunctions() {
        Context ctx = jinjava.getGlobalContext();
        try {
            // Each definition binds a template name to a public static method by name and
            // parameter types. If a signature here ever stops matching a method below and
            // registration throws, the catch only logs it, and functions after the failing one
            // stay unregistered.
            ctx.registerFunction(new ELFunctionDefinition(
                    "", "ref", DbtJinjaContext.class, "fnRef", String[].class));
            ctx.registerFunction(new ELFunctionDefinition(
                    "", "source", DbtJinjaContext.class, "fnSource", String.class, String.class));
            ctx.registerFunction(new ELFunctionDefinition(
                    "", "var", DbtJinjaContext.class, "fnVar", String.class, Object[].class));
            ctx.registerFunction(new ELFunctionDefinition(
                    "", "env_var", DbtJinjaContext.class, "fnEnvVar", String.class, Object[].class));
            ctx.registerFunction(new ELFunctionDefinition(
                    "", "is_incremental", DbtJinjaContext.class, "fnIsIncremental"));
        } catch (Exception e) {
            log.error("注册 dbt Jinja 函数失败，Jinjava 兜底将退化：{}", e.getMessage());
        }
    }

    /**
     * 渲染 Jinja 模板。
     *
     * @param rawSql      raw SQL 中的 Jinja 模板
     * @param manifest    当前项目 manifest
     * @param projectRoot 项目路径（用于读取 dbt_project.yml vars）
     * @return 渲染后的 SQL 及错误信息
     */
    public RenderOutput render(String rawSql, DbtManifest manifest, Path projectRoot) {
        // Vars are read from disk on every call. The config pattern's [^)]* stops at the first
        // closing parenthesis, so a config(...) block containing a nested call or a ) inside a
        // string is not removed and is left to Jinjava.
        Map<String, String> vars = parseProjectVars(projectRoot);

        // 预处理：移除 config 块
        String prepared = CONFIG_BLOCK_PATTERN.matcher(rawSql).replaceAll("");

        // Set just before rendering and removed in finally, so a pooled thread never carries one
        // project's manifest into a later render, even when rendering throws.
        CURRENT_MANIFEST.set(manifest);
        CURRENT_VARS.set(vars);
        try {
            RenderResult result = jinjava.renderForResult(prepared, new HashMap<>());
            List<String> errors = new ArrayList<>();
            if (result.getErrors() != null) {
                // Each Jinjava error becomes the text "SEVERITY: message"; errors do not stop the
                // call, and the output is returned with them.
                result.getErrors().forEach(err ->
                        errors.add(err.getSeverity() + ": " + err.getMessage()));
            }
            return new RenderOutput(result.getOutput(), errors);
        } finally {
            CURRENT_MANIFEST.remove();
            CURRENT_VARS.remove();
        }
    }

    // ========== 自定义函数 ==========

    public static String fnRef(String... names) {
        // ref() with no arguments renders as an empty string.
        if (names == null || names.length == 0) return "";

        // {{ ref('model_name') }} → ["model_name"] → 最后一个元素
        // {{ ref('pkg', 'model') }} → ["pkg", "model"] → 取最后一个
        String modelName = names[names.length - 1];

        // Without a manifest the call is written back as ref text, so the output still shows which
        // model was referenced.
        DbtManifest manifest = CURRENT_MANIFEST.get();
        if (manifest == null || manifest.nodes() == null) {
            return "{{ ref('" + modelName + "') }}";
        }

        // The first node whose name matches wins, in the map's iteration order, whatever its
        // package; ref('pkg', 'm') therefore matches any node named m.
        for (DbtNode node : manifest.nodes().values()) {
            if (modelName.equals(node.name())) {
                if (node.relationName() != null) {
                    return node.relationName();
                }
                // Without relation_name the result is schema.alias, for example analytics.orders.
                return buildQualifiedName(node.database(), node.schemaName(), node.alias());
            }
        }

        // 未解析到，返回原始 ref 占位符
        return "{{ ref('" + modelName + "') }}";
    }

    public static String fnSource(String sourceName, String tableName) {
        DbtManifest manifest = CURRENT_MANIFEST.get();

        if (manifest != null && manifest.sources() != null) {
            for (DbtSource src : manifest.sources().values()) {
                // A source matches only when both its source name and its table name are equal to
                // the arguments; the result is schema.identifier.
                if (sourceName.equals(src.sourceName()) && tableName.equals(src.name())) {
                    return buildQualifiedName(src.database(), src.schemaName(), src.identifier());
                }
            }
        }

        return "{{ source('" + sourceName + "', '" + tableName + "') }}";
    }

    public static String fnVar(String key, Object... rest) {
        Map<String, String> vars = CURRENT_VARS.get();
        // The default is turned into a string, and a missing default becomes ""; var('start',
        // 2020) with no such project var yields "2020".
        String defaultValue = (rest != null && rest.length > 0 && rest[0] != null)
                ? rest[0].toString() : "";
        if (vars == null) return defaultValue;
        // Project vars always win over the default given in the call.
        return vars.getOrDefault(key, defaultValue);
    }

    public static String fnEnvVar(String key, Object... rest) {
        String defaultValue = (rest != null && rest.length > 0 && rest[0] != null)
                ? rest[0].toString() : "";
        // Reads the server process environment, so templates see the variables the server was
        // started with.
        String value = System.getenv(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Always false, so branches guarded by is_incremental() are left out of the rendered SQL.
     */
    public static boolean fnIsIncremental() {
        // 渲染编译 SQL 时视为全量编译
        return false;
    }

    // ========== 辅助方法 ==========

    private static String buildQualifiedName(String database, String schema, String name) {
        // Only schema and name are joined; a null or empty schema gives just the name, and a null
        // name becomes "unknown".
        StringBuilder sb = new StringBuilder();
        if (schema != null && !schema.isEmpty()) {
            sb.append(schema).append(".");
        }
        sb.append(name != null ? name : "unknown");
        return sb.toString();
    }

    private Map<String, String> parseProjectVars(Path projectRoot) {
        Map<String, String> vars = new HashMap<>();
        // A missing file gives an empty map, so every var() call falls back to its default.
        Path dbtProjectYml = projectRoot.resolve("dbt_project.yml");
        if (!Files.exists(dbtProjectYml)) {
            return vars;
        }

        // 简单 YAML 解析：逐行读取 vars 块下的 key-value
        try (BufferedReader reader = Files.newBufferedReader(dbtProjectYml)) {
            boolean inVars = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (VARS_PATTERN.matcher(line).find()) {
                    inVars = true;
                    continue;
                }
                if (inVars) {
                    // dbt_project.yml 的 vars 部分
                    if (line.startsWith(" ") || line.startsWith("\t") || line.isBlank()) {
                        Matcher m = VAR_ENTRY_PATTERN.matcher(line);
                        if (m.find()) {
                            // Example: name: "orders" becomes orders; a value with unbalanced
                            // quotes is kept as written.
                            String value = m.group(2).trim();
                            // 去掉引号
                            if (value.length() >= 2
                                    && ((value.startsWith("'") && value.endsWith("'"))
                                    || (value.startsWith("\"") && value.endsWith("\"")))) {
                                value = value.substring(1, value.length() - 1);
                            }
                            // A key that appears twice keeps its later value.
                            vars.put(m.group(1), value);
                        }
                    } else {
                        break; // vars 块结束
                    }
                }
            }
        } catch (IOException e) {
            // On a read error the vars collected up to that point are still returned.
            log.warn("Failed to parse dbt_project.yml vars: {}", e.getMessage());
        }
        return vars;
    }

    /**
     * 渲染输出，包含渲染后的 SQL 和错误信息。
     */
    public record RenderOutput(String renderedSql, List<String> errors) {}
}
