/*
 * Builds the syntax-rule text added to the LLM prompt from the packs held by SyntaxPackLoader.
 * buildCapabilityIndex gives one fixed paragraph naming every loaded pack id.
 * buildActivePackSection calls resolveActivePackIds to pick packs in two ways: a pack is picked
 * when its column-type pattern matches a type in the context's known table schemas, or when one of
 * its intent keywords occurs in the lowercased goal. It then renders each picked pack with
 * renderPack. Rendering keeps only error-level constraints, drops those owned by a sub-topic whose
 * trigger keywords are absent from the goal, and caps each pack at MAX_CONSTRAINTS_PER_PACK.
 */
package com.mivelor.server.agent.core.syntax;

import com.mivelor.server.agent.core.AgentContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Main-agent 侧语法包组装器。
 *
 * 激活判定（任一命中即激活）：
 *   - <strong>列类型</strong>命中 pack 的 columnTypeRegex；
 *   - 或 <strong>意图关键词</strong>命中 intentKeywords。
 *
 * 注入内容：pack 的 session_flags + hard_constraints；对带 idPrefix 的
 * sub_topic，仅当其 trigger_keywords 命中意图时才一并注入自己的约束。
 */
@Component
public class SyntaxPackComposer {

    private static final Logger log = LoggerFactory.getLogger(SyntaxPackComposer.class);

    /** 单次注入的约束条数上限（超出部分不注入并打点） */
    private static final int MAX_CONSTRAINTS_PER_PACK = 12;

    /**
     * Sole data source: pack lookups, pack order and compiled column-type patterns all come from
     * the loader.
     */
    private final SyntaxPackLoader loader;

    public SyntaxPackComposer(SyntaxPackLoader loader) {
        this.loader = loader;
    }

    /**
     * Level-1 能力索引（空 packs 时返回空串）。固定短文本，
     * 让 LLM 知道有这些参考包以及无规则时的行为。
     */
    public String buildCapabilityIndex() {
        // With no packs loaded the index is left out entirely, so the prompt never mentions rules
        // that could not be injected.
        if (loader.isEmpty()) {
            return "";
        }
        // Pack ids come from the loader's insertion-ordered map, so packs a and b loaded in that
        // order yield "a / b".
        return "### MaxCompute advanced syntax\n"
                + "Exact rules for " + String.join(" / ", loader.getPacks().keySet())
                + " are backend-injected on match. Need one but see no rules block? Say so — do not guess.\n";
    }

    /**
     * Level-2 激活注入（空 packs 或无激活时返回空串）。
     */
    public String buildActivePackSection(AgentContext context) {
        // resolveActivePackIds already returns an empty list for a null context or an empty
        // loader, so the empty-string return below covers both cases.
        List<String> hits = resolveActivePackIds(context);
        if (hits.isEmpty()) {
            return "";
        }
        // Computed once and passed to every renderPack call, so sub-topic checks see the same
        // lowercased goal that was used for activation.
        String intentText = intentText(context);
        StringBuilder sb = new StringBuilder();
        for (String packId : hits) {
            SyntaxPack pack = loader.getPack(packId);
            // Skips any id the loader does not resolve to a pack.
            if (pack == null) continue;
            String rendered = renderPack(pack, intentText);
            // A pack whose constraints are all filtered out renders empty and adds nothing, not
            // even its header.
            if (!rendered.isEmpty()) {
                sb.append(rendered);
            }
        }
        String out = sb.toString();
        // Logs only when something was injected, keeping debug output quiet on turns with no
        // rendered pack.
        if (!out.isEmpty()) {
            log.debug("[SyntaxPackComposer] active packs={} rendered={} chars", hits, out.length());
        }
        return out;
    }

    /**
     * 返回本轮应激活的 packId 列表（命中任一信号：列类型 regex / 意图关键词）。
     * 顺序跟 {@link SyntaxPackLoader#getPacks()} 一致，保证渲染稳定。
     */
    public List<String> resolveActivePackIds(AgentContext context) {
        if (loader.isEmpty() || context == null) {
            return List.of();
        }
        String intent = intentText(context);
        Set<String> columnTypes = collectColumnTypes(context);
        List<String> hits = new ArrayList<>();
        for (Map.Entry<String, SyntaxPack> e : loader.getPacks().entrySet()) {
            String packId = e.getKey();
            SyntaxPack pack = e.getValue();
            // Both signals are evaluated for every pack and either one alone activates it; for
            // example, a goal containing a pack keyword activates that pack even when no table
            // schema is known.
            boolean hitByType = matchesColumnType(packId, columnTypes);
            boolean hitByIntent = matchesIntent(pack, intent);
            if (hitByType || hitByIntent) {
                hits.add(packId);
            }
        }
        return hits;
    }

    /**
     * Uses find() rather than matches(), so a pattern such as ARRAY also hits a column type such
     * as ARRAY<STRING>.
     */
    private boolean matchesColumnType(String packId, Set<String> columnTypes) {
        Pattern p = loader.getColumnTypePattern(packId);
        // A pack with no compiled pattern (none configured, or it failed to compile in the loader)
        // can only activate through intent keywords.
        if (p == null || columnTypes.isEmpty()) {
            return false;
        }
        for (String type : columnTypes) {
            if (p.matcher(type).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects the goal already lowercased by intentText; each keyword is lowercased here, so
     * matching is case-insensitive substring containment, not word matching: keyword "map" also
     * hits "bitmap".
     */
    private boolean matchesIntent(SyntaxPack pack, String intentLower) {
        if (intentLower.isEmpty() || pack.getTriggers() == null) {
            return false;
        }
        for (String kw : pack.getTriggers().getIntentKeywords()) {
            // Null and blank keywords are skipped, so a blank entry cannot activate the pack for
            // every goal.
            if (kw != null && !kw.isBlank() && intentLower.contains(kw.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the distinct column type strings (the values of each schema's column map) across
     * all known tables; the set drops duplicates, so a type shared by many columns is tested once
     * per pattern.
     */
    private Set<String> collectColumnTypes(AgentContext context) {
        Map<String, AgentContext.TableSchema> schemas = context.getKnownTableSchemas();
        if (schemas == null || schemas.isEmpty()) {
            return Set.of();
        }
        Set<String> types = new LinkedHashSet<>();
        for (AgentContext.TableSchema schema : schemas.values()) {
            if (schema != null && schema.getColumns() != null) {
                types.addAll(schema.getColumns().values());
            }
        }
        return types;
    }

    /**
     * The goal is the only intent signal; a null context or a null goal yields an empty string,
     * which turns off both keyword and sub-topic matching.
     */
    private String intentText(AgentContext context) {
        if (context == null) return "";
        String goal = context.getGoal();
        return goal == null ? "" : goal.toLowerCase(Locale.ROOT);
    }

    /**
     * 渲染单个 pack 的注入文本。仅注入 error 级别硬约束；带 idPrefix 的
     * sub_topic 下的约束，仅当其 trigger_keywords 对意图命中时才注入。
     */
    String renderPack(SyntaxPack pack, String intentLower) {
        // Constraints are walked in pack order, so when the cap is reached the earliest eligible
        // constraints in the pack are the ones kept.
        List<SyntaxPack.Constraint> selected = new ArrayList<>();
        for (SyntaxPack.Constraint c : pack.getConstraints()) {
            // Non-error constraints are never injected, whatever their sub-topic.
            if (!c.isError()) {
                continue;
            }
            if (!isAllowedBySubTopic(pack, c, intentLower)) {
                continue;
            }
            selected.add(c);
            // Stops at the cap; for example, with 15 eligible error constraints only the first 12
            // are selected and the rest are not examined.
            if (selected.size() >= MAX_CONSTRAINTS_PER_PACK) {
                log.debug("[SyntaxPackComposer] pack {} 命中约束超过 {} 条，已截断",
                        pack.getPackId(), MAX_CONSTRAINTS_PER_PACK);
                break;
            }
        }
        // The header and session flags depend on at least one constraint surviving: a pack with
        // flags but no selected constraint contributes nothing.
        if (selected.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // The leading newline separates this section from the previous pack's last line when
        // several packs are concatenated.
        sb.append("\n### Syntax pack: ").append(pack.getPackId());
        if (pack.getTitle() != null) {
            sb.append(" — ").append(pack.getTitle());
        }
        sb.append("\n");

        // session_flags 前置注入
        List<SyntaxPack.SessionFlag> flags = pack.getSessionFlags();
        // Flags are listed before the constraints; requiredWhen, when present, follows a dash to
        // state when the flag applies.
        if (!flags.isEmpty()) {
            sb.append("**Required session flags** (prepend to the statement, they are not optional):\n");
            for (SyntaxPack.SessionFlag f : flags) {
                sb.append("- `").append(f.toStatement()).append("`");
                if (f.getRequiredWhen() != null) {
                    sb.append(" — ").append(f.getRequiredWhen());
                }
                sb.append("\n");
            }
        }
        sb.append("**Hard constraints** (violating these fails at ODPS, not lint):\n");
        // Numbering restarts at 1 for each pack and counts only selected constraints, so the
        // numbers are not constraint ids.
        int i = 1;
        for (SyntaxPack.Constraint c : selected) {
            sb.append(i++).append(". ").append(c.getText()).append("\n");
            if (c.getBad() != null) {
                // Bad and good snippets pass through oneLine so that a multi-line example fits
                // inside single backticks on one line.
                sb.append("   ❌ `").append(oneLine(c.getBad())).append("`\n");
            }
            if (c.getGood() != null) {
                sb.append("   ✅ `").append(oneLine(c.getGood())).append("`\n");
            }
        }
        return sb.toString();
    }

    /**
     * 判定约束是否该注入：约束 id 匹配某 sub_topic 的 idPrefix 时，
     * 仅当该 sub_topic 的 trigger_keywords 命中意图才注入；其它约束一律注入。
     */
    private boolean isAllowedBySubTopic(SyntaxPack pack, SyntaxPack.Constraint c, String intentLower) {
        SyntaxPack.SubTopic owner = ownerSubTopic(pack, c);
        if (owner == null) {
            return true;
        }
        return subTopicTriggered(owner, intentLower);
    }

    /**
     * The first matching sub-topic in list order wins, so with prefixes "A" and "AB" a constraint
     * "AB1" belongs to "A". A constraint with no id or no matching prefix has no owner and is
     * allowed.
     */
    private SyntaxPack.SubTopic ownerSubTopic(SyntaxPack pack, SyntaxPack.Constraint c) {
        if (c.getId() == null) return null;
        for (SyntaxPack.SubTopic st : pack.getSubTopics()) {
            String prefix = st.getIdPrefix();
            if (prefix != null && !prefix.isBlank() && c.getId().startsWith(prefix)) {
                return st;
            }
        }
        return null;
    }

    private boolean subTopicTriggered(SyntaxPack.SubTopic st, String intentLower) {
        // With no goal text, every sub-topic-owned constraint is withheld, while unowned
        // constraints still go in.
        if (intentLower.isEmpty()) return false;
        for (String kw : st.getTriggerKeywords()) {
            if (kw != null && !kw.isBlank() && intentLower.contains(kw.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private String oneLine(String s) {
        // Removes CR, turns each LF into a space, then squeezes whitespace runs: "a\r\n  b"
        // becomes "a\n  b", then "a   b", then "a b".
        return s.replace("\r", "").replace("\n", " ").replaceAll("\\s{2,}", " ").trim();
    }
}
