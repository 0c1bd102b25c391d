// Stand-in for the label-printer SDK's Paper: the size and printable area of a label paper, in dots.
package com.obvovan.ptouch.sdk;

public class Paper {
    public int mPaperId;
    public byte mLabelType;
    public String mPaperName;
    public String mPaperNameInch;
    public int mPaperWidth;
    public int mPaperHeight;
    public int mPaperWidthDot;
    public int mPaperHeightDot;
    public int mImageAreaWidthDot;
    public int mImageAreaHeightDot;
    public int mPhysicalOffsetXDot;
    public int mPhysicalOffsetYDot;
    public int mLabelWidth;
    public int mLabelLength;
    public int mPinOffsetLeft;
    public int mPinOffsetRight;
}
