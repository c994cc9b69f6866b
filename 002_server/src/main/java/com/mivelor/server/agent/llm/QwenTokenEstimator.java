/*
 * Estimates a token count without a tokenizer. Code points that the range check treats as CJK
 * count one token each, and all other code points count a quarter of a token each, rounded up.
 */
package com.mivelor.server.agent.llm;

/**
 * Qwen 系列模型的本地 token 估算。按字符类别分流：
 * CJK 字符按"一字一 token"，其余（Latin / Cyrillic / Greek / 数字 / 标点 /
 * emoji / 其他 BPE byte-level）按 4 char/token 保守估算。
 */
final class QwenTokenEstimator {

    private QwenTokenEstimator() {
    }

    static int estimate(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int cjk = 0;
        int other = 0;
        final int n = text.length();
        for (int i = 0; i < n; i++) {
            int cp = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(cp)) {
                // Skips the low surrogate so that a supplementary character is counted once.
                i++;
            }
            if (isCjkCodepoint(cp)) {
                cjk++;
            } else {
                other++;
            }
        }
        // Example: two CJK characters plus abc give 2 + (3+3)/4 = 3.
        return cjk + ((other + 3) / 4);
    }

    private static boolean isCjkCodepoint(int cp) {
        return (cp >= 0x3040 && cp <= 0x9FFF)
                || (cp >= 0xAC00 && cp <= 0xD7AF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x20000 && cp <= 0x2EBEF);
    }
}
