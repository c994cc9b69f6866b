/*
 * Estimates token counts from text by counting characters in CJK ranges at 1.5 tokens each and all
 * other characters at 0.25, then rounding the sum up. estimateTokens does this for a whole string,
 * and Accumulator counts characters as they are written. Both finish through settle, so they give
 * the same number for the same text. The context window size is only stored and exposed here.
 */
package com.mivelor.server.agent.core;

import java.io.Writer;

import org.springframework.stereotype.Component;

@Component
public class ContextWindowGuard {

    private static final int DEFAULT_CONTEXT_WINDOW = 128_000;
    /**
     * Example: "中文abc" has 2 CJK and 3 other characters, so 3.0 + 0.75 = 3.75, which rounds up to
     * 4.
     */
    private static final double CJK_TOKENS_PER_CHAR = 1.5;
    private static final double ASCII_TOKENS_PER_CHAR = 0.25;

    private final int contextWindow;

    public ContextWindowGuard() {
        this(DEFAULT_CONTEXT_WINDOW);
    }

    /**
     * The size is not validated. When Spring creates the bean it uses the no-arg constructor,
     * which gives the 128 000 default.
     */
    public ContextWindowGuard(int contextWindow) {
        this.contextWindow = contextWindow;
    }

    public int estimateTokens(String text) {
        if (text == null || text.isEmpty()) return 0;
        int cjkChars = 0;
        int asciiChars = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 code units, so a character outside the basic plane counts as two
            // non-CJK units, or 0.5 tokens.
            if (isCJK(text.charAt(i))) {
                cjkChars++;
            } else {
                asciiChars++;
            }
        }
        return settle(cjkChars, asciiChars);
    }

    /**
     * 流式估算器：作为 {@link Writer} 接收字符并逐个分类计数，无需把完整字符串实体化。
     * {@link #tokens()} 给出的计数等价于对所有写入内容拼接后调用
     * {@link #estimateTokens(String)} 的结果。
     */
    public static final class Accumulator extends Writer {
        private long cjkChars;
        private long otherChars;

        /** 把已经实体化的字符串累加进去的便捷方法。 */
        public void add(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (int i = 0; i < s.length(); i++) {
                classify(s.charAt(i));
            }
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            // Only the slice from off to off+len is counted; bad bounds surface as
            // ArrayIndexOutOfBoundsException.
            int end = off + len;
            for (int i = off; i < end; i++) {
                classify(cbuf[i]);
            }
        }

        @Override
        public void write(String str, int off, int len) {
            int end = off + len;
            for (int i = off; i < end; i++) {
                classify(str.charAt(i));
            }
        }

        @Override
        public void write(int c) {
            // The int is narrowed to its low 16 bits, as Writer.write(int) specifies.
            classify((char) c);
        }

        private void classify(char c) {
            if (isCJK(c)) {
                cjkChars++;
            } else {
                otherChars++;
            }
        }

        /**
         * The counts are longs, so long streams do not overflow the counters; the double-to-int
         * cast caps very large estimates at Integer.MAX_VALUE.
         */
        public int tokens() {
            return settle(cjkChars, otherChars);
        }

        /**
         * Nothing is buffered, so flush and close do nothing, and the accumulator keeps counting
         * after close.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    private static int settle(long cjkChars, long otherChars) {
        double estimated = cjkChars * CJK_TOKENS_PER_CHAR + otherChars * ASCII_TOKENS_PER_CHAR;
        return (int) Math.ceil(estimated);
    }

    public int getContextWindow() {
        return contextWindow;
    }

    /**
     * The ranges cover CJK symbols and punctuation with Hiragana and Katakana, CJK Extension A,
     * CJK Unified Ideographs, CJK Compatibility Ideographs, and Halfwidth and Fullwidth Forms. The
     * method is package-private so that Accumulator and estimateTokens share one test.
     */
    static boolean isCJK(char c) {
        return (c >= 0x3000 && c <= 0x30FF)
            || (c >= 0x3400 && c <= 0x4DBF)
            || (c >= 0x4E00 && c <= 0x9FFF)
            || (c >= 0xF900 && c <= 0xFAFF)
            || (c >= 0xFF00 && c <= 0xFFEF);
    }
}
