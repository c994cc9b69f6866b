/*
 * Persists user-tuned agent settings as text rows in one key/value table and mirrors them in a
 * concurrent map. Reads go through value(), which loads lazily and falls back to a hard-coded
 * default when a key is absent. Writes go through put(), which upserts the row and then updates
 * the map, so the cache follows the database after each successful write. Numeric settings are
 * clamped by their Bound on save, and typed getters parse the stored text on each read.
 */
package com.aliyun.odps.agentic.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent settings the user tunes, kept as key/value rows in the host's database and cached in
 * memory. Numbers are clamped into their {@link #limits()} when saved.
 */
public class AgentAdvancedSettings {

    /** The allowed range of a setting. */
    public record Bound(double min, double max) {
        /**
         * For example, BOUND_MAX_STEPS.clamp(900) gives 500, and clamp(0) gives 1.
         */
        double clamp(double v) {
            return Math.max(min, Math.min(max, v));
        }
    }

    /** The settings one run starts from. */
    public record RequestDefaults(int contextLengthTokens, String reasoningProfile, String fixedReasoningDepth,
                                  String reasoningCapabilityMode) {
    }

    /** Context length in thousands of tokens. */
    public static final Bound BOUND_CONTEXT_LENGTH = new Bound(32, 1000);
    public static final Bound BOUND_MAX_STEPS = new Bound(1, 500);
    public static final Bound BOUND_TEMPERATURE = new Bound(0, 2);
    public static final Bound BOUND_STEP_TIMEOUT = new Bound(30, 3600);
    public static final Bound BOUND_MAX_PARALLEL_TOOLS = new Bound(1, 16);
    public static final Bound BOUND_SESSION_HISTORY_SIZE = new Bound(0, 50);
    public static final Bound BOUND_SQL_SOFT_TIMEOUT = new Bound(10, 3600);
    public static final Bound BOUND_SQL_MAX_TIMEOUT = new Bound(30, 7200);

    private static final Logger log = LoggerFactory.getLogger(AgentAdvancedSettings.class);
    private static final String TABLE = "agent_advanced_settings";
    private static final double DEFAULT_TEMPERATURE = 0.7;

    private final SqlDb db;
    /**
     * This is the in-memory copy of the table. It is filled by load() and kept in step by put().
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * The flag is volatile so a reader on another thread sees a finished load without taking the
     * lock that load() holds.
     */
    private volatile boolean loaded;

    public AgentAdvancedSettings(SqlDb db) {
        this.db = db;
    }

    /**
     * Creates the table when missing and loads the stored values. When the database cannot be
     * reached yet (its folder is made by another start-up step), loading is tried again on the
     * next read, and defaults answer until then.
     */
    public void init() {
        try {
            load();
        } catch (RuntimeException e) {
            log.warn("[AgentAdvancedSettings] Settings not loaded yet, defaults apply: {}", e.getMessage());
        }
    }

    private synchronized void load() {
        // The loaded flag is checked again inside the synchronized method, so two threads racing
        // past value() load only once.
        if (loaded) return;
        db.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (setting_key TEXT PRIMARY KEY, setting_value TEXT)");
        // The map is cleared before reading so rows deleted elsewhere do not survive a reload.
        // Rows with a null value are skipped, which makes them read as their default.
        values.clear();
        for (Map<String, Object> row : db.queryForList("SELECT setting_key, setting_value FROM " + TABLE)) {
            Object v = row.get("setting_value");
            if (v != null) values.put(String.valueOf(row.get("setting_key")), String.valueOf(v));
        }
        loaded = true;
    }

    private String value(String key) {
        // Until a load succeeds, every read retries it. init() swallows the failure, so the lookup
        // still returns null and the caller's default applies.
        if (!loaded) init();
        return values.get(key);
    }

    public static Map<String, Bound> limits() {
        Map<String, Bound> m = new LinkedHashMap<>();
        m.put("contextLength", BOUND_CONTEXT_LENGTH);
        m.put("maxSteps", BOUND_MAX_STEPS);
        m.put("temperature", BOUND_TEMPERATURE);
        m.put("stepTimeout", BOUND_STEP_TIMEOUT);
        m.put("maxParallelTools", BOUND_MAX_PARALLEL_TOOLS);
        m.put("sessionHistorySize", BOUND_SESSION_HISTORY_SIZE);
        m.put("sqlSoftTimeout", BOUND_SQL_SOFT_TIMEOUT);
        m.put("sqlMaxTimeout", BOUND_SQL_MAX_TIMEOUT);
        return m;
    }

    /** The output reserve of a context window: a quarter of it, at most 32k tokens. */
    public static int defaultMaxOutputTokens(int contextLengthTokens) {
        // For example, 400k tokens give min(32000, 100000) = 32000, and 32k tokens give 8000. The
        // floor of 1 keeps a zero or tiny context from giving 0.
        return Math.max(1, Math.min(32_000, contextLengthTokens / 4));
    }

    public void save(int contextLength, int maxSteps, double temperature, int stepTimeout, int maxParallelTools,
                     int sessionHistorySize, String reasoningProfile, String fixedReasoningDepth,
                     String reasoningCapabilityMode, boolean memoryEnabled, boolean fastRouteEnabled) {
        // The casts truncate after clamping. Reasoning strings are stored without checks, and a
        // null one deletes its row via put().
        put("contextLength", (int) BOUND_CONTEXT_LENGTH.clamp(contextLength));
        put("maxSteps", (int) BOUND_MAX_STEPS.clamp(maxSteps));
        put("temperature", BOUND_TEMPERATURE.clamp(temperature));
        put("stepTimeout", (int) BOUND_STEP_TIMEOUT.clamp(stepTimeout));
        put("maxParallelTools", (int) BOUND_MAX_PARALLEL_TOOLS.clamp(maxParallelTools));
        put("sessionHistorySize", (int) BOUND_SESSION_HISTORY_SIZE.clamp(sessionHistorySize));
        put("reasoningProfile", reasoningProfile);
        put("fixedReasoningDepth", fixedReasoningDepth);
        put("reasoningCapabilityMode", reasoningCapabilityMode);
        put("memoryEnabled", memoryEnabled);
        put("fastRouteEnabled", fastRouteEnabled);
    }

    public void saveSqlTimeouts(int softTimeout, int maxTimeout) {
        int max = (int) BOUND_SQL_MAX_TIMEOUT.clamp(maxTimeout);
        // The soft timeout is clamped to its own range and then capped at the clamped max. For
        // example, soft 3000 with max 100 stores max 100 and soft 100, so soft never exceeds max.
        put("sqlSoftTimeout", (int) Math.min(BOUND_SQL_SOFT_TIMEOUT.clamp(softTimeout), max));
        put("sqlMaxTimeout", max);
    }

    public void saveRetrievalModels(String embeddingModel, String rerankModel) {
        put("embeddingModel", embeddingModel);
        put("rerankModel", rerankModel);
    }

    public void saveTranslateModel(String translateModel) {
        put("translateModel", translateModel);
    }

    /** Context length in thousands of tokens. */
    public int getContextLength() {
        // The value is stored in thousands of tokens. The default of 400 means 400,000 tokens from
        // getContextLengthTokens().
        return getInt("contextLength", 400);
    }

    public int getContextLengthTokens() {
        return getContextLength() * 1_000;
    }

    public int getDefaultMaxOutputTokens() {
        return defaultMaxOutputTokens(getContextLengthTokens());
    }

    public int getMaxSteps() {
        return getInt("maxSteps", 200);
    }

    public double getTemperature() {
        String v = value("temperature");
        // Unlike getInt, an unparsable stored value throws NumberFormatException here instead of
        // falling back.
        return v == null ? DEFAULT_TEMPERATURE : Double.parseDouble(v);
    }

    /** The planner temperature for Qwen on DashScope while the user keeps the default, else the setting. */
    public double getModelAwareTemperature(boolean qwenDashScope) {
        double t = getTemperature();
        // The 1e-6 tolerance compares doubles against the 0.7 default. A user who explicitly saved
        // 0.7 is also switched to 0.55, since the stored value cannot tell the two apart.
        return qwenDashScope && Math.abs(t - DEFAULT_TEMPERATURE) < 1e-6 ? 0.55 : t;
    }

    /** Seconds a step may take. */
    public int getStepTimeout() {
        return getInt("stepTimeout", 600);
    }

    public long getStepTimeoutMs() {
        return getStepTimeout() * 1_000L;
    }

    public int getMaxParallelTools() {
        return getInt("maxParallelTools", 4);
    }

    public int getSessionHistorySize() {
        return getInt("sessionHistorySize", 5);
    }

    public int getSqlSoftTimeout() {
        return getInt("sqlSoftTimeout", 90);
    }

    public int getSqlMaxTimeout() {
        return getInt("sqlMaxTimeout", 600);
    }

    public String getReasoningProfile() {
        return orDefault("reasoningProfile", "auto");
    }

    public String getFixedReasoningDepth() {
        return value("fixedReasoningDepth");
    }

    public String getReasoningCapabilityMode() {
        return orDefault("reasoningCapabilityMode", "auto");
    }

    public boolean isMemoryEnabled() {
        // Boolean.parseBoolean reads any text other than "true" (case-insensitive) as false.
        return Boolean.parseBoolean(orDefault("memoryEnabled", "true"));
    }

    public boolean isFastRouteEnabled() {
        return Boolean.parseBoolean(orDefault("fastRouteEnabled", "false"));
    }

    public String getEmbeddingModel() {
        return orDefault("embeddingModel", "qwen3.7-text-embedding-flash");
    }

    public String getRerankModel() {
        return orDefault("rerankModel", "qwen3.7-text-rerank");
    }

    public String getTranslateModel() {
        return value("translateModel");
    }

    /** A cheaper model for tool-call steps; null uses the main model. */
    public String getToolCallLaneModel() {
        // No save method here writes this key, so it holds whatever a row in the table already
        // has.
        return value("toolCallLaneModel");
    }

    public int getPlanMaxTokens() {
        return getInt("planMaxTokens", 8192);
    }

    public int getClarifyMaxTokens() {
        return getInt("clarifyMaxTokens", 1024);
    }

    public int getFinalAnswerMaxTokens() {
        return getInt("finalAnswerMaxTokens", 8192);
    }

    public int getExpertCriticMaxInvocations() {
        return getInt("expertCriticMaxInvocations", 3);
    }

    public RequestDefaults requestDefaults() {
        return new RequestDefaults(getContextLengthTokens(), getReasoningProfile(), getFixedReasoningDepth(),
                getReasoningCapabilityMode());
    }

    private String orDefault(String key, String fallback) {
        String v = value(key);
        return v == null ? fallback : v;
    }

    private int getInt(String key, int fallback) {
        String v = value(key);
        if (v == null) return fallback;
        try {
            // The value is parsed as a double and truncated, so a stored "1.9" reads as 1 and the
            // clamped double form of an int round-trips.
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void put(String key, Object value) {
        // load() is called directly, not through init(), so a database failure propagates to the
        // caller of save instead of being logged.
        load();
        if (value == null) {
            // A null value deletes the row rather than storing the text "null". Later reads then
            // return the getter's default.
            db.update("DELETE FROM " + TABLE + " WHERE setting_key = ?", key);
            values.remove(key);
            return;
        }
        String text = String.valueOf(value);
        // The SQLite-style upsert overwrites an existing key in one statement. The map is updated
        // only after it succeeds.
        db.update("INSERT INTO " + TABLE + " (setting_key, setting_value) VALUES (?, ?) "
                + "ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value", key, text);
        values.put(key, text);
    }
}
