/*
 * Starts the agent in a separate JVM on a free port with a temporary log directory. It polls
 * /check over WebSocket until the agent answers, then sends to /close and expects the process to
 * exit with status 0. It then reads the log file to confirm that both the health check and the
 * shutdown were logged.
 */
package com.synerel.cloud.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synerel.cloud.printer.ws.WebSocketTestClient;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /close 会调用 System.exit，所以在子进程中启动程序
 */
class CloudPrinterAgentApplicationTest {

    @Test
    void startsWithLogDirAndCloses(@TempDir Path tempDir) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket is closed before the child
        // starts so the child can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path logDir = tempDir.resolve("logs");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CloudPrinterAgentApplication.class.getName(),
                "--log.dir=" + logDir, "--server.port=" + port).inheritIO().start();
        try {
            String reply = null;
            // The loop makes up to 120 attempts, with 500 ms pauses after failures, and stops
            // early once a reply arrives or the child has exited.
            for (int i = 0; i < 120 && reply == null && process.isAlive(); i++) {
                try {
                    reply = WebSocketTestClient.send("ws://localhost:" + port + "/check", "hi").get(10, TimeUnit.SECONDS);
                } catch (Exception notYetStarted) {
                    Thread.sleep(500);
                }
            }
            assertEquals("ok", reply);
            // The returned future is not awaited; the process exiting is what shows the message
            // was handled.
            WebSocketTestClient.send("ws://localhost:" + port + "/close", "bye");
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
        } finally {
            // This runs even when an assertion fails, so no child JVM is left running.
            process.destroyForcibly();
        }
        // The log is read only after the process has ended, so it is complete.
        String log = Files.readString(logDir.resolve("vip-cloud-printer-agent.log"), StandardCharsets.UTF_8);
        assertTrue(log.contains("health check ok"));
        assertTrue(log.contains("自动关闭"));
    }
}
