/*
 * Holds the state of one agent action per thread, in five separate ThreadLocal slots: tool call
 * id, plan step index, plan step id, async flag and executed steps. capture copies the calling
 * thread's current values into a Snapshot, and Snapshot.restore installs them on whatever thread
 * calls it. The setters remove a slot when given null or false, so the getters then see null,
 * false or an empty list. A slot keeps its value on a thread until clear or a later set replaces
 * it.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.dto.AgentStep;

import java.util.List;

/**
 * Per-agent-action thread-local context holding an optional {@code toolCallId}, plan-step metadata
 * and the steps executed so far.
 */
public final class PerActionContext {

    private PerActionContext() {}

    public record Snapshot(
        String toolCallId,
        Integer planStepIndex,
        String planStepId,
        boolean async,
        List<AgentStep> executedSteps) {

        /**
         * Clearing first resets all five slots before the captured values are written back, so
         * nothing from an earlier action on this thread survives.
         */
        public void restore() {
            clear();
            set(toolCallId, planStepIndex, planStepId, async);
            // The captured list comes from executedSteps() and is never null, so copyOf cannot
            // throw here. An empty capture installs an empty list.
            setExecutedSteps(executedSteps);
        }
    }

    private static final ThreadLocal<String> TOOL_CALL_ID = new ThreadLocal<>();
    private static final ThreadLocal<Integer> PLAN_STEP_INDEX = new ThreadLocal<>();
    private static final ThreadLocal<String> PLAN_STEP_ID = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ASYNC_STEP = new ThreadLocal<>();
    private static final ThreadLocal<List<AgentStep>> EXECUTED_STEPS = new ThreadLocal<>();

    public static Snapshot capture() {
        return new Snapshot(
            currentToolCallId(),
            currentPlanStepIndex(),
            currentPlanStepId(),
            isAsyncStep(),
            executedSteps());
    }

    /** Install prior executed steps for the current thread (copy, immutable). */
    public static void setExecutedSteps(List<AgentStep> steps) {
        // List.copyOf throws NullPointerException for a null list or a null element.
        EXECUTED_STEPS.set(List.copyOf(steps));
    }

    /** Prior executed steps for the current thread (may be empty). */
    public static List<AgentStep> executedSteps() {
        List<AgentStep> s = EXECUTED_STEPS.get();
        // A null slot means the steps were never set on this thread or were cleared.
        return s != null ? s : List.of();
    }

    /**
     * Touches only the tool call id and step index. The plan step id, async flag and executed
     * steps keep any earlier value.
     */
    public static void set(String toolCallId, Integer planStepIdx) {
        if (toolCallId != null) {
            TOOL_CALL_ID.set(toolCallId);
        } else {
            TOOL_CALL_ID.remove();
        }
        if (planStepIdx != null) {
            PLAN_STEP_INDEX.set(planStepIdx);
        } else {
            PLAN_STEP_INDEX.remove();
        }
    }

    public static void set(String toolCallId, Integer planStepIdx, String planStepId, boolean async) {
        set(toolCallId, planStepIdx);
        if (planStepId != null) {
            PLAN_STEP_ID.set(planStepId);
        } else {
            PLAN_STEP_ID.remove();
        }
        if (async) {
            ASYNC_STEP.set(Boolean.TRUE);
        } else {
            ASYNC_STEP.remove();
        }
    }

    public static void clear() {
        TOOL_CALL_ID.remove();
        PLAN_STEP_INDEX.remove();
        PLAN_STEP_ID.remove();
        ASYNC_STEP.remove();
        EXECUTED_STEPS.remove();
    }

    public static String currentToolCallId() {
        return TOOL_CALL_ID.get();
    }

    public static Integer currentPlanStepIndex() {
        return PLAN_STEP_INDEX.get();
    }

    public static String currentPlanStepId() {
        return PLAN_STEP_ID.get();
    }

    public static boolean isAsyncStep() {
        // The slot holds TRUE or nothing, and equals maps an absent value to false.
        return Boolean.TRUE.equals(ASYNC_STEP.get());
    }
}
