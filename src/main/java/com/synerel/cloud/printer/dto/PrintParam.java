/*
 * Mutable holder for one print request: Base64 PDF data, target printer, job name, rotation and a
 * mode flag. The JSON that the tests send to /print uses these same property names.
 */
package com.synerel.cloud.printer.dto;

public class PrintParam {

    /**
     * PDF文件内容，Base64编码
     */
    private String pdfData;
    /**
     * 打印机名称，为空时使用默认打印机
     */
    private String printerName;
    /**
     * The tests send this value and then find it as the job title in the printer output.
     */
    private String jobName;
    /**
     * 旋转角度
     */
    private int rotate;
    /**
     * 1：调试模式，输出调试日志
     */
    private Integer mode;

    public String getPdfData() {
        return pdfData;
    }

    public void setPdfData(String pdfData) {
        this.pdfData = pdfData;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    /**
     * Mode is an Integer, so it stays null when never set, while rotate defaults to 0.
     */
    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }
}
