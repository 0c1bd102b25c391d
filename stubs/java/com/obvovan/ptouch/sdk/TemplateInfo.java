// Stand-in for the label-printer SDK's TemplateInfo: a template stored in the printer.
package com.obvovan.ptouch.sdk;

public class TemplateInfo {
    public int key;
    public String fileName;
    public long checksum;
    public String modifiedDate;
}
