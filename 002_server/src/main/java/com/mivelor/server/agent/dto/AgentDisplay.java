/*
 * Holds one renderable block of an agent reply: a type tag, an optional title, a payload map and
 * an optional list of actions. Each static factory fixes the type tag for one kind of block, so
 * callers never spell the tag themselves. AgentToolResponseV2.toMap reads these four fields to
 * build its "display" entry. equals and hashCode cover all four fields.
 */
package com.mivelor.server.agent.dto;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AgentDisplay {

    private String type;
    private String title;
    private Map<String, Object> payload;
    /**
     * No constructor or factory sets actions. It stays null until setActions is called, and toMap
     * then leaves the "actions" key out.
     */
    private List<Map<String, Object>> actions;

    public AgentDisplay() {
    }

    /**
     * The payload map is stored by reference, so later changes to the caller's map show up in this
     * block.
     */
    public AgentDisplay(String type, String title, Map<String, Object> payload) {
        this.type = type;
        this.title = title;
        this.payload = payload;
    }

    /**
     * The tag for tables is "query_result", not "table", so the renderer must match on that
     * string.
     */
    public static AgentDisplay table(String title, Map<String, Object> payload) {
        return new AgentDisplay("query_result", title, payload);
    }

    public static AgentDisplay chart(String title, Map<String, Object> payload) {
        return new AgentDisplay("chart", title, payload);
    }

    public static AgentDisplay schema(String title, Map<String, Object> payload) {
        return new AgentDisplay("table_schema", title, payload);
    }

    public static AgentDisplay partitions(String title, Map<String, Object> payload) {
        return new AgentDisplay("partitions", title, payload);
    }

    public static AgentDisplay link(String title, Map<String, Object> payload) {
        return new AgentDisplay("link", title, payload);
    }

    /**
     * Markdown blocks use the tag "text"; there is no separate "markdown" tag.
     */
    public static AgentDisplay markdown(String title, Map<String, Object> payload) {
        return new AgentDisplay("text", title, payload);
    }

    public static AgentDisplay error(String title, Map<String, Object> payload) {
        return new AgentDisplay("error", title, payload);
    }

    /**
     * 构造指标卡片展示块。
     * @param title 卡片标题（可为空）
     * @param payload 指标卡片载荷
     * @return AgentDisplay(type=metric_cards)
     */
    public static AgentDisplay metricCards(String title, Map<String, Object> payload) {
        return new AgentDisplay("metric_cards", title, payload);
    }

    /**
     * 构造片段搜索结果展示块。
     * @param title 卡片标题（可为空）
     * @param payload 匹配结果载荷
     * @return AgentDisplay(type=snippet_search)
     */
    public static AgentDisplay snippetSearch(String title, Map<String, Object> payload) {
        return new AgentDisplay("snippet_search", title, payload);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }

    public void setActions(List<Map<String, Object>> actions) {
        this.actions = actions;
    }

    /**
     * payload and actions are mutable collections that take part in equality. Changing them after
     * the object is used as a hash key changes its hashCode, and the lookup can then miss it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AgentDisplay that)) return false;
        return Objects.equals(type, that.type)
                && Objects.equals(title, that.title)
                && Objects.equals(payload, that.payload)
                && Objects.equals(actions, that.actions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, title, payload, actions);
    }
}
