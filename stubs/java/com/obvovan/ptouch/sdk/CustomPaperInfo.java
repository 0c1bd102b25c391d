// Stand-in for the label-printer SDK's CustomPaperInfo: a paper size given in millimetres for a model.
package com.obvovan.ptouch.sdk;

public class CustomPaperInfo {
    public final String model;
    public final float widthMm;
    public final float lengthMm;

    public CustomPaperInfo(String model, float widthMm, float lengthMm) {
        this.model = model;
        this.widthMm = widthMm;
        this.lengthMm = lengthMm;
    }
}
