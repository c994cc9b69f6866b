package com.mivelor.server.service.history;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.repository.QueryHistoryRepository.QueryHistoryEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stores query results with their history entries. Rows whose JSON is small stay in the
 * {@code rows_json} column; larger ones are spilled to a file under
 * {@code {data.dir}/query-history/} whose path goes into {@code result_file_path}, and are read
 * back inline by {@link #findByIdResolved}.
 */
@Service
public class HistoryStorageService {

    private static final Logger log = LoggerFactory.getLogger(HistoryStorageService.class);

    /** Rows JSON above this many bytes is written to a file instead of the database. */
    static final int INLINE_LIMIT_BYTES = 256 * 1024;

    /** How many history entries are kept. */
    private static final int RETENTION_LIMIT = 1000;

    private final QueryHistoryRepository repository;
    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;
    private final Path resultDir;

    public HistoryStorageService(QueryHistoryRepository repository, JdbcTemplate jdbcTemplate,
                                 ObjectMapper objectMapper, @Value("${maxquery.data.dir}") String dataDir) {
        this.repository = repository;
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
        this.resultDir = Path.of(dataDir, "query-history");
    }

    /** Saves the entry with the result's rows (and its columns when the entry has none). */
    public void persistResult(QueryHistoryEntity entity, String sql, QueryResultDTO result) {
        if (entity.getSqlText() == null) {
            entity.setSqlText(sql);
        }
        try {
            // A null result or null rows are stored as "[]".
            List<?> rows = result != null && result.getRows() != null ? result.getRows() : Collections.emptyList();
            if (entity.getColumnsJson() == null) {
                entity.setColumnsJson(objectMapper.writeValueAsString(
                        result != null && result.getColumns() != null ? result.getColumns() : Collections.emptyList()));
            }
            String rowsJson = objectMapper.writeValueAsString(rows);
            // Any file the stored entry spilled before is removed first. If this save stays
            // inline, no old file is left behind.
            deleteResultFile(repository.findById(entity.getId()));
            // The limit is compared against the JSON's char count, not its UTF-8 size.
            if (rowsJson.length() > INLINE_LIMIT_BYTES) {
                Files.createDirectories(resultDir);
                // Chars outside [A-Za-z0-9._-] become '_', so the id cannot add path separators:
                // "a/b" becomes "a_b.json".
                Path file = resultDir.resolve(entity.getId().replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
                Files.writeString(file, rowsJson, StandardCharsets.UTF_8);
                entity.setRowsJson(null);
                entity.setResultFilePath(file.toString());
            } else {
                entity.setRowsJson(rowsJson);
                entity.setResultFilePath(null);
            }
        } catch (IOException e) {
            log.warn("History result not stored for {}: {}", entity.getId(), e.getMessage());
            // On an I/O failure the entry is still saved, but with empty rows and no file.
            entity.setRowsJson("[]");
            entity.setResultFilePath(null);
        }
        repository.save(entity);
        // Trimming runs after every save, over the whole history table.
        trimToLimit(getRetentionLimit());
    }

    /** The entry with its rows read back from a spilled file, or null when there is none. */
    public QueryHistoryEntity findByIdResolved(String id) {
        QueryHistoryEntity entity = repository.findById(id);
        if (entity != null && entity.getResultFilePath() != null
                && (entity.getRowsJson() == null || entity.getRowsJson().isEmpty())) {
            try {
                entity.setRowsJson(Files.readString(Path.of(entity.getResultFilePath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.warn("History result file unreadable for {}: {}", id, e.getMessage());
                // An unreadable file yields empty rows instead of an error.
                entity.setRowsJson("[]");
            }
        }
        return entity;
    }

    public int getRetentionLimit() {
        return RETENTION_LIMIT;
    }

    /** Deletes all but the newest {@code limit} entries, with their result files. */
    public void trimToLimit(int limit) {
        // OFFSET skips the newest `limit` rows and LIMIT -1 returns all the rest. With 1003 rows
        // and a limit of 1000, the 3 oldest ids come back.
        List<String> stale = jdbcTemplate.queryForList(
                "SELECT id FROM query_history ORDER BY timestamp DESC LIMIT -1 OFFSET ?", String.class, limit);
        for (String id : stale) {
            deleteById(id);
        }
    }

    public void deleteById(String id) {
        // The file goes first because its path is read from the row that is deleted next.
        deleteResultFile(repository.findById(id));
        repository.deleteById(id);
    }

    public void deleteAll() {
        repository.deleteAll();
        // A missing directory raises an IOException, which is only logged.
        try (var files = Files.list(resultDir)) {
            files.forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            log.debug("No history result files to delete: {}", e.getMessage());
        }
    }

    private void deleteResultFile(QueryHistoryEntity entity) {
        if (entity != null && entity.getResultFilePath() != null) {
            try {
                Files.deleteIfExists(Path.of(entity.getResultFilePath()));
            } catch (IOException e) {
                log.debug("History result file not deleted: {}", e.getMessage());
            }
        }
    }
}
