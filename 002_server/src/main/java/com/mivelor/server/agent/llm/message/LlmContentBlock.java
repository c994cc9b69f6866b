/*
 * One content-array part: text or a data-URL image. Exactly one of text and imageUrl is set by the
 * factories.
 */
package com.mivelor.server.agent.llm.message;

/** 消息内容数组中的一块：文本（type "text"）或图片（type "image_url"，data-URL）。 */
public record LlmContentBlock(String type, String text, String imageUrl, CacheHint cacheHint) {

    public static LlmContentBlock text(String text) {
        return new LlmContentBlock("text", text, null, null);
    }

    public static LlmContentBlock image(String dataUrl) {
        return new LlmContentBlock("image_url", null, dataUrl, null);
    }

    /**
     * Returns a copy with the hint set. The other fields are unchanged.
     */
    public LlmContentBlock withCacheHint(CacheHint hint) {
        return new LlmContentBlock(type, text, imageUrl, hint);
    }
}
