/*
 * Tests TableValidator's table-name format check and its DDL check on a validator built with a
 * null argument.
 */
package com.mivelor.server.service;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class TableValidatorTest {

    final TableValidator validator = new TableValidator(null);

    @Test
    void namesAndDdlAreChecked() {
        assertThatCode(() -> validator.validateTableNameFormat("sales_2024")).doesNotThrowAnyException();
        // A name starting with a digit is rejected.
        assertThatThrownBy(() -> validator.validateTableNameFormat("2024_sales")).isInstanceOf(IllegalArgumentException.class);
        // IF NOT EXISTS, a project-qualified name, DECIMAL(10,2) with a comma inside parentheses,
        // and a trailing semicolon are all accepted for the table sales.
        assertThatCode(() -> validator.validateDDLSyntax("CREATE TABLE IF NOT EXISTS p.sales (id BIGINT, d DECIMAL(10,2));", "sales"))
                .doesNotThrowAnyException();
        // The message must name the table actually found in the DDL, other.
        assertThatThrownBy(() -> validator.validateDDLSyntax("CREATE TABLE other (id BIGINT)", "sales"))
                .hasMessageContaining("other");
        // An unclosed column list is rejected.
        assertThatThrownBy(() -> validator.validateDDLSyntax("CREATE TABLE sales (id BIGINT", "sales"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
