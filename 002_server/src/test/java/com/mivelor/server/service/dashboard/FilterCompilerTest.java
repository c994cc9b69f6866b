package com.mivelor.server.service.dashboard;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class FilterCompilerTest {

    final FilterCompiler compiler = new FilterCompiler();
    final ObjectMapper mapper = new ObjectMapper();

    @Test
    void paramsBecomeQuotedLiteralsAndConditionsWrapTheSql() throws Exception {
        // Strings are single-quoted with "'" escaped by a backslash, numbers stay bare, and
        // placeholders without a value are left as written.
        String sql = compiler.substituteParams("SELECT * FROM t WHERE city = ${city} AND n > ${n} AND x = ${unset}",
                mapper.readTree("{\"city\":\"O'Hare\",\"n\":3}"));
        assertThat(sql).isEqualTo("SELECT * FROM t WHERE city = 'O\\'Hare' AND n > 3 AND x = ${unset}");

        // With no filter the SQL is returned unchanged, semicolon included.
        assertThat(compiler.compileEffectiveSql("SELECT 1;", null)).isEqualTo("SELECT 1;");
        // The trailing semicolon is removed before wrapping, the column is backquoted, and the
        // condition with the unknown op "drop" is ignored.
        String filtered = compiler.compileEffectiveSql("SELECT * FROM t;", mapper.readTree(
                "{\"conditions\":[{\"column\":\"region\",\"op\":\"in\",\"values\":[\"east\",\"west\"]},{\"column\":\"amount\",\"op\":\"drop\",\"value\":1}]}"));
        assertThat(filtered).isEqualTo("SELECT * FROM (\nSELECT * FROM t\n) _filtered WHERE `region` IN ('east', 'west')");
    }
}
