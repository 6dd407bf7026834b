/*
 * Receives a print request as JSON over a WebSocket, decodes the Base64 PDF it carries, optionally
 * rotates its pages and sends it to a named or default printer, replying ok or error on the same
 * session. handleTextMessage parses the payload into PrintParam and hands it to printPdf, which
 * reports its own outcome through sendResult. Failures that escape printPdf are caught by
 * handleTextMessage, which then replies error itself. Printers come from a static name-keyed cache
 * shared by all instances, and debug lines are logged only when the request's mode equals DEBUG.
 */
package com.synerel.cloud.printer.ws;

import com.synerel.cloud.printer.base.BusinessException;
import com.synerel.cloud.printer.base.JsonUtils;
import com.synerel.cloud.printer.dto.PrintParam;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class PrintHandler extends TextWebSocketHandler {

    private static final Logger LOGGER = Logger.getLogger(PrintHandler.class.getName());
    /**
     * Filled at class load and refilled by getPrintService on a miss, so several sessions can read
     * and refill it at once. When two services share a name, the later one in lookup order
     * replaces the earlier.
     */
    private static final Map<String, PrintService> printServiceMap;
    /**
     * Mode value that turns debugLog calls into info-level log lines.
     */
    private static final int DEBUG = 1;

    static {
        printServiceMap = new ConcurrentHashMap<>();
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        for (PrintService printService : printServices) {
            printServiceMap.put(printService.getName(), printService);
        }
    }


    /**
     * If the payload is not valid JSON, printParam is null and the first debugLog throws a
     * NullPointerException. The catch then logs with placeholder names and replies error. This
     * catch is also reached when sendResult fails inside printPdf, so another error reply is
     * attempted; if that send fails too, the original cause is rethrown wrapped.
     */
    @Override
    public void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException {
        PrintParam printParam = null;
        try {
            LOGGER.info("开始打印");
            long start = System.currentTimeMillis();
            String payload = message.getPayload();
            printParam = JsonUtils.parseObject(payload, PrintParam.class);
            debugLog(printParam, "请求原始内容：" + payload);
            debugLog(printParam, "转换为JSON对象后的内容：", printParam);
            printPdf(printParam, session);
            infoLog(printParam, "结束打印，总耗时:" + (System.currentTimeMillis() - start));
        } catch (Throwable e) {
            warnLog(printParam, "打印异常:", e);
            try {
                session.sendMessage(new TextMessage("error"));
            } catch (IOException ex) {
                throw new BusinessException("打印异常", e);
            }
        }
    }


    /**
     * Dereferences printParam, so the request must not be null.
     */
    private static void debugLog(PrintParam printParam, String msg) {
        if (Objects.equals(printParam.getMode(), DEBUG)) {
            infoLog(printParam, msg);
        }

    }

    private static void debugLog(PrintParam printParam, String msg, Object vo) {
        if (Objects.equals(printParam.getMode(), DEBUG)) {
            infoLog(printParam, msg + JsonUtils.toJSONString(vo));
        }
    }

    private static void infoLog(PrintParam printParam, String msg) {
        doLog(Level.INFO, printParam, msg);
    }

    private static void warnLog(PrintParam printParam, String msg) {
        doLog(Level.WARNING, printParam, msg);
    }

    private static void warnLog(PrintParam printParam, String msg, Throwable throwable) {
        LOGGER.log(Level.WARNING, buildMessage(printParam, msg), throwable);
    }

    private static void doLog(Level level, PrintParam printParam, String msg) {
        LOGGER.log(level, buildMessage(printParam, msg));
    }

    /**
     * A null request, as after a failed parse, is logged with placeholder trace and job names.
     */
    private static String buildMessage(PrintParam printParam, String msg) {
        if (null == printParam) {
            return "traceId: 未知" + "," + "JobName：未知" + "," + msg;
        }
        return "JobName：" + printParam.getJobName() + "," + msg;
    }

    /**
     * The Base64 decode sits outside the try, so invalid Base64 throws IllegalArgumentException
     * out to handleTextMessage, which replies error. Inside the try, a missing printer, an
     * unreadable PDF or a print failure all lead to an error reply. If sending ok fails, the catch
     * tries to send error, and a second send failure escapes as BusinessException.
     */
    public static void printPdf(PrintParam printParam, WebSocketSession session) {
        debugLog(printParam, "开始执行printPdf方法");
        byte[] pdfBs = Base64.getDecoder().decode(printParam.getPdfData());
        try (PDDocument pdDocument = Loader.loadPDF(new RandomAccessReadBuffer(pdfBs))) {
            rotatePdf(pdDocument, printParam.getRotate());
            debugLog(printParam, "PDF文档转换完成");
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            debugLog(printParam, "获取打印任务完成");
            printerJob.setJobName(printParam.getJobName());
            printerJob.setPrintService(getPrintService(printParam.getPrinterName()));
            debugLog(printParam, "设置打印服务任务完成");
            printerJob.setPageable(new PDFPageable(pdDocument));
            debugLog(printParam, "设置打印页面完成,开始请求打印机");
            long start = System.currentTimeMillis();
            printerJob.print();
            infoLog(printParam, "打印机响应成功。响应耗时：" + (System.currentTimeMillis() - start));
            sendResult(printParam, session, "ok");
        } catch (Exception ex) {
            warnLog(printParam, "打印失败" + ex.getMessage(), ex);
            sendResult(printParam, session, "error");
        }
    }


    private static Book getBook(PDDocument pdDocument) {
        PDFPrintable pdfPrintable = new PDFPrintable(pdDocument, Scaling.ACTUAL_SIZE, false, 0f, false);
        Paper paper = new Paper();
        float width = pdDocument.getPage(0).getMediaBox().getWidth();
        float height = pdDocument.getPage(0).getMediaBox().getHeight();
        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width, height);
        PageFormat pageFormat = new PageFormat();
        Book book = new Book();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        pageFormat.setPaper(paper);
        book.append(pdfPrintable, pageFormat, pdDocument.getNumberOfPages());
        return book;
    }

    /**
     * An empty or null name means the system default printer. A named printer not in the cache
     * triggers one full rescan, so printers installed after startup are found; the rescan adds and
     * replaces entries but never removes uninstalled ones. A name still missing after the rescan
     * throws BusinessException, which printPdf turns into an error reply.
     */
    private static PrintService getPrintService(String printerName) {
        if (StringUtils.isEmpty(printerName)) {
            final PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
            if (null == printService) {
                throw new BusinessException("找不到默认打印机");
            }
            return printService;
        }
        if (!printServiceMap.containsKey(printerName)) {
            // 打印机可能在启动后才安装，重新查找一次
            for (PrintService printService : PrinterJob.lookupPrintServices()) {
                printServiceMap.put(printService.getName(), printService);
            }
        }
        if (!printServiceMap.containsKey(printerName)) {
            throw new BusinessException("找不到打印机:" + printerName);
        }
        return printServiceMap.get(printerName);

    }

    /**
     * Send failures are logged and rethrown as BusinessException, so the caller learns that the
     * client never got the result.
     */
    private static void sendResult(PrintParam printParam, WebSocketSession session, String message) {
        try {
            session.sendMessage(new TextMessage(message));
            debugLog(printParam, "打印结果发送到给打印组件完成，打印结果为：" + message);
        } catch (IOException e) {
            warnLog(printParam, "发送响应失败", e);
            throw new BusinessException(e);
        }
    }

    /**
     * Zero leaves the pages untouched. Any other value replaces, rather than adds to, each page's
     * existing rotation, and the PDF format expects a multiple of 90 degrees.
     */
    private static void rotatePdf(PDDocument pdDocument, int rotate) {
        if(rotate == 0){
            return;
        }
        PDPageTree pages = pdDocument.getPages();
        for (PDPage page : pages) {
            page.setRotation(rotate);
        }
    }
}
