/*
 * Loads SQL rules and error-code rules once, at construction, from a JSON resource on the
 * classpath and serves them read-only. findErrorCodeRule matches an incoming error code against
 * each rule's code by prefix.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Loads the data-driven MaxCompute SQL rules and ODPS error-code rules from
 * classpath:maxcompute-rules/rules.json (keys "rules" and "errorCodes").
 */
@Component
public class MaxComputeRuleLoader {

    private static final Logger log = LoggerFactory.getLogger(MaxComputeRuleLoader.class);
    private static final String LOCATION = "maxcompute-rules/rules.json";

    private final List<Map<String, Object>> rules;
    private final List<Map<String, Object>> errorCodeRules;

    /**
     * A missing resource or unreadable JSON is logged and leaves both lists empty instead of
     * throwing.
     */
    public MaxComputeRuleLoader() {
        List<Map<String, Object>> loadedRules = List.of();
        List<Map<String, Object>> loadedCodes = List.of();
        try (InputStream is = new ClassPathResource(LOCATION).getInputStream()) {
            // Each top-level key must map to a list of objects; another shape fails as an
            // IOException and is handled like a missing file.
            Map<String, List<Map<String, Object>>> json = new ObjectMapper().readValue(is, new TypeReference<>() { });
            // A missing key gives an empty list; the copies are immutable.
            loadedRules = List.copyOf(json.getOrDefault("rules", List.of()));
            loadedCodes = List.copyOf(json.getOrDefault("errorCodes", List.of()));
        } catch (IOException e) {
            log.warn("[MaxComputeRuleLoader] Failed to load {}: {}", LOCATION, e.getMessage());
        }
        this.rules = loadedRules;
        this.errorCodeRules = loadedCodes;
        log.info("[MaxComputeRuleLoader] {} rules, {} error-code rules", rules.size(), errorCodeRules.size());
    }

    public List<Map<String, Object>> getAllRules() {
        return rules;
    }

    /** Finds the rule for an ODPS error code; "ODPS-0130071:..." and "0130071" both match "ODPS-0130071". */
    public Optional<Map<String, Object>> findErrorCodeRule(String errorCode) {
        if (errorCode == null || errorCode.isBlank()) {
            return Optional.empty();
        }
        String code = errorCode.trim().toUpperCase();
        // The first matching rule in file order wins, and rules whose code is not a string are
        // skipped. "odps-0130071: ..." becomes "ODPS-0130071: ...", which starts with
        // "ODPS-0130071"; "0130071" matches through the added ODPS- prefix.
        return errorCodeRules.stream()
                .filter(r -> r.get("code") instanceof String c
                        && (code.equals(c) || code.startsWith(c) || ("ODPS-" + code).startsWith(c)))
                .findFirst();
    }
}
