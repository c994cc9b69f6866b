/*
 * Wraps a turn observer so that, after each model response is passed on to the delegate, the
 * coding job outcomes gathered in the agent context are acknowledged to CodingJobService. Because
 * acknowledgement happens only after onResponse, the outcomes have already been part of a request
 * the model answered. Once the service reports success, later responses skip the call. A false
 * result or an exception leaves acknowledgement to be retried on the next response.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.LoopResponse;
import com.mivelor.server.coding.job.CodingJobService;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Consumes accumulated CodingJob results only after the model has seen them. */
public final class StudioCodingOutcomeAcknowledger
        implements StudioProtocolLlmClient.TurnObserver {
    private static final Logger log =
            LoggerFactory.getLogger(StudioCodingOutcomeAcknowledger.class);

    private final StudioProtocolLlmClient.TurnObserver delegate;
    private final AgentContext context;
    private final CodingJobService codingJobService;
    /**
     * Set only when acknowledgeOutcomes returns true and never reset, so each instance
     * acknowledges successfully at most once.
     */
    private final AtomicBoolean acknowledged = new AtomicBoolean();

    public StudioCodingOutcomeAcknowledger(StudioProtocolLlmClient.TurnObserver delegate,
                                           AgentContext context,
                                           CodingJobService codingJobService) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.context = Objects.requireNonNull(context, "context");
        this.codingJobService = codingJobService;
    }

    @Override
    public void onResponse(
            LoopResponse response,
            LoopRequest.RequestLane lane,
            long startedAtMs,
            long llmLatencyMs) {
        // The delegate always runs first, whatever happens with acknowledgement afterwards.
        delegate.onResponse(response, lane, startedAtMs, llmLatencyMs);
        // A null service turns acknowledgement off entirely.
        if (codingJobService != null && !acknowledged.get()) {
            try {
                if (codingJobService.acknowledgeOutcomes(
                        context.getCodingJobOutcomes())) {
                    acknowledged.set(true);
                }
            } catch (RuntimeException failure) {
                // The exception is logged and swallowed, and the flag stays false, so the next
                // response tries again.
                log.warn("[CodingJob] Outcome acknowledgement failed; keeping outcomes retryable",
                        failure);
            }
        }
    }
}
