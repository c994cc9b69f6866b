/*
 * Exposes a GET that returns MaxAgent credit usage for the connection named in the X-Connection-Id
 * header.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.MaxAgentUsageDTO;
import com.mivelor.server.service.MaxAgentQuotaUsageService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** MaxAgent Credits 用量（按连接查询）。 */
@RestController
@RequestMapping("/api/v1/credits")
public class CreditsUsageController {

    private final MaxAgentQuotaUsageService quotaUsageService;

    public CreditsUsageController(MaxAgentQuotaUsageService quotaUsageService) {
        this.quotaUsageService = quotaUsageService;
    }

    @GetMapping("/usage")
    public ApiResponse<MaxAgentUsageDTO> usage(@RequestHeader("X-Connection-Id") String connectionId) {
        // Any RuntimeException from the service becomes an error body carrying its message instead
        // of propagating out of the handler; a null message gives an error with no text.
        try {
            return ApiResponse.ok(quotaUsageService.getUsage(connectionId));
        } catch (RuntimeException e) {
            return ApiResponse.error(e.getMessage());
        }
    }
}
