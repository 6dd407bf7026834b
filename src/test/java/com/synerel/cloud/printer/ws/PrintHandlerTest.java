/*
 * Sends print requests to the /print WebSocket and checks both the reply and what reaches the stub
 * printer's output file. A generated two-page PDF goes once to a named printer with rotation and
 * once with no printer name. Each time, the file must show a job with that title and two pages. An
 * unknown printer or non-JSON text must yield "error".
 */
package com.synerel.cloud.printer.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * 需要先运行 stubs/printer.sh：打印机替身 stub-printer 把任务写入 /tmp/stub-printer.ps
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PrintHandlerTest {

    /**
     * Both jobs write to this one file, so it is cleared before each send.
     */
    private static final Path PRINTED = Path.of("/tmp/stub-printer.ps");

    @LocalServerPort
    private int port;

    @Test
    void printsOnNamedAndDefaultPrinter() throws Exception {
        String pdf = twoPagePdf();
        assertEquals("ok", print("{\"pdfData\":\"" + pdf + "\",\"printerName\":\"stub-printer\",\"jobName\":\"named-job\",\"rotate\":90}"));
        assertEquals(2, printedPages("named-job"));
        // There is no printerName here, so this passes only if the default printer also writes to
        // PRINTED.
        assertEquals("ok", print("{\"pdfData\":\"" + pdf + "\",\"jobName\":\"default-job\"}"));
        assertEquals(2, printedPages("default-job"));
    }

    @Test
    void answersErrorForUnknownPrinterOrBadMessage() throws Exception {
        assertEquals("error", print("{\"pdfData\":\"" + twoPagePdf() + "\",\"printerName\":\"no-such-printer\"}"));
        assertEquals("error", print("not json"));
    }

    private String print(String message) throws Exception {
        // Deleting first keeps leftover output from an earlier job from satisfying printedPages.
        Files.deleteIfExists(PRINTED);
        return WebSocketTestClient.send("ws://localhost:" + port + "/print", message).get(30, TimeUnit.SECONDS);
    }

    private static String twoPagePdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    /**
     * 等待CUPS把该任务写入文件，返回其页数
     */
    private static long printedPages(String jobName) throws Exception {
        // The method polls up to 100 times at 200 ms, about 20 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(PRINTED)) {
                // ISO-8859-1 maps every byte to a character, so reading PostScript cannot fail on
                // undecodable bytes.
                List<String> lines = Files.readAllLines(PRINTED, StandardCharsets.ISO_8859_1);
                // Requiring both the title and %%EOF skips a half-written file or one from another
                // job; two pages give two %%Page: lines.
                if (lines.contains("%%Title: (" + jobName + ")") && lines.contains("%%EOF")) {
                    return lines.stream().filter(line -> line.startsWith("%%Page:")).count();
                }
            }
            Thread.sleep(200);
        }
        // On timeout it returns 0, so the caller's page-count assertion fails.
        return 0;
    }
}
