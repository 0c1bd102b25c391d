package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize

/**
 * Transfers a [CustomPaperSize] to [PrinterInfo] for printing, preferring a paper bin file when one is set.
 */
internal class CustomPaperTransfer(private val printerModel: PrinterModel) :
    (CustomPaperSize, PrinterInfo) -> Unit {
    override fun invoke(customPaperSize: CustomPaperSize, printerInfo: PrinterInfo) {
        // A null or empty path both fall to the else branch, so an empty string never reaches
        // customPaper as a file path.
        if (customPaperSize.paperBinFilePath?.isNotEmpty() == true) {
            printerInfo.customPaper = customPaperSize.paperBinFilePath
            // Clears the other source so only one custom paper setting stays set.
            printerInfo.setCustomPaperInfo(null)
        } else {
            printerInfo.setCustomPaperInfo(TransferPrintSettings.convertCustomPaperSize(customPaperSize, printerModel))
            printerInfo.customPaper = ""
        }
    }
}
