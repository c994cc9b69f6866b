/*
 * Immutable records reporting credit usage: overall totals with a request id and update time, plus
 * per-category groups. Totals, remaining credits and usagePercent are supplied by the caller;
 * nothing here computes or checks them.
 */
package com.mivelor.server.dto;

import java.util.List;

public record MaxAgentUsageDTO(List<UsageGroup> groups,
                               double totalCredits,
                               double usedCredits,
                               double remainingCredits,
                               String requestId,
                               long updatedAt) {
    public record UsageGroup(String category,
                             List<String> specCodes,
                             double totalCredits,
                             double usedCredits,
                             double remainingCredits,
                             double usagePercent) {
    }
}
