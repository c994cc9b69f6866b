/*
 * Mutable record of one conversation turn, holding the two messages, status, timing, and four
 * lists of what the turn used plus an execution plan. The lists start as null and are created
 * lazily by the add methods, so a turn that used no tools keeps tools null rather than empty.
 * Setters replace a whole list while add methods append, and both may be mixed on the same record.
 */
package com.mivelor.server.dto;

import java.util.ArrayList;
import java.util.List;

/** One agent conversation turn with the tools, SQL, tables and insights it used. */
public class ConversationRecord {

    private String id;
    private String type;
    private String title;
    private String userMessage;
    private String assistantMessage;
    private String status;
    /**
     * Long values default to 0, so an unset duration or timestamp reads as zero; their units are
     * not fixed by this class.
     */
    private long duration;
    private long createdAt;
    private long updatedAt;
    /**
     * Null until the first addTool or setTools; readers must allow for null as well as an empty
     * list.
     */
    private List<ToolCallRecord> tools;
    private List<SQLRecord> sqls;
    private List<TableReference> tables;
    private List<String> insights;
    private ExecutionPlan plan;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getAssistantMessage() {
        return assistantMessage;
    }

    public void setAssistantMessage(String assistantMessage) {
        this.assistantMessage = assistantMessage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<ToolCallRecord> getTools() {
        return tools;
    }

    public void setTools(List<ToolCallRecord> tools) {
        this.tools = tools;
    }

    public List<SQLRecord> getSqls() {
        return sqls;
    }

    public void setSqls(List<SQLRecord> sqls) {
        this.sqls = sqls;
    }

    public List<TableReference> getTables() {
        return tables;
    }

    public void setTables(List<TableReference> tables) {
        this.tables = tables;
    }

    public List<String> getInsights() {
        return insights;
    }

    public void setInsights(List<String> insights) {
        this.insights = insights;
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public void setPlan(ExecutionPlan plan) {
        this.plan = plan;
    }

    /**
     * Creates the list on first use: with tools null, addTool(a) gives [a] and a second addTool(b)
     * gives [a, b]. Duplicates are kept. If setTools earlier supplied an unmodifiable list, this
     * add throws UnsupportedOperationException.
     */
    public void addTool(ToolCallRecord tool) {
        if (tools == null) tools = new ArrayList<>();
        tools.add(tool);
    }

    /**
     * Same lazy creation as addTool, applied to the SQL list.
     */
    public void addSql(SQLRecord sql) {
        if (sqls == null) sqls = new ArrayList<>();
        sqls.add(sql);
    }

    /**
     * Same lazy creation as addTool; the same table may be added twice, as nothing checks for
     * repeats.
     */
    public void addTable(TableReference table) {
        if (tables == null) tables = new ArrayList<>();
        tables.add(table);
    }

    /**
     * Insights are kept in insertion order and may repeat.
     */
    public void addInsight(String insight) {
        if (insights == null) insights = new ArrayList<>();
        insights.add(insight);
    }
}
