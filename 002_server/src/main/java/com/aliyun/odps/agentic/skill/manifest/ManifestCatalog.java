/*
 * Builds and serves the list of skills an agent may use. reload scans four sources through
 * SkillManifestLoader, checks each manifest with SkillManifestValidator, and merges the results by
 * name. It publishes the merge as one immutable Snapshot in a volatile field, so readers never
 * take a lock. Global on/off state is a disabled set that is loaded from and saved to a JSON file
 * in the user folder. Per-session choices live only in memory and take precedence over the global
 * state. Each change is announced to the registered listeners as a map with a type key.
 */
package com.aliyun.odps.agentic.skill.manifest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The skills on offer: bundled ones, then the legacy, public and user folders, a later source
 * replacing an earlier one of the same name. Global visibility is kept in the user folder's
 * {@code skills-visibility.json} ({@code disabledSkills}); a session may switch a skill on or off
 * for itself.
 */
public class ManifestCatalog {

    private static final Logger log = LoggerFactory.getLogger(ManifestCatalog.class);
    private static final String VISIBILITY_FILE = "skills-visibility.json";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One consistent view of the catalog. */
    public record Snapshot(List<SkillManifest> manifests, int publicDiscoveredCount,
                           Set<String> shadowedPublicSkillNames) {
    }

    private final SkillManifestLoader loader;
    private final SkillManifestValidator validator;
    private final Path userSkillsDir;
    /**
     * Both folder fields are volatile and read only by the next reload, so setting them changes
     * nothing until then.
     */
    private volatile Path publicSkillsDir;
    private volatile Path legacySkillsDirectory;
    /**
     * Replaced whole on each reload and never changed in place, so a reader holding it sees one
     * consistent merge; it stays empty until initialize or reload runs.
     */
    private volatile Snapshot snapshot = new Snapshot(List.of(), 0, Set.of());
    /**
     * Names hidden for every session; rebuilt from the visibility file on each reload.
     */
    private final Set<String> disabled = ConcurrentHashMap.newKeySet();
    /**
     * Maps a session id to skill names and that session's own choice for each; kept across reloads
     * and never written to disk.
     */
    private final Map<String, Map<String, Boolean>> sessionOverrides = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so fire can iterate while other threads add listeners.
     */
    private final List<Consumer<Map<String, Object>>> listeners = new CopyOnWriteArrayList<>();

    public ManifestCatalog(SkillManifestLoader loader, SkillManifestValidator validator, Path userSkillsDir) {
        this.loader = loader;
        this.validator = validator;
        this.userSkillsDir = userSkillsDir;
    }

    /**
     * Must run once before the catalog holds any skill.
     */
    public void initialize() {
        reload();
    }

    /** Scans every source again, tells the listeners, and returns how many skills there are. */
    public synchronized int reload() {
        // Loaded first so that the enabled flags set below reflect the file as it is now.
        loadVisibility();
        Map<String, SkillManifest> byName = new LinkedHashMap<>();
        try {
            // An unreadable bundle is logged, and the other sources still load.
            add(byName, loader.loadBuiltin());
        } catch (IOException e) {
            log.warn("[ManifestCatalog] Bundled skills unreadable: {}", e.getMessage());
        }
        Path legacy = legacySkillsDirectory;
        // A legacy or public folder that resolves to the user folder is skipped, so its skills are
        // not loaded twice under two sources.
        if (legacy != null && !same(legacy, userSkillsDir)) add(byName, scan(legacy, "LEGACY"));
        List<SkillManifest> publicSkills = publicSkillsDir == null || same(publicSkillsDir, userSkillsDir)
                ? List.of() : scan(publicSkillsDir, "PUBLIC");
        add(byName, publicSkills);
        List<SkillManifest> userSkills = scan(userSkillsDir, "USER");
        // Collects user skills whose names match a discovered public skill; the match runs against
        // the raw public list, so a public skill that failed validation still counts.
        Set<String> shadowed = new LinkedHashSet<>();
        for (SkillManifest m : userSkills) {
            if (publicSkills.stream().anyMatch(p -> p.getName() != null && p.getName().equals(m.getName()))) {
                shadowed.add(m.getName());
            }
        }
        // Added last, so user skills replace any earlier skill of the same name.
        add(byName, userSkills);
        // Resets the flag on every manifest, so each one reflects the disabled set just loaded.
        byName.values().forEach(m -> m.setEnabled(!disabled.contains(m.getName())));
        // publicDiscoveredCount counts every public manifest found, including those the validator
        // rejected.
        snapshot = new Snapshot(List.copyOf(byName.values()), publicSkills.size(), Collections.unmodifiableSet(shadowed));
        // Listeners hear the event only after the new snapshot is in place, so they can read it.
        fire(Map.of("type", "skills_reloaded", "count", byName.size()));
        return byName.size();
    }

    public int size() {
        return snapshot.manifests().size();
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    public List<SkillManifest> listManifests() {
        return snapshot.manifests();
    }

    public List<SkillManifest> listPromptSkills() {
        // Filtered again on each call from the current snapshot.
        return snapshot.manifests().stream().filter(SkillManifest::isPromptSkill).toList();
    }

    public SkillManifest findManifest(String name) {
        if (name == null) return null;
        // A snapshot holds at most one skill per name, because add keys the merge by name.
        return snapshot.manifests().stream().filter(m -> name.equals(m.getName())).findFirst().orElse(null);
    }

    /** The session's own choice when it made one, else the global visibility. */
    public boolean isEnabledForSession(String sessionId, String name) {
        Map<String, Boolean> own = sessionId == null ? null : sessionOverrides.get(sessionId);
        Boolean choice = own == null ? null : own.get(name);
        // Example: a skill in the disabled set that the session switched on gives true; a null
        // session id always falls back to the global set.
        return choice != null ? choice : !disabled.contains(name);
    }

    public void setSessionEnabled(String sessionId, String name, boolean enabled) {
        // ConcurrentHashMap rejects null keys and Map.of in fire rejects null values, so sessionId
        // and name must be non-null; the method is not synchronized and relies on the concurrent
        // maps.
        sessionOverrides.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>()).put(name, enabled);
        fire(Map.of("type", "skill_session_toggled", "sessionId", sessionId, "name", name, "enabled", enabled));
    }

    /** Skills the session switched on for itself. */
    public Set<String> getSessionActivatedSkillNames(String sessionId) {
        Map<String, Boolean> own = sessionId == null ? null : sessionOverrides.get(sessionId);
        if (own == null) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        own.forEach((name, on) -> {
            // Names are returned as stored, whether or not the current snapshot holds such a
            // skill.
            if (on) out.add(name);
        });
        return out;
    }

    /** Shows or hides a skill for every session, and remembers it on disk. */
    public synchronized void setEnabled(String name, boolean enabled) {
        if (enabled) disabled.remove(name);
        else disabled.add(name);
        // The set changes before the save, so if the save throws, memory already holds the new
        // state.
        saveVisibility();
        // Sets the flag on the manifest object inside the current snapshot, which readers share,
        // so no reload is needed.
        SkillManifest m = findManifest(name);
        if (m != null) m.setEnabled(enabled);
        fire(Map.of("type", "skill_toggled", "name", name, "enabled", enabled));
    }

    public Path getPublicSkillsDir() {
        return publicSkillsDir;
    }

    public void setPublicSkillsDir(Path dir) {
        // Takes effect at the next reload.
        this.publicSkillsDir = dir;
    }

    public Path getUserSkillsDir() {
        return userSkillsDir;
    }

    public void setLegacySkillsDirectory(Path dir) {
        this.legacySkillsDirectory = dir;
    }

    public void addEventListener(Consumer<Map<String, Object>> listener) {
        listeners.add(listener);
    }

    /**
     * Logs and skips each invalid manifest, which keeps any earlier skill of that name.
     */
    private void add(Map<String, SkillManifest> byName, List<SkillManifest> manifests) {
        for (SkillManifest m : manifests) {
            List<String> errors = validator.validate(m);
            if (!errors.isEmpty()) {
                log.warn("[ManifestCatalog] Skipping skill at {}: {}", m.getSourcePath(), errors);
                continue;
            }
            // Removing before putting moves the replacing skill to the end of the LinkedHashMap
            // order; with bundled a and b and a user a, the result lists b, then the user's a.
            byName.remove(m.getName());
            byName.put(m.getName(), m);
        }
    }

    private List<SkillManifest> scan(Path dir, String source) {
        try {
            // A read failure empties only this folder's share of the catalog.
            return loader.loadDirectory(dir, source);
        } catch (IOException e) {
            log.warn("[ManifestCatalog] Skills folder {} unreadable: {}", dir, e.getMessage());
            return List.of();
        }
    }

    private void loadVisibility() {
        Path file = userSkillsDir.resolve(VISIBILITY_FILE);
        // Cleared first, so a missing or unreadable file leaves every skill enabled.
        disabled.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            Map<String, Object> config = JSON.readValue(file.toFile(), new TypeReference<Map<String, Object>>() {});
            // A missing or non-list disabledSkills value is ignored; each entry is stored as its
            // String.valueOf text.
            if (config.get("disabledSkills") instanceof List<?> names) {
                names.forEach(n -> disabled.add(String.valueOf(n)));
            }
        } catch (IOException e) {
            log.warn("[ManifestCatalog] {} unreadable: {}", file, e.getMessage());
        }
    }

    private void saveVisibility() {
        Path file = userSkillsDir.resolve(VISIBILITY_FILE);
        try {
            Map<String, Object> config = new LinkedHashMap<>();
            if (Files.isRegularFile(file)) {
                // Reads other keys already in the file and writes them back unchanged; an
                // unreadable file makes the save fail.
                config.putAll(JSON.readValue(file.toFile(), new TypeReference<Map<String, Object>>() {}));
            }
            // Sorted so the file's content depends only on the set's members.
            config.put("disabledSkills", new ArrayList<>(disabled.stream().sorted().toList()));
            Files.createDirectories(userSkillsDir);
            // The temp file sits in the same folder as the target so the move can replace it
            // atomically; readers see either the old file or the new one.
            Path tmp = Files.createTempFile(userSkillsDir, VISIBILITY_FILE, ".tmp");
            JSON.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), config);
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save skill visibility", e);
        }
    }

    private void fire(Map<String, Object> event) {
        for (Consumer<Map<String, Object>> l : listeners) {
            try {
                l.accept(event);
            } catch (RuntimeException e) {
                // A failing listener is logged and skipped, so the other listeners and the caller
                // carry on.
                log.debug("[ManifestCatalog] Listener failed: {}", e.getMessage());
            }
        }
    }

    private static boolean same(Path a, Path b) {
        // Compares absolute, normalized paths, so a/./b and a/b match, while symbolic links are
        // not resolved; null on either side counts as different.
        return a != null && b != null && a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }
}
