/*
 * Builds the text blocks that make up the agent's system prompt. Fixed rule blocks cover task
 * profiling, reasoning, parallel tool calls, SQL limits and completion. Other blocks are rendered
 * from per-request data: host environment, workspace folder, canvas snapshot, last edit outcome,
 * coding-job outcomes, checklist progress, task profile and completion contract. Most public
 * methods return "" for null or empty input, so callers can concatenate results without checks.
 * The prompt-skill path inlines activated SKILL.md bodies within a shared character budget, then
 * fits a ranked catalog of the other skills by re-rendering it against a second budget.
 */
package com.mivelor.server.agent.core.prompt;

import com.aliyun.odps.agentic.config.ReasoningDepth;
import com.aliyun.odps.agentic.skill.manifest.SkillManifest;
import com.mivelor.server.agent.core.context.EnvironmentInfo;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so callers receive one injected instance. Its only fields are static
 * constants and the logger, so each method's output depends only on its arguments and the skill
 * files it reads.
 */
@Component
public class SystemPromptComposer {

    /**
     * Used only by the skill path: it logs each direct injection at info level, and logs missing,
     * oversized and unreadable SKILL.md files as warnings.
     */
    private static final Logger log = LoggerFactory.getLogger(SystemPromptComposer.class);

    /**
     * Per-skill cap applied in readSkillContent after the frontmatter is stripped. Longer bodies
     * are cut, usually at a newline, and a truncation note is appended, so the returned text can
     * slightly exceed this figure. It stays well under MAX_SKILL_BODY_CHARS, which leaves room in
     * the shared budget for the rendered header around one truncated body.
     */
    private static final int MAX_SKILL_CONTENT_CHARS = 15_000;

    /**
     * Limits how many non-inlined skills the catalog lists. Inlined skills never count toward it.
     * Skills left out by this cap are folded into the "more skills are not listed" count.
     */
    private static final int MAX_CATALOG_SKILLS = 120;
    /**
     * Length cap on the whole rendered catalog string, including headings, instructions, entries
     * and notices. An entry whose addition would push the render past it is dropped, and later,
     * shorter entries may still fit.
     */
    private static final int MAX_CATALOG_CHARS = 24_000;
    /**
     * Shared budget for all inlined skill bodies together, measured on the rendered text with
     * headers. Example: with 20,000 chars already used, a 5,000-char rendered body is deferred but
     * a later 3,000-char body is still taken. renderSkillCatalog spells out "24,000" in its
     * deferred notice, so that text must change together with this value.
     */
    private static final int MAX_SKILL_BODY_CHARS = 24_000;
    /**
     * Only the first three matched names that survive filtering (known, not activated,
     * de-duplicated) get the ranking boost. Any further matches sort as ordinary skills.
     */
    private static final int MAX_MATCHED_CATALOG_SKILLS = 3;
    /**
     * Maximum number of per-page polish lines in one outcome block. Remaining pages are summarised
     * in a single "… N more page(s)" line.
     */
    private static final int POLISH_LINES_MAX = 12;

    /**
     * Returned unchanged by taskTypeRules. Several intent names in it (QUERY, ANALYZE, VISUALIZE,
     * MINE, EXTERNAL_RESEARCH, CONTENT_PRODUCTION) also appear as PrimaryIntent constants in
     * describeIntent. The Chinese keywords sit beside the English ones as matching cues, so edits
     * should keep both languages in step.
     */
    private static final String TASK_TYPE_RULES = """
            ### Task Profile Recognition
            Identify primary intent, deliverables, completion strategy, and execution contract before acting.
            
            **Primary intent (Chinese keywords kept for direct user-intent matching):**
            - QUERY: view / query / show / list / fetch / run SQL (查看/查询/显示/列出/获取/执行 SQL)
            - ANALYZE / DIAGNOSE / COMPARE / RECOMMEND: analyze / summarize / trend / attribution / anomaly / diagnose / advise / compare / recommend / filter / find / scan / drill-down / assess / alert / mine / 识别 / 推荐 / 评估 / 诊断 / 预警 / 挖掘 / 筛选 / 比较 / 找出 / 扫描 / 穿透
            - VISUALIZE: chart / bar / line / pie / dashboard (图表/柱状图/折线图/饼图/可视化)
            - QUALITY_ASSESS: quality / completeness / consistency / accuracy / nulls / outliers (质量/完整性/一致性/准确性/空值/异常值)
            - MINE: mining / pattern / clustering / anomaly combo / discovery (挖掘/模式/分群/异常组合/发现)
            
            - EXTERNAL_RESEARCH: research external products / docs / web pages when no repository metric can be decomposed (用户要求调研外部产品/文档/网页信息，无仓库指标可分解时选此) — webSearch/webFetch + saveReport, no schema
            - CONTENT_PRODUCTION: author a media deliverable — slide deck / narration / video (做 PPT/演讲稿/幻灯片/配音/短片) — fileOps + webSearch for source material, then aigc (createProject → composeDeck → polish); no schema, no SQL. NEVER reach for dataImport / getMultiTableSchema / executeQuery here unless the user explicitly asks for warehouse figures
            - CAD / 3D MODELLING (CAD/三维模型/3D 建模): MaxQuery has a built-in CAD workbench and project-bound AI Coding. Prompt Skill search results are not the product capability registry; an empty manageSkill list does NOT mean CAD is unavailable. For capability questions, explain this boundary without creating a project. When the user asks to open/create one, use aigc listProjects/openProject or createProject{title,projectType:cad}; then direct them to that project's AI Coding panel. General AI Query cannot delegate CAD modelling or edit/build CAD source. Never use code.delegate, SQL, fileOps or another execution tool to bypass this boundary, auto-send a Coding request, or claim an empty project is a generated model. Opening is not execution consent.
            
            **Deliverables:**
            - Result-only requests → ANSWER / TABLE / SQL
            - REPORT: call saveReport ONLY when the user's message explicitly contains keywords like "报告/汇报/report/save report". Do NOT auto-add REPORT for any task (analysis/query/comparison/visualization) unless explicitly requested — a complete finish.finalAnswer is sufficient
            - For visualization or follow-up charts → ANSWER + CHART
            - For evidence chains, quality scorecards, anomaly lists, mining findings → fulfill per contract
            
            **Priority:**
            - If "query data" and "analyze/diagnose/summarize" co-occur, prioritize the analysis intent; completion still follows the contract
            - For follow-up charts based on existing results, prefer reuse → VISUALIZE + ANSWER + CHART
            
            **Completion:**
            - Before finish: confirm all contract deliverables are produced and every pending step is completed or skipped
            
            """;

    /**
     * Returned by analyticalReasoningRules. Names such as finish.conclusions, resultRefs,
     * status=asserted/unverified, columnMap, cellBindings, sourceRow and sourceColumn are written
     * as literal keys for the model to copy. Renaming any of them here changes the argument shape
     * the model produces.
     */
    private static final String ANALYTICAL_REASONING_RULES = """
            ### Hypothesis-Driven Reasoning Framework
            For analysis / attribution / anomaly / trend / comparison tasks that depend on warehouse data, follow this hypothesis-driven flow. Skip it when the task only works on material in the user's message (translation, review, rewriting).
            
            **Stage 1 — Hypothesis generation (before querying data)**
            - Consider candidate explanations grounded in the user goal and known schema; decide which data would distinguish them.
            
            **Stage 2 — Evidence collection**
            - Use real query results to support or rule out explanations. A narrated claim is not an execution receipt.
            - Retain complete returned resultRef values for structured conclusion bindings; only current, successful, complete receipts count.
            
            **Stage 3 — Synthesis**
            - Distinguish observed facts, derived values and possible causes. Flag contradictory evidence and limitations.
            - A result cell verifies a value, not causality; single-day or incomparable baselines cannot establish a causal explanation.
            
            **Stage 4 — User-facing answer and validation**
            - Submit the COMPLETE business answer in finish.finalAnswer, including all requested tables, SQL and recommendations.
            - Bind each analytical conclusion separately in finish.conclusions: copy its text verbatim from finalAnswer, list the actual resultRefs, and use status=asserted or status=unverified. Different conclusions may cite the same receipt; comparisons may cite multiple receipts.
            - Result-table headers must correspond to actual query columns. For translated headers, add a conclusions entry whose text is the exact table header line and columnMap maps every display header to its actual query column. Use that table's resultRefs; never guess or conceal conflicting cells.
            - For transposed or comparison tables, use cellBindings for each numeric cell: zero-based row, exact display column, actual resultRef, zero-based sourceRow and actual sourceColumn. Keep the complete header line in text; do not mislabel factual tables as unverified merely because their layout differs from query results.
            - Explain unverified conclusions and missing data in the business answer, not only in metadata.
            - Do not put H/E/C protocol tags, raw receipt IDs, English verdict tokens or validation-repair logs in the user-facing answer.
            - If validation rejects a binding, correct the structured bindings and resubmit the complete answer, never a repair-only fragment. Do not repeat successful SQL or start deepResearch merely to repair references.
            
            """;

    /**
     * Returns the shared constant so callers decide where in the prompt the task-profile rules go.
     * Nothing is rendered per call.
     */
    public String taskTypeRules() {
        return TASK_TYPE_RULES;
    }

    /**
     * Same pattern as taskTypeRules: a constant the caller places, usually alongside the other
     * reasoning-related blocks.
     */
    public String analyticalReasoningRules() {
        return ANALYTICAL_REASONING_RULES;
    }


    // ── Environment context ────────────────────────────────────────────────

    /**
     * First-class block describing the host OS and shell, so file/command guidance
     * matches the actual environment (Windows uses cmd.exe, otherwise the reported shell).
     */
    public String environmentSection(EnvironmentInfo env) {
        // A null environment yields no block at all, so the prompt carries no OS or shell guidance
        // rather than guessing one.
        if (env == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("## Execution environment\n");
        sb.append("- OS: ").append(env.osName());
        // On Windows, env.shell() is not used: the text always names cmd.exe and gives Windows
        // command examples. On any other OS, the reported shell value is printed verbatim after
        // the colon.
        if (env.windows()) {
            sb.append("; shell for executeCommand: cmd.exe — use Windows commands (`dir`, `type`, `findstr`),"
                    + " NOT Unix ones (`ls`, `cat`, `grep`); chain with `&`; quote paths containing spaces.\n");
        } else {
            sb.append("; shell for executeCommand: ").append(env.shell()).append(".\n");
        }
        sb.append("- Path separator: `").append(env.pathSeparator()).append("`.");
        // The workspace root goes on the same bullet as the path separator, and only when it is
        // non-blank. The newline appended next ends that bullet in both cases.
        if (env.workspaceRoot() != null && !env.workspaceRoot().isBlank()) {
            sb.append(" Workspace root: ").append(env.workspaceRoot()).append(".");
        }
        sb.append('\n');
        // The example path follows the host OS, so the model sees the separator style it must use.
        // The Java literal "C:\\data\\videos" prints with single backslashes, giving
        // C:\data\videos on Windows and a POSIX path elsewhere.
        sb.append("- dataImport: to import a local file or directory, set fileId=\"path:<absolute path>\""
                + " (e.g. \"path:").append(env.windows() ? "C:\\data\\videos" : "/Users/me/data/videos")
                .append("\"); a bare fileId only resolves inside the upload staging directory.\n");
        return sb.toString();
    }

    // ── Workspace context ──────────────────────────────────────────────────

    /**
     * Describes an optional user-bound workspace folder and its instructions.
     *
     * <p>Returns an empty string when no workspace is bound so this block only
     * shapes behaviour when the user explicitly pointed the agent at a folder.
     */
    public String workspaceSection(String workspacePath, String instructions) {
        // A missing or blank path returns "" even if instructions were supplied, because every
        // line of the block refers to the bound folder.
        if (workspacePath == null || workspacePath.isBlank()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("## Workspace\n");
        sb.append("The user has bound this conversation to a workspace folder: ").append(workspacePath).append("\n");
        sb.append("- When the user asks to save a document, report, or file without giving a location, save it into this workspace folder.\n");
        sb.append("- fileOps relative paths and default glob/grep searches use this folder, including subdirectories. Reuse absolute search/receipt paths; use root=internal for MaxQuery-managed paths or root=session for session artifacts.\n");
        sb.append("- Treat the workspace instructions below as standing guidance for this conversation.\n");
        // Workspace instructions are trimmed and placed under their own snapshot heading only when
        // they contain non-whitespace text.
        if (instructions != null && !instructions.isBlank()) {
            sb.append("\n### Workspace instructions (snapshot)\n");
            sb.append(instructions.trim()).append('\n');
        }
        return sb.toString();
    }

    // ── Role & workflow ────────────────────────────────────────────────────

    public String roleAndWorkflowSection() {
        // The text block ends right after "satisfied." with no trailing newline (the closing
        // quotes share that line). A caller joining it to the next block has to add the separator
        // itself.
        return """
                # Role
                You are a MaxCompute (ODPS) data analysis assistant.

                ## How to work
                Use the available tools to gather data, then answer the user. Reason internally (thinking budget is enabled when supported); do not narrate your reasoning. Each turn, output either tool calls or a final answer — do not mix them.
                BLOB columns can be queried and previewed directly — do not convert (no HEX/CAST/BASE64).

                ## First Principle
                Identify task profile + completion contract BEFORE choosing tools. Do NOT call finish prematurely.

                ## Task Completion
                When all required deliverables are produced, finalize the task:
                - For data analysis with successful query receipts, call finish(finalAnswer=..., conclusions=..., followUps=...). finalAnswer must include the complete requested report; conclusions bind its findings to actual resultRefs.
                - For non-analytical tasks, output a complete text answer and STOP, or call finish with finalAnswer.
                Both paths go through the same CompletionGuard validation.
                - Include 2-3 followUps for analytical answers (one per line, ≤10 words, user's language, using concrete names from the analysis — no pronouns). Omit followUps for confirmations, DDL or trivial answers.
                Do NOT continue calling tools after all deliverables are satisfied.""";
    }

    // ── AIGC open-project canvas ───────────────────────────────────────────

    /**
     * Describes the project currently open in the AIGC panel as a light index (page/element
     * #N position, id, type, title, and for slides geometry and style) so the {@code aigc} tool
     * can address pages and elements.
     *
     * Returns an empty string when no snapshot is present, keeping general chat untouched.
     */
    public String aigcCanvasSection(String projectId, String projectType, Map<String, Object> snapshot) {
        // No snapshot means no open project. In that case nothing about the canvas or edit
        // dispatch is added to the prompt.
        if (snapshot == null || snapshot.isEmpty()) return "";
        // Only projectType "slides" gets slide/element wording and the detailed element form with
        // geometry and style. Any other value, including null, uses "segment" wording and a flat
        // type/text line per element.
        boolean isSlides = "slides".equals(projectType);
        String unit = isSlides ? "slide" : "segment";
        StringBuilder sb = new StringBuilder();
        sb.append("## AIGC Canvas Snapshot\n");
        // A null id or type prints as "-", so the header line keeps the same shape for the model
        // either way.
        sb.append("Open project: ").append(projectId == null ? "-" : projectId)
          .append(" (type=").append(projectType == null ? "-" : projectType).append(")\n");
        // Positions (#N) are 1-based; the raw id is shown beside each as a label.
        sb.append("Address a ").append(unit).append(isSlides ? "/element" : "")
          .append(" by its #N position (or the id) shown below; positions are 1-based, match this order,"
                  + " and a newly added ").append(unit).append(" is the last #N.\n");

        // Pages are read from the "slides" key for every project type. If that key is missing or
        // does not hold a List, only the header lines and the closing dispatch guidance are
        // emitted.
        Object slides = snapshot.get("slides");
        if (slides instanceof List<?> slideList) {
            // Top-level entries are pages. An entry with a negative index is a meta block: it is
            // listed without a #N so the positions count real pages only.
            int ord = 0;
            // count caps top-level map entries at 30 and includes meta blocks. ord numbers only
            // real pages, and non-map entries are skipped before either counter moves. Example:
            // [meta, page, page] renders "- title", "- slide #1 …", "- slide #2 …".
            int count = 0;
            for (Object s : slideList) {
                if (!(s instanceof Map<?, ?> sm)) continue;
                // Because of the post-increment, the first 30 map entries render. The 31st prints
                // the truncation line and ends the loop.
                if (count++ >= 30) {
                    sb.append("... (more ").append(unit)
                            .append("s truncated)\n");
                    break;
                }
                Object idxObj = sm.get("index");
                // An entry counts as meta only when its index is a Number below zero. A missing or
                // non-numeric index is treated as a real page and receives the next #N.
                boolean isMeta = idxObj instanceof Number n && n.intValue() < 0;
                Object title = sm.get("title");
                if (isMeta) {
                    // A meta title gets a 160-char limit, where a page title gets 60, and falls
                    // back to the word "meta" when absent. Meta entries print no id.
                    sb.append("- ").append(title == null ? "meta" : truncateForCanvas(String.valueOf(title), 160)).append('\n');
                } else {
                    // The pre-increment makes the first real page #1, which matches the 1-based
                    // positions promised in the header.
                    sb.append("- ").append(unit).append(" #").append(++ord)
                            .append(" (id=").append(sm.get("id")).append(')');
                    if (title != null) sb.append(" title=\"").append(truncateForCanvas(String.valueOf(title), 60)).append('"');
                    sb.append('\n');
                }
                // Elements are walked for meta entries too. They take the flat form below because
                // the numbered-handle branch requires a real slide page.
                Object elements = sm.get("elements");
                if (elements instanceof List<?> elList) {
                    int elCount = 0;
                    int elOrd = 0;
                    for (Object el : elList) {
                        if (!(el instanceof Map<?, ?> em)) continue;
                        // The same post-increment cap applies per entry: 40 elements render, and
                        // the 41st map element prints the overflow line pointing to readSlides
                        // skeleton mode for the full handle list.
                        if (elCount++ >= 40) {
                            sb.append("    ... (").append(elList.size() - 40)
                              .append(" more elements not shown — call readSlides{mode:\"skeleton\"}")
                              .append(" for the complete handle list)\n");
                            break;
                        }
                        Object text = em.get("text");
                        // Only real pages of a slides project get numbered "el #N" handles with
                        // id, type, bbox, z, text and style. Segments and meta blocks get "type"
                        // or type="text" instead, with no handle.
                        if (isSlides && !isMeta) {
                            sb.append("    - el #").append(++elOrd)
                              .append(" (id=").append(em.get("id")).append(") type=").append(em.get("type"));
                            Object bbox = em.get("bbox");
                            // bbox and z are appended through their own toString, so their format
                            // follows whatever object the snapshot holds; a List, for instance,
                            // prints in square brackets. Both are omitted when absent.
                            if (bbox != null) sb.append(" bbox=").append(bbox);
                            Object z = em.get("z");
                            if (z != null) sb.append(" z=").append(z);
                            if (text != null) {
                                sb.append(" text=\"").append(truncateForCanvas(String.valueOf(text), 80)).append('"');
                            }
                            // Each style entry prints as key=value in the map's iteration order.
                            // Null values are skipped and each value is capped at 24 chars, which
                            // keeps wide style maps from dominating the line.
                            if (em.get("style") instanceof Map<?, ?> stm && !stm.isEmpty()) {
                                for (Map.Entry<?, ?> e : stm.entrySet()) {
                                    if (e.getValue() == null) continue;
                                    sb.append(' ').append(e.getKey()).append('=')
                                      .append(truncateForCanvas(String.valueOf(e.getValue()), 24));
                                }
                            }
                        } else {
                            sb.append("    - ").append(em.get("type"));
                            // Text in meta blocks keeps up to 160 chars, since these blocks carry
                            // free-form context. Segment element text is cut at 80.
                            if (text != null) sb.append("=\"").append(truncateForCanvas(String.valueOf(text), isMeta ? 160 : 80)).append('"');
                        }
                        sb.append('\n');
                    }
                }
            }
        }
        // This guidance is appended whenever a snapshot exists, even one with no page list,
        // because dispatching the same payload twice is possible in either case. Slides projects
        // are steered to composeDeck replace mode; other types are told to inspect the snapshot on
        // the next request.
        sb.append("Edits are dispatched to the client and applied there; this snapshot and 'Last edit ")
          .append("outcome' are refreshed only between requests, so you cannot read back the result of ")
          .append("your own edits later in this same request. Dispatching several edits in one turn is ")
          .append("fine and often required (e.g. one fillImage per illustrated page). What you must never ")
          .append("do is dispatch the same content twice: ")
          .append(isSlides
              ? "re-sending an earlier composeDeck{mode:'append'} payload appends a SECOND copy of "
                 + "those pages. If you are unsure whether an earlier edit landed, do NOT append "
                 + "again — use composeDeck{mode:'replace'} with the full deck, which is idempotent.\n"
              : "re-sending an earlier add/compose payload creates a second copy of those "
                 + unit + "s. If you are unsure whether an earlier edit landed, inspect the snapshot "
                 + "above at the start of the next request instead of repeating it.\n");
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Cuts to max chars and appends a single ellipsis, so the result can be max + 1 chars long;
     * for example ("abcdef", 3) gives "abc…". Null yields "". Methods outside the canvas section
     * also rely on it.
     */
    private static String truncateForCanvas(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Reports the structured result of the edit operations dispatched in the previous round
     * (applied / skipped counts, rejection reason, skipped ops and polish results), so the next
     * turn can retry with valid ids instead of asserting completion.
     */
    public String aigcEditOutcomeSection(Map<String, Object> outcome) {
        // An absent or empty outcome map returns "". aigcEditOutcomeMissingSection supplies the
        // text for the case where ops were sent but nothing came back.
        if (outcome == null || outcome.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("## Last Edit Outcome\n");
        sb.append("Last edit outcome");
        Object action = outcome.get("action");
        if (action != null) sb.append(" (action=").append(action).append(')');
        // Missing or non-numeric applied/skipped values print as 0. The two pattern variables need
        // distinct names because both live in one expression.
        sb.append(": applied ").append(outcome.get("applied") instanceof Number n ? n : 0)
          .append(", skipped ").append(outcome.get("skipped") instanceof Number n2 ? n2 : 0);
        Object rejected = outcome.get("rejected");
        // rejected counts as present only when its string form is non-blank and is not the literal
        // text "null". A value that stringifies to "null" therefore adds no REJECTED clause.
        if (rejected != null && !String.valueOf(rejected).isBlank() && !"null".equals(String.valueOf(rejected))) {
            sb.append(", REJECTED as a whole (reason: ").append(rejected).append(')');
        }
        // Up to five skipped ops print as "type: reason", with reasons cut at 80 chars and non-map
        // entries ignored. When a sixth map entry is reached, "; …" is appended and the loop
        // stops.
        if (outcome.get("skippedOps") instanceof List<?> skippedOps && !skippedOps.isEmpty()) {
            sb.append(" (ops: [");
            int shown = 0;
            for (Object o : skippedOps) {
                if (!(o instanceof Map<?, ?> om)) continue;
                if (shown >= 5) { sb.append("; …"); break; }
                // The post-increment puts the "; " separator before every shown op except the
                // first.
                if (shown++ > 0) sb.append("; ");
                sb.append(om.get("type"));
                Object reason = om.get("reason");
                if (reason != null) sb.append(": ").append(truncateForCanvas(String.valueOf(reason), 80));
            }
            sb.append("])");
        }
        sb.append(".\n");
        // Per-page polish results with before/after scores.
        appendPolishResults(sb, outcome.get("polish"));
        // This reminder is appended after every outcome, whether or not anything was skipped. The
        // text itself states the condition under which it applies.
        sb.append("If skipped>0 or rejected, the canvas snapshot below is the source of truth — ")
          .append("re-read it and retry with valid ids; do NOT report the skipped edits as completed.\n\n");
        return sb.toString();
    }

    /** Renders the polish result array with round numbers, capped so it cannot flood the round. */
    private void appendPolishResults(StringBuilder sb, Object raw) {
        // Does nothing unless polish is a non-empty List, so outcomes without polish data keep
        // their shorter form.
        if (!(raw instanceof List<?> list) || list.isEmpty()) return;
        // Only mention the round number when the turn actually looped polishSlide, so the common
        // single-pass case keeps its original wording.
        int maxRound = 1;
        for (Object o : list) {
            if (o instanceof Map<?, ?> pm && pm.get("round") instanceof Number rn) {
                maxRound = Math.max(maxRound, rn.intValue());
            }
        }
        sb.append("polishSlide finished asynchronously after that batch — per-page layout score ")
          .append("(deterministic audit penalty, LOWER is better; the client never keeps a worse layout)");
        if (maxRound > 1) sb.append("; completed ").append(maxRound).append(" polish rounds as requested");
        sb.append(":\n");
        int shown = 0;
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> pm)) continue;
            // The cap counts map entries only. Once 12 have been printed, the rest are reported as
            // list size minus 12; 15 map entries end with "- … 3 more page(s)".
            if (shown >= POLISH_LINES_MAX) {
                sb.append("- … ").append(list.size() - shown).append(" more page(s)\n");
                break;
            }
            shown++;
            sb.append("- ");
            if (maxRound > 1 && pm.get("round") instanceof Number rn) sb.append('r').append(rn.intValue()).append(' ');
            sb.append('#').append(pm.get("page"));
            Object error = pm.get("error");
            // A non-blank error marks the page FAILED and skips to the next entry, so no scores or
            // optimizations are printed for that page.
            if (error != null && !String.valueOf(error).isBlank()) {
                sb.append(" FAILED: ").append(truncateForCanvas(String.valueOf(error), 80)).append('\n');
                continue;
            }
            Object before = pm.get("scoreBefore");
            Object after = pm.get("scoreAfter");
            // Both scores must be Numbers to print. Since a lower score is better, any after value
            // at or above before gets the "already clean" note: 4 -> 4 and 3 -> 5 both receive it,
            // while 5 -> 3 does not.
            if (before instanceof Number b && after instanceof Number a) {
                sb.append(" score ").append(b).append(" -> ").append(a);
                // Name the no-op outcome so "was not worse" cannot be misread as "found nothing to fix".
                if (b.doubleValue() <= a.doubleValue()) sb.append(" (already clean, nothing to gain)");
            }
            Object optimizations = pm.get("optimizations");
            if (optimizations instanceof List<?> opts && !opts.isEmpty()) {
                // Each optimization is stringified with String.valueOf and the results are joined
                // by commas after the score. An empty list adds nothing.
                sb.append(", applied: ").append(String.join(", ", opts.stream().map(String::valueOf).toList()));
            }
            sb.append('\n');
        }
        // The closing caveat follows every non-empty polish block. It ties the model's claims
        // about polishing to the score lines printed above.
        sb.append("These numbers are the ONLY evidence that a polish landed: a page whose score did not move ")
          .append("was already clean, and a FAILED page was not polished at all — do not describe either as improved.\n");
    }

    /**
     * Used when edit ops were dispatched last turn but no edit result was reported back, so the
     * absence of a report is not mistaken for "applied perfectly".
     */
    public String aigcEditOutcomeMissingSection() {
        // Fixed text with no inputs. The caller chooses between this and aigcEditOutcomeSection
        // depending on whether an outcome map arrived after edits were dispatched.
        return "## Last Edit Outcome (unconfirmed)\n"
                + "Edit operations were dispatched last turn, but the front-end has NOT reported back "
                + "whether they were applied (this happens on disconnect, full skip, or user rejection). "
                + "Do NOT claim the edits succeeded on faith — verify against the canvas snapshot below; "
                + "if the expected change is absent, re-issue the edit with valid ids instead of reporting completion.\n\n";
    }

    /**
     * Build instructions for the slide-deck content-production playbook (research → outline →
     * {@code composeDeck} → {@code fillImage} → review), followed by the tone redlines and the
     * allowed {@code icon} names.
     */
    public String aigcSlidesPlaybookSection() {
        // Static playbook whose figures the model is told to apply. For example, the notes formula
        // duration ÷ page count × 250 gives 10 ÷ 6 × 250 ≈ 417 CJK chars a page for a 10-minute,
        // 6-page deck. Layout, tool, argument and icon names are literal identifiers the model
        // copies, so any edit must keep them spelled exactly.
        return """
                ## Slide Deck Playbook (an AIGC slides project is open)

                A deck is judged on FACT DENSITY and VISUAL VARIETY, not on wording. When the user asks you
                to BUILD a deck from a TOPIC (rather than from text they pasted), run these phases in order:

                1. RESEARCH — never invent facts. Issue 3-6 `webSearch` queries covering: overview/definition,
                   key numbers and scale, developments in the current year, and 2-3 notable sub-topics; then
                   `webFetch` 1-2 authoritative pages for depth. For a data/BI deck use `executeQuery` +
                   `getMultiTableSchema` instead of web search. Keep a fact sheet of concrete numbers, dates,
                   names and quotes together with their source urls.
                   If EVERY retrieval call fails (network/tls/quota), say so in one sentence, build the deck
                   from your own knowledge, and pass NO `sources` at all. `sources` may ONLY contain urls a
                   retrieval tool actually returned to you — never a url you recalled or guessed, because the
                   client shows them to the user as verifiable evidence.
                2. OUTLINE — state the plan in ONE short chat paragraph (page count, section titles, visual
                   direction) and then keep going. Do NOT stop to ask for approval unless the request itself
                   is ambiguous.
                3. COMPOSE — ONE `aigc composeDeck` call carrying ALL pages; never build a deck page-by-page.
                   The ONE-call rule holds up to the 30-page payload cap. Past it (the user asked 40-45
                   pages), send the first 30 with mode=replace and the remainder with mode=append:
                   compressing a 43-page outline into 28 pages to fit one call silently drops a quarter
                   of the requested deck (measured), which breaches the request worse than a second
                   payload does. Never answer a >30-page ask with a shorter deck plus an apology.
                   Vary layouts: cover `title` -> `agenda` -> `section` dividers -> a mix of `capability` /
                   `feature-list` / `two-column` / `infographic` / `scenario` -> `quote` -> `closing`; do not
                   repeat one layout more than 3 pages in a row. A dated or phased sequence (roadmap, release
                   history, milestones) goes on `timeline` — one `group` per node with the date in its `title`,
                   items[0] the headline and the rest its explanation; `feature-list` renders 01/02/03 and
                   would drop the dates. For pages describing a STRUCTURE rather than
                   a list, use the banded page types: `band-flow` (pipeline / data flow — stages as `groups`),
                   `band-stack` (tiers or layers — one `group` per layer), `band-matrix` (2-4 parallel blocks
                   sharing one conclusion in `aside`). They render a content-fitted banded frame, so keep
                   stage/layer names ≤8-12 CJK chars and each item ≤14-17 CJK chars. NEVER number the items
                   yourself on `agenda` / `feature-list` / `band-*` pages — the client already renders the
                   ordinal beside each item, so "01 现状" / "1. 现状" / "一、现状" comes out as "01 01 现状";
                   write the bare name. Every NUMBER, date or percentage on a page must trace to the
                   fact sheet or to material the user pasted; where no source exists, write it
                   qualitatively, not as a precise figure — an invented "60%" reads as measured and
                   survives every style audit (measured breach: one deck shipped 12 unsourced metrics
                   and two wholly invented pages, because page-count pressure made the model fill
                   gaps from its own priors). Every content page must carry at least two
                   concrete facts from the fact sheet, `notes` with a 2-4 sentence (60-120 CJK chars)
                   speaker script, and an `icon` per group where the layout supports it. Those notes are
                   a SKELETON to present from, not a word-for-word speech — saying only "2-4 sentences"
                   gets one-line hints back (measured: 39 CJK chars a page, which carries no talk at all).
                   Hold composeDeck's notes inside that 60-120 range EVEN WHEN the user asked for a full
                   script or named a duration: 30 pages of body text plus 30 long scripts in ONE tool call
                   is the exact payload size that arrives truncated and unparsable, so the script is always
                   a SECOND step. Once the deck lands, call `setNotes` and size it FROM the duration:
                   spoken Chinese runs ~250 CJK chars per minute, so compute duration ÷ page count × 250
                   per page — a 10-minute 6-page deck needs ~400 CJK chars a page, NOT a flat 200. Past
                   ~6 pages of full script, SPLIT it across several setNotes calls of 3-4 pages each so
                   each payload stays small enough to arrive intact (mode is per-page, so a later call
                   never overwrites an earlier one). Splitting alone does NOT buy length: measured across
                   three runs, a paragraph that FEELS complete lands at ~240 chars a page whether it was
                   sent in one call or two, so to reach 400 you have to deliberately keep going past the
                   point the paragraph reads finished — add the number behind the claim, the objection a
                   listener would raise, the bridge into the next page. Under-running the time the user
                   asked for is the same miss as writing nothing, and 6 pages of 240 chars is a 5-minute
                   deck answering a 10-minute request.
                   Aim for 5-8 bullets on a content page;
                   a page carrying only 3-4 short bullets leaves its lower third empty and reads unfinished.
                   BULLET COUNT DRIVES LAYOUT CHOICE: the client upgrades 2-4 bullets into full-width cards
                   and falls back to a plain list at 5+, so with 5 or more bullets prefer `two-column` /
                   `feature-list` / `band-*` over single-column `title-content` — two columns carry 8 bullets
                   at 21% page height per column where one column spends 43% on the same text. Reach for a
                   denser layout before you reach for fewer facts. Give an `imagePrompt` to 3-5 of the pages
                   (never all of them) so the deck mixes text and imagery. ONLY these 8 layouts have a picture
                   slot: `title` (hero image beside the title), `title-content`, `agenda`, `image-full`,
                   `closing` (bottom band), plus `image-text` (text left / picture right — its picture slot
                   ALWAYS exists, so prefer it when a page is best read as one visual plus its explanation),
                   `image-grid` (2-4 pictures side by side — put one prompt per picture in `imagePrompts`,
                   whose length decides how many slots exist, and one caption per picture in `bullets`, or
                   with 2-3 pictures fill as many `groups` as pictures for two-level captions (at 4 pictures
                   the columns are too narrow for a second line, so only the group titles survive);
                   use it to list or compare several related visuals instead of several near-identical pages)
                   and `chart-insight` (chart left / 2-4 read-out conclusions right, one `group` per read-out —
                   its picture slot ALWAYS exists; this is the page for arguing FROM a chart).
                   An `imagePrompt` on any other layout is dropped without warning, so
                   when a page needs a picture, pick its layout from those 8 — do not attach an `imagePrompt` to
                   a `two-column` / `quote` / `section` / `capability` page and expect an image. Pass
                   `designBrief` (a subject-specific accent color, a short visual motif, and optionally
                   `density`: `concise` | `balanced` | `detailed` — default `balanced`; it says how much body
                   text each content page should carry, and the client's content checker scales its
                   sparse-page threshold by it, so set `concise` when the user asks for a lean deck rather
                   than letting every page get flagged as thin) and `sources`
                   (the fact-sheet urls).
                4. ILLUSTRATE — REQUIRED whenever you set any `imagePrompt`: in the very next step call
                   `aigc fillImage` once per illustrated page, passing that page's `#N` as `slideId` and the same
                   prompt, and OMIT `elementId` — the canvas snapshot does not list the elements of pages other
                   than the current one, so never guess an element number; the client resolves the page's picture
                   frame for you. A deck left with empty picture frames is an incomplete deliverable, so do not
                   end your turn until every frame you asked for is filled or you report why it failed.
                   CHARTS ARE NOT IMAGES. Never write an `imagePrompt` asking for a chart, graph, dashboard or
                   table: the image model invents the bars and the axis labels, so the page would present
                   fabricated numbers as fact. A chart must come from data you actually queried — put that page
                   on `chart-insight` (chart left, your read-outs as `groups` on the right), run
                   `executeQuery` first, then `aigc insertChart` with that page's `#N` as `slideId` and the
                   query's result id as `queryResultId` (`chartRef` for a chart artifact). Both are validated
                   against this session's real results and a reference you did not obtain is rejected, so
                   query first rather than guessing an id. For a data/BI deck, prefer one real chart over
                   three illustrative pictures.
                5. REVIEW — the client re-layouts every page deterministically; use `editElement` only to fix
                   wording/content you can actually see in the canvas snapshot.
                Tone redlines: never use AI-tone patterns (不是…而是…/不仅…还…/既要…又要…还要…) or hollow
                slogans (一站式/全方位/深度拥抱/赋能/引领/深耕) or absolute claims (业界领先/零故障/零失误/
                遥遥领先/全球首创/至臻/极致/顶级/100%/首个/唯一的/唯一方案/唯一选择/唯一途径/唯一平台/唯一产品/
                最好/最佳/最强/最领先/最全/完美的/完美方案/完美体验
                — use hedges 约/approx. for uncertain numbers). Never leave TODO/FIXME/placeholder markers.
                Numbers must carry scope (period/source); unverified numbers use hedges (约/approx.).
                If the deck proposes changes, the closing slide and any band-* aside MUST state what was sacrificed,
                not only benefits (tradeoff visibility). Multiple approaches listed → one slide must state selection criteria.

                `icon` MUST be one of these names — anything else silently degrades to a generic glyph, so omit
                `icon` rather than invent a name:
                activity, award, book-open, brain, briefcase, building-2, calendar, chart-bar, chart-line, chart-pie, circle-check, clock, cloud, code, coins, compass, cpu, database, eye, flame, gauge, globe, graduation-cap, handshake, image, key, landmark, layers, leaf, lightbulb, link, list-checks, lock, mail, map-pin, message-square, network, package, presentation, quote, rocket, route, scale, search, settings, shield, sparkles, star, target, trending-up, triangle-alert, trophy, truck, users, workflow, zap.
                """;
    }

    /**
     * Reports the terminal outcomes of the coding sub-agent jobs this session delegated,
     * so the model can build on a finished result ({@code SUCCEEDED}) instead of re-delegating,
     * or act on a failure instead of blindly continuing.
     *
     * <p>Each entry carries {@code jobId, kind, status, summary, artifactPath, errorCode,
     * errorMessage}. Returns an empty string when there are no recent outcomes.
     */
    public String codingJobOutcomeSection(List<Map<String, Object>> outcomes) {
        // A null or empty list returns "" so the section disappears once there are no recent
        // outcomes.
        if (outcomes == null || outcomes.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Plural wording and the "reconcile each" line depend on the raw list size, which includes
        // null or empty entries. Those entries are then skipped in the loop and print nothing.
        boolean multi = outcomes.size() > 1;
        sb.append(multi ? "## Recent Coding Job Outcomes\n" : "## Last Coding Job Outcome\n");
        if (multi) {
            sb.append(outcomes.size()).append(" coding sub-agent jobs you delegated have finished. ")
              .append("Reconcile each below before proceeding.\n\n");
        }
        for (Map<String, Object> outcome : outcomes) {
            if (outcome == null || outcome.isEmpty()) continue;
            appendOneOutcome(sb, outcome);
        }
        return sb.toString();
    }

    private void appendOneOutcome(StringBuilder sb, Map<String, Object> outcome) {
        // A missing status becomes "UNKNOWN". A status key mapped to null stringifies to "null".
        // Both fall through to the not-succeeded branch below.
        String status = String.valueOf(outcome.getOrDefault("status", "UNKNOWN"));
        sb.append("A coding sub-agent job you delegated has finished. ")
          .append("jobId=").append(outcome.get("jobId"))
          .append(", kind=").append(outcome.get("kind"))
          .append(", status=").append(status).append(".\n");
        // There are four outcomes. SUCCEEDED builds on the result; INTERRUPTED offers a resume;
        // CANCELLED is acknowledged without retry; every other status, including unknown ones, is
        // reported as a failure with its code and reason.
        if ("SUCCEEDED".equals(status)) {
            Object summary = outcome.get("summary");
            if (summary != null && !String.valueOf(summary).isBlank()) {
                // The summary is capped at 800 chars, which is wider than the 400 used for error
                // messages. A blank or missing summary is omitted.
                sb.append("Result summary: ").append(truncateForCanvas(String.valueOf(summary), 800)).append('\n');
            }
            Object artifact = outcome.get("artifactPath");
            if (artifact != null && !String.valueOf(artifact).isBlank()) {
                sb.append("Artifact: ").append(artifact).append(" (reference this path in your report / next step).\n");
            }
            sb.append("Build on this result now; do NOT re-delegate the same subtask.\n\n");
        } else if ("INTERRUPTED".equals(status)) {
            // The jobId is embedded in a ready-to-copy delegate{resumeJobId="…"} snippet. A
            // missing jobId prints as "null" inside the quotes.
            sb.append("The job was INTERRUPTED (worker process restart or heartbeat timeout) before finishing. ")
              .append("Its work is not lost — resume it with delegate{resumeJobId=\"")
              .append(outcome.get("jobId")).append("\"} to continue from where it stopped, or complete the task inline. ")
              .append("Do NOT claim the subtask succeeded.\n\n");
        } else if ("CANCELLED".equals(status)) {
            sb.append("The job was CANCELLED by the user (a deliberate stop, not a failure). ")
              .append("Do NOT re-delegate or resume it unless the user explicitly asks again; ")
              .append("simply acknowledge the cancellation and continue with the rest of the task.\n\n");
        } else {
            // The error code prints whenever it is non-null. The message prints only when
            // non-blank and is capped at 400 chars. The sentence still ends with the next-step
            // advice either way.
            Object code = outcome.get("errorCode");
            Object msg = outcome.get("errorMessage");
            sb.append("The job did NOT succeed");
            if (code != null) sb.append(" (code=").append(code).append(')');
            sb.append(". ");
            if (msg != null && !String.valueOf(msg).isBlank()) {
                sb.append("Reason: ").append(truncateForCanvas(String.valueOf(msg), 400)).append(' ');
            }
            sb.append("Decide whether to adjust the goal and re-delegate (optionally with resumeJobId), ")
              .append("fix it inline, or report the limitation — do NOT claim the subtask succeeded.\n\n");
        }
    }

    // ── Language & output ──────────────────────────────────────────────────

    public String languageAndOutputSection() {
        // Like the role block, the text has no trailing newline, so the caller supplies the
        // separator.
        return """
                ## Output
                - Detect the language of the user's question and write the ENTIRE final answer, including the finish summary, in that same language
                - Reason and act in a structured manner""";
    }

    // ── Prompt constraint blocks ────────────────────────────────────────────

    public String buildParallelActionPromptBlock() {
        // Tool names and the DQL prefixes (SELECT / WITH / EXPLAIN) are literal guidance the model
        // matches on. The per-turn query cap is described, not stated as a number, so this text
        // holds whatever limit is configured.
        return """
                ### Parallel Native Tool Calls
                When you need multiple independent pieces of information, emit multiple native tool_calls in a single response. Do NOT output tool/args JSON, parallelActions, or fenced JSON in the assistant message body.
                
                **Parallel-safe tools (read-only, no side effects):**
                - listTables, getMultiTableSchema
                - getTablePartitions, getTableStatistics, searchSqlKnowledge
                - **executeQuery / executeSqlSnippet IF AND ONLY IF the SQL is read-only DQL** (starts with SELECT / WITH / EXPLAIN; SHOW/DESC must use dedicated metadata tools) AND the WHERE / JOIN / SELECT clauses do NOT reference results from a previous step in this turn.
                
                **Always serial (side effects or stateful):**
                - executeQuery / executeSqlSnippet that perform DML/DDL (INSERT/UPDATE/DELETE/DROP/CREATE/ALTER/TRUNCATE)
                - saveReport, generateChart, finish
                
                **Constraints:**
                - Per-turn cap: parallel read-only DQL queries are limited by system configuration; metadata tools share the same batch.
                - Two queries are independent ONLY if neither's WHERE/JOIN/SELECT depends on the other's output.
                - finish must NEVER be combined with other tools in the same turn.
                - When in doubt, prefer sequential.
                
                **Examples:**
                - ✅ Parallel: multiple independent SELECTs against different dimensions of the same fact table.
                - ❌ Serial: query B's filter depends on query A's result; or any DML/saveReport/finish.
                
                ### _planStepId
                Optional hint. If present, use the exact current plan step id; the server infers or rebinds automatically when omitted or wrong.
                
                """;
    }

    /**
     * Fixed text ending in a blank line, so it can sit directly before another block.
     */
    public String buildResultRowCompletenessBlock() {
        return """
                ### Result Row Completeness
                - When the user explicitly asks for "top N / first N / return N rows / top-K", the final answer table MUST list every row actually returned (cap = requested N or actual row count).
                - Do NOT compress user-requested result rows into placeholders like "other X rows / other X items / ..." unless the user explicitly asks for a summary.
                
                """;
    }

    /**
     * Fixed grounding rules. Derived metrics are allowed only from values in the same result row,
     * which keeps every figure traceable to one query cell.
     */
    public String buildResultGroundingBlock() {
        return """
                ### Result Table & Data Grounding
                - Warehouse data: detail tables in the final answer MUST come from executeQuery results — copy dimensions and values row by row, column by column; do NOT rewrite, fill in, substitute, or mix dimension values (media ID, date, name, etc.) from other queries; do NOT stitch results from different queries into a single seemingly-complete-but-actually-distorted table.
                - Every number about warehouse data in the final answer MUST trace to a specific executeQuery result cell — never estimate, recall from memory, or carry a value over from an unrelated query; if a needed value was not queried, say so instead of inventing it. Derived metrics (e.g. CTR, ROI) are allowed only when computable directly from raw values in the same result row; otherwise omit the derived value rather than guessing.
                - Tables, numbers or text supplied in the user's message are material: format, translate or compute on them directly in the answer (a markdown table is fine) — do NOT run a query just to display or re-type them.
                - When a conclusion references a TopN/detail table, sort field, row order, row count, and values must match the query result supporting that conclusion.
                
                """;
    }

    /**
     * The 2000-char cap on finish.summary is written here as text. Nothing in this file enforces
     * it.
     */
    public String buildCompletionRulesSection() {
        return """
                ### Task Completion Rules
                Do not repeat already-succeeded operations; every conclusion must be backed by evidence; when evidence is insufficient state the limitation explicitly; never deliver artifacts the contract explicitly forbids. Do not overstate certainty — mark ambiguous or unverified conclusions as "not verified" / "insufficient data" rather than asserting them. Non-data / general questions are exempt from the data-sourcing requirement.
                
                ### Final Answer Submission
                - finish.finalAnswer is the complete user-facing answer. Include requested tables, SQL, findings and recommendations; do not replace them with a short summary or validation-repair notes.
                - finish.summary is an optional short preview (server cap 2000 chars), not a substitute for finalAnswer.
                - Data-analysis conclusions belong in finish.conclusions with their real resultRefs; keep machine identifiers outside the business prose.
                - Non-analytical tasks may end with a complete text answer; no data bindings are needed merely for an explanation. Local file/content tasks do not need conclusions or SQL disclaimers; report actual tool outcomes without labeling successful file checks unverified.
                """;
    }

    /**
     * The six numbered rules are followed directly by
     * MaxComputeDialectPromptFragment.coreRulesEn(). Rule 4 explicitly defers hinted CROSS JOINs
     * to rule 5, so reordering or renumbering must keep that cross-reference correct. The Java
     * comments between string pieces never reach the prompt.
     */
    public String buildSqlShortGuard() {
        return "### SQL Hard Constraints (violations blocked)\n\n"
             // ODPS rejects an unhinted Cartesian product (ODPS-0130252).
             + "1. **Cartesian product requires an explicit MAPJOIN hint** — bare `CROSS JOIN` / "
             + "`FROM a, b` / `ON 1=1` / `ON a.x = a.x` / `JOIN` with no ON is rejected "
             + "(ODPS-0130252 \"cartesian product is not allowed without mapjoin\"); prefer window "
             + "function or scalar subquery\n"
             + "2. **TopN: aggregate first, then ORDER BY + LIMIT** — never sort raw detail rows\n"
             + "3. **CTE/subquery: ORDER BY + LIMIT together is FORBIDDEN** — use ROW_NUMBER() inside CTE, "
             + "ORDER BY + LIMIT only in outer query\n"
             // Only the baseline-CTE misuse is banned here; a hinted CROSS JOIN is covered by rule 5.
             + "4. **Baseline comparison: NO `baseline CTE + CROSS JOIN / JOIN ON TRUE`** — compute "
             + "baselines in the same layer with window functions:\n"
             + "   ✅ `SELECT *, SUM(click_cnt) OVER() * 1.0 / NULLIF(SUM(impr_cnt) OVER(), 0) AS global_ctr FROM agg`\n"
             + "   ✅ Or scalar subquery: `(SELECT AVG(ctr) FROM base) AS baseline_ctr`\n"
             + "   ❌ Anti-pattern: `baseline AS (SELECT AVG(...)) -> main CROSS JOIN baseline` / "
             + "`JOIN baseline ON 1=1` / `JOIN baseline` (no ON)\n"
             + "5. **When a Cartesian really is the right shape, declare the broadcast side** — "
             + "`SELECT /*+ MAPJOIN(s) */ ... FROM big b CROSS JOIN small s` is accepted (either "
             + "side may be hinted; all hinted tables combined must fit in 512MB of memory). "
             + "The hint MUST name the alias when the table is aliased — `MAPJOIN(small)` there is "
             + "ignored and still fails. Use this only after ruling out window/scalar rewrites\n"
             // Window functions are SELECT-only.
             + "6. **Window functions (OVER) CANNOT appear in WHERE or HAVING** — compute the "
             + "window column first, then filter on that column outside\n\n"
             + MaxComputeDialectPromptFragment.coreRulesEn();
    }

    /**
     * mode must be non-null, since a switch on a null String throws NullPointerException. Any mode
     * other than clarify, plan, act or review returns "", so no mode block is added.
     */
    public String buildModeConstraintSection(String mode) {
        return switch (mode) {
            case "clarify" -> """
                    ## Current Mode: clarify
                    You are in requirement clarification mode.
                    - Allowed: view table schema, search knowledge base, analyze requirements, ask user questions
                    - Forbidden: execute SQL queries, save reports, generate charts, modify partitions
                    - Analyze whether the user requirement is clear; ask clarification questions if ambiguous.""";
            // Plan mode forbids the same actions as clarify mode. It differs in producing a plan
            // for approval rather than asking clarification questions.
            case "plan" -> """
                    ## Current Mode: plan
                    You are in planning mode.
                    - Allowed: view table schema, search knowledge base, analyze requirements
                    - Forbidden: execute SQL queries, save reports, generate charts, modify partitions
                    - Generate an execution plan for user approval; execution mode begins after approval.""";
            case "act" -> """
                    ## Current Mode: act
                    You are in execution mode. All tools are available.
                    - Execute the approved plan step by step.
                    - Call finish after all steps are completed.""";
            case "review" -> """
                    ## Current Mode: review
                    You are in review mode.
                    - Allowed: view results, search knowledge base, summarize analysis
                    - Forbidden: execute new SQL queries, save reports, generate charts
                    - Summarize execution results and produce an acceptance summary.""";
            default -> "";
        };
    }

    public String buildChecklistProgressSection(List<Map<String, Object>> checklist) {
        // A null or empty checklist returns "" rather than a "0/0" heading.
        if (checklist == null || checklist.isEmpty()) return "";
        int total = checklist.size();
        int done = 0;
        StringBuilder items = new StringBuilder();
        for (var item : checklist) {
            // A missing status counts as pending and a missing title prints as "unknown", so
            // malformed items still appear as unchecked lines.
            String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
            String title = item.get("title") != null ? String.valueOf(item.get("title")) : "unknown";
            // "done", "completed" and "skipped" all count toward progress and get [x]. Any other
            // status string stays unchecked.
            boolean isDone = "done".equals(status) || "completed".equals(status) || "skipped".equals(status);
            if (isDone) done++;
            items.append(isDone ? "- [x] " : "- [ ] ").append(title).append("\n");
        }
        // Integer division truncates the percentage: 2 of 3 done prints "66%", and 1 of 3 prints
        // "33%".
        int pct = total > 0 ? done * 100 / total : 0;
        return "## Task Progress: " + done + "/" + total + " (" + pct + "%)\n" + items;
    }

    // ── Task profile summary ───────────────────────────────────────────────

    /**
     * Builds a human-readable task-profile summary block for system prompt injection.
     *
     * <p>The profile is keyword-estimated and therefore advisory only. It can help
     * describe likely intent and deliverables, but should not be treated as an
     * external requirement or used to force SQL/query/chart/report actions.
     */
    public String buildTaskProfileSummaryBlock(TaskProfile profile) {
        // A null profile returns "", which leaves out both the estimate lines and the advisory
        // disclaimer.
        if (profile == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("### Task Profile (keyword estimate)\n");

        if (profile.getPrimaryIntent() != null) {
            sb.append("- Primary intent: ").append(describeIntent(profile.getPrimaryIntent())).append("\n");
        }

        // Deliverables are joined with " + " in the Set's own iteration order, for example "answer
        // + data table".
        Set<DeliverableType> deliverables = profile.getDeliverables();
        if (deliverables != null && !deliverables.isEmpty()) {
            sb.append("- Likely deliverables: ");
            List<String> deliverableDescs = new ArrayList<>();
            for (DeliverableType d : deliverables) {
                deliverableDescs.add(describeDeliverable(d));
            }
            sb.append(String.join(" + ", deliverableDescs)).append("\n");
        }

        if (profile.getExecutionNeed() != null) {
            // The source note depends on the executionNeedSource attribute. Only the exact value
            // "planner" prints "declared by the plan"; anything else, including a missing
            // attribute, prints "keyword estimate".
            sb.append("- Execution need: ").append(profile.getExecutionNeed().name())
              // Say whether the value was declared by the plan or estimated from keywords.
              .append("planner".equals(profile.getAttribute("executionNeedSource"))
                      ? " (declared by the plan)" : " (keyword estimate)")
              .append("\n");
        }
        // Depth is printed only when it is set and not NONE, so the "none" case from
        // describeReasoningDepth is never shown here.
        if (profile.getReasoningDepth() != null && profile.getReasoningDepth() != ReasoningDepth.NONE) {
            sb.append("- Analysis depth: ").append(describeReasoningDepth(profile.getReasoningDepth())).append("\n");
        }
        // The evidence line appears only when requiresEvidence() is true, and prints the enum
        // constant's name.
        if (profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence()) {
            sb.append("- Evidence requirement: ").append(profile.getEvidenceRequirement().name()).append("\n");
        }

        // The disclaimer is always appended. A profile with every field null still yields the
        // heading plus this paragraph.
        sb.append("\nThese values are estimated from keywords in the user's message; they are not requirements. ")
          .append("SQL, data tables and evidence apply only when the answer actually needs warehouse data; ")
          .append("what must be delivered is listed in the Completion Contract. ")
          .append("First principle: complete the user's actual goal before calling finish.\n\n");
        return sb.toString();
    }

    // ── Completion contract summary ────────────────────────────────────────

    /**
     * Builds the contract summary without specific tool names.
     *
     * @param contract the completion contract, or {@code null}
     * @return formatted block
     */
    public String buildCompletionContractSummaryBlockNoTools(CompletionContract contract) {
        // Each non-empty deliverable set prints as a List of enum names, such as "[ANSWER,
        // TABLE]". The block has no trailing blank line; buildCompletionContractSummaryFooter ends
        // with one, so the two join as body then footer.
        if (contract == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("### Completion Contract\n");
        if (contract.getRequiredDeliverables() != null && !contract.getRequiredDeliverables().isEmpty()) {
            sb.append("- Required: ").append(contract.getRequiredDeliverables().stream().map(Enum::name).toList()).append("\n");
        }
        if (contract.getForbiddenDeliverables() != null && !contract.getForbiddenDeliverables().isEmpty()) {
            sb.append("- Forbidden: ").append(contract.getForbiddenDeliverables().stream().map(Enum::name).toList()).append("\n");
        }
        if (contract.getOptionalDeliverables() != null && !contract.getOptionalDeliverables().isEmpty()) {
            sb.append("- Optional: ").append(contract.getOptionalDeliverables().stream().map(Enum::name).toList()).append("\n");
        }
        if (contract.getRequiredEvidence() != null && contract.getRequiredEvidence().requiresEvidence()) {
            sb.append("- Evidence threshold: ").append(contract.getRequiredEvidence().name()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds the footer portion of the completion contract summary (preconditions,
     * stop conditions, partial completion permissions).
     *
     * @param contract the completion contract, or {@code null}
     * @return formatted block
     */
    public String buildCompletionContractSummaryFooter(CompletionContract contract) {
        // Preconditions and stop conditions print through their collection's toString. The
        // partial-completion line is always present, as yes or no.
        if (contract == null) return "";
        StringBuilder sb = new StringBuilder();
        if (contract.getFinishPreconditions() != null && !contract.getFinishPreconditions().isEmpty()) {
            sb.append("- Finish preconditions: ").append(contract.getFinishPreconditions()).append("\n");
        }
        if (contract.getStopConditions() != null && !contract.getStopConditions().isEmpty()) {
            sb.append("- Stop conditions: ").append(contract.getStopConditions()).append("\n");
        }
        sb.append("- Allow partial completion: ").append(contract.isAllowPartialCompletion() ? "yes" : "no").append("\n");
        sb.append("\n");
        return sb.toString();
    }

    // ── Helper methods ─────────────────────────────────────────────────────

    public String describeIntent(PrimaryIntent intent) {
        // These switch expressions over enums have no default, so adding a constant to
        // PrimaryIntent, DeliverableType or ReasoningDepth is a compile error until a case is
        // added here. A null argument throws NullPointerException; buildTaskProfileSummaryBlock
        // checks for null first.
        return switch (intent) {
            case QUERY -> "query data";
            case EXPLAIN -> "explain results";
            case ANALYZE -> "analyze data";
            case QUALITY_ASSESS -> "data quality assessment";
            case DIAGNOSE -> "diagnose issues";
            case COMPARE -> "comparative analysis";
            case RECOMMEND -> "provide recommendations";
            case MINE -> "data mining";
            case VISUALIZE -> "generate charts";
            case MODIFY -> "modify data";
            case EXTERNAL_RESEARCH -> "external research";
            case CONTENT_PRODUCTION -> "author media deliverable (deck / narration / video)";
        };
    }

    public String describeDeliverable(DeliverableType type) {
        return switch (type) {
            case ANSWER -> "answer";
            case EVIDENCE_SET -> "evidence set";
            case REPORT -> "formal report";
            case CHART -> "chart";
            case QUALITY_SCORECARD -> "quality scorecard";
            case ANOMALY_LIST -> "anomaly list";
            case MINING_FINDINGS -> "mining findings";
            case SQL -> "SQL statement";
            case TABLE -> "data table";
            case CHECKLIST -> "checklist";
            case PATCH -> "data patch";
            case MEDIA_ARTIFACT -> "content artifact (slides/audio/video)";
        };
    }

    public String describeReasoningDepth(ReasoningDepth depth) {
        return switch (depth) {
            case NONE -> "none";
            case LIGHT -> "light analysis";
            case MEDIUM -> "medium analysis";
            case DEEP -> "deep reasoning (hypothesis-driven)";
        };
    }

    // ── Prompt skill management ────────────────────────────────────────────

    /**
     * Renders a bounded prompt-skill catalog and requests direct injection for every
     * enabled prompt skill, within the shared body budget.
     */
    public String formatAvailableSkills(List<SkillManifest> promptSkills) {
        // Activates every enabled prompt skill by name. Inlining is still bounded by the shared
        // body budget: names are taken in alphabetical order until the budget runs out, and the
        // rest are reported as deferred.
        Set<String> allNames = promptSkills == null ? Set.of() : promptSkills.stream()
                .filter(SkillManifest::isEnabled)
                .filter(SkillManifest::isPromptSkill)
                .map(SkillManifest::getName)
                .collect(Collectors.toSet());
        return formatAvailableSkills(promptSkills, allNames);
    }

    /**
     * Renders the catalog, then directly injects the full SKILL.md content for only the
     * given {@code autoLoadNames}; all others stay compact and load on demand.
     *
     * @param promptSkills  all enabled prompt skills (may be null/empty)
     * @param autoLoadNames skill names to fully inject into the prompt
     */
    public String formatAvailableSkills(List<SkillManifest> promptSkills, Set<String> autoLoadNames) {
        // Passes no matched names, so ranking uses only activation, inlining and source.
        return formatAvailableSkills(promptSkills, autoLoadNames, List.of());
    }

    /**
     * Renders a bounded prompt-skill catalog and directly injects enabled activated skills.
     *
     * <p>Activation is explicit; matches only move an item earlier in the catalog. Skills
     * that exceed the shared budget remain on-demand and are reported as deferred.
     */
    public String formatAvailableSkills(List<SkillManifest> promptSkills,
                                        Set<String> activatedNames,
                                        List<String> matchedNames) {
        // Assumes both manageSkill and fileOps are available, so the catalog includes the
        // discovery and file-read instructions.
        return formatAvailableSkills(promptSkills, activatedNames, matchedNames,
                Set.of("manageSkill", "fileOps"));
    }

    /**
     * Availability-aware renderer so skill discovery and file-based loading show only
     * concrete tools exposed in the current session/tier.
     */
    public String formatAvailableSkills(List<SkillManifest> promptSkills,
                                        Set<String> activatedNames,
                                        List<String> matchedNames,
                                        Set<String> availableTools) {
        // A null activation set is treated as empty; nothing is inlined and deferred stays 0.
        Set<String> activated = activatedNames == null ? Set.of() : activatedNames;
        List<SkillManifest> visible = promptSkills == null ? List.of() : promptSkills.stream()
                .filter(SkillManifest::isEnabled)
                .filter(SkillManifest::isPromptSkill)
                .toList();
        // With no enabled prompt skills, the whole section is "", not a catalog header with no
        // entries.
        if (visible.isEmpty()) return "";
        boolean canDiscover = availableTools.contains("manageSkill");
        boolean canRead = availableTools.contains("fileOps");

        // Manifests sharing a name keep the first one, because the merge function returns left.
        // LinkedHashMap preserves input order for lookups.
        Map<String, SkillManifest> byName = visible.stream()
                .collect(Collectors.toMap(
                        SkillManifest::getName, m -> m, (left, right) -> left, LinkedHashMap::new));
        // Activated names not among the visible skills are dropped silently and are not counted as
        // deferred. Sorting fixes the inlining order, and with it which skills fit the budget when
        // space is short.
        List<String> requested = activated.stream()
                .filter(byName::containsKey)
                .sorted()
                .toList();

        // Matched names go through limit after distinct, so the three kept are the first three
        // eligible names in list order. Later matches get no boost.
        Set<String> matched = matchedNames == null ? Set.of() : matchedNames.stream()
                .filter(byName::containsKey)
                .filter(name -> !activated.contains(name))
                .distinct()
                .limit(MAX_MATCHED_CATALOG_SKILLS)
                .collect(Collectors.toSet());

        StringBuilder bodies = new StringBuilder();
        Set<String> inlined = new HashSet<>();
        for (String name : requested) {
            // Once the budget is full, each remaining name is skipped without reading its file.
            // These names count toward deferred.
            if (bodies.length() >= MAX_SKILL_BODY_CHARS) continue;
            SkillManifest skill = byName.get(name);
            // A null result (no path, missing file or read failure) leaves the skill deferred. Its
            // catalog entry then sorts into the top tier.
            String content = readSkillContent(skill, canRead);
            if (content == null) continue;
            // The body is rendered into its own builder first, so its full length, header and
            // metadata included, can be tested before anything is committed.
            StringBuilder candidate = new StringBuilder();
            appendFullSkillContent(candidate, skill, content, canRead);
            // A body goes in only if it fits the space left. Example: at 18,000 used, a 7,000-char
            // render is skipped (7,000 > 6,000), but a later 5,500-char one is taken.
            if (candidate.length() > MAX_SKILL_BODY_CHARS - bodies.length()) continue;
            bodies.append(candidate);
            inlined.add(name);
            log.info("[SystemPromptComposer] Prompt skill '{}' direct-injected ({} rendered chars)",
                    name, candidate.length());
        }
        // This one count mixes budget overflow and unreadable files, which is why the notice names
        // both causes.
        int deferred = requested.size() - inlined.size();

        List<SkillManifest> ordered = new ArrayList<>(visible);
        // Sort tiers: 0 for activated but not inlined, so deferred skills show their location
        // first; 1 for inlined; 2 for matched; 3 for other sources; 4 for source "PUBLIC". Ties
        // are broken by name, so the order is stable across calls.
        ordered.sort(Comparator
                .comparingInt((SkillManifest skill) -> activated.contains(skill.getName())
                        && !inlined.contains(skill.getName()) ? 0
                        : inlined.contains(skill.getName()) ? 1
                        : matched.contains(skill.getName()) ? 2
                        : "PUBLIC".equals(skill.getSource()) ? 4 : 3)
                .thenComparing(SkillManifest::getName));

        // listed is mutated in the loop and passed to renderSkillCatalog each time. The initial
        // render with an empty list is the fallback result if no entry fits.
        List<SkillManifest> listed = new ArrayList<>();
        int nonFullCount = 0;
        String catalog = renderSkillCatalog(listed, inlined, visible.size(), deferred,
                canDiscover, canRead);
        for (SkillManifest skill : ordered) {
            boolean full = inlined.contains(skill.getName());
            // Inlined skills bypass the count cap and are limited only by catalog length.
            // Non-inlined skills stop being considered once 120 have been listed.
            if (!full && nonFullCount >= MAX_CATALOG_SKILLS) continue;
            listed.add(skill);
            // The whole catalog is re-rendered with the candidate included, because the omitted
            // count in the footer changes with each addition. Measuring only the new entry would
            // misjudge the final length.
            String candidate = renderSkillCatalog(listed, inlined,
                    visible.size() - listed.size(), deferred, canDiscover, canRead);
            // An entry that overflows is removed and the loop continues. Skills skipped this way
            // still count as omitted, since omitted is visible size minus listed size.
            if (candidate.length() > MAX_CATALOG_CHARS) {
                listed.remove(listed.size() - 1);
                continue;
            }
            catalog = candidate;
            if (!full) nonFullCount++;
        }
        // Inlined bodies follow the catalog. Their length counts only against
        // MAX_SKILL_BODY_CHARS, not against MAX_CATALOG_CHARS.
        return catalog + bodies;
    }

    /**
     * Short utility description for the catalog: collapse whitespace and leave instruction
     * bodies, tables, examples and contract boundaries to the SKILL.md location.
     */
    private static String catalogDescription(SkillManifest skill) {
        // Falls back to the name when there is no description. Whitespace runs are collapsed so a
        // multi-line description fits one line: "Load\n  data" becomes "Load data".
        String desc = skill.getDescription() != null ? skill.getDescription() : skill.getName();
        if (desc == null) {
            return skill.getName();
        }
        return desc.replaceAll("\\s+", " ").trim();
    }

    /**
     * Renders the catalog from an explicit item list (closed over by the sizing loop).
     * Full-injected skills appear as a brief bulleted list — their complete instructions
     * are in the body; the remaining skills are listed as compact entries so the assistant
     * can answer a capability question without eagerly loading every skill body.
     */
    private String renderSkillCatalog(List<SkillManifest> listed, Set<String> inlined, int omitted,
                                      int deferred, boolean canDiscover, boolean canRead) {
        // The header paragraphs are emitted on every render, so their length is counted in each
        // budget check made by the sizing loop.
        StringBuilder sb = new StringBuilder();
        sb.append("# Prompt Skills\n\n");
        sb.append("Prompt Skills are specialized instruction sets, distinct from tool/function skills. ");
        sb.append("When asked what Prompt Skills (提示词技能 / 技能) you have, list their names and descriptions. ");
        sb.append("Automatic matches only rank catalog entries; they do not activate skills. ");
        sb.append("Names and descriptions suffice for capability descriptions; do not load bodies merely to describe capabilities.\n\n");
        // The discovery paragraph appears only when manageSkill is exposed. The read instructions,
        // or the "unavailable" note, depend on fileOps.
        if (canDiscover) {
            sb.append("Discover ALL enabled skills from the shared index with ");
            sb.append("manageSkill(action=list, query=..., offset=0, limit=20): case-insensitive name/description search. ");
            sb.append("Omit query to browse all enabled skills; follow nextOffset while hasMore=true. ");
            sb.append("Results include name, description, location (the SKILL.md file), source and requires.\n\n");
        }
        if (canRead) {
            sb.append("Before using a listed or discovered skill, read its full SKILL.md body with ");
            sb.append("fileOps(action=read, path=<location>) unless the full body is already inlined; ");
            sb.append("read references on demand with fileOps(action=read), never guess library directories.\n\n");
        } else {
            sb.append("Unloaded bodies and references are unavailable in this turn; metadata is not the full instructions. ");
            sb.append("Do not assume the contents of files that were not loaded.\n\n");
        }

        // Inlined skills appear as short bold bullets. Their full bodies follow after the catalog,
        // so only name and description are needed here.
        for (SkillManifest skill : listed) {
            if (!inlined.contains(skill.getName())) continue; // compact utility section below
            sb.append("- **").append(escapeXml(skill.getName())).append("** — ")
                    .append(escapeXml(catalogDescription(skill))).append("\n");
        }

        // The XML-like block is emitted only when at least one listed skill is not inlined. Every
        // value is escaped so names, descriptions and paths cannot break the tags.
        if (listed.stream().anyMatch(m -> !inlined.contains(m.getName()))) {
            sb.append("\n## Additional Skills").append(canRead ? " (load via fileOps)" : "")
                    .append("\n\n<available_skills>\n");
            for (SkillManifest skill : listed) {
                if (inlined.contains(skill.getName())) continue;
                sb.append("  <skill>\n");
                sb.append("    <name>").append(escapeXml(skill.getName())).append("</name>\n");
                sb.append("    <description>").append(escapeXml(catalogDescription(skill))).append("</description>\n");
                sb.append("    <location>").append(escapeXml(skill.getPromptSkillPath())).append("</location>\n");
                sb.append("    <source>").append(escapeXml(skill.getSource())).append("</source>\n");
                sb.append("  </skill>\n");
            }
            sb.append("</available_skills>\n\n");
        }
        // omitted covers skills cut by either cap. The wording depends on whether manageSkill can
        // still reach them.
        if (omitted > 0) {
            sb.append("> ").append(omitted).append(" more skills are not listed here to keep the catalog within budget. ");
            sb.append(canDiscover
                    ? "They remain discoverable through manageSkill(action=list, query=..., offset=0, limit=20).\n\n"
                    : "This prompt is not a complete library listing.\n\n");
        }
        if (deferred > 0) {
            sb.append("> ").append(deferred).append(" requested skills were not inlined (body budget or unreadable file). ");
            // The literal "24,000" restates MAX_SKILL_BODY_CHARS and is not derived from it.
            sb.append("Explicit activations have priority, but also share the 24,000-character body budget. ");
            if (canRead) {
                sb.append(canDiscover ? "Use the catalog or manageSkill discovery, then " : "Use a listed location with ");
                sb.append("fileOps(action=read, path=<location>).\n\n");
            } else {
                sb.append("Their full instructions are unavailable in this turn.\n\n");
            }
        }
        return sb.toString();
    }

    /**
     * Appends one full skill's body to the prompt: its header, tool metadata, usage note and
     * the SKILL.md content with relative references rewritten.
     */
    private void appendFullSkillContent(StringBuilder sb, SkillManifest skill, String content,
                                        boolean canRead) {
        // The header uses the raw skill name, while the catalog escapes it, because this text is
        // markdown rather than tag content.
        sb.append("## Skill: ").append(skill.getName()).append("\n\n");
        if (skill.getRequires() != null && !skill.getRequires().isEmpty()) {
            sb.append("**Requires tools:** ").append(String.join(", ", skill.getRequires())).append("\n");
        }
        if (skill.getComposedWith() != null && !skill.getComposedWith().isEmpty()) {
            sb.append("**Often composed with:** ").append(String.join(", ", skill.getComposedWith())).append("\n");
        }
        if (skill.getAllowedTools() != null && !skill.getAllowedTools().isBlank()) {
            sb.append("**Allowed tools:** ").append(skill.getAllowedTools()).append("\n");
        }
        sb.append("\n");
        sb.append("Follow the instructions below when the task matches this skill's domain. ");
        // The reference-file advice follows canRead, so the model is not pointed at fileOps in a
        // turn where it is unavailable.
        sb.append(canRead
                ? "For reference files mentioned in this skill, use fileOps(action=read) to load them on demand.\n\n"
                : "Reference files are unavailable in this turn; do not assume their contents.\n\n");
        // Relative references are rewritten after readSkillContent has run, so a truncated body
        // keeps the rewritten paths that lie before the cut.
        String injected = rewriteSkillRelativeReferences(content, skill);
        sb.append(injected).append("\n\n");
    }

    /**
     * Rewrites relative {@code references/} paths in SKILL.md content to paths under the
     * skill's own directory, so the agent can resolve them.
     */
    private String rewriteSkillRelativeReferences(String content, SkillManifest skill) {
        // Example: a SKILL.md at /skills/report/SKILL.md gives the prefix /skills/report/.
        // "](references/a.md)" then becomes "](/skills/report/references/a.md)". Only markdown
        // link targets and backtick-quoted paths are rewritten; bare "references/" text stays as
        // is.
        String skillMdPath = skill.getPromptSkillPath();
        if (skillMdPath == null) return content;
        var skillDir = Path.of(skillMdPath).getParent();
        if (skillDir == null) return content;
        // Backslashes become forward slashes and a trailing slash is ensured, so the prefix joins
        // cleanly with "references/" whatever the host separator.
        String prefix = skillDir.toString().replace('\\', '/');
        if (!prefix.endsWith("/")) prefix += "/";
        return content
                .replace("](references/", "](" + prefix + "references/")
                .replace("`references/", "`" + prefix + "references/");
    }

    private String readSkillContent(SkillManifest skill, boolean canRead) {
        // A manifest without a SKILL.md path yields null, and the caller treats that skill as
        // deferred.
        String filePath = skill.getPromptSkillPath();
        if (filePath == null) return null;
        try {
            var path = Path.of(filePath);
            // Anything that is not a regular file, including a directory or a missing path, is
            // logged and returns null instead of throwing.
            if (!Files.isRegularFile(path)) {
                log.warn("[SystemPromptComposer] Skill file not found: {}", filePath);
                return null;
            }
            // Files.readString throws an IOException (MalformedInputException) when the bytes are
            // not valid UTF-8, and the catch below turns that into null.
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            String content = stripYamlFrontmatter(raw);
            if (content.length() <= MAX_SKILL_CONTENT_CHARS) {
                return content;
            }
            // Truncate at the nearest newline before the limit
            int cut = content.lastIndexOf('\n', MAX_SKILL_CONTENT_CHARS);
            if (cut < MAX_SKILL_CONTENT_CHARS / 2) cut = MAX_SKILL_CONTENT_CHARS;
            // The note records the untruncated length. It names the file path only when fileOps is
            // available to read the full version.
            String truncated = content.substring(0, cut)
                    + "\n\n> [TRUNCATED] Skill content exceeds inline budget ("
                    + content.length() + " chars). "
                    + (canRead ? "Full version: fileOps(action=read, path=" + filePath + ")\n"
                    : "Full version is unavailable in this turn.\n");
            log.warn("[SystemPromptComposer] Skill '{}' too large ({} chars > {}), truncated with read-more hint",
                    skill.getName(), content.length(), MAX_SKILL_CONTENT_CHARS);
            return truncated;
        } catch (IOException | IllegalArgumentException e) {
            log.warn("[SystemPromptComposer] Failed to read skill file: {}", filePath, e);
        }
        return null;
    }

    /**
     * Remove a leading YAML frontmatter block ({@code ---\n...\n---\n}) from skill content.
     * System prompt injection needs only the body.
     */
    static String stripYamlFrontmatter(String raw) {
        // Example: "---\ntitle: x\n---\nBody" finds "\n---" at index 12, so bodyStart becomes 16,
        // then 17 after skipping the newline, and "Body" is returned. Text that starts with "---"
        // but has no closing marker is returned unchanged.
        if (!raw.startsWith("---")) return raw;
        int end = raw.indexOf("\n---", 3);
        if (end < 0) return raw;
        int bodyStart = end + 4;
        if (bodyStart < raw.length() && raw.charAt(bodyStart) == '\n') bodyStart++;
        return raw.substring(bodyStart).stripLeading();
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice: "a<b & c"
     * becomes "a&lt;b &amp; c". Null becomes "" so empty tags still render.
     */
    private static String escapeXml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
