/*
 * Stateless helpers for the agent runtime. Keyword and regex classifiers decide whether a user
 * goal asks for a report, for a media artifact, or for warehouse data. routingInstructions and
 * stripFileReferences mask quoted material and file or path tokens first, so that words inside
 * them don't drive classification. extractJson pulls the first balanced JSON object or array out
 * of cleaned model output. The remaining helpers pick titles and error messages, recognise
 * table-like names and check plan statuses. The only shared state is the immutable precompiled
 * Pattern fields, so every method can be called concurrently in any order.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.llm.ResponseTextCleaner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 代理运行时共享的纯工具方法。
 */
public final class AgentUtils {

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private AgentUtils() {
    }

    /**
     * Scans left to right and returns the first non-null argument. A null array or all-null
     * arguments yield null; for example, firstNonNull(null, "", 0) returns "".
     */
    public static Object firstNonNull(Object... candidates) {
        if (candidates == null) return null;
        for (Object candidate : candidates) {
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Only String instances count: non-String values are skipped even when non-null, and so are
     * blank strings. For example, (1, " ", "a") returns "a".
     */
    public static String firstNonBlankString(Object... candidates) {
        if (candidates == null) return null;
        for (Object candidate : candidates) {
            if (candidate instanceof String text && !text.isBlank()) return text;
        }
        return null;
    }

    /**
     * A plain, case-sensitive substring test, so callers lowercase the text first and keep needles
     * lowercase for English words.
     */
    public static boolean containsAny(String text, String... needles) {
        if (text == null || needles == null) return false;
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }

    /**
     * 判断用户意图是否要求把内容「形成并落为一份正式产物」。
     *
     * <p>判定分三路（任一命中即返回 true）：
     * <ol>
     *   <li>显式产物词 / 工具名：含「保存报告/导出报告/生成报告/输出报告/出具报告/撰写报告/总结文档/分析文档」等，
     *       以及不区分大小写的 {@code savereport} 文本（兼容工具名直写，如 {@code 调用saveReport、savereport}），
     *       一命中即判产物生产。</li>
     *   <li>名词 + 动词组合：报告类名词（"报告"/"report"）+ 生成/输出/保存/导出/撰写/制作/形成 等动词
     *       或「整理成/写一份/做一份/做个/出一份」等轻量动词结构，覆盖"生成一份测试报告"等常见口语。</li>
     *   <li>含「汇报」。</li>
     * </ol>
     *
     * <p>注意：仅"分析/查询一下"这类分析性动词**单独出现无法触发**——必须搭配报告类名词
     * 才算产物生产意图。这样"分析投放有效性"（只要结论）保持文本回答，而"生成转化分析测试报告"立即进入产物生产。
     */
    public static boolean wantsReportProduction(String goal) {
        // Lowercasing with Locale.ROOT makes the English keyword and regex checks case-insensitive
        // whatever the default locale is; Chinese text is unchanged.
        if (goal == null || goal.isBlank()) return false;
        String lower = goal.toLowerCase(Locale.ROOT);
        // 直接产物动词（带动作）：出现即强信号
        if (containsAny(lower, "保存报告", "存成报告", "导出报告", "生成报告", "输出报告",
                "出具报告", "撰写报告", "编写报告", "形成报告", "制作报告",
                "总结文档", "分析文档")) {
            return true;
        }
        // 字面工具名直写（兼容 "调用saveReport"、"savereport"）
        if (SAVE_REPORT_TOOL.matcher(lower).find()) return true;

        // 名词 / 动词组合：必须命中"报告"名词 / 英文 report，并且出现 生成/输出/保存/导出/撰写/制作/整理成
        // / 写一份 / 做一份 等产物化动词之一。仅出现"分析/查询/统计"这种纯分析动词**不**触发。
        boolean hasReportNoun = lower.contains("报告") || REPORT_NOUN.matcher(lower).find();
        // For example, "generate a report" sets this through REPORT_VERB, while REPORT_NOUN
        // supplies the noun. The noun check rejects "report.md" because a dot and extension follow
        // it.
        boolean hasProduceVerb = containsAny(lower,
                "生成", "输出", "保存", "导出", "撰写", "编写", "出具", "形成", "制作", "整理成",
                "写一份", "做一份", "做个", "出一份") || REPORT_VERB.matcher(lower).find()
                || DIRECT_REPORT_REQUEST.matcher(lower).find();
        // The word 汇报 alone is enough. Otherwise noun and verb must both be present, so a goal
        // such as "分析投放有效性", with neither, returns false.
        return (hasReportNoun && hasProduceVerb) || lower.contains("汇报");
    }

    /** "savereport" / "saveReport" 工具名直写（前后不紧邻 [a-z0-9_./\-]） */
    private static final Pattern SAVE_REPORT_TOOL = Pattern.compile(
            "(?<![a-z0-9_./\\\\-])savereport(?![a-z0-9_./\\\\-])");

    /** 英文 report 作为名词出现：
     *  - "report"/"reports" 左右不得紧邻字母数字（中文等非 [a-z0-9] 统一停住），
     *    避免子串误判（如 "reporter" 中的 report）；
     *  - 右侧也不允许后接 [_/\`-] 或 ".扩展名"，排除 "report/foo"（目录引用）、"report.md"（文件名）等非名词语境。
     */
    private static final Pattern REPORT_NOUN = Pattern.compile("(?<![a-z0-9_./\\\\`-])reports?(?![a-z0-9_/\\\\`-]|\\.[a-z0-9_])");
    /** 英文产物动词：用词边界避免 "regenerate" 之类的子串命中 "generate"。 */
    private static final Pattern REPORT_VERB = Pattern.compile(
            "\\b(?:generate|create|produce|compile|prepare)\\b");

    /**
     * This pattern covers "save the report" or "write reports". "write" is not in REPORT_VERB, so
     * here this pattern is what supplies the verb signal.
     */
    private static final Pattern DIRECT_REPORT_REQUEST = Pattern.compile(
            "\\b(?:save|write)\\s+(?:(?:a|an|the)\\s+)?reports?\\b");

    /**
     * 判断用户意图是否要求生成/创作具体模态的内容产物（幻灯片 / 播客 / 短视频等）。
     *
     * <p>命中条件：名词（ppt/幻灯/演示稿/播客/音频稿/短视频/口播/slides 等）
     * 配合生成类动词（生成/制作/编排/做一个/输出/写一份/优化/调整/打磨）。
     */
    public static boolean isContentProductionGoal(String goal) {
        if (goal == null || goal.isBlank()) return false;
        String lower = goal.toLowerCase(Locale.ROOT);
        // The medium noun is required first, and the method returns false early without it.
        // Matching is by substring, so "deck" also hits inside longer words.
        boolean hasProduceNoun = containsAny(lower,
                "ppt", "pptx", "幻灯", "演示文稿", "演示稿", "slides", "slide deck", "deck",
                "keynote", "配音", "口播", "播客", "音频稿", "旁白", "短片", "视频", "短视频",
                "video", "podcast", "voiceover", "narration",
                // 单页 + 排版/图文规划等轻量产物生产叙述也算产物生产
                "每页", "这页", "该页", "页的", "排版", "布局", "讲稿", "插图", "配图");
        if (!hasProduceNoun) return false;
        // The verb list includes refinement verbs such as 优化, 调整 and 润色. A request to polish an
        // existing deck or script therefore counts as content production too.
        return containsAny(lower,
                "生成", "创建", "新建", "制作", "编排", "成稿", "做一个", "做一份", "做一条",
                "做一套", "做个", "做条", "做套", "做份", "出一份", "写一份", "撰写", "编写",
                "输出", "整理成", "改成", "转成", "优化", "打磨", "迭代", "调整", "充实",
                "润色", "完成", "准备", "整理", "搞一个", "搞个", "弄一份", "弄个", "写个", "出个",
                "generate", "create", "produce", "compose", "build", "make", "author", "draft");
    }

    /**
     * 判定用户消息是否显式要求在数据仓库里取真实数据。
     *
     * <p>命中条件（任一即可）：
     * <ol>
     *   <li>显式数据源词：含「实际数据 / 明细数据 / 真实数据 / 线上数据 / 从表 / 这张表 / 该表 / 表里 / 库里 / 取数 / 拉数」，
     *       或英文 "from the table" / "query the" / "run a query" / "select " / "actual data"。</li>
     *   <li>"写/生成 SQL"动作：形如 "写一段 SQL / 写个 sql / 给出 SQL / 输出 SQL 语句 / 执行 SQL"。
     *       单独"写一份报告""写一段文案"这种载体语气**不**触发——要求 SQL 紧贴动词或名词形成完整动作对。</li>
     *   <li>查询类动词在非研究对象上：动词「查一下 / 查询 / 统计一下 / 跑一下 / 看一下 / 看看 / 查看」+ 紧随其后的对象
     *       不含「文档/资料/手册/官网/官方/网页/网上/论坛/博客/新闻/白皮书/行业/趋势/市场/案例」——避免误判针对外部知识的"查一下
     *       国内官网""搜资料"等研究诉求。</li>
     * </ol>
     */
    public static boolean hasWarehouseDataCue(String goal) {
        if (goal == null || goal.isBlank()) return false;
        // 仅审查用户指令本体：截去形似路径/文件名的引用片段后再做关键词与查询意图判定，
        // 避免「/reports/期望文件.pdf」这类用户提供材料中的字面 token 误判为「查询/统计」等数据查询意图。
        String lower = stripFileReferences(goal).toLowerCase(Locale.ROOT);
        // These checks run on the masked text. The trailing space in "select " keeps words like
        // "selected" from matching.
        if (containsAny(lower,
                "实际数据", "明细数据", "真实数据", "线上数据", "从表", "这张表", "该表",
                "表里", "库里", "取数", "拉数",
                "select ", "query the", "run a query", "from the table", "actual data")) {
            return true;
        }
        // SQL 动作：连续或紧跟形如"一段 SQL / 写 SQL 语句 / SQL 查询"
        if (SQL_ACTION_CUE.matcher(lower).find()) return true;
        // "查/统计/跑/看一下" 紧随非研究对象
        return hasLookupVerbOnNonResearchObject(lower);
    }

    /** "动词 + (可选)一段/一条/个/下 + SQL" / "SQL + 语句/查询/脚本/代码" / "一段/一条 SQL" / 英文 write|run|execute|generate ... SQL */
    private static final Pattern SQL_ACTION_CUE = Pattern.compile(
            "(?:写|生成|执行|跑|给出|输出)\\s*(?:一段|一条|个|下)?\\s*sql|"
            + "sql\\s*(?:语句|查询|脚本|代码)|"
            + "(?:一段|一条)\\s*sql|"
            + "(?:write|run|execute|generate)\\s+(?:a\\s+)?sql");

    /** 用户说"查一下/查询/统计一下/跑一下/看一下/看看/查看" */
    private static final Pattern LOOKUP_VERB = Pattern.compile(
            "查一下|查询|统计一下|跑一下|看一下|看看|查看");

    /** 这些作为宾语出现时说明指向外部研究而不是仓库 */
    private static final Pattern RESEARCH_OBJECT = Pattern.compile(
            "文档|资料|手册|官网|官方|网页|网上|论坛|博客|新闻|白皮书|行业|趋势|市场|案例");

    /**
     * Each occurrence of a lookup verb is tested in turn, and the first one whose window holds no
     * research word returns true. For example, "看看上周的转化率" gives the tail "上周的转化率" and returns
     * true, while "查一下官网的价格" has 官网 in its tail, so that occurrence is skipped.
     */
    private static boolean hasLookupVerbOnNonResearchObject(String lower) {
        Matcher m = LOOKUP_VERB.matcher(lower);
        while (m.find()) {
            // 取动词之后 12 个字符作为宾语窗口，看是否落入研究对象词
            String tail = lower.substring(m.end(), Math.min(lower.length(), m.end() + 12));
            if (!RESEARCH_OBJECT.matcher(tail).find()) return true;
        }
        return false;
    }

    // 形似路径（含两段及以上分隔符的 token）或带扩展名的文件名。用户消息里只要以这些形式出现，
    // 就不应被“数据查询动作词 ＋ 任意词语”误判为数据查询路由：它们是文件引用、不是查仓库的意图。
    private static final Pattern PATH_LIKE = Pattern.compile(
            "(?:[A-Za-z]:)?(?:[\\\\/][A-Za-z0-9_.\\-\\u4e00-\\u9fa5]+){2,}");
    /**
     * The name part is ASCII only, so a Chinese file name such as 期望文件.pdf is caught here only
     * when it sits inside a path that PATH_LIKE matches. Dotted tokens such as "v1.2" also match
     * and are masked.
     */
    private static final Pattern FILE_NAME_LIKE = Pattern.compile(
            "[A-Za-z0-9_.\\-]+\\.[A-Za-z0-9]{1,6}\\b");

    /**
     * 把用户消息里形似路径 / 文件名的字面 token 替换为空格，再做数据查询意图判定，
     * 避免「/reports/期望文件.pdf / 上一份报告文件.docx」这类纯文件引用因夹带「查询/统计/分析」
     * 等动词而被误判为数据查询意图。剔除仅用于本判定路径，不改变原始消息。
     */
    static String stripFileReferences(String text) {
        // Null and empty input both become "". Paths are masked first, so a whole path such as
        // "/reports/期望文件.pdf" (two separator segments, CJK allowed) is removed before the
        // file-name pass runs.
        if (text == null || text.isEmpty()) return "";
        String masked = PATH_LIKE.matcher(text).replaceAll(" ");
        return FILE_NAME_LIKE.matcher(masked).replaceAll(" ");
    }

    // 成对引号的引用片段：弯引号（双/单）、直角引号「」『』、直引号（双/单）、markdown 代码围栏。
    // 用于识别引用材料，将其内部从指令本体中隔离，避免原文内容里的动词被误判为动作。
    private static final Pattern QUOTED_SEGMENT = Pattern.compile(
            "(?s)```.*?```|“[^”]*”|‘[^’]*’|「[^」]*」|"
                    + "『[^』]*』|\"[^\"\\r\\n]*\"|(?<![A-Za-z0-9])'[^'\\r\\n]*'(?![A-Za-z0-9])");

    // 段落标记：逗号 / 句号 / 分号 / 叹号 / 问号 / 顿号 / 冒号 / 换行。含此类标记的引号内容一般是原文散文。
    private static final Pattern PASSAGE_MARK = Pattern.compile("[，。；！？、,;!?：:\\r\\n]");

    /**
     * 把引号内的材料引用换成空格，留下“真正在指令用户”的语句——路由分类只需判定这些指令。
     * 引号内的原文材料不应参与路由。
     *
     * <p>剥离规则：代码围栏整段剥离；引号内含段落标记（散文）或以 SQL 语句开头的引用视为材料剥离；
     * 其余短引用（如术语、标签）原样保留。被剥离的片段替换为一个空格；若剥离后不再含字母或数字，
     * 则返回原文，防止把整条指令削空。
     */
    public static String routingInstructions(String goal) {
        // Each quoted segment is either replaced by a single space or written back literally. This
        // keeps the positions of the surrounding instruction words, so later keyword checks still
        // see the separated text.
        if (goal == null || goal.isBlank()) return "";
        // quoteReplacement 把保留片段中的 $ / \ 字面化，避免被当作反向引用或转义处理。
        String stripped = QUOTED_SEGMENT.matcher(goal)
                .replaceAll(m -> isQuotedMaterial(m.group()) ? " "
                        : Matcher.quoteReplacement(m.group()));
        // 只有剥离结果仍含字母或数字时才采用，避免把指令削成全空白。
        boolean hasCharacters = stripped.codePoints().anyMatch(Character::isLetterOrDigit);
        // For example, when the whole goal is one quoted passage like “先查询，再统计”, stripping leaves
        // only spaces, so the original goal is returned instead.
        return hasCharacters ? stripped : goal;
    }

    /**
     * Every quote alternative in QUOTED_SEGMENT has one-character delimiters, so removing the
     * first and last character yields the inner text. Short quotes without punctuation, such as
     * “GMV”, are not treated as material and stay in the instruction.
     */
    private static boolean isQuotedMaterial(String segment) {
        if (segment.startsWith("```")) {
            return true; // markdown 代码围栏 → 整段原文材料
        }
        // 去掉首尾引号后，含段落标记或以 SQL 语句开头即视为材料。
        String inner = segment.substring(1, segment.length() - 1).strip();
        return PASSAGE_MARK.matcher(inner).find()
                || ExplicitSqlExecutionDetector.startsWithSqlStatement(inner);
    }

    /**
     * 提取文本中的结构化 token（表/列命名惯例）。
     *
     * <p>架构约束：零样本——不预置任何具体 token，只用命名模式（带下划线的标识符）识别。
     */
    public static Set<String> extractStructuredTokens(String text) {
        // A LinkedHashSet keeps tokens in order of first appearance, and lowercasing merges case
        // variants. The pattern needs a leading letter, an underscore and at least two more
        // characters, so "dwd_ad_click" matches and "a_b" does not; it is compiled on every call.
        Set<String> tokens = new LinkedHashSet<>();
        if (text == null) return tokens;
        Matcher m = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9]*_[a-zA-Z0-9_]{2,}\\b").matcher(text);
        while (m.find()) {
            tokens.add(m.group().toLowerCase(Locale.ROOT));
        }
        return tokens;
    }

    /**
     * 从文本中提取 JSON 对象或数组。
     *
     * <p>架构约束：零样本结构解析——只找括号边界，不解读具体 JSON 语义。
     */
    public static String extractJson(String text) {
        if (text == null || text.isBlank()) return null;
        text = ResponseTextCleaner.clean(text);
        // The blank check is repeated on the cleaned result, so a null or blank value returned by
        // the cleaner also yields null.
        if (text == null || text.isBlank()) return null;
        
        // Text after a ```json fence is preferred; the offset of 7 is the length of that marker.
        // If the fence yields no balanced container, the whole text is scanned from the start.
        int fencedStart = text.indexOf("```json");
        if (fencedStart >= 0) {
            String fencedJson = extractBalancedJson(text, fencedStart + 7);
            if (fencedJson != null) {
                return fencedJson;
            }
        }
        return extractBalancedJson(text, 0);
    }

    /**
     * Skips ahead to the first '{' or '[' and tracks nesting on a stack, ignoring brackets inside
     * string literals. It returns the trimmed substring when depth returns to zero, and null on a
     * mismatch or an unterminated container. For example, "ok {\"a\":[1,\"]\"]} tail" yields
     * {"a":[1,"]"]}.
     */
    static String extractBalancedJson(String text, int fromIndex) {
        int start = -1;
        Deque<Character> stack = new ArrayDeque<>();
        boolean inString = false;
        boolean escaping = false;
        for (int i = Math.max(0, fromIndex); i < text.length(); i++) {
            char c = text.charAt(i);
            if (start < 0) {
                // 只把 JSON 顶层容器当作提取起点，避免标量/字符串前缀误开栈。
                if (c == '{' || c == '[') {
                    start = i;
                    stack.push(c);
                }
                continue;
            }
            // The escape flag is only set inside strings. It consumes exactly one character, so an
            // escaped quote does not end the string.
            if (escaping) {
                escaping = false;
                continue;
            }
            if (c == '\\' && inString) {
                escaping = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) continue;
            if (c == '{' || c == '[') {
                stack.push(c);
            } else if (c == '}' || c == ']') {
                // 括号不配对时视为非法 JSON，直接放弃。
                if (stack.isEmpty() || !isMatchingJsonBracket(stack.peek(), c)) return null;
                stack.pop();
                // Only the first top-level container is returned, and any text after it is
                // ignored.
                if (stack.isEmpty()) return text.substring(start, i + 1).trim();
            }
        }
        return null;
    }

    static boolean isMatchingJsonBracket(char open, char close) {
        return (open == '{' && close == '}') || (open == '[' && close == ']');
    }

    /**
     * 根据用户消息生成会话标题。
     *
     * <p>架构约束：零样本——直接截取消息前 30 个字符，不用模型推断。
     */
    public static String generateTitle(String message) {
        // Null or blank messages get the fixed default title.
        if (message == null || message.isBlank()) return "新对话";
        String title = message.replaceAll("\\s+", " ").trim();
        // Whitespace runs are collapsed first, so the limit applies to the compacted text. A title
        // longer than 30 UTF-16 units becomes 30 units plus "...", at most 33 in total.
        return title.length() > 30 ? title.substring(0, 30) + "..." : title;
    }

    /**
     * 选择错误消息。
     *
     * <p>架构约束：零样本——按优先级选非空值，无语义判断。
     */
    public static String safeErrorMessage(String primary, String secondary, String fallback) {
        // A blank value is treated as absent for the first two arguments. The fallback is returned
        // as is, even if it is null or blank.
        if (primary != null && !primary.isBlank()) return primary;
        if (secondary != null && !secondary.isBlank()) return secondary;
        return fallback;
    }

    /**
     * 判断字符串是否看起来像精确表名（含数仓分层前缀，或多段命名并带日期/粒度后缀）。
     *
     * <p>架构约束：零样本——只检测命名模式，不携带业务语义。
     */
    public static boolean isLikelyExplicitTableToken(String token) {
        if (token == null || token.isBlank()) return false;
        String lower = token.toLowerCase(Locale.ROOT);
        if (!lower.contains("_")) return false;
        // The column-like suffix check runs before the layer-prefix check, and it matches anywhere
        // in the token. So "dwd_user_id_map" is rejected despite its dwd_ prefix.
        if (containsAny(lower, "_id", "_name", "_type", "_date", "_time", "_cnt", "_num", "_amount", "_cost", "_revenue", "_roi", "_ctr", "_cvr")) {
            return false;
        }
        if (lower.startsWith("dwd_") || lower.startsWith("dws_") || lower.startsWith("ods_") ||
            lower.startsWith("dim_") || lower.startsWith("ads_") || lower.startsWith("tmp_") ||
            lower.startsWith("mid_") || lower.startsWith("rpt_")) {
            return true;
        }
        // For example, "ad_click_di" has three segments and ends in _di, so it returns true, while
        // "click_di" has only two and returns false.
        int segments = lower.split("_").length;
        return segments >= 3 && (
                lower.endsWith("_di") || lower.endsWith("_df") || lower.endsWith("_dd") || lower.endsWith("_dm") ||
                lower.endsWith("_summary") || lower.endsWith("_detail") || lower.endsWith("_info")
        );
    }

    /**
     * 判断计划步骤状态是否为不阻塞后续步骤的终态：
     * {@code completed}、{@code skipped}、{@code skipped_not_applicable}。
     */
    public static boolean isTerminalNonBlockingPlanStatus(String status) {
        // Comparing with the literal first makes a null status return false. Matching is
        // case-sensitive, so "Completed" is not terminal.
        return "completed".equals(status)
                || "skipped".equals(status)
                || "skipped_not_applicable".equals(status);
    }
}
