/*
 * Fetches MaxAgent credit quota usage for one connection through the builtin client and turns it
 * into a usage summary. getUsage makes the remote call, rejects empty or error responses and
 * settles the request id, then hands the rows to aggregate. aggregate sorts rows into at most two
 * groups, the standard spec codes and everything else, sums each group with a UsageAccumulator and
 * adds the groups into overall totals. Missing, non-finite or negative credit values count as zero
 * throughout.
 */
package com.mivelor.server.service;

import com.aliyun.maxcompute20220104.models.ListMaxAgentQuotaUsageResponse;
import com.aliyun.maxcompute20220104.models.ListMaxAgentQuotaUsageResponseBody;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.dto.MaxAgentUsageDTO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class MaxAgentQuotaUsageService {
    static final String STANDARD_SPEC_CODE = "MaxAgentStandard";
    static final String POST_STANDARD_SPEC_CODE = "MaxAgentPostStandard";

    private final BuiltinMaxComputeLLMClient builtinClient;

    public MaxAgentQuotaUsageService(BuiltinMaxComputeLLMClient builtinClient) {
        this.builtinClient = builtinClient;
    }

    public MaxAgentUsageDTO getUsage(String connectionId) {
        ListMaxAgentQuotaUsageResponse response = builtinClient.listMaxAgentQuotaUsageForConnection(connectionId);
        // A missing response or body has no request id to report, so the exception carries null
        // for it.
        if (response == null || response.getBody() == null) {
            throw new BuiltinMaxComputeLLMClient.BuiltinAIOpenApiException(
                    "查询 MaxAgent Credits 用量失败",
                    null,
                    "ListMaxAgentQuotaUsage 返回空响应",
                    null,
                    null);
        }
        ListMaxAgentQuotaUsageResponseBody body = response.getBody();
        // Any non-blank error code fails the call, and the exception keeps the body's request id
        // together with the code and message.
        if (body.getErrorCode() != null && !body.getErrorCode().isBlank()) {
            throw new BuiltinMaxComputeLLMClient.BuiltinAIOpenApiException(
                    "查询 MaxAgent Credits 用量失败",
                    body.getRequestId(),
                    body.getErrorCode() + " " + body.getErrorMsg(),
                    null,
                    null);
        }
        String requestId = body.getRequestId();
        // When the body has no usable request id, the one from the response header is used
        // instead.
        if (requestId == null || requestId.isBlank()) {
            requestId = BuiltinMaxComputeLLMClient.responseHeader(response, "x-acs-request-id");
        }
        // The timestamp is taken here rather than in aggregate, so aggregate can be called with a
        // fixed time.
        return aggregate(body.getData(), requestId, System.currentTimeMillis());
    }

    static MaxAgentUsageDTO aggregate(
            List<ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData> rows,
            String requestId,
            long updatedAt) {
        UsageAccumulator standard = new UsageAccumulator("standard");
        UsageAccumulator other = new UsageAccumulator("other");
        if (rows != null) {
            for (ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData row : rows) {
                if (row == null) {
                    continue;
                }
                String specCode = row.getOdpsSpecCode();
                // Both spec codes map to the standard group; a null or any other spec code lands
                // in the other group.
                UsageAccumulator target = STANDARD_SPEC_CODE.equals(specCode)
                        || POST_STANDARD_SPEC_CODE.equals(specCode) ? standard : other;
                target.add(row);
            }
        }

        List<MaxAgentUsageDTO.UsageGroup> groups = new ArrayList<>(2);
        // A group is left out only when it saw no spec code and all three sums are zero, so with
        // no rows the list is empty and every total is zero.
        if (!standard.isEmpty()) {
            groups.add(standard.toGroup());
        }
        if (!other.isEmpty()) {
            groups.add(other.toGroup());
        }
        // Omitted groups have zero sums, so these totals equal the sums over all rows.
        double total = groups.stream().mapToDouble(MaxAgentUsageDTO.UsageGroup::totalCredits).sum();
        double used = groups.stream().mapToDouble(MaxAgentUsageDTO.UsageGroup::usedCredits).sum();
        double remaining = groups.stream().mapToDouble(MaxAgentUsageDTO.UsageGroup::remainingCredits).sum();
        return new MaxAgentUsageDTO(List.copyOf(groups), total, used, remaining, requestId, updatedAt);
    }

    private static double value(Double value) {
        // For example, null, NaN or infinity give 0, -5.0 gives 0 and 12.5 stays 12.5.
        return value == null || !Double.isFinite(value) ? 0d : Math.max(0d, value);
    }

    private static final class UsageAccumulator {
        private final String category;
        /**
         * Keeps spec codes in first-seen order with duplicates dropped; null or blank codes are
         * never added.
         */
        private final Set<String> specCodes = new LinkedHashSet<>();
        private double totalCredits;
        private double usedCredits;
        private double remainingCredits;

        private UsageAccumulator(String category) {
            this.category = category;
        }

        private void add(ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData row) {
            if (row.getOdpsSpecCode() != null && !row.getOdpsSpecCode().isBlank()) {
                specCodes.add(row.getOdpsSpecCode());
            }
            totalCredits += value(row.getTotalCredits());
            usedCredits += value(row.getUsedCredits());
            remainingCredits += value(row.getRemainingCredits());
        }

        /**
         * A group that only saw null or blank spec codes with zero credits still counts as empty.
         */
        private boolean isEmpty() {
            return specCodes.isEmpty()
                    && totalCredits == 0d
                    && usedCredits == 0d
                    && remainingCredits == 0d;
        }

        private MaxAgentUsageDTO.UsageGroup toGroup() {
            // Used 30 of total 120 gives 25; used 150 of total 100 is capped at 100; a total of 0
            // gives 0.
            double percent = totalCredits <= 0d ? 0d : Math.min(100d, usedCredits / totalCredits * 100d);
            return new MaxAgentUsageDTO.UsageGroup(
                    category,
                    List.copyOf(specCodes),
                    totalCredits,
                    usedCredits,
                    remainingCredits,
                    percent);
        }
    }
}
