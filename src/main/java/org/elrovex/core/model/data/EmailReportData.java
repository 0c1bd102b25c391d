/*
 * Holds an email report answer as two strings. The recipient list is what setValue, getValue and
 * getDisplayText work on, while the message body is reached only through its own accessors.
 * setValue accepts null, and either field may be null. Serialization wraps both fields as
 * nullable, recipients first, and clone copies both fields.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * The answer of an email report question: the recipient list, which is the stored value, and the
 * message body.
 */
public class EmailReportData implements IAnswerData {
    private String mailTo;
    private String mailContent;

    public EmailReportData() {
    }

    public EmailReportData(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailContent() {
        return mailContent;
    }

    public void setMailContent(String mailContent) {
        this.mailContent = mailContent;
    }

    /** True when there are no recipients. */
    public boolean isNull() {
        return mailTo == null || mailTo.length() == 0;
    }

    public void setValue(Object o) {
        // Null is accepted here and leaves no recipients. A value that is not a String throws
        // ClassCastException.
        mailTo = (String) o;
    }

    public Object getValue() {
        return mailTo;
    }

    public String getDisplayText() {
        return ExtUtil.emptyIfNull(mailTo);
    }

    public EmailReportData clone() {
        EmailReportData d = new EmailReportData(mailTo);
        // The body is copied by hand because the constructor takes only the recipients.
        d.mailContent = mailContent;
        return d;
    }

    public String toString() {
        // The body is added after a newline only when it is set: recipients "r" with body "b" give
        // "r\nb", and without a body the result is just "r".
        return getDisplayText() + (mailContent == null ? "" : "\n" + mailContent);
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The order must match writeExternal: recipients first, then the body.
        mailTo = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        mailContent = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapNullable(mailTo));
        ExtUtil.write(out, new ExtWrapNullable(mailContent));
    }
}
