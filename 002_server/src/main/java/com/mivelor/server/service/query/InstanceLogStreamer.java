/*
 * The logback appender runs publish on whichever thread logs the line, while subscribe and the
 * emitter callbacks run on request threads; buffers, instanceOrder and subscribers are the state
 * they share. Buffers and subscriber lists are keyed separately, so a subscriber can attach before
 * its instance has logged anything, and evicting a buffer leaves its subscribers in place. Lines
 * are captured only between attach and detach.
 */
package com.mivelor.server.service.query;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Streams the server's own log lines about one MaxCompute instance to the frontend. A logback
 * appender on the root logger keeps, per instance id found in the MDC key {@code instanceId}, the
 * last lines in a ring buffer; a subscriber first gets them as one "snapshot" event, then each new
 * line as a "line" event. Open streams are completed as the application context closes, before
 * the web server waits for open requests to finish.
 */
@Component
public class InstanceLogStreamer {

    private static final String MDC_KEY = "instanceId";
    /**
     * Lines kept per instance; the 501st line pushes out the oldest.
     */
    private static final int MAX_LINES = 500;
    /**
     * Buffers kept at once, evicted in the order they were first created, not by last use.
     */
    private static final int MAX_INSTANCES = 200;
    /**
     * Thirty minutes, 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long EMITTER_TIMEOUT_MS = 30 * 60 * 1000L;

    private final Map<String, Deque<String>> buffers = new ConcurrentHashMap<>();
    private final Map<String, List<SseEmitter>> subscribers = new ConcurrentHashMap<>();
    /**
     * A plain ArrayDeque, so every access is guarded by synchronizing on it.
     */
    private final Deque<String> instanceOrder = new ArrayDeque<>();
    private AppenderBase<ILoggingEvent> appender;

    @PostConstruct
    void attach() {
        // When SLF4J is not backed by logback, no appender is added and lines arrive only through
        // direct publish calls.
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext context)) {
            return;
        }
        appender = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                // Events logged without an instanceId in the MDC are not kept.
                String instanceId = event.getMDCPropertyMap().get(MDC_KEY);
                if (instanceId != null && !instanceId.isBlank()) {
                    // Each line is the event's instant in ISO-8601 form, its level and the
                    // formatted message, joined by spaces.
                    publish(instanceId, Instant.ofEpochMilli(event.getTimeStamp()) + " " + event.getLevel() + " "
                            + event.getFormattedMessage());
                }
            }
        };
        appender.setName("instance-log-streamer");
        appender.setContext(context);
        appender.start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    @PreDestroy
    void detach() {
        if (appender != null && LoggerFactory.getILoggerFactory() instanceof LoggerContext context) {
            context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(appender);
            appender.stop();
        }
    }

    @EventListener(ContextClosedEvent.class)
    void completeSubscribers() {
        // Iterating the CopyOnWriteArrayList walks a fixed snapshot, so remove calls made while
        // completing do not disturb the loop.
        subscribers.values().forEach(list -> list.forEach(SseEmitter::complete));
    }

    /** Adds one line to the instance's buffer and pushes it to its subscribers. */
    public void publish(String instanceId, String line) {
        // The mapping function runs only for an instance's first line: it records the id in
        // creation order and drops the oldest buffers beyond MAX_INSTANCES.
        Deque<String> buffer = buffers.computeIfAbsent(instanceId, id -> {
            synchronized (instanceOrder) {
                instanceOrder.addLast(id);
                while (instanceOrder.size() > MAX_INSTANCES) {
                    buffers.remove(instanceOrder.removeFirst());
                }
            }
            return new ArrayDeque<>();
        });
        // Locked on the buffer itself, the same lock subscribe takes while copying it.
        synchronized (buffer) {
            buffer.addLast(line);
            while (buffer.size() > MAX_LINES) {
                buffer.removeFirst();
            }
        }
        // No subscribers yields an empty list, so the line is only buffered.
        for (SseEmitter emitter : subscribers.getOrDefault(instanceId, List.of())) {
            try {
                emitter.send(SseEmitter.event().name("line").data(line));
            } catch (IOException | IllegalStateException e) {
                // A failed send drops the emitter so later lines no longer try it.
                remove(instanceId, emitter);
            }
        }
    }

    public SseEmitter subscribe(String instanceId) {
        SseEmitter emitter = new SseEmitter(EMITTER_TIMEOUT_MS);
        // The copy is taken under the lock and sent after it is released; with no buffer yet the
        // snapshot is an empty list.
        List<String> snapshot = new ArrayList<>();
        Deque<String> buffer = buffers.get(instanceId);
        if (buffer != null) {
            synchronized (buffer) {
                snapshot.addAll(buffer);
            }
        }
        try {
            emitter.send(SseEmitter.event().name("snapshot").data(snapshot));
        } catch (IOException e) {
            // The emitter is returned already ended and is never added to subscribers.
            emitter.completeWithError(e);
            return emitter;
        }
        subscribers.computeIfAbsent(instanceId, id -> new CopyOnWriteArrayList<>()).add(emitter);
        emitter.onCompletion(() -> remove(instanceId, emitter));
        emitter.onTimeout(() -> remove(instanceId, emitter));
        emitter.onError(e -> remove(instanceId, emitter));
        return emitter;
    }

    private void remove(String instanceId, SseEmitter emitter) {
        List<SseEmitter> list = subscribers.get(instanceId);
        if (list != null) {
            list.remove(emitter);
            if (list.isEmpty()) {
                // The two-argument remove drops the entry only while it still maps to this list,
                // so a list another subscribe has just put there stays.
                subscribers.remove(instanceId, list);
            }
        }
    }
}
