/*
 * Boots the whole application on a random port and checks that /check replies "ok" to any text. It
 * waits at most 10 seconds for the reply.
 */
package com.synerel.cloud.printer.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HealthCheckHandlerTest {

    @LocalServerPort
    private int port;

    @Test
    void checkAnswersOk() throws Exception {
        String reply = WebSocketTestClient.send("ws://localhost:" + port + "/check", "anything").get(10, TimeUnit.SECONDS);
        assertEquals("ok", reply);
    }
}
