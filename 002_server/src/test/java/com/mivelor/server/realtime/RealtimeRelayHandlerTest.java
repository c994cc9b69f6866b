/*
 * Drives RealtimeRelayHandler directly with a mocked browser WebSocketSession, relaying to an
 * upstream RealtimeStandIn whose URL comes from a mocked AigcConfigRepository. After the
 * connection opens, the test sends session.update declaring one tool, a user message asking to
 * call it, and response.create. It then verifies that the tool gateway was called with the socket
 * id and the query session id, that daily usage was saved twice, that the tool result was stored
 * as an assistant turn, and that the browser got session.updated. Browser messages go into a
 * CopyOnWriteArrayList because, as the timeout verifications show, they arrive asynchronously.
 */
package com.mivelor.server.realtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcConfigRepository;
import com.mivelor.stubs.realtime.RealtimeStandIn;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

class RealtimeRelayHandlerTest {

    @Test
    void relaysATurnAndAToolCallThroughTheUpstream() throws Exception {
        try (RealtimeStandIn upstream = RealtimeStandIn.start(0)) {
            RealtimeAgentConfig config = RealtimeAgentConfig.defaults();
            config.setEnabled(true);
            RealtimeAgentConfigRepository configs = mock(RealtimeAgentConfigRepository.class);
            when(configs.findLatest()).thenReturn(config);
            // Both daily usage counters in the array start at zero.
            when(configs.loadDailyUsage()).thenReturn(new long[]{0, 0});
            AigcConfig aigc = new AigcConfig();
            // Points the AIGC endpoint at the local upstream with an /api/v1 base path and a test
            // key.
            aigc.setApiUrl("http://127.0.0.1:" + upstream.port() + "/api/v1");
            aigc.setApiKey("sk-test");
            AigcConfigRepository aigcs = mock(AigcConfigRepository.class);
            when(aigcs.findLatest()).thenReturn(aigc);
            RealtimeTurnStore turns = mock(RealtimeTurnStore.class);
            VoiceToolGateway gateway = mock(VoiceToolGateway.class);
            // Only studio.list_sessions is stubbed. A call with any other name returns Mockito's
            // default, null.
            when(gateway.dispatch(eq("studio.list_sessions"), any(), any())).thenReturn("{\"state\":\"effective\",\"sessions\":[]}");

            List<String> toBrowser = new CopyOnWriteArrayList<>();
            WebSocketSession browser = mock(WebSocketSession.class);
            when(browser.getId()).thenReturn("voice-1");
            when(browser.isOpen()).thenReturn(true);
            // The sessionId query parameter q-1 must reach VoiceContext next to the socket id
            // voice-1, as the verify below requires.
            when(browser.getUri()).thenReturn(URI.create("ws://127.0.0.1/api/v1/realtime-agent/ws?sessionId=q-1"));
            // Every message sent to the browser is reduced to its payload string and collected.
            org.mockito.Mockito.doAnswer(inv -> toBrowser.add(((WebSocketMessage<?>) inv.getArgument(0)).getPayload().toString()))
                    .when(browser).sendMessage(any());

            // The last constructor argument is null in this test.
            RealtimeRelayHandler relay = new RealtimeRelayHandler(configs, turns, gateway, aigcs,
                    mock(com.mivelor.server.service.AIConfigService.class), null);
            relay.afterConnectionEstablished(browser);
            relay.handleTextMessage(browser, new TextMessage("{\"type\":\"session.update\",\"session\":{\"modalities\":[\"text\"],"
                    + "\"tools\":[{\"type\":\"function\",\"name\":\"studio.list_sessions\"}]}}"));
            // The upstream is expected to turn this text into a call of studio.list_sessions with
            // the arguments {}.
            relay.handleTextMessage(browser, new TextMessage("{\"type\":\"conversation.item.create\",\"item\":{\"type\":\"message\","
                    + "\"role\":\"user\",\"content\":[{\"type\":\"input_text\",\"text\":\"call studio.list_sessions {}\"}]}}"));
            relay.handleTextMessage(browser, new TextMessage("{\"type\":\"response.create\"}"));

            // timeout(5000) waits up to five seconds for the asynchronous dispatch. The arguments
            // must be exactly {} and the context must be voice-1 with q-1.
            verify(gateway, timeout(5000)).dispatch(eq("studio.list_sessions"), eq("{}"),
                    eq(new VoiceToolGateway.VoiceContext("voice-1", "q-1")));
            // usage is counted at each response.done: the second comes after the answer to the tool result
            verify(configs, timeout(5000).times(2)).saveDailyUsage(any(Long.class), any(Long.class));
            // No timeout is needed here, because two saved usages mean the answer to the tool
            // result has already come, after the result turn was stored.
            verify(turns).append(eq("voice-1"), eq("assistant"),
                    eq("Tool result: {\"state\":\"effective\",\"sessions\":[]}"), isNull(), isNull(), isNull(), isNull(), anyInt());
            // The session.updated event must include a voice field even though only the text
            // modality was requested.
            assertThat(toBrowser).anyMatch(e -> e.contains("\"session.updated\"") && e.contains("\"voice\""));
            // Closes the browser side before try-with-resources stops the upstream.
            relay.afterConnectionClosed(browser, org.springframework.web.socket.CloseStatus.NORMAL);
        }
    }
}
