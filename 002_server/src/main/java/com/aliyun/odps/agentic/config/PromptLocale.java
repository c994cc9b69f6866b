package com.aliyun.odps.agentic.config;

/** The language prompts and notices are given in, taken from the user's text. */
public enum PromptLocale {
    EN, ZH;

    /** ZH when the text holds any CJK ideograph, else EN. */
    public static PromptLocale detect(String text) {
        if (text == null) return EN;
        // One Han character is enough, e.g. English text with a single Chinese word gives ZH; kana
        // or Hangul alone give EN.
        return text.codePoints().anyMatch(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) ? ZH : EN;
    }

    public boolean isChinese() {
        return this == ZH;
    }
}
