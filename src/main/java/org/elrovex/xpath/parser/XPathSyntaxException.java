package org.elrovex.xpath.parser;

/** An expression text that is not valid XPath (or uses a form this engine does not read). */
public class XPathSyntaxException extends Exception {
    /**
     * The parser's messages end with " in: " followed by the whole expression text.
     */
    public XPathSyntaxException(String message) {
        super(message);
    }
}
