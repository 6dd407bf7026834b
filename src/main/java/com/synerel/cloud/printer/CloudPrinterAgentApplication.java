/*
 * Starts the Spring Boot printer agent, but first reconfigures java.util.logging so that its file
 * output goes to a chosen place. The --log.dir command-line option is read with Spring's
 * command-line parser before Spring starts. If it names an existing directory, or one that can be
 * created, the log is written there; otherwise it uses the default pattern, where %h is the
 * FileHandler token for the user's home directory. The bundled logging.properties is then reloaded
 * with that file pattern appended.
 */
package com.synerel.cloud.printer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.pdfbox.io.IOUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.env.SimpleCommandLinePropertySource;
import org.springframework.util.StringUtils;

@SpringBootApplication
public class CloudPrinterAgentApplication {

    private static final Logger LOGGER = Logger.getLogger(CloudPrinterAgentApplication.class.getName());

    public static void main(String[] args) throws Exception {
        // Must run before SpringApplication.run so the handler configuration is in place for the
        // first log lines.
        initLogManager(args);
        SpringApplication.run(CloudPrinterAgentApplication.class, args);
    }

    private static void initLogManager(String[] args) throws IOException {
        SimpleCommandLinePropertySource commandLinePropertySource = new SimpleCommandLinePropertySource(args);
        String logDir = commandLinePropertySource.getProperty("log.dir");
        String fileName = initLogFile(logDir, "%h/AppData/Roaming/vip-printer/vip-cloud-printer-agent.log");

        InputStream inputStream = CloudPrinterAgentApplication.class.getResourceAsStream("/logging.properties");
        byte[] byteArray = IOUtils.toByteArray(inputStream);
        String content = new String(byteArray, StandardCharsets.UTF_8);

        // Appended last because a later duplicate key replaces an earlier one when properties are
        // loaded, so this pattern wins over any pattern in the resource.
        content = content + System.lineSeparator() + "java.util.logging.FileHandler.pattern=" + fileName;
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 初始化日志目录
     * @param loggerFilePath 用户指定的日志文件路径
     * @param defaultFile    默认日志文件路径
     * @return 日志文件路径
     */
    private static String initLogFile(String loggerFilePath, String defaultFile) {
        if (StringUtils.isEmpty(loggerFilePath)) {
            return defaultFile;
        }
        LOGGER.info("开始初始化日志FileHandler:" + loggerFilePath);
        String file = checkAndInitLogFile(loggerFilePath);
        if (StringUtils.isEmpty(file)) {
            LOGGER.log(Level.WARNING, "日志文件创建失败");
        } else {
            return file;
        }
        return defaultFile;
    }


    /**
     * An existing directory, or one that mkdirs creates, yields the path plus the fixed file name,
     * so D:/logs becomes D:/logs/ followed by that name. An existing plain file or a failed mkdirs
     * yields an empty string, which initLogFile replaces with the default.
     */
    private static String checkAndInitLogFile(String loggerFilePath) {
        File dir = new File(loggerFilePath);
        String fileName = "vip-cloud-printer-agent.log";
        if (dir.exists() && dir.isDirectory()) {
            return loggerFilePath + "/" + fileName;
        }
        if (!dir.exists()) {
            try {
                if (dir.mkdirs()) {
                    return loggerFilePath + "/" + fileName;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "日志目录创建异常", e);
            }
        }
        return "";
    }
}
