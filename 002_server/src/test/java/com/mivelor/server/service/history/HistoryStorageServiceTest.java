package com.mivelor.server.service.history;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.repository.QueryHistoryRepository.QueryHistoryEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class HistoryStorageServiceTest {

    @Test
    void largeResultsSpillToAFileAndReadBackInline() throws Exception {
        Path dir = Files.createTempDirectory("history");
        JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource("jdbc:sqlite:" + dir.resolve("h.db"), true));
        // The table is created by hand with the columns the repository reads and writes.
        jdbc.execute("CREATE TABLE query_history (id TEXT PRIMARY KEY, sql_text TEXT NOT NULL, columns_json TEXT, rows_json TEXT, "
                + "row_count INTEGER, duration INTEGER, timestamp INTEGER, status TEXT, error TEXT, connection_id TEXT, "
                + "logview_url TEXT, result_file_path TEXT)");
        HistoryStorageService storage = new HistoryStorageService(new QueryHistoryRepository(jdbc), jdbc, new ObjectMapper(), dir.toString());

        QueryResultDTO big = new QueryResultDTO();
        // One cell over INLINE_LIMIT_BYTES forces the spill; the serialised rows are larger still.
        big.setRows(List.of(Map.of("text", "x".repeat(HistoryStorageService.INLINE_LIMIT_BYTES + 1))));
        QueryHistoryEntity entity = new QueryHistoryEntity();
        entity.setId("i1");
        storage.persistResult(entity, "SELECT text FROM t", big);

        // persistResult records the spill file's path on the entity it was given.
        Path spilled = Path.of(entity.getResultFilePath());
        assertThat(spilled).exists();
        // findByIdResolved reads the file back into rowsJson, so callers see the rows inline.
        assertThat(storage.findByIdResolved("i1").getRowsJson()).contains("xxxx");
        // Deleting must remove both the row and its spill file.
        storage.deleteById("i1");
        assertThat(spilled).doesNotExist();
        assertThat(storage.findByIdResolved("i1")).isNull();
    }
}
