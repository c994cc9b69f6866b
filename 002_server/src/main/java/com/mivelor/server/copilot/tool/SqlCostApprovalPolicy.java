/*
 * Prices a SQL cost summary and flags whether it needs approval, returning null whenever the
 * summary is absent or any field fails to parse, so callers must treat null as no estimate rather
 * than as zero cost.
 */
package com.mivelor.server.copilot.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Reads a SQLCostTask result ({"Cost":{"SQLSummary":{"Input":bytes,"Complexity":c}}}) and decides whether
 * the query is expensive enough to need the user's approval (pay-as-you-go price: input GB x complexity x unit price).
 */
final class SqlCostApprovalPolicy {

    static final BigDecimal PRICE_PER_GB_YUAN = new BigDecimal("0.3");
    static final BigDecimal APPROVAL_THRESHOLD_YUAN = new BigDecimal("10");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    record Estimate(long inputBytes, double complexity, BigDecimal estimatedCostYuan, boolean requiresApproval) {
    }

    private SqlCostApprovalPolicy() {
    }

    static Estimate fromCostJson(String costJson) {
        try {
            JsonNode summary = MAPPER.readTree(costJson).path("Cost").path("SQLSummary");
            if (summary.isMissingNode()) {
                return null;
            }
            // A missing Input counts as 0 bytes and a missing Complexity as 1; non-numeric text
            // throws and ends in the catch below.
            long input = Long.parseLong(summary.path("Input").asText("0").trim());
            double complexity = Double.parseDouble(summary.path("Complexity").asText("1").trim());
            // Bytes become GiB with six decimals, e.g. 10737418240 bytes is 10.000000; with
            // complexity 1.5 the cost is 10 x 1.5 x 0.3 = 4.50 yuan.
            BigDecimal gb = BigDecimal.valueOf(input).divide(BigDecimal.valueOf(1L << 30), 6, RoundingMode.HALF_UP);
            BigDecimal cost = gb.multiply(BigDecimal.valueOf(complexity)).multiply(PRICE_PER_GB_YUAN)
                    .setScale(2, RoundingMode.HALF_UP);
            // Strictly greater than the threshold, so exactly 10.00 yuan does not need approval.
            return new Estimate(input, complexity, cost, cost.compareTo(APPROVAL_THRESHOLD_YUAN) > 0);
        } catch (Exception e) {
            return null;
        }
    }
}
