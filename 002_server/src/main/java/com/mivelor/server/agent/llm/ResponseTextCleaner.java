/*
 * Cleans model text before JSON parsing. It removes think blocks but keeps any that appear after
 * the first JSON bracket, so text inside the JSON body is not altered. It then drops text up to a
 * stray closing think tag and unwraps a markdown code fence.
 */
package com.mivelor.server.agent.llm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LLM 返回的非结构化文本清洗器：剥离 {@code <think>...</think>} 思考块，
 * 以及 markdown 代码围栏。
 */
public final class ResponseTextCleaner {

    private static final Pattern THINK_BLOCK = Pattern.compile("<think>.*?</think>", Pattern.DOTALL);
    private static final Pattern FENCE_OPEN = Pattern.compile(
            "(?m)^\\s*```(?:json)?\\s*$", Pattern.CASE_INSENSITIVE);

    private ResponseTextCleaner() {
    }

    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        String s = text;
        int jsonStart = firstJsonStart(s);

        if (s.contains("<think>")) {
            // A brace or bracket inside a think block does not count as the JSON start.
            while (jsonStart > 0 && s.lastIndexOf("<think>", jsonStart) > s.lastIndexOf("</think>", jsonStart)) {
                int close = s.indexOf("</think>", jsonStart);
                if (close < 0) {
                    break;
                }
                int afterClose = close + "</think>".length();
                int next = firstJsonStart(s.substring(afterClose));
                // Jumps past the enclosing block and looks for the next bracket; if none is found,
                // the result is -1, so all think blocks are removed.
                jsonStart = next < 0 ? -1 : afterClose + next;
            }
            if (jsonStart <= 0) {
                s = THINK_BLOCK.matcher(s).replaceAll("");
            } else {
                // Only the text before the JSON is cleaned, so think-tag text inside the payload
                // stays.
                String prefix = THINK_BLOCK.matcher(s.substring(0, jsonStart)).replaceAll("");
                s = prefix + s.substring(jsonStart);
            }
            jsonStart = firstJsonStart(s);
        }

        int danglingClose = s.indexOf("</think>");
        // A closing think tag with no opener before the JSON is handled by dropping everything up
        // to and including that tag.
        if (danglingClose >= 0 && (jsonStart < 0 || danglingClose < jsonStart)) {
            s = s.substring(danglingClose + "</think>".length());
        }

        s = stripCodeFences(s);
        return s.strip();
    }

    private static int firstJsonStart(String s) {
        int brace = s.indexOf('{');
        int bracket = s.indexOf('[');
        if (brace < 0) {
            return bracket;
        }
        if (bracket < 0) {
            return brace;
        }
        return Math.min(brace, bracket);
    }

    private static String stripCodeFences(String s) {
        if (!s.contains("```")) {
            return s;
        }
        Matcher open = FENCE_OPEN.matcher(s);
        if (open.find()) {
            int contentStart = open.end();
            int closing = s.indexOf("```", contentStart);
            // Returns just the text between an opening fence line and the next fence marker;
            // otherwise every fence marker is deleted wherever it sits.
            if (closing > contentStart) {
                return s.substring(contentStart, closing);
            }
        }
        return s.replace("```json", "").replace("```JSON", "").replace("```", "");
    }
}
