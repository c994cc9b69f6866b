/*
 * Checks that the partition guard adds a lower bound on the partition column ds to queries and
 * filters that lack one. Queries that already filter on ds are left alone, and the precedence of
 * an existing WHERE is kept. Both SQL and bare filter text are covered, along with the analysis
 * that lists tables missing the filter.
 */
package com.mivelor.server.agent.core.guard;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.agent.core.AgentContext;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PartitionEnforcementGuardTest {

    /**
     * Registers proj.orders with ds as its only partition column; both tests use this schema.
     */
    private static AgentContext contextWithPartitionedOrders() {
        AgentContext ctx = new AgentContext();
        ctx.addKnownTableSchema("proj.orders",
                new AgentContext.TableSchema("orders", Map.of("amount", "double"), List.of("ds")));
        return ctx;
    }

    @Test
    void addsPartitionFilterOnlyWhereItIsMissing() {
        AgentContext ctx = contextWithPartitionedOrders();

        // The new WHERE goes before GROUP BY and compares ds to an eight-digit date literal.
        var added = PartitionEnforcementGuard.enforceOnSql(
                "SELECT SUM(amount) FROM proj.orders GROUP BY 1", "orders", ctx, 7);
        assertThat(added.applied()).isTrue();
        assertThat(added.sql()).matches("SELECT SUM\\(amount\\) FROM proj.orders WHERE ds >= '\\d{8}' GROUP BY 1");

        // The unqualified name orders still resolves to proj.orders, and an existing ds condition
        // means nothing is added.
        var present = PartitionEnforcementGuard.enforceOnSql(
                "SELECT * FROM orders WHERE ds = '20250101'", "orders", ctx, 7);
        assertThat(present.applied()).isFalse();

        // A bare filter is wrapped in parentheses before the partition condition is ANDed on.
        var filter = PartitionEnforcementGuard.enforceOnFilter("amount > 0", "orders", ctx, 7);
        assertThat(filter.sql()).startsWith("(amount > 0) AND ds >= '");
        // The analysis reports the one table in the query that has no ds condition.
        assertThat(PartitionEnforcementGuard.analyzeMissingPartitionFilters("SELECT * FROM orders", ctx)).hasSize(1);
    }

    @Test
    void addedFilterBindsTheWholeExistingWhereAfterALiteral() {
        var added = PartitionEnforcementGuard.enforceOnSql(
                "SELECT 'all' AS k, SUM(amount) FROM orders WHERE amount > 0 OR amount < -5 GROUP BY 1",
                "orders", contextWithPartitionedOrders(), 7);
        // Without the parentheses, ds >= ... AND amount > 0 OR amount < -5 would let the second OR
        // branch match rows outside the partition range; the quoted 'all' before FROM must not be
        // taken for a clause position either.
        assertThat(added.sql()).matches("SELECT 'all' AS k, SUM\\(amount\\) FROM orders "
                + "WHERE ds >= '\\d{8}' AND \\(amount > 0 OR amount < -5\\) GROUP BY 1");
    }
}
