// Stand-in for the label-printer SDK's CustomPaperSize: a paper given by its paper file, or by width and length in mm.
package com.obvovan.sdk.lmprinter.setting;

public class CustomPaperSize {
    private final String paperBinFilePath;
    private final float widthMm;
    private final float lengthMm;

    public CustomPaperSize(String paperBinFilePath, float widthMm, float lengthMm) {
        this.paperBinFilePath = paperBinFilePath;
        this.widthMm = widthMm;
        this.lengthMm = lengthMm;
    }

    public String getPaperBinFilePath() {
        return paperBinFilePath;
    }

    public float getWidthMm() {
        return widthMm;
    }

    public float getLengthMm() {
        return lengthMm;
    }
}
