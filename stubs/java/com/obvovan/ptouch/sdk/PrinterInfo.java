// Stand-in for the label-printer SDK's PrinterInfo: the printer settings and the SDK's error codes.
package com.obvovan.ptouch.sdk;

public class PrinterInfo {
    public enum ErrorCode { ERROR_NONE, ERROR_TEMPLATE_NOT_EXIST, ERROR_FILE_NOT_FOUND, ERROR_INTERNAL_ERROR }

    public enum Model { RJ_2150, RJ_4250WB, TD_4550DNWB, QL_820NWB }

    public enum Port { NET, BLUETOOTH }

    public enum Align { LEFT, CENTER, RIGHT }

    public Model printerModel = Model.RJ_2150;
    public Port port = Port.BLUETOOTH;
    public String ipAddress = "";
    public String macAddress = "";
    public Align align = Align.CENTER;
    public String customPaper = "";
    public int numberOfCopies = 1;
    private CustomPaperInfo mCustomPaperInfo;

    public void setCustomPaperInfo(CustomPaperInfo info) {
        mCustomPaperInfo = info;
    }
}
