/*
 * Registers the realtime relay handler with Spring's WebSocket support at
 * /api/v1/realtime-agent/ws. In servlet web applications it also raises the container's text and
 * binary message buffer limits to 1 MiB each. The handler is injected through the constructor and
 * registered when Spring calls registerWebSocketHandlers.
 */
package com.mivelor.server.realtime;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Registers the realtime relay WebSocket endpoint and configures a ServletServerContainerFactoryBean
 * with larger message buffers.
 */
@Configuration
@EnableWebSocket
public class RealtimeWebSocketConfig implements WebSocketConfigurer {

    private final RealtimeRelayHandler relayHandler;

    public RealtimeWebSocketConfig(RealtimeRelayHandler relayHandler) {
        this.relayHandler = relayHandler;
    }

    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public ServletServerContainerFactoryBean createRealtimeWebSocketContainer() {
        // Both buffer limits are set to the same 1024 * 1024 bytes.
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        container.setMaxTextMessageBufferSize(1024 * 1024); // 1 MiB
        container.setMaxBinaryMessageBufferSize(1024 * 1024);
        return container;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The origin pattern * accepts the handshake from any origin.
        registry.addHandler(relayHandler, "/api/v1/realtime-agent/ws")
                .setAllowedOriginPatterns("*");
    }
}
