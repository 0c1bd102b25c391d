// Stand-in for the label-printer SDK's PrinterModel: the printer models.
package com.obvovan.sdk.lmprinter;

public enum PrinterModel { RJ_2150, RJ_4250WB, TD_4550DNWB, QL_820NWB }
