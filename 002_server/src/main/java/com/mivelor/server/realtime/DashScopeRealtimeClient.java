/*
 * Adapts the JDK WebSocket.Listener callbacks to a RealtimeWebSocketTransport and forwards the
 * transport's message, close and error events to the caller's Events. A client is made by one of
 * the connect factories, which build the instance and then ask the transport to connect with
 * either an API key or a header map. Sending, closing and the queue counters all go straight to
 * the same transport.
 */
package com.mivelor.server.realtime;

import com.aliyun.odps.agentic.operation.RealtimeWebSocketTransport;

import java.net.http.WebSocket;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

/**
 * DashScope 实时 WebSocket 客户端，具体收发委托给 {@link RealtimeWebSocketTransport}。
 */
public class DashScopeRealtimeClient implements WebSocket.Listener {

    public interface Events {
        void onMessage(String text);
        void onClosed(int code, String reason);
        void onError(Throwable error);
    }

    private final RealtimeWebSocketTransport transport;

    /**
     * Package-private; each Events callback from the transport is relayed unchanged to the given
     * events object.
     */
    DashScopeRealtimeClient(Events events) {
        this.transport = new RealtimeWebSocketTransport(new RealtimeWebSocketTransport.Events() {
            {
                Objects.requireNonNull(DashScopeRealtimeClient.this);
            }

            public void onMessage(String text) { events.onMessage(text); }
            public void onClosed(int code, String reason) { events.onClosed(code, reason); }
            public void onError(Throwable error) { events.onError(error); }
        });
    }

    /** 建立连接并返回客户端。 */
    public static DashScopeRealtimeClient connect(String url, String apiKey, Events events) {
        // The transport exists before connect is called, so it is already wired to relay events
        // when the connection starts.
        DashScopeRealtimeClient client = new DashScopeRealtimeClient(events);
        client.transport.connect(url, apiKey);
        return client;
    }

    public static DashScopeRealtimeClient connect(String url, Map<String, String> headers, Events events) {
        DashScopeRealtimeClient client = new DashScopeRealtimeClient(events);
        client.transport.connect(url, headers);
        return client;
    }

    /**
     * Counters and outbox depth are read from the transport; this class keeps no state of its own.
     */
    public long droppedSends() { return transport.droppedSends(); }
    public long droppedAudioFrames() { return transport.droppedAudioFrames(); }
    public int outboxDepth() { return transport.outboxDepth(); }

    /** 发送一帧文本（事件 JSON）；返回是否被接受。 */
    public boolean send(String json) {
        return transport.send(json);
    }

    /** 关闭底层 WebSocket。 */
    public void close() { close("bye"); }
    /**
     * The no-argument close passes "bye" as the reason to this method.
     */
    public void close(String reason) { transport.close(reason); }

    /**
     * Each listener callback returns or performs whatever the transport does, so completion of
     * onText and onClose is decided there.
     */
    @Override
    public void onOpen(WebSocket ws) { transport.onOpen(ws); }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        return transport.onText(ws, data, last);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        return transport.onClose(ws, code, reason);
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        transport.onError(ws, error);
    }
}
