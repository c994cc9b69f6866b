package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.dto.AgentAction;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Handles SQL error subtype mapping and structural retry budget keys.
 */
public class SqlErrorHandler {

    /** SQL error subtypes treated as structural (input-side) problems. */
    private static final java.util.Set<String> STRUCTURAL_ERROR_CODES =
            java.util.Set.of("MISSING_FROM_CLAUSE", "IDENTIFIER_MISCLASSIFICATION");

    private final Supplier<TurnState> turnStateSupplier;
    private EventEmitterRegistry eventEmitterRegistry;

    public SqlErrorHandler(Consumer<Map<String, Object>> testEmitter,
                           Supplier<TurnState> turnStateSupplier) {
        this.turnStateSupplier = turnStateSupplier;
        // A null emitter leaves the registry unset, and getEffectiveEmitter then returns null.
        if (testEmitter != null) {
            setEventEmitter(testEmitter);
        }
    }

    private TurnState currentTurnState() {
        return turnStateSupplier.get();
    }

    /** Set a single event emitter (null clears the registry). */
    public void setEventEmitter(Consumer<Map<String, Object>> testEmitter) {
        if (testEmitter == null) {
            // A later setEventEmitterRegistry call replaces whatever this method installed;
            // whichever setter runs last wins.
            eventEmitterRegistry = null;
        } else {
            eventEmitterRegistry = EventEmitterRegistry.forSingleEmitter(testEmitter);
        }
    }

    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    private Consumer<Map<String, Object>> getEffectiveEmitter() {
        return eventEmitterRegistry != null
            ? eventEmitterRegistry.currentEmitter()
            : null;
    }

    /**
     * Resolve the structural SQL error subtype (MISSING_FROM_CLAUSE, IDENTIFIER_MISCLASSIFICATION)
     * from either errorSubtype or errorCode.
     *
     * @return the matching subtype, or null if neither is a structural SQL error
     */
    public String resolveStructuralSqlErrorSubtype(String errorCode, String errorSubtype) {
        // errorSubtype takes precedence over errorCode.
        if (errorSubtype != null && STRUCTURAL_ERROR_CODES.contains(errorSubtype)) {
            return errorSubtype;
        }
        // This falls back to errorCode only when errorSubtype is null or not structural.
        if (errorCode != null && STRUCTURAL_ERROR_CODES.contains(errorCode)) {
            return errorCode;
        }
        return null;
    }

    /**
     * Build the budget key used for structural retry tracking.
     * Format: {@code planStep:<idx>|<subtype>}, {@code tool:<name>|<subtype>},
     * or {@code iteration:<n>|<subtype>}.
     */
    public String buildStructuralBudgetKey(AgentAction action, String structuralSubtype, int iteration) {
        String stepKey;
        // The plan step index wins over the tool name, so two tools in the same plan step share
        // one retry budget.
        if (action != null && action.getPlanStepIndex() != null) {
            stepKey = "planStep:" + action.getPlanStepIndex();
        } else if (action != null && action.getTool() != null && !action.getTool().isBlank()) {
            stepKey = "tool:" + action.getTool();
        } else {
            stepKey = "iteration:" + iteration;
        }
        // A null subtype is written as the text "null", for example "tool:run_sql|null".
        return stepKey + "|" + structuralSubtype;
    }

}
