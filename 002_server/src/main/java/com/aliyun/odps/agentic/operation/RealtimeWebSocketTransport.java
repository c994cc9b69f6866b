/*
 * Wraps a JDK WebSocket for a realtime model session. connect builds the socket with the given
 * headers and blocks until the handshake ends, while a listener forwards callbacks to the public
 * on* methods. Outgoing text goes from send into a shared outbox guarded by its own monitor, and
 * pump sends one frame at a time, so frames leave in queue order and never overlap. Incoming
 * fragments are joined in a buffer and passed to Events once the final fragment arrives; the
 * closed flag makes later sends fail.
 */
package com.aliyun.odps.agentic.operation;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A realtime model WebSocket: opens the connection, sends text frames one at a time from a
 * bounded outbox (frames that do not fit are dropped and counted), joins fragmented incoming
 * text and reports messages, close and errors to its listener.
 */
public class RealtimeWebSocketTransport {

    /** What the transport reports. */
    public interface Events {
        void onMessage(String text);

        void onClosed(int code, String reason);

        void onError(Throwable error);
    }

    /**
     * Cap on queued, unsent frames: with 256 waiting, the next send is refused and counted instead
     * of blocking the caller.
     */
    private static final int OUTBOX_LIMIT = 256;

    private final Events events;
    private final ArrayDeque<String> outbox = new ArrayDeque<>();
    private final StringBuilder incoming = new StringBuilder();
    private final AtomicLong droppedSends = new AtomicLong();
    private final AtomicLong droppedAudioFrames = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile WebSocket socket;
    /**
     * True while one sendText is outstanding; it is read and written only under the outbox lock,
     * which keeps at most one frame in flight.
     */
    private boolean sending;

    public RealtimeWebSocketTransport(Events events) {
        this.events = events;
    }

    public void connect(String url, String apiKey) {
        // A null key sends no headers; otherwise the key goes out as a bearer Authorization
        // header.
        connect(url, apiKey == null ? Map.of() : Map.of("Authorization", "Bearer " + apiKey));
    }

    public void connect(String url, Map<String, String> headers) {
        WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15));
        headers.forEach(builder::header);
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override public void onOpen(WebSocket ws) { RealtimeWebSocketTransport.this.onOpen(ws); }

            @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                return RealtimeWebSocketTransport.this.onText(ws, data, last);
            }

            @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                return RealtimeWebSocketTransport.this.onClose(ws, code, reason);
            }

            @Override public void onError(WebSocket ws, Throwable error) {
                RealtimeWebSocketTransport.this.onError(ws, error);
            }
        };
        try {
            // Waits at most 20 seconds for the handshake; a timeout, an interrupt or a refused
            // connection surfaces as IllegalStateException.
            socket = builder.buildAsync(URI.create(url), listener).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Realtime connection failed: " + e.getMessage(), e);
        }
    }

    /** Queues one text frame; false when the connection is closed or the outbox is full. */
    public boolean send(String json) {
        if (closed.get() || json == null) return false;
        synchronized (outbox) {
            if (outbox.size() >= OUTBOX_LIMIT) {
                droppedSends.incrementAndGet();
                // Among dropped frames, only those whose text contains the audio append event type
                // are also counted as dropped audio.
                if (json.contains("input_audio_buffer.append")) droppedAudioFrames.incrementAndGet();
                return false;
            }
            outbox.add(json);
        }
        // Frames queued before the socket exists stay queued until onOpen pumps them.
        pump();
        return true;
    }

    private void pump() {
        String next;
        WebSocket ws = socket;
        synchronized (outbox) {
            if (sending || ws == null || outbox.isEmpty()) return;
            next = outbox.poll();
            sending = true;
        }
        // On completion the sending flag is cleared first, and on success the next frame is
        // pumped, so the outbox drains through chained callbacks rather than a loop.
        ws.sendText(next, true).whenComplete((ignored, error) -> {
            synchronized (outbox) {
                sending = false;
            }
            if (error != null) {
                onError(ws, error);
            } else {
                pump();
            }
        });
    }

    public long droppedSends() {
        return droppedSends.get();
    }

    public long droppedAudioFrames() {
        return droppedAudioFrames.get();
    }

    public int outboxDepth() {
        synchronized (outbox) {
            return outbox.size();
        }
    }

    public void close(String reason) {
        WebSocket ws = socket;
        // compareAndSet sends the close frame at most once across threads; with no socket yet,
        // nothing is sent and closed stays false.
        if (ws != null && closed.compareAndSet(false, true)) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, reason == null ? "" : reason);
        }
    }

    public void onOpen(WebSocket ws) {
        socket = ws;
        // Without this first request the JDK WebSocket delivers no incoming messages.
        ws.request(1);
        pump();
    }

    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        String message = null;
        synchronized (incoming) {
            incoming.append(data);
            if (last) {
                message = incoming.toString();
                incoming.setLength(0);
            }
        }
        if (message != null) events.onMessage(message);
        // The next fragment is requested only after this one is handled, so fragments arrive one
        // at a time into the buffer; returning null lets the JDK reclaim the data at once.
        ws.request(1);
        return null;
    }

    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        // Closed is set before the listener is notified, so any send made from that callback is
        // already refused.
        closed.set(true);
        events.onClosed(code, reason);
        return null;
    }

    public void onError(WebSocket ws, Throwable error) {
        events.onError(error);
    }
}
