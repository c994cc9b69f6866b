/*
 * Tests QueryService's statement recognisers and rawResultToDto on a service built with null
 * collaborators.
 */
package com.mivelor.server.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.dto.QueryResultDTO;

import org.junit.jupiter.api.Test;

class QueryServiceTest {

    final QueryService service = new QueryService(null, null, null);

    @Test
    void descAndSetProjectAreRecognisedOnlyInTheirOwnForms() {
        assertThat(service.isDescStatement("desc sales.orders")).isTrue();
        assertThat(service.isDescStatement("DESCRIBE EXTENDED `orders` PARTITION (ds='1');")).isTrue();
        // DESC PROJECT is rejected, and so is DESC as an ORDER BY direction rather than a leading
        // keyword.
        assertThat(service.isDescStatement("DESC PROJECT sales")).isFalse();
        assertThat(service.isDescStatement("SELECT * FROM t ORDER BY a DESC")).isFalse();
        // Only set project counts. A SET of an odps flag does not.
        assertThat(QueryService.isSetProjectCommand("set project = other;")).isTrue();
        assertThat(QueryService.isSetProjectCommand("SET odps.sql.type.system.odps2=true")).isFalse();
    }

    @Test
    void taskResultsBecomeRowsOrAStatementMessage() throws Exception {
        // The first CSV line gives the quoted column names and each later line a row, so two rows
        // yield names a and b.
        QueryResultDTO rows = service.rawResultToDto("\"id\",\"name\"\n1,\"a\"\n2,\"b\"\n", null);
        assertThat(rows.getRows()).extracting(r -> r.get("name")).containsExactly("a", "b");
        // A header with no data lines still gives the columns, with an empty row list.
        QueryResultDTO headerOnly = service.rawResultToDto("\"id\",\"name\"\n", null);
        assertThat(headerOnly.getColumns()).extracting(QueryResultDTO.ColumnInfo::getName).containsExactly("id", "name");
        assertThat(headerOnly.getRows()).isEmpty();
        // Text that is not a table, such as OK, becomes one row under a result column.
        QueryResultDTO ddl = service.rawResultToDto("OK", null);
        assertThat(ddl.getRows()).containsExactly(java.util.Map.of("result", "OK"));
    }
}
