/*
 * Connects to a URL, sends one text message and completes a future with the first reply, closing
 * the session when that reply arrives.
 */
package com.synerel.cloud.printer.ws;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 测试用WebSocket客户端：连接、发送一条文本，返回第一条回复
 */
public final class WebSocketTestClient {

    private WebSocketTestClient() {
    }

    public static CompletableFuture<String> send(String url, String text) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // Connecting waits at most 10 seconds and throws if it fails, which the application test's
        // retry loop catches while the server is starting.
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
                // Only the first reply is used; the session is closed right after it.
                reply.complete(message.getPayload());
                session.close();
            }
        }, url).get(10, TimeUnit.SECONDS);
        session.sendMessage(new TextMessage(text));
        // The future is returned already in flight. If no reply ever comes it never completes, so
        // callers bound it with get(timeout).
        return reply;
    }
}
