/*
 * Runs the OpenClaw bridge against mocked session, engine, emitter and event-buffer collaborators.
 * It shows that a run is an agent session tagged openclaw, that its events are read from the
 * buffer, and that cancelling interrupts the engine only while the run is active. The engine's
 * execute blocks on a semaphore, so the run stays active until the test releases it. The engine
 * runs on a single-thread executor, which is why calls to it are verified with a timeout.
 */
package com.mivelor.server.openclaw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class OpenClawBridgeServiceTest {

    @Test
    void runIsAnAgentSessionWhoseEventsAreListedAndThatCanBeCancelled() throws Exception {
        Session session = new Session("run-1", "agent", "weekly report");
        SessionManager sessions = mock(SessionManager.class);
        when(sessions.createSession("agent", "weekly report")).thenReturn(session);
        when(sessions.getSession("run-1")).thenReturn(session);
        when(sessions.getSession("other")).thenReturn(new Session("other", "agent", "not a run"));
        // Applies the mutation to the real session, so changes such as trigger type and status can
        // be asserted on it.
        doAnswer(inv -> { inv.<Consumer<Session>>getArgument(1).accept(session); return session; })
                .when(sessions).applySessionMutation(anyString(), any());
        when(sessions.getMessages("run-1")).thenReturn(List.of());
        EventEmitterRegistry emitters = mock(EventEmitterRegistry.class);
        // Runs the supplier inline and returns its result.
        doAnswer(inv -> inv.<Supplier<?>>getArgument(2).get()).when(emitters).runWithEmitter(anyString(), any(), any(Supplier.class));
        AgentEngine engine = mock(AgentEngine.class);
        Semaphore finish = new Semaphore(0);
        doAnswer(inv -> { finish.acquireUninterruptibly(); return null; }).when(engine).execute("run-1", "sum the week's sales");
        AgentEventBuffer events = mock(AgentEventBuffer.class);
        when(events.readSince("run-1", 4)).thenReturn(List.of(Map.of("seq", 4, "type", "assistant_text")));
        OpenClawBridgeService bridge = new OpenClawBridgeService(sessions, engine, emitters,
                mock(BufferedExecutionEventForwarder.class), events, Executors.newSingleThreadExecutor());

        Map<String, Object> run = bridge.createRun("sum the week's sales", "weekly report", List.of("sales"));

        assertThat(run).containsEntry("runId", "run-1");
        assertThat(session.getTriggerType()).isEqualTo("openclaw");
        verify(engine, timeout(5000)).execute("run-1", "sum the week's sales");
        // The buffer answers only readSince(run-1, 4), and any other call gets Mockito's empty
        // list. One event therefore means the bridge asked for events from sequence 4.
        assertThat((List<?>) bridge.getEvents("run-1", 3L, 3L).get("events")).hasSize(1);
        // Session other exists but was not created through createRun, so it is not reported as a
        // run.
        assertThat(bridge.getRun("other")).isNull();

        assertThat(bridge.cancelRun("run-1")).containsEntry("cancelled", true);
        verify(engine).interrupt("run-1", "user_aborted");
        assertThat(session.getStatus()).isEqualTo("cancelled");

        // A run that has finished keeps the state it ended in.
        finish.release();
        // After the release, waits up to 100 × 50 ms for the run to report itself inactive.
        for (int i = 0; i < 100 && (boolean) bridge.getRun("run-1").get("active"); i++) Thread.sleep(50);
        session.setStatus("completed");
        // With the run inactive and its status completed, cancel reports false and leaves the
        // status unchanged.
        assertThat(bridge.cancelRun("run-1")).containsEntry("cancelled", false);
        assertThat(session.getStatus()).isEqualTo("completed");
    }
}
