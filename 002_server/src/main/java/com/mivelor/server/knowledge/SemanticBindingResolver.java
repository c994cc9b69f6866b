package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Resolves semantic binding metadata to plan contracts.
 */
@Service
public class SemanticBindingResolver {

    private static final Logger log = LoggerFactory.getLogger(SemanticBindingResolver.class);

    /**
     * Resolve checks raw data to list of CheckBinding objects.
     */
    public List<PlaybookCheckRegistry.CheckBinding> resolveBindings(Object checksRaw) {
        if (checksRaw == null) {
            return Collections.emptyList();
        }

        List<PlaybookCheckRegistry.CheckBinding> bindings = new ArrayList<>();

        // Only a List input yields bindings; any other non-null type returns an empty list rather
        // than failing.
        if (checksRaw instanceof List<?> list) {
            for (Object item : list) {
                // A bare string is treated as a check id with no further binding metadata.
                if (item instanceof String checkId) {
                    bindings.add(PlaybookCheckRegistry.CheckBinding.minimal(checkId));
                } else if (item instanceof Map<?, ?> map) {
                    // The map is cast unchecked to String keys; entries for which fromMap returns
                    // null are dropped silently.
                    PlaybookCheckRegistry.CheckBinding binding = 
                        PlaybookCheckRegistry.CheckBinding.fromMap((Map<String, Object>) map);
                    if (binding != null) {
                        bindings.add(binding);
                    }
                }
            }
        }

        return bindings;
    }

    /**
     * Build hypothesis ID mapping from hypothesesRaw.
     * Maps various key patterns to hypothesis IDs for flexible matching.
     */
    public Map<String, String> buildHypothesisKeyMapping(List<Map<String, Object>> hypothesesRaw) {
        if (hypothesesRaw == null || hypothesesRaw.isEmpty()) {
            return Collections.emptyMap();
        }

        // Both query ids and dimensions share one key space, so a later hypothesis overwrites an
        // earlier one with the same key, and a dimension can collide with a query id.
        Map<String, String> mapping = new HashMap<>();
        for (Map<String, Object> hypothesis : hypothesesRaw) {
            // The casts throw ClassCastException if a hypothesis stores a non-string under these
            // keys; a null id is stored as a null value.
            String id = (String) hypothesis.get("id");
            String verificationQueryId = (String) hypothesis.get("verificationQueryId");
            String targetDimension = (String) hypothesis.get("targetDimension");

            // Direct ID mapping
            if (verificationQueryId != null) {
                mapping.put(verificationQueryId, id);
            }
            // Dimension mapping for check matching
            if (targetDimension != null) {
                mapping.put(targetDimension, id);
            }
        }

        log.debug("[SemanticBindingResolver] Built hypothesis mapping: {} entries", mapping.size());
        return mapping;
    }

    /**
     * Inject binding into step args metadata.
     * Matches by: hypothesisKey > verifiedQueryId > checkId.
     */
    public boolean injectBindingToStep(
            Map<String, Object> stepArgs,
            PlaybookCheckRegistry.CheckBinding binding,
            Map<String, String> hypothesisIdMapping) {
        // hypothesisIdMapping may not be null when binding.hypothesisKey() is non-null, since
        // containsKey is called on it.
        if (stepArgs == null || binding == null) {
            return false;
        }

        // Always inject checkId
        stepArgs.put("checkId", binding.checkId());

        // Inject verifiedQueryId if available
        if (binding.verifiedQueryId() != null) {
            stepArgs.put("verifiedQueryId", binding.verifiedQueryId());
        }

        // Determine hypothesisId from mapping
        String hypothesisId = null;
        // containsKey is checked so a key mapped to a null id still falls through to the next
        // lookup.
        if (binding.hypothesisKey() != null
                && hypothesisIdMapping.containsKey(binding.hypothesisKey())) {
            hypothesisId = hypothesisIdMapping.get(binding.hypothesisKey());
        }
        // Fallback: check if verifiedQueryId matches a hypothesis's verificationQueryId
        if (hypothesisId == null && binding.verifiedQueryId() != null) {
            hypothesisId = hypothesisIdMapping.get(binding.verifiedQueryId());
        }
        // Fallback: check if checkId matches
        if (hypothesisId == null && binding.checkId() != null) {
            hypothesisId = hypothesisIdMapping.get(binding.checkId());
        }

        if (hypothesisId != null) {
            stepArgs.put("hypothesisId", hypothesisId);
            log.debug("[SemanticBindingResolver] Injected binding: checkId={}, hypothesisId={}",
                binding.checkId(), hypothesisId);
            // True only when a hypothesisId was injected, not merely when checkId was.
            return true;
        }

        log.debug("[SemanticBindingResolver] No hypothesis mapping found for checkId={}", binding.checkId());
        return false;
    }

    /**
     * Inject bindings to multiple steps.
     * Matches steps to bindings by checkId if available, otherwise by index.
     */
    public void injectBindingsToSteps(
            List<Map<String, Object>> stepArgsList,
            List<PlaybookCheckRegistry.CheckBinding> bindings,
            List<Map<String, Object>> hypothesesRaw) {
        if (stepArgsList == null || bindings == null || bindings.isEmpty()) {
            return;
        }

        Map<String, String> hypothesisIdMapping = buildHypothesisKeyMapping(hypothesesRaw);

        // bindingIndex counts matched steps and also serves as the next positional fallback, so a
        // checkId match still advances the index.
        int bindingIndex = 0;
        for (Map<String, Object> stepArgs : stepArgsList) {
            // Try to find matching binding
            PlaybookCheckRegistry.CheckBinding matchedBinding = 
                findMatchingBinding(stepArgs, bindings, bindingIndex);

            if (matchedBinding != null) {
                // The return value is ignored; a step can get a checkId without a hypothesisId.
                injectBindingToStep(stepArgs, matchedBinding, hypothesisIdMapping);
                bindingIndex++;
            }
        }

        // The logged count is bindings matched to steps, not hypothesis ids injected.
        log.info("[SemanticBindingResolver] Injected {} bindings to {} steps",
            bindingIndex, stepArgsList.size());
    }

    /**
     * Find binding that matches step args.
     * Matches by: checkId in metadata > next available binding.
     */
    private PlaybookCheckRegistry.CheckBinding findMatchingBinding(
            Map<String, Object> stepArgs,
            List<PlaybookCheckRegistry.CheckBinding> bindings,
            int defaultIndex) {
        // Try to match by checkId in args
        Object checkIdObj = stepArgs.get("checkId");
        // An explicit checkId on the step wins over position; the same binding can be matched by
        // several steps this way.
        if (checkIdObj instanceof String checkId) {
            for (PlaybookCheckRegistry.CheckBinding binding : bindings) {
                if (checkId.equals(binding.checkId())) {
                    return binding;
                }
            }
        }

        // Fallback: use default index if available
        if (defaultIndex < bindings.size()) {
            return bindings.get(defaultIndex);
        }

        return null;
    }

    /**
     * Create default binding for a check.
     * Used when no explicit binding metadata is provided.
     */
    public PlaybookCheckRegistry.CheckBinding createDefaultBinding(String checkId, String domain) {
        // Infer verifiedQueryId from checkId pattern
        String verifiedQueryId = inferVerifiedQueryId(checkId, domain);

        return new PlaybookCheckRegistry.CheckBinding(
            checkId,
            verifiedQueryId,
            null,  // No hypothesis key for simple checks
            null
        );
    }

    /**
     * Infer verifiedQueryId from checkId pattern.
     * Follows naming convention: verified_{domain}_{check_id}
     */
    private String inferVerifiedQueryId(String checkId, String domain) {
        if (checkId == null) {
            return null;
        }

        // Normalize check ID
        String normalizedCheckId = checkId.replace("-", "_").toLowerCase();
        String normalizedDomain = domain != null ? domain.replace("-", "_").toLowerCase() : "default";

        // toLowerCase uses the default locale, so results can differ on locales with special
        // casing rules.
        return String.format("verified_%s_%s", normalizedDomain, normalizedCheckId);
    }

    /**
     * Normalize checks from raw format to standard format.
     * Adds binding metadata where missing.
     */
    public List<Map<String, Object>> normalizeChecks(Object checksRaw, String domain) {
        if (checksRaw == null) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> normalized = new ArrayList<>();

        if (checksRaw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String checkId) {
                    // Convert string to standard format with binding
                    PlaybookCheckRegistry.CheckBinding binding = createDefaultBinding(checkId, domain);
                    normalized.add(binding.toMap());
                } else if (item instanceof Map<?, ?> map) {
                    // Already in map format
                    normalized.add(new LinkedHashMap<>((Map<String, Object>) map));
                }
            }
        }

        return normalized;
    }
}
