/*
 * Answers every text message with the literal reply ok, letting a client confirm that the agent is
 * running and its socket is reachable.
 */
package com.synerel.cloud.printer.ws;

import java.io.IOException;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class HealthCheckHandler extends TextWebSocketHandler {
    private static final Logger LOGGER = Logger.getLogger(HealthCheckHandler.class.getName());

    @Override
    public void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException {
        LOGGER.info("health check ok");
        // The incoming payload is ignored; only the arrival of a message matters.
        session.sendMessage(new TextMessage("ok"));
    }
}
