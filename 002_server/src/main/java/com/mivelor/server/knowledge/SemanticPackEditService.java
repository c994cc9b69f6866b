package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Structured editor for domain semantic packs. Wraps {@link WorkspaceService}
 * to give a validated surface instead of hand-editing JSON:
 *
 * <ul>
 *   <li>component read/replace (pack.json, terms.json, entities.json, ...),</li>
 *   <li>single-entry list add/update/delete — terms, entities, and metrics,</li>
 *   <li>domain-directory listing + scaffolding of empty component files.</li>
 * </ul>
 */
@Service
public class SemanticPackEditService {

    /** Built-in domains. */
    private static final Set<String> BUILTIN_DOMAINS = Set.of("information_schema");

    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SemanticPackEditService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /** The JSON-backed entry lists addressable by the structured entry editor. */
    public enum EntryKind {
        /**
         * The idPrefix is prepended to an 8-character random fragment when an entry has no id,
         * e.g. "term_1a2b3c4d".
         */
        TERM("terms.json", "terms", "term_", "术语", true),
        ENTITY("entities.json", "entities", "entity_", "实体", false),
        METRIC("metrics.json", "metrics", "metric_", "指标", false);

        private final String fileName;
        private final String listKey;
        private final String idPrefix;
        private final String label;
        /** Whether new entries get a default {@code "status":"active"}. */
        private final boolean defaultStatusActive;

        EntryKind(String fileName, String listKey, String idPrefix, String label,
                  boolean defaultStatusActive) {
            this.fileName = fileName;
            this.listKey = listKey;
            this.idPrefix = idPrefix;
            this.label = label;
            this.defaultStatusActive = defaultStatusActive;
        }

        public String fileName() { return fileName; }
        public String listKey() { return listKey; }
        public String label() { return label; }

        /** The wire/argument name for this kind (matches {@link #of(String)} input). */
        public String wireName() {
            return switch (this) {
                case TERM -> "term";
                case ENTITY -> "entity";
                case METRIC -> "metric";
            };
        }

        /** The required fields this kind's entries must carry. */
        public List<String> requiredFields() {
            return switch (this) {
                case TERM -> List.of("term", "type");
                case ENTITY -> List.of("table", "primaryKey");
                case METRIC -> List.of("name", "expression", "table");
            };
        }

        /** A concrete example of a well-formed entry for error messages. */
        public String example() {
            return switch (this) {
                case TERM -> "{\"term\":\"GMV\",\"type\":\"metric\",\"description\":\"成交总额\"}";
                case ENTITY -> "{\"table\":\"dwd_order\",\"primaryKey\":\"order_id\"}";
                case METRIC -> "{\"name\":\"GMV\",\"expression\":\"SUM(pay_amount)\",\"table\":\"dwd_order\"}";
            };
        }

        public static EntryKind of(String raw) {
            if (raw == null) return null;
            // Accepts singular or plural, case-insensitive and trimmed; unknown or null input
            // gives null, not an exception.
            return switch (raw.trim().toLowerCase()) {
                case "term", "terms" -> TERM;
                case "entity", "entities" -> ENTITY;
                case "metric", "metrics" -> METRIC;
                default -> null;
            };
        }

        /** Valid kind names for error messages. */
        public static List<String> wireNames() {
            return List.of("term", "entity", "metric");
        }
    }

    // ==================== Domain directories ====================

    public boolean isBuiltinDomain(String domainId) {
        // Only reports membership; no method here refuses edits to a built-in domain.
        return domainId != null && BUILTIN_DOMAINS.contains(domainId);
    }

    public Set<String> builtinDomains() {
        return BUILTIN_DOMAINS;
    }

    /** Immediate entries under {@code knowledge/semantic/domains}. */
    public List<String> listDomainDirectories() throws IOException {
        return workspaceService.listDirectories("knowledge/semantic/domains");
    }

    public boolean domainExists(String domainId) {
        // Any read or path failure counts as absent, so an I/O error looks the same as a missing
        // domain.
        try {
            return loadComponentRaw(domainId, "pack.json") != null;
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== Component read / replace ====================

    public Map<String, Object> loadComponent(String domainId, String fileName) throws IOException {
        String content = loadComponentRaw(domainId, fileName);
        // A component whose root is not a JSON object fails to parse here; instructions.md cannot
        // be loaded through this method.
        return objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {});
    }

    public String loadComponentRaw(String domainId, String fileName) throws IOException {
        return workspaceService.readFile(componentPath(domainId, fileName));
    }

    /** Replaces a whole component by writing the given object as pretty JSON. */
    public void saveComponent(String domainId, String fileName, Map<String, Object> data)
            throws IOException {
        workspaceService.writeFile(componentPath(domainId, fileName), toPrettyJson(data));
    }

    /** Replaces a whole component from raw content (JSON or markdown). */
    public void writeComponentRaw(String domainId, String fileName, String content)
            throws IOException {
        // Content is written unvalidated, so invalid JSON written here makes later loadComponent
        // calls fail.
        workspaceService.writeFile(componentPath(domainId, fileName), content);
    }

    private String componentPath(String domainId, String fileName) {
        return WorkspaceKnowledgePaths.semanticDomainPath(domainId) + "/" + fileName;
    }

    /**
     * Scaffolds empty component files and an instructions stub for a domain.
     * pack.json is not written here.
     */
    public void createEmptyComponentFiles(String domainId) throws IOException {
        // Every file is overwritten, so calling this on an existing domain wipes its entries;
        // pack.json is left out, so domainExists stays false until it is written.
        writeComponentRaw(domainId, "terms.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId, "terms", Collections.emptyList())));
        writeComponentRaw(domainId, "entities.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId,
                "entities", Collections.emptyList(), "interfaces", Collections.emptyList())));
        writeComponentRaw(domainId, "metrics.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId, "metrics", Collections.emptyList())));
        writeComponentRaw(domainId, "joins.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId, "joins", Collections.emptyList())));
        writeComponentRaw(domainId, "verified-queries.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId, "queries", Collections.emptyList())));
        writeComponentRaw(domainId, "playbooks.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId, "scenarios", Collections.emptyList())));
        writeComponentRaw(domainId, "checks.json", toPrettyJson(Map.of(
                "schemaVersion", 1, "domain", domainId, "checks", Collections.emptyList())));
        writeComponentRaw(domainId, "instructions.md",
                "# " + domainId + " Domain Instructions\n\n"
                        + "编辑此文件添加域级别的指导说明。\n");
    }

    /** Resolves a user-supplied component token to its canonical file name. */
    public String normalizeComponentName(String component) {
        if (component == null) return null;
        // Case-insensitive but not trimmed, unlike EntryKind.of; unknown names give null.
        return switch (component.toLowerCase()) {
            case "pack", "pack.json" -> "pack.json";
            case "terms", "terms.json" -> "terms.json";
            case "entities", "entities.json" -> "entities.json";
            case "metrics", "metrics.json" -> "metrics.json";
            case "joins", "joins.json" -> "joins.json";
            case "verified-queries", "verified-queries.json" -> "verified-queries.json";
            case "playbooks", "playbooks.json" -> "playbooks.json";
            case "checks", "checks.json" -> "checks.json";
            case "causal-templates", "causal-templates.json" -> "causal-templates.json";
            case "instructions", "instructions.md" -> "instructions.md";
            default -> null;
        };
    }

    public static List<String> componentNames() {
        return List.of("pack", "terms", "entities", "metrics", "joins",
                "verified-queries", "playbooks", "checks", "causal-templates", "instructions");
    }

    public String toPrettyJson(Object value) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    // ==================== Single-entry list edits ====================

    public List<Map<String, Object>> listEntries(String domainId, EntryKind kind)
            throws IOException {
        Map<String, Object> doc = loadComponent(domainId, kind.fileName());
        // The stored list is returned directly, so changes made to it are not saved.
        return (List<Map<String, Object>>) doc.getOrDefault(kind.listKey, new ArrayList<Map<String, Object>>());
    }

    /** Convenience overload with no warning sink (strict field validation still applies). */
    public Map<String, Object> addEntry(String domainId, EntryKind kind, Map<String, Object> entry)
            throws IOException {
        return addEntry(domainId, kind, entry, new ArrayList<>());
    }

    /**
     * Appends one entry (generating a random id unless {@code id} is given)
     * and writes the component back. Missing required fields throw
     * {@link IllegalArgumentException}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> addEntry(String domainId, EntryKind kind,
                                        Map<String, Object> entry,
                                        java.util.List<String> warningsOut)
            throws IOException {
        // Remap recognisable non-canonical aliases onto the canonical field.
        normalizeAliases(kind, entry, warningsOut);
        // Validation runs before the file is read, so a bad entry never causes a write.
        requireFields(kind, entry);
        Map<String, Object> doc = loadComponent(domainId, kind.fileName());
        List<Map<String, Object>> list = entryList(doc, kind);

        // A supplied id is kept as given and is not checked for duplicates in the list.
        if (!entry.containsKey("id") || stringValue(entry.get("id")).isBlank()) {
            // Eight hex characters of a random UUID; collisions are unlikely but not checked.
            entry.put("id", kind.idPrefix + UUID.randomUUID().toString().substring(0, 8));
        }
        if (kind.defaultStatusActive) {
            // An explicit status, including a null value, is kept; only a missing key becomes
            // "active".
            entry.put("status", entry.getOrDefault("status", "active"));
        }
        // The caller's map is stored and returned, mutated by alias remapping and id/status
        // assignment.
        list.add(entry);

        doc.put(kind.listKey, list);
        saveComponent(domainId, kind.fileName(), doc);
        return entry;
    }

    /** Convenience overload with no warning sink. */
    public boolean updateEntry(String domainId, EntryKind kind, String id,
                               Map<String, Object> updates) throws IOException {
        return updateEntry(domainId, kind, id, updates, new ArrayList<>());
    }

    /**
     * Merges {@code updates} into the entry matching {@code id} (top-level
     * keys). The id itself is not changeable via this path. Alias keys are
     * remapped (same semantics as {@link #addEntry}); missing canonical fields
     * throw {@link IllegalArgumentException}.
     */
    @SuppressWarnings("unchecked")
    public boolean updateEntry(String domainId, EntryKind kind, String id,
                               Map<String, Object> updates,
                               java.util.List<String> warningsOut) throws IOException {
        // Copied so the alias remapping does not mutate the caller's map.
        Map<String, Object> incoming = new LinkedHashMap<>(updates);
        normalizeAliases(kind, incoming, warningsOut);
        Map<String, Object> doc = loadComponent(domainId, kind.fileName());
        List<Map<String, Object>> list = entryList(doc, kind);

        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            // Ids are compared by equals, so a stored non-string id never matches.
            if (id.equals(list.get(i).get("id"))) {
                Map<String, Object> existing = new LinkedHashMap<>(list.get(i));
                existing.putAll(incoming);
                existing.put("id", id); // identity is not changeable via update
                // Checked on the merged entry, so an update may omit required fields that already
                // exist, but may not blank them.
                requireFields(kind, existing);
                list.set(i, existing);
                found = true;
                // Only the first entry with this id is updated.
                break;
            }
        }
        // An unknown id returns false without writing the file.
        if (!found) return false;

        doc.put(kind.listKey, list);
        saveComponent(domainId, kind.fileName(), doc);
        return true;
    }

    /**
     * One pending append for {@link #batchAddEntries}: the kind it targets plus
     * the raw entry object.
     */
    public record BatchEntry(EntryKind kind, Map<String, Object> entry) {}

    /** Saved entries plus per-kind append counts keyed by the list key (e.g. {@code metrics}). */
    public record BatchAddResult(List<Map<String, Object>> saved,
                                 Map<String, Integer> countByKind) {}

    /**
     * Appends many entries to one domain's pack. <b>Validate-all before
     * write-any</b>: every entry is kind-checked, alias-normalized,
     * required-field-validated, and id-assigned before the first component file
     * is touched, so a single bad entry leaves the pack unchanged. Writes are
     * grouped so a kind with N entries costs one load+save instead of N.
     *
     * <p>Alias warnings are collected into {@code warningsOut}.
     */
    @SuppressWarnings("unchecked")
    public BatchAddResult batchAddEntries(String domainId, List<BatchEntry> entries,
                                          java.util.List<String> warningsOut)
            throws IOException {
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException(
                    "batchAddEntries: 'entries' must be a non-empty list.");
        }
        // ---- Phase 1: validate + normalize everything; write NOTHING yet ----
        List<BatchEntry> validated = new ArrayList<>();
        // Phase 1 touches no file; any error here leaves every component unchanged.
        for (int i = 0; i < entries.size(); i++) {
            BatchEntry item = entries.get(i);
            if (item == null || item.kind() == null
                    || item.entry() == null || item.entry().isEmpty()) {
                throw new IllegalArgumentException("batchAddEntries: entries[" + i
                        + "] must carry both a kind and a non-empty entry object.");
            }
            // Each entry is copied, so remapping and id assignment never reach the caller's maps.
            Map<String, Object> copy = new LinkedHashMap<>(item.entry());
            normalizeAliases(item.kind(), copy, warningsOut);
            try {
                requireFields(item.kind(), copy);
            } catch (IllegalArgumentException e) {
                // Rethrown with the index and kind so the caller can find the bad entry in the
                // batch.
                throw new IllegalArgumentException("batchAddEntries: entries[" + i + "] ("
                        + item.kind().wireName() + ") " + e.getMessage()
                        + " Nothing was written — the whole batch was rejected.");
            }
            if (!copy.containsKey("id") || stringValue(copy.get("id")).isBlank()) {
                copy.put("id", item.kind().idPrefix
                        + UUID.randomUUID().toString().substring(0, 8));
            }
            if (item.kind().defaultStatusActive) {
                copy.put("status", copy.getOrDefault("status", "active"));
            }
            validated.add(new BatchEntry(item.kind(), copy));
        }
        // ---- Phase 2: write grouped by kind (validation fully passed) ----
        Map<EntryKind, List<Map<String, Object>>> byKind = new LinkedHashMap<>();
        for (BatchEntry item : validated) {
            byKind.computeIfAbsent(item.kind(), k -> new ArrayList<>()).add(item.entry());
        }
        Map<String, Integer> countByKind = new LinkedHashMap<>();
        // Phase 2 saves one file per kind in first-seen order; an I/O failure part way leaves
        // earlier kinds saved and later ones not.
        for (Map.Entry<EntryKind, List<Map<String, Object>>> group : byKind.entrySet()) {
            EntryKind kind = group.getKey();
            Map<String, Object> doc = loadComponent(domainId, kind.fileName());
            List<Map<String, Object>> list = entryList(doc, kind);
            list.addAll(group.getValue());
            doc.put(kind.listKey, list);
            saveComponent(domainId, kind.fileName(), doc);
            // Keyed by list name, such as "terms", not by wire name.
            countByKind.put(kind.listKey(), group.getValue().size());
        }
        return new BatchAddResult(
                validated.stream().map(BatchEntry::entry).toList(), countByKind);
    }

    /** Throws if any of the kind's required fields is missing or blank. */
    private void requireFields(EntryKind kind, Map<String, Object> entry) {
        List<String> missing = new ArrayList<>();
        for (String field : kind.requiredFields()) {
            // Values are compared as text, so a non-string value counts as present unless its text
            // is blank.
            if (stringValue(entry.get(field)).isBlank()) missing.add(field);
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(kind.wireName()
                    + " entry missing required field(s): " + String.join(", ", missing)
                    + ". Required: " + String.join(", ", kind.requiredFields())
                    + ". Example: " + kind.example());
        }
    }

    /**
     * Remaps recognisable non-canonical keys ({@code name}/{@code sql}) onto
     * the canonical field. Only filled when the canonical value is blank and a
     * non-blank alias exists. Each remap records a warning into
     * {@code warningsOut}.
     */
    private void normalizeAliases(EntryKind kind, Map<String, Object> entry,
                                  java.util.List<String> warningsOut) {
        if (entry == null) return;
        switch (kind) {
            // ENTITY has no aliases, so its entries are never remapped.
            case TERM -> remapAlias(entry, "name", "term", warningsOut);
            case METRIC -> remapAlias(entry, "sql", "expression", warningsOut);
            default -> { }
        }
    }

    private void remapAlias(Map<String, Object> entry, String alias, String canonical,
                            java.util.List<String> warningsOut) {
        // A present but blank canonical field is replaced, while a present alias is left in place
        // when the canonical field is already set.
        if (!entry.containsKey(alias)) return;
        if (!stringValue(entry.get(canonical)).isBlank()) return;       // canonical already set
        if (stringValue(entry.get(alias)).isBlank()) return;            // nothing to remap
        // The alias key is removed, so only the canonical field is saved.
        entry.put(canonical, entry.remove(alias));
        warningsOut.add("field '" + alias + "' was mapped to '" + canonical
                + "' (the canonical field name)");
    }

    public boolean deleteEntry(String domainId, EntryKind kind, String id)
            throws IOException {
        Map<String, Object> doc = loadComponent(domainId, kind.fileName());
        List<Map<String, Object>> list = entryList(doc, kind);
        // Removes every entry with this id, not only the first.
        if (!list.removeIf(e -> id.equals(e.get("id")))) {
            return false;
        }
        doc.put(kind.listKey, list);
        saveComponent(domainId, kind.fileName(), doc);
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> entryList(Map<String, Object> doc, EntryKind kind) {
        // A list key holding a non-list value throws ClassCastException here.
        Object raw = doc.getOrDefault(kind.listKey, new ArrayList<Map<String, Object>>());
        // Reuse the stored list when it is already a mutable ArrayList; otherwise copy it.
        return raw instanceof ArrayList
                ? (List<Map<String, Object>>) raw
                : new ArrayList<>((List<Map<String, Object>>) raw);
    }

    private static String stringValue(Object value) {
        // Null becomes "", so a missing field and an empty one both count as blank.
        return value == null ? "" : String.valueOf(value);
    }
}
