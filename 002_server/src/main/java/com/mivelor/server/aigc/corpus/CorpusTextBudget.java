/*
 * Fits text entries into a total character budget. apply returns the input as is when the summed
 * body lengths fit. Otherwise it assigns per-document quotas shortest body first, so short bodies
 * keep everything and their unused share passes to longer ones. Over-quota bodies are replaced by
 * headingBiasedExcerpt, which keeps heading lines plus the opening lines of each section, and
 * withOmitMark appends a count of dropped characters. Each cut is recorded as a DocNote.
 */
package com.mivelor.server.aigc.corpus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 确定性文档级预算：当全库文本超过预算时按文档平均配额均摊——
 * 小文档留全，大文档用"标题优先 + 首段扩充"启发式抽取摘录，并返回被截断文档的审计项。
 */
public final class CorpusTextBudget {

    private CorpusTextBudget() {}

    /** 每篇文档的最小配额字数。 */
    public static final int MIN_PER_DOC_CHARS = 2000;

    /** 截断审计项。 */
    public record DocNote(String textId, String relPath, int keptChars, int originalChars) {}

    /** result = 预算内文档集（未截断文档原样、截断文档 body 已替换为抽取摘录）；truncated = 本批被截断的文档列表。 */
    public record Result(List<CorpusManifest.TextEntry> texts, List<DocNote> truncated) {
        public int truncatedCount() {
            return truncated.size();
        }
    }

    /**
     * 全库文本总字数 ≤ {@code budgetChars} 直接原样返回（真·零开销）；超出则按配额均摊——
     * 配额从小到大贪心，短文档不占配额天然把省下的让给长文档，免浪费。{@code budgetChars<=0}
     * 视为不限额（关闭预算）。
     */
    public static Result apply(List<CorpusManifest.TextEntry> texts, int budgetChars) {
        if (texts == null || texts.isEmpty()) {
            return new Result(texts == null ? List.of() : texts, List.of());
        }
        long total = 0;
        for (CorpusManifest.TextEntry t : texts) total += len(t.body());
        // Null bodies count as zero. With budgetChars zero or negative, or with the total under
        // budget, the input list itself comes back with no notes.
        if (budgetChars <= 0 || total <= budgetChars) {
            return new Result(texts, List.of());
        }
        List<CorpusManifest.TextEntry> asc = new ArrayList<>(texts);
        asc.sort(Comparator.comparingInt(t -> len(t.body())));
        Map<String, Integer> quota = new HashMap<>();
        long remaining = budgetChars;
        int left = asc.size();
        for (CorpusManifest.TextEntry t : asc) {
            // Each entry gets at most an even split of the remainder over the entries not yet
            // served. Example: budget 10000 and lengths 1000, 5000, 8000 give 1000, then 9000/2 =
            // 4500, then 4500, totalling exactly 10000.
            int fair = (int) Math.max(0, remaining / left);
            int give = Math.min(len(t.body()), fair);
            quota.put(t.textId(), give);
            remaining -= give;
            left--;
        }
        List<CorpusManifest.TextEntry> out = new ArrayList<>(texts.size());
        List<DocNote> notes = new ArrayList<>();
        for (CorpusManifest.TextEntry t : texts) {
            // An entry whose quota covers its whole body passes through unchanged. A zero quota
            // yields an empty excerpt.
            int q = quota.getOrDefault(t.textId(), len(t.body()));
            String body = t.body() == null ? "" : t.body();
            if (q >= body.length()) {
                out.add(t);
                continue;
            }
            String excerpt = headingBiasedExcerpt(body, q);
            // Only the body changes, and chars is copied from the entry. DocNote instead records
            // the excerpt length, omission note included.
            out.add(new CorpusManifest.TextEntry(t.textId(), t.relPath(), t.dir(), t.headings(),
                    t.chars(), excerpt, t.bodyRef()));
            notes.add(new DocNote(t.textId(), t.relPath(), excerpt.length(), body.length()));
        }
        return new Result(out, notes);
    }

    /**
     * 标题优先 + 首段扩充抽取：
     *  - 正文无标题 → 直接取前 quota 字；
     *  - quota 全被标题行吃满（标题密集）→ 只留标题骨架（不超配额）；
     *  - 否则保留全部标题，再把余量均摊给每节标题后的首段。
     * 末尾追加"约 N 字已省略"标注。
     */
    static String headingBiasedExcerpt(String body, int quota) {
        if (quota <= 0) return "";
        if (body.length() <= quota) return body;
        String[] lines = body.split("\n", -1);
        // 第一遍：算标题总长（每个标题行含 '\n'）与节数；没标题→走原始头部截取
        int frameLen = 0;
        int sections = 0;
        for (String ln : lines) {
            // Any line whose first non-space character is '#' counts as a heading, and the +1
            // reserves its newline.
            if (isHeading(ln)) { frameLen += ln.length() + 1; sections++; }
        }
        if (sections == 0) {
            return withOmitMark(body.substring(0, quota), body.length(), quota);
        }
        if (frameLen >= quota) {
            // 配额被标题吃满：只留标题，精确停在配额内
            StringBuilder sb = new StringBuilder();
            for (String ln : lines) {
                if (isHeading(ln)) {
                    // Stops at the first heading that would pass quota, so the kept frame never
                    // exceeds quota.
                    if (sb.length() + ln.length() + 1 > quota) break;
                    sb.append(ln).append('\n');
                }
            }
            return withOmitMark(sb.toString(), body.length(), sb.length());
        }
        // 第二遍：余量均摊给每节首段（≥0）
        int perSection = Math.max(0, (quota - frameLen) / sections);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < lines.length) {
            String ln = lines[i];
            if (!isHeading(ln)) { i++; continue; }
            sb.append(ln).append('\n');
            i++;
            // 跳过标题后的空行
            while (i < lines.length && lines[i].isBlank()) i++;
            // 首段：连续非空行，直到空行、下一个标题或本节配额用尽
            int used = 0;
            while (i < lines.length && !lines[i].isBlank() && !isHeading(lines[i]) && used < perSection) {
                String take = lines[i];
                // An overlong line is cut to the remaining share. Counting its newline then pushes
                // used one past perSection, which ends the loop. Example: a share of 20 and a
                // 30-character line keeps 20 characters, and used becomes 21.
                if (used + take.length() > perSection) take = take.substring(0, Math.max(0, perSection - used));
                sb.append(take).append('\n');
                used += take.length() + 1;
                i++;
            }
            // 跳到下一个标题
            while (i < lines.length && !isHeading(lines[i])) i++;
        }
        return withOmitMark(sb.toString(), body.length(), sb.length());
    }

    /** 末尾追加"约 N 字已省略"标注。 */
    private static String withOmitMark(String kept, int originalChars, int keptChars) {
        // With nothing omitted, no note is appended.
        int omitted = Math.max(0, originalChars - keptChars);
        if (omitted == 0) return kept;
        return kept + "\n\n[本篇约 " + omitted
                + " 字已按上下文预算省略（标题优先抽取，见设计 §14.3）]\n";
    }

    private static boolean isHeading(String ln) {
        String s = ln.stripLeading();
        return s.startsWith("#");
    }

    private static int len(String s) {
        return s == null ? 0 : s.length();
    }
}
