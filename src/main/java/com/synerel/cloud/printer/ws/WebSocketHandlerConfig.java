/*
 * Registers the three socket endpoints, each open to any browser origin: /check for the health
 * reply, /print for print jobs and /close for shutdown.
 */
package com.synerel.cloud.printer.ws;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketHandlerConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // 支持跨域、配置websocket的访问接口
        registry.addHandler(new HealthCheckHandler(), "/check").setAllowedOrigins("*");
        // Handlers are created here with new rather than taken from the Spring context.
        // PrintHandler keeps its printer cache in static fields, so every instance shares it.
        registry.addHandler(new PrintHandler(), "/print").setAllowedOrigins("*");
        registry.addHandler(new CloseHandler(), "/close").setAllowedOrigins("*");
    }
}
