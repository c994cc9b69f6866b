/*
 * Turns a dbt model's Jinja-templated SQL into runnable SQL by trying four sources in turn: the
 * matching manifest node's compiled code, a file under target/compiled/<project>/<path>, a render
 * through the injected DbtJinjaContext, and finally regex substitution of config, ref and source
 * expressions. Whichever strategy answers first, its result then goes through postProcess, which
 * strips known database prefixes and, when default is the only schema, default prefixes, while
 * leaving string literals and comments untouched. Problems such as unresolved references travel in
 * the CompileResult errors list instead of being thrown. A null manifest skips the manifest lookup
 * and the prefix stripping, and leaves ref and source unresolved in the regex path.
 */
package com.mivelor.server.dbt.service;

import com.mivelor.server.dbt.model.DbtManifest;
import com.mivelor.server.dbt.model.DbtNode;
import com.mivelor.server.dbt.model.DbtSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * dbt SQL 编译服务。将含 Jinja 语法的 dbt 模型 SQL 编译为可直接执行的 SQL。
 *
 * <p>编译策略按优先级：
 * <ol>
 *   <li><b>manifest compiled_code</b>：读取 manifest 节点中的编译后 SQL</li>
 *   <li><b>compiled_dir</b>：读取 target/compiled/ 目录下的产物</li>
 *   <li><b>jinjava</b>：基于 Jinjava 引擎的本地 Jinja 模板渲染</li>
 *   <li>regex fallback：使用正则表达式替换 dbt 宏（降级方案）</li>
 * </ol>
 *
 * <p>ref() / source() 解析时，以最后一个位置参数作为节点名：
 * 4 参数 {@code ref('dw','users','default','users')} 中节点名为 {@code users}。</p>
 *
 * <p>后处理：根据 manifest 中出现的 database 剥离 database 前缀；
 * 若唯一的 schema 为 default，再剥离 default 前缀。</p>
 *
 * @see DbtJinjaContext
 */
@Service
public class DbtSqlCompiler {

    private static final Logger log = LoggerFactory.getLogger(DbtSqlCompiler.class);

    // ==================== 字段与正则常量 ====================

    private final DbtJinjaContext jinjaContext;

    // 参见文件尾部 extractPositionalStrings() 工具方法
    private static final Pattern REF_PATTERN =
            Pattern.compile("\\{\\{\\s*ref\\s*\\(([^)]*)\\)\\s*\\}\\}");

    /**
     * Captures the raw text between the parentheses of a {{ source(...) }} expression; because the
     * group is [^)]*, an argument containing ')' prevents a match and the expression stays as
     * written.
     */
    private static final Pattern SOURCE_PATTERN =
            Pattern.compile("\\{\\{\\s*source\\s*\\(([^)]*)\\)\\s*\\}\\}");

    /**
     * Matches a whole {{ config(...) }} block without capturing it; a nested call such as
     * config(x=f()) fails the match, so that block is left in the SQL.
     */
    private static final Pattern CONFIG_BLOCK_PATTERN =
            Pattern.compile("\\{\\{\\s*config\\s*\\([^)]*\\)\\s*\\}\\}");

    // 用于 extractPositionalStrings：匹配 'xxx' 或 "xxx" 形式的引号字符串
    private static final Pattern QUOTED_ARG_PATTERN =
            Pattern.compile("'([^']*)'|\"([^\"]*)\"");

    public DbtSqlCompiler(DbtJinjaContext jinjaContext) {
        this.jinjaContext = jinjaContext;
    }

    // ==================== 公开 API ====================

    /**
     * 编译结果。
     *
     * @param compiledSql 编译后的 SQL
     * @param source      编译来源：manifest / compiled_dir / jinjava / regex
     * @param errors      编译过程中的错误信息（如 ref 解析失败）
     */
    public record CompileResult(String compiledSql, String source, List<String> errors) {}

    /**
     * 编译入口方法。按优先级自动选择编译策略。
     *
     * @param manifest    dbt manifest 数据（可为 null）
     * @param filePath    模型文件路径（如 module/models/stg_users.sql）
     * @param rawSql      模型原始 SQL（含 Jinja 语法）
     * @param projectRoot 项目根目录
     * @return 编译结果
     */
    public CompileResult compile(DbtManifest manifest, String filePath,
                                  String rawSql, Path projectRoot) {
        // 策略 1: 从 manifest 的 compiled_code 读取
        if (manifest != null && manifest.nodes() != null) {
            // The first node, in the map's iteration order, whose path or original file path
            // equals filePath and whose compiled code is non-empty wins; later matches are never
            // looked at.
            for (DbtNode node : manifest.nodes().values()) {
                if ((filePath.equals(node.path()) || filePath.equals(node.originalFilePath()))
                        && node.compiledCode() != null
                        && !node.compiledCode().isEmpty()) {
                    log.debug("Using compiled_code from manifest for {}", filePath);
                    // Even manifest-compiled SQL goes through postProcess, so its fully qualified
                    // names get the same prefix stripping as the other strategies.
                    return postProcess(new CompileResult(node.compiledCode(), "manifest", List.of()), manifest);
                }
            }
        }

        // 策略 2: 从 target/compiled/ 目录读取
        String projectName = manifest != null && manifest.metadata() != null
                ? (manifest.metadata().projectName() != null ? manifest.metadata().projectName() : "project")
                : "project";
        // Example: projectRoot /repo, no project name in the metadata, filePath
        // models/stg_users.sql gives /repo/target/compiled/project/models/stg_users.sql.
        Path compiledPath = projectRoot.resolve("target/compiled")
                .resolve(projectName)
                .resolve(filePath);
        if (Files.exists(compiledPath)) {
            try {
                String compiledSql = Files.readString(compiledPath);
                log.debug("Using compiled SQL from target/compiled/ for {}", filePath);
                return postProcess(new CompileResult(compiledSql, "compiled_dir", List.of()), manifest);
            } catch (IOException e) {
                // A read failure is only logged; control falls through to the Jinjava strategy
                // rather than failing the compile.
                log.warn("Failed to read compiled SQL from {}: {}", compiledPath, e.getMessage());
            }
        }

        // 策略 3: 使用 Jinjava 本地编译
        CompileResult jinjaResult = compileWithJinjava(manifest, rawSql, projectRoot);
        // A non-null result is returned even when its errors list is non-empty; only null sends
        // control on to the regex strategy.
        if (jinjaResult != null) {
            return postProcess(jinjaResult, manifest);
        }

        // 策略 4: 降级 — 正则替换编译
        return postProcess(compileWithRegex(manifest, rawSql), manifest);
    }

    // ==================== 后处理 ====================

    /**
     * 编译后 SQL 后处理：数据库前缀剥离 + 唯一 schema 为 default 时剥离 default 前缀。
     */
    private CompileResult postProcess(CompileResult result, DbtManifest manifest) {
        // Without a manifest no databases or schemas are known, so the SQL is returned exactly as
        // compiled.
        if (manifest == null) return result;

        // 收集所有节点的 database.schema
        Set<String> databases = new HashSet<>();
        Set<String> schemas = new HashSet<>();

        if (manifest.nodes() != null) {
            for (DbtNode node : manifest.nodes().values()) {
                if (node.database() != null && !node.database().isEmpty()) {
                    databases.add(node.database());
                }
                if (node.schemaName() != null && !node.schemaName().isEmpty()) {
                    // Schemas of test nodes are left out, so a schema used only by tests cannot
                    // stop the default-prefix stripping; their databases are still collected
                    // above.
                    if (!"test".equals(node.resourceType())) {
                        schemas.add(node.schemaName());
                    }
                }
            }
        }
        if (manifest.sources() != null) {
            for (DbtSource source : manifest.sources().values()) {
                if (source.database() != null && !source.database().isEmpty()) {
                    databases.add(source.database());
                }
                if (source.schemaName() != null && !source.schemaName().isEmpty()) {
                    // Sources add their schemas without any resource-type filter.
                    schemas.add(source.schemaName());
                }
            }
        }

        String sql = result.compiledSql();

        // 剥离每个 database 前缀
        for (String db : databases) {
            String backtick = "`";
            // Case-insensitive, optional backticks around the name, optional spaces around the
            // dot, and no word character right before it. Example with database dw: `DW`.users and
            // dw . orders become users and orders, while new_dw.x is kept because '_' precedes dw.
            Pattern p = Pattern.compile("(?i)(?<!\\w)" + backtick + "?" + Pattern.quote(db) + backtick + "?\\s*\\.\\s*");
            sql = replaceOutsideStringLiterals(sql, p);
        }

        // 唯一 schema 为 default 时，剥离 DEFAULT./default. 前缀
        boolean is2Level = !schemas.isEmpty() && schemas.size() == 1 && schemas.contains("default");
        // Example: schemas {default} turns default.users into users; schemas {default, staging}
        // leave every default. prefix in place.
        if (is2Level) {
            sql = replaceOutsideStringLiterals(sql, Pattern.compile(
                    "(?i)(?<!\\w)`?" + Pattern.quote("default") + "`?\\s*\\.\\s*"));
        }

        // The source label and errors list pass through unchanged; only the SQL text is replaced.
        return new CompileResult(sql, result.source(), result.errors());
    }

    // ==================== Jinjava 编译 ====================

    /**
     * 使用 {@link DbtJinjaContext} 本地渲染 Jinja 模板。
     * 渲染结果为空、仍包含未解析的 token 或渲染抛错时，
     * 一律返回 {@code null} 让上层进入 regex fallback。
     */
    private CompileResult compileWithJinjava(DbtManifest manifest, String rawSql, Path projectRoot) {
        try {
            DbtJinjaContext.RenderOutput output = jinjaContext.render(rawSql, manifest, projectRoot);
            String rendered = output.renderedSql();
            // Only the {{ marker is checked, so a render that still holds an expression counts as
            // failed, and a blank or null render does too.
            if (rendered != null && !rendered.isBlank() && !rendered.contains("{{")) {
                log.debug("Compiled SQL via Jinjava");
                // The trimmed render keeps whatever errors the Jinja context collected.
                return new CompileResult(rendered.trim(), "jinjava", output.errors());
            }
            log.debug("Jinjava output still contains unresolved tokens, falling back to regex");
        } catch (Exception e) {
            // Any exception from rendering is swallowed at debug level, so failures here are
            // visible only in debug logs.
            log.debug("Jinjava compilation failed, falling back to regex: {}", e.getMessage());
        }
        return null;
    }

    // ==================== 正则降级编译 ====================

    /**
     * 降级编译：使用正则替换去除 config 块并解析 ref/source。
     */
    private CompileResult compileWithRegex(DbtManifest manifest, String rawSql) {
        List<String> errors = new ArrayList<>();
        String compiled = rawSql;

        // 去除 config 块
        compiled = CONFIG_BLOCK_PATTERN.matcher(compiled).replaceAll("");

        // 解析 ref() / source()
        if (manifest != null) {
            // Refs are replaced before sources, and both append to the same errors list.
            compiled = replaceRefs(compiled, manifest, errors);
            compiled = replaceSources(compiled, manifest, errors);
        } else if (REF_PATTERN.matcher(compiled).find()
                || SOURCE_PATTERN.matcher(compiled).find()) {
            // With no manifest the ref and source expressions stay verbatim in the SQL and a
            // single error is recorded for all of them.
            errors.add("No manifest available; ref() and source() cannot be resolved");
        }

        // The trim also removes whitespace left at the ends where a config block was deleted.
        return new CompileResult(compiled.trim(), "regex", errors);
    }

    // ==================== ref / source 解析 ====================

    /**
     * 解析 ref()：按每个 ref(...) 参数列表里出现的最后一个字符串字面量查找模型。
     */
    private String replaceRefs(String sql, DbtManifest manifest, List<String> errors) {
        return REF_PATTERN.matcher(sql).replaceAll(match -> {
            // Example: ref('dw','users','default','users') gives [dw, users, default, users] and
            // ref('pkg','users', v='x') gives [pkg, users]; in both the model name is users.
            List<String> pos = extractPositionalStrings(match.group(1));
            if (pos.isEmpty()) {
                errors.add("ref() 参数无法解析: " + match.group());
                // The unresolved expression is written back verbatim; quoteReplacement keeps any $
                // or \ in it from being read as group references.
                return Matcher.quoteReplacement(match.group());
            }
            String modelName = pos.get(pos.size() - 1);

            if (manifest.nodes() != null) {
                for (DbtNode node : manifest.nodes().values()) {
                    // Matching uses the name alone, taking the first node in map order; the
                    // earlier positional arguments play no part.
                    if (modelName.equals(node.name())) {
                        // A node's relation name is preferred; without one the name is rebuilt as
                        // schema.alias.
                        if (node.relationName() != null) return Matcher.quoteReplacement(node.relationName());
                        String fallback = buildQualifiedName(node.database(), node.schemaName(), node.alias());
                        return Matcher.quoteReplacement(fallback);
                    }
                }
            }
            errors.add("ref('" + modelName + "') could not be resolved");
            return Matcher.quoteReplacement(match.group());
        });
    }

    /**
     * 替换 source('src','tbl') -> schema.identifier。
     */
    private String replaceSources(String sql, DbtManifest manifest, List<String> errors) {
        return SOURCE_PATTERN.matcher(sql).replaceAll(match -> {
            List<String> pos = extractPositionalStrings(match.group(1));
            // With fewer than two positional strings the expression is kept and an error recorded.
            if (pos.size() < 2) {
                errors.add("source() 参数无法解析: " + match.group());
                return Matcher.quoteReplacement(match.group());
            }
            // Unlike ref, source takes the first two positional strings; any further ones are
            // ignored.
            String sourceName = pos.get(0);
            String tableName = pos.get(1);

            if (manifest.sources() != null) {
                for (DbtSource source : manifest.sources().values()) {
                    if (sourceName.equals(source.sourceName()) && tableName.equals(source.name())) {
                        // The identifier, not the source table's name, becomes the table part,
                        // giving schema.identifier or just identifier when the schema is empty.
                        String ref = buildQualifiedName(source.database(), source.schemaName(), source.identifier());
                        return Matcher.quoteReplacement(ref);
                    }
                }
            }
            errors.add("source('" + sourceName + "', '" + tableName + "') could not be resolved");
            return Matcher.quoteReplacement(match.group());
        });
    }

    /**
     * 从参数列表中提取所有"位置字符串字面量"（过滤掉 {@code key='v'} 这类 kwarg 形式）。
     */
    private static List<String> extractPositionalStrings(String argList) {
        if (argList == null) return List.of();
        List<String> out = new ArrayList<>();
        Matcher m = QUOTED_ARG_PATTERN.matcher(argList);
        while (m.find()) {
            // 回看前一个非空白字符：若是 '='，则该字符串是 kwarg 的 value，跳过
            int k = m.start() - 1;
            while (k >= 0 && Character.isWhitespace(argList.charAt(k))) k--;
            // Example: for "'users', version='2'" the second literal is preceded by '=' after
            // skipping spaces, so only users is kept.
            if (k >= 0 && argList.charAt(k) == '=') continue;
            // Group 1 holds single-quoted content and group 2 double-quoted content; exactly one
            // is set per match.
            out.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return out;
    }

    /**
     * 只在非字符串字面量和非注释区域执行 pattern 替换，避免破坏用户文本里的 "db.name" pattern。
     */
    private static String replaceOutsideStringLiterals(String sql, Pattern pattern) {
        // Plain text is buffered in seg; at each comment or literal start the pattern is applied
        // to seg, the result flushed to out, and the protected span copied verbatim, so a match
        // can never reach into a literal or comment.
        StringBuilder out = new StringBuilder(sql.length());
        StringBuilder seg = new StringBuilder();
        final int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            // The '\0' sentinel lets the two-character checks run on the last character without
            // reading past the end.
            char next = i + 1 < n ? sql.charAt(i + 1) : '\0';
            // 行注释 -- ... \n
            if (c == '-' && next == '-') {
                out.append(pattern.matcher(seg).replaceAll(""));
                seg.setLength(0);
                int nl = sql.indexOf('\n', i);
                // A line comment includes its newline; one without a trailing newline runs to the
                // end of the SQL.
                int end = nl < 0 ? n : nl + 1;
                out.append(sql, i, end);
                i = end;
                continue;
            }
            // 块注释 /* ... */
            if (c == '/' && next == '*') {
                out.append(pattern.matcher(seg).replaceAll(""));
                seg.setLength(0);
                int close = sql.indexOf("*/", i + 2);
                // An unclosed block comment swallows the rest of the SQL, which is then copied
                // without any replacement.
                int end = close < 0 ? n : close + 2;
                out.append(sql, i, end);
                i = end;
                continue;
            }
            // 字符串字面量 '...' 或 "..."
            if (c == '\'' || c == '"') {
                out.append(pattern.matcher(seg).replaceAll(""));
                seg.setLength(0);
                char q = c;
                out.append(c);
                int j = i + 1;
                while (j < n) {
                    char cj = sql.charAt(j);
                    out.append(cj);
                    if (cj == q) {
                        // Example: in 'it''s' the doubled quote is copied as two characters and
                        // scanning continues, so the literal ends only at the final quote.
                        if (j + 1 < n && sql.charAt(j + 1) == q) {
                            // doubled quote: '' 是转义引号 → 字符串没结束
                            out.append(q);
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    j++;
                }
                // An unterminated literal leaves j at n, so the rest of the SQL is copied
                // untouched.
                i = j;
                continue;
            }
            seg.append(c);
            i++;
        }
        // The text after the last comment or literal is flushed here; with none at all this is the
        // only replacement.
        out.append(pattern.matcher(seg).replaceAll(""));
        return out.toString();
    }

    // ==================== 辅助方法 ====================

    private String buildQualifiedName(String database, String schema, String name) {
        // Example: schema analytics and name null give analytics.unknown; an empty schema gives
        // just the name.
        StringBuilder sb = new StringBuilder();
        if (schema != null && !schema.isEmpty()) {
            sb.append(schema).append(".");
        }
        sb.append(name != null ? name : "unknown");
        return sb.toString();
    }

}
