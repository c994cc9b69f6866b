/*
 * Mutable bean for one syntax pack, built empty and filled through its setter pairs, with nested
 * beans for triggers, constraints, session flags, skeletons and sub-topics. Every list property
 * starts as an empty ArrayList, so a pack whose source leaves a list out still reports size 0. A
 * setter given null replaces that default. The summary method reads the pack id, the version and
 * the sizes of three of these lists.
 */
package com.mivelor.server.agent.core.syntax;

import java.util.ArrayList;
import java.util.List;

/**
 * One MaxCompute syntax pack (classpath:maxcompute-syntax-packs/*.pack.json): exact rules, session flags and
 * SQL skeletons for a feature such as Delta tables or vector search.
 */
public class SyntaxPack {

    private String packId;
    private String title;
    private String version;
    private Triggers triggers;
    /**
     * summary() calls size() on this list, on skeletons and on sessionFlags, so none of the three
     * may be set to null before it is called.
     */
    private List<Constraint> constraints = new ArrayList<>();
    private List<SessionFlag> sessionFlags = new ArrayList<>();
    private List<Skeleton> skeletons = new ArrayList<>();
    private List<String> sources = new ArrayList<>();
    private List<SubTopic> subTopics = new ArrayList<>();

    /**
     * Builds a one-line description such as "x v2 (3 constraints, 1 skeletons, 0 flags)"; the
     * nouns are never singularized, and a null id or version prints as "null".
     */
    public String summary() {
        return packId + " v" + version + " (" + constraints.size() + " constraints, "
                + skeletons.size() + " skeletons, " + sessionFlags.size() + " flags)";
    }

    public String getPackId() { return packId; }
    public void setPackId(String packId) { this.packId = packId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public Triggers getTriggers() { return triggers; }
    public void setTriggers(Triggers triggers) { this.triggers = triggers; }
    public List<Constraint> getConstraints() { return constraints; }
    public void setConstraints(List<Constraint> constraints) { this.constraints = constraints; }
    public List<SessionFlag> getSessionFlags() { return sessionFlags; }
    public void setSessionFlags(List<SessionFlag> sessionFlags) { this.sessionFlags = sessionFlags; }
    public List<Skeleton> getSkeletons() { return skeletons; }
    public void setSkeletons(List<Skeleton> skeletons) { this.skeletons = skeletons; }
    public List<String> getSources() { return sources; }
    public void setSources(List<String> sources) { this.sources = sources; }
    public List<SubTopic> getSubTopics() { return subTopics; }
    public void setSubTopics(List<SubTopic> subTopics) { this.subTopics = subTopics; }

    /**
     * Conditions that tie a pack to a request: a list of intent keywords and one column-type
     * pattern.
     */
    public static class Triggers {
        private List<String> intentKeywords = new ArrayList<>();
        /**
         * Stored as raw text; nothing in this class compiles or checks it.
         */
        private String columnTypeRegex;

        public List<String> getIntentKeywords() { return intentKeywords; }
        public void setIntentKeywords(List<String> intentKeywords) { this.intentKeywords = intentKeywords; }
        public String getColumnTypeRegex() { return columnTypeRegex; }
        public void setColumnTypeRegex(String columnTypeRegex) { this.columnTypeRegex = columnTypeRegex; }
    }

    /**
     * One rule of the pack: an id, a free-form severity string and three text fields (text, bad,
     * good), all kept exactly as given.
     */
    public static class Constraint {
        private String id;
        private String severity;
        private String text;
        private String bad;
        private String good;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getSeverity() { return severity; }
        public void setSeverity(String severity) { this.severity = severity; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public String getBad() { return bad; }
        public void setBad(String bad) { this.bad = bad; }
        public String getGood() { return good; }
        public void setGood(String good) { this.good = good; }

        /**
         * Case-insensitive match on "error": "ERROR" and "Error" give true, while "warn" or a null
         * severity give false.
         */
        public boolean isError() {
            return "error".equalsIgnoreCase(severity);
        }
    }

    public static class SessionFlag {
        private String key;
        private String value;
        private String requiredWhen;
        private String note;

        /**
         * Builds a session statement from key and value with no quoting or escaping: key a.b and
         * value true give "SET a.b=true;", and an unset field prints as "null".
         */
        public String toStatement() {
            return "SET " + key + "=" + value + ";";
        }

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
        public String getRequiredWhen() { return requiredWhen; }
        public void setRequiredWhen(String requiredWhen) { this.requiredWhen = requiredWhen; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
    }

    /**
     * An SQL template with its id and a "when" text, all held as plain strings.
     */
    public static class Skeleton {
        private String id;
        private String when;
        private String sql;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getWhen() { return when; }
        public void setWhen(String when) { this.when = when; }
        public String getSql() { return sql; }
        public void setSql(String sql) { this.sql = sql; }
    }

    /**
     * An id prefix with its own trigger keyword list, which starts empty.
     */
    public static class SubTopic {
        private String idPrefix;
        private List<String> triggerKeywords = new ArrayList<>();

        public String getIdPrefix() { return idPrefix; }
        public void setIdPrefix(String idPrefix) { this.idPrefix = idPrefix; }
        public List<String> getTriggerKeywords() { return triggerKeywords; }
        public void setTriggerKeywords(List<String> triggerKeywords) { this.triggerKeywords = triggerKeywords; }
    }
}
