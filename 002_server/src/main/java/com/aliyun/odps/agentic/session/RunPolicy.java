package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Session;

import java.util.List;

/**
 * Hooks a host sets on a run. Only beforeFinish must be given; every other hook has a default
 * that leaves the loop as it is.
 */
public interface RunPolicy {

    /**
     * Accepts every candidate, so a run under DEFAULT ends at the first assistant message without
     * tool calls.
     */
    RunPolicy DEFAULT = (session, agent, candidate, history) -> FinishDecision.accept();

    /** Decides whether an assistant message without tool calls ends the run. */
    FinishDecision beforeFinish(Session session, AgentDef agent, Message candidate, List<Message> history);

    /** Extra user messages to add before the step's model call, one list of parts each. */
    default List<List<MessagePart>> beforeStep(Session session, AgentDef agent, List<Message> history) {
        return List.of();
    }

    /** Non-null makes the step one last model call with tools off, the text as its hint. */
    default Finalization beforeModelCallFinalization(Session session, AgentDef agent, List<Message> history) {
        return null;
    }

    /** Tool calls to run in place of the model call; empty lets the model answer. */
    default List<MessagePart.ToolCallPart> beforeModelCall(Session session, AgentDef agent, List<Message> history) {
        return List.of();
    }

    /** Non-null skips the batch the candidate asks for and makes the next call the final one. */
    default Finalization beforeToolBatch(Session session, AgentDef agent, Message candidate, List<Message> history) {
        return null;
    }

    /**
     * The default keeps looping and adds no user message.
     */
    default ToolBatchDecision afterToolBatch(Session session, AgentDef agent, Message assistant,
                                             List<MessagePart.ToolResultPart> results, List<Message> history) {
        return ToolBatchDecision.continueRun();
    }

    /** The reason a finalized run finishes with, when the policy names one. */
    default String terminationReason() {
        return null;
    }

    /**
     * Returning false turns off the loop's built-in doom-loop check; by default it stays on.
     */
    default boolean useBuiltinDoomLoopDetection() {
        return true;
    }

    /** Ends the run with one tool-less model call; reason is what the run finishes with. */
    record Finalization(String reason, String text) {
    }

    /** What the loop does after a tool batch. */
    record ToolBatchDecision(Kind kind, String text, List<MessagePart> followupParts) {

        public enum Kind { CONTINUE, SUSPEND, FINISH }

        public static ToolBatchDecision continueRun() {
            return new ToolBatchDecision(Kind.CONTINUE, null, List.of());
        }

        /** Continues with a user message of this text. */
        public static ToolBatchDecision continueWith(String text) {
            return new ToolBatchDecision(Kind.CONTINUE, text, List.of());
        }

        public static ToolBatchDecision suspend(String reason) {
            return new ToolBatchDecision(Kind.SUSPEND, reason, List.of());
        }

        /** Ends the run with an assistant message of this text. */
        public static ToolBatchDecision finishWith(String text) {
            return new ToolBatchDecision(Kind.FINISH, text, List.of());
        }

        /** The same decision, plus parts added to the history as a user message. */
        public ToolBatchDecision withFollowupParts(List<MessagePart> parts) {
            // A null list becomes empty. Any other list is copied, so later changes to the
            // caller's list do not reach this decision.
            return new ToolBatchDecision(kind, text, parts == null ? List.of() : List.copyOf(parts));
        }
    }

    /** Whether a candidate final message ends the run. */
    record FinishDecision(Kind kind, List<MessagePart> replacementParts, String text) {

        public enum Kind { ACCEPT, CONTINUE, SUSPEND }

        public static FinishDecision accept() {
            return new FinishDecision(Kind.ACCEPT, null, null);
        }

        /** Accepts with the candidate's parts replaced by these. */
        public static FinishDecision acceptWithParts(List<MessagePart> parts) {
            // List.copyOf throws on a null list or a null element, and later changes to the
            // caller's list do not reach the decision.
            return new FinishDecision(Kind.ACCEPT, List.copyOf(parts), null);
        }

        /** Accepts, putting this text in when the candidate has no visible text. */
        public static FinishDecision acceptWithTextIfEmpty(String text) {
            return new FinishDecision(Kind.ACCEPT, null, text);
        }

        /** Rejects the candidate and continues with a user message of this text. */
        public static FinishDecision continueWith(String text) {
            return new FinishDecision(Kind.CONTINUE, null, text);
        }

        /**
         * The reason travels in the text field, as it does in ToolBatchDecision.suspend.
         */
        public static FinishDecision suspend(String reason) {
            return new FinishDecision(Kind.SUSPEND, null, reason);
        }

        public boolean accepted() {
            return kind == Kind.ACCEPT;
        }
    }
}
