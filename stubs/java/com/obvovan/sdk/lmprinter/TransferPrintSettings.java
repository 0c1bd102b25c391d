// Stand-in for the label-printer SDK's TransferPrintSettings: turns print settings into the older SDK's form.
package com.obvovan.sdk.lmprinter;

import com.obvovan.ptouch.sdk.CustomPaperInfo;
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize;

public class TransferPrintSettings {
    public static CustomPaperInfo convertCustomPaperSize(CustomPaperSize size, PrinterModel model) {
        return new CustomPaperInfo(model.name(), size.getWidthMm(), size.getLengthMm());
    }
}
