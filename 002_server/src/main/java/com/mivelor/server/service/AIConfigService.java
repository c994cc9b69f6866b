package com.mivelor.server.service;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.mivelor.server.agent.skills.builtin.WebSearchSkill;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.repository.AIConfigRepository;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AI Configuration Service
 *
 * External callers consume an immutable {@link AIConfigSnapshot}.
 * UI / save paths can still use the entity (with the API key
 * masking helpers below).
 *
 * The snapshot is cached briefly (TTL) so callers do not issue a
 * fresh DB lookup on every request. The cache is invalidated on
 * every save and delete so UI edits take effect immediately.
 */
@Service
public class AIConfigService {

    private static final Logger log = LoggerFactory.getLogger(AIConfigService.class);

    private final AIConfigRepository aiConfigRepository;

    public AIConfigService(AIConfigRepository aiConfigRepository) {
        this.aiConfigRepository = aiConfigRepository;
        // Wire the snapshot supplier into WebSearchSkill so it reads from our
        // DB-backed cache.
        WebSearchSkill.aiSnapshotSupplier = this::getActiveConfigSnapshot;
    }

    private static final long CACHE_TTL_MS = 5_000L;

    private final AtomicReference<CachedSnapshot> cache = new AtomicReference<>();

    public static final String API_KEY_MASK = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    private record CachedSnapshot(AIConfigSnapshot snapshot, long cachedAt) {
        boolean isExpired() {
            // An entry counts as expired only after more than 5000 ms have passed since it was
            // stored.
            return System.currentTimeMillis() - cachedAt > CACHE_TTL_MS;
        }
    }

    /**
     * SDK-facing accessor. Returns a non-null snapshot whenever an AI
     * config exists; null when no config has been saved yet. Holds on
     * to a short TTL cache so we don't hit the repository on every
     * call while still picking up edits within ~seconds.
     */
    public AIConfigSnapshot getActiveConfigSnapshot() {
        CachedSnapshot cached = cache.get();
        // The fast path takes no lock; readers may get a snapshot up to 5 s old unless a save or
        // delete cleared it.
        if (cached != null && !cached.isExpired()) {
            return cached.snapshot;
        }
        return reloadSnapshot();
    }

    private synchronized AIConfigSnapshot reloadSnapshot() {
        // Checked again under the lock so that threads waiting on an expired entry reload only
        // once.
        CachedSnapshot cached = cache.get();
        if (cached != null && !cached.isExpired()) {
            return cached.snapshot; // another thread just refreshed
        }
        // Only the first row returned by findAll is used; any other rows are ignored.
        AIConfig config = aiConfigRepository.findAll().stream().findFirst().orElse(null);
        if (config == null) {
            log.debug("[AIConfigService] No AI config found");
            // A missing config is not cached, so every call reads the repository until one is
            // saved.
            return null;
        }
        AIConfigSnapshot snapshot = new AIConfigSnapshot(
                config.getApiUrl(),
                normalizeApiUrl(config.getApiUrl()),
                config.getApiKey(),
                config.getModelName(),
                System.currentTimeMillis(),
                config.isUseBuiltinAI()
        );
        // The timestamp is taken after the load, so the TTL runs from the end of the read.
        cache.set(new CachedSnapshot(snapshot, System.currentTimeMillis()));
        log.debug("[AIConfigService] Config snapshot loaded: model={}, url={}",
                snapshot.modelName(), snapshot.normalizedApiUrl());
        return snapshot;
    }

    /** Drop the cached snapshot. Called by every save/delete path. */
    public void invalidateCache() {
        // Cleared rather than reloaded; the next reader pays for the repository read.
        cache.set(null);
        log.debug("[AIConfigService] Cache invalidated");
    }

    private String normalizeApiUrl(String apiUrl) {
        if (apiUrl == null || apiUrl.isBlank()) {
            return null;
        }
        String url = apiUrl.trim();
        // Only one trailing slash is removed, then suffixes are checked in order. "h/v1/" becomes
        // "h/v1/chat/completions", and "h" becomes "h/v1/chat/completions".
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/chat/completions")) {
            return url;
        }
        if (url.endsWith("/v1")) {
            return url + "/chat/completions";
        }
        if (url.contains("/chat/completions")) {
            return url;
        }
        return url + "/v1/chat/completions";
    }

    /**
     * Get all AI configurations
     */
    public List<AIConfig> getAllConfigs() {
        return aiConfigRepository.findAll();
    }

    /**
     * Get a single AI config by id.
     */
    public AIConfig getConfigById(Long id) {
        return aiConfigRepository.findById(id);
    }

    /**
     * Save AI configuration.
     *
     * <p>Accepts the full entity including apiKey.
     */
    public AIConfig saveConfig(AIConfig config) {
        AIConfig saved = aiConfigRepository.save(config);
        invalidateCache(); // any save invalidates the snapshot
        return saved;
    }

    /**
     * Delete an AI configuration
     */
    public void deleteConfig(Long id) {
        aiConfigRepository.deleteById(id);
        invalidateCache();
    }

    /**
     * Check if any AI configuration exists
     */
    public boolean hasConfig() {
        return aiConfigRepository.exists();
    }

    /**
     * Get the latest AI configuration.
     *
     * <p>Snapshot-aware. Returns a non-null AIConfig whenever a config
     * exists; null otherwise. The returned entity is a fresh object
     * built from the snapshot.
     */
    public AIConfig getLatestConfig() {
        AIConfigSnapshot snapshot = getActiveConfigSnapshot();
        if (snapshot == null) {
            return null;
        }
        AIConfig config = new AIConfig();
        // The original URL is copied, not the normalized one, because AIClientService appends
        // "/chat/completions" itself.
        config.setApiUrl(snapshot.originalApiUrl());
        config.setApiKey(snapshot.apiKey());
        config.setModelName(snapshot.modelName());
        config.setUseBuiltinAI(snapshot.useBuiltinAI());
        return config;
    }

    // ────────────────────────────────────────────────────────────────
    // API key helpers
    // ────────────────────────────────────────────────────────────────

    /** Mask the apiKey before sending config to the browser. */
    public String maskApiKey(String rawKey) {
        // The mask has a fixed length, so the browser cannot tell how long the key is. A missing
        // key becomes "" so the form shows as empty.
        return (rawKey == null || rawKey.isBlank()) ? "" : API_KEY_MASK;
    }

    /** True when a non-empty apiKey is on file. */
    public boolean hasApiKey() {
        AIConfig existing = getLatestConfig();
        return existing != null
                && existing.getApiKey() != null
                && !existing.getApiKey().isBlank();
    }

    /**
     * UI form helper: decide which apiKey value to persist when the
     * config form is submitted.
     *
     * <ul>
     *   <li>The form contains a real value → use it.</li>
     *   <li>The form is empty, blank or contains the bullet mask →
     *       fall back to the stored key, or pass the incoming value
     *       through when no key is stored.</li>
     * </ul>
     */
    public String resolveIncomingApiKey(String incomingKey) {
        // The incoming key is trimmed only for the mask comparison; a real key is returned exactly
        // as sent.
        if (incomingKey != null && !incomingKey.isBlank()
                && !API_KEY_MASK.equals(incomingKey.trim())) {
            return incomingKey;
        }
        AIConfig existing = getLatestConfig();
        // With no stored key, a blank or masked value passes through unchanged and may be saved as
        // is.
        return (existing != null && existing.getApiKey() != null)
                ? existing.getApiKey()
                : incomingKey;
    }

    /**
     * Reveal: return the raw stored apiKey so the config form's
     * "reveal" affordance can show the credential instead of the bullet mask.
     *
     * <p>Every call is logged (without the key itself).
     *
     * @return the stored apiKey, or "" when no key is on file
     */
    public String revealApiKey() {
        AIConfig existing = getLatestConfig();
        String key = existing != null ? existing.getApiKey() : null;
        log.info("[AIConfigService] API key revealed to the settings UI (present={})",
                key != null && !key.isBlank());
        return key != null ? key : "";
    }

    /**
     * Convenience getter for the configured model name. Returns
     * {@code null} when nothing is configured.
     */
    public String getModelName() {
        AIConfigSnapshot snapshot = getActiveConfigSnapshot();
        return snapshot != null ? snapshot.modelName() : null;
    }
}
