/*
 * Turns Markdown or plain text into a heading list plus cleaned body text. extractMarkdown walks
 * the lines once, tracking whether it is inside a ``` fence and what the last non-blank body line
 * was, so a setext underline can promote that line to a heading. Other lines go to the body after
 * HTML comments and image syntax are stripped.
 */
package com.mivelor.server.aigc.corpus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文档标题 / 纯文本提取：把 md/txt 文件内容转成 {@link Extracted}——
 * 标题列表（md 用 ATX `#` 标题 + setext 下划线标题）+ 正文（去围栏代码块、HTML 注释与
 * 图片语法、去掉标题行）。
 */
public final class CorpusTextExtractor {

    private CorpusTextExtractor() {
    }

    /** 提取结果：按出现顺序的标题列表 + 清理后的正文。 */
    public record Extracted(List<String> headings, String body) {
    }

    private static final Pattern ATX = Pattern.compile("^(#{1,6})\\s+(.*\\S)\\s*#*\\s*$");
    private static final Pattern SETEXT = Pattern.compile("^(=+|-+)\\s*$");
    private static final Pattern IMG_SYNTAX = Pattern.compile("!\\[([^\\]]*)]\\([^)]*\\)");

    public static Extracted extractMarkdown(String md) {
        List<String> headings = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        boolean inFence = false;
        String prevLine = null;

        for (String raw : md.split("\n", -1)) {
            String line = raw.stripTrailing();

            // 代码围栏（```）内的一切都不进索引——命令/代码是正文不是标题
            if (line.trim().startsWith("```")) {
                // Fence marker lines are dropped and reset prevLine, so an underline right after a
                // fence is not read as setext.
                inFence = !inFence;
                prevLine = null;
                continue;
            }
            if (inFence) continue;

            // 去除本行内的 HTML 注释；未闭合的注释截掉本行其余部分
            while (line.contains("<!--")) {
                int s = line.indexOf("<!--");
                int e = line.indexOf("-->", s + 4);
                line = (e >= 0) ? line.substring(0, s) + line.substring(e + 3) : line.substring(0, s);
            }

            Matcher atx = ATX.matcher(line.trim());
            if (atx.matches()) {
                String title = atx.group(2).trim();
                if (!title.isEmpty()) headings.add(title);
                prevLine = null;
                continue;
            }
            // The underline needs a non-blank body line just before it. That line was already
            // appended to body and stays there.
            if (SETEXT.matcher(line.trim()).matches() && prevLine != null && !prevLine.isBlank()) {
                headings.add(prevLine.trim());
                prevLine = null;
                continue;
            }

            // 正文行：去图片语法（只留 alt）
            line = IMG_SYNTAX.matcher(line).replaceAll("$1");
            if (!line.isBlank()) {
                body.append(line).append('\n');
                prevLine = line;
            } else {
                body.append('\n');
                prevLine = null;
            }
        }
        return new Extracted(headings, body.toString().trim());
    }

    /** txt：无标题，正文去首尾空白。 */
    public static Extracted extractPlainText(String txt) {
        return new Extracted(List.of(), txt == null ? "" : txt.trim());
    }
}
