/*
 * Shuts the whole agent down when any text message arrives on its socket, whatever the content.
 */
package com.synerel.cloud.printer.ws;

import java.io.IOException;
import java.util.logging.Logger;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class CloseHandler extends TextWebSocketHandler {

    private static final Logger LOGGER = Logger.getLogger(CloseHandler.class.getName());

    @Override
    public void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException {
        LOGGER.info("自动关闭");
        // Ends the JVM with status 0 before any reply is sent, which closes every other open
        // session too.
        System.exit(0);
    }
}
