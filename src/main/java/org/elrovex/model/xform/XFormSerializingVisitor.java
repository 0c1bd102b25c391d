/*
 * Turns an instance tree into a UTF-8 XML payload in two passes over the same nodes.
 * collectNamespaces first gathers every attribute namespace into the namespaces field, then write
 * emits the elements using prefixes taken from that list's order. The field is rebuilt at the
 * start of each serialize call and read by both passes, so the passes must run in that order for
 * one tree. Saved output skips repeat templates and the answers of non-relevant nodes, while
 * template output keeps both.
 */
package org.elrovex.model.xform;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;

/**
 * Writes instance data as XML: each node an element with its attributes, each answer as its
 * stored text (dates in the XForms forms, selections as their values separated by spaces).
 */
public class XFormSerializingVisitor {
    /**
     * Added first in template output because the template nodes written there carry a jr:template
     * attribute.
     */
    private static final String JR_NS = "http://openrosa.org/javarosa";

    private Vector<String> namespaces;

    /** The instance as saved and sent: repeat templates left out, answers of non-relevant nodes dropped. */
    public ByteArrayPayload createSerializedPayload(FormInstance model) {
        return serialize(model.getRoot(), false);
    }

    /**
     * The subtree at start (the whole instance when null) with every answer and with the repeat
     * templates, marked jr:template, as kept for remembered values.
     */
    public ByteArrayPayload createSerializedTemplatePayload(FormInstance model, TreeElement start) {
        return serialize(start != null ? start : model.getRoot(), true);
    }

    private ByteArrayPayload serialize(TreeElement top, boolean templates) {
        // Rebuilt on each call; the list order fixes which ns number each namespace receives.
        namespaces = new Vector<String>();
        if (templates) namespaces.addElement(JR_NS);
        // Must run before write, because the top element declares every prefix before any
        // descendant uses one.
        collectNamespaces(top, templates);
        StringBuilder sb = new StringBuilder("<?xml version='1.0' ?>");
        write(sb, top, templates, true);
        try {
            return new ByteArrayPayload(sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void collectNamespaces(TreeElement node, boolean templates) {
        for (int i = 0; i < node.getAttributeCount(); i++) {
            String ns = node.getAttributeNamespace(i);
            // Each namespace is added once; a null or empty namespace means the attribute is
            // unqualified and gets no prefix.
            if (ns != null && ns.length() > 0 && !namespaces.contains(ns)) namespaces.addElement(ns);
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            TreeElement c = node.getChildAt(i);
            // Uses the same template test as write, so only namespaces of nodes that will be
            // written are declared.
            if (templates || c.getMult() != TreeReference.INDEX_TEMPLATE) collectNamespaces(c, templates);
        }
    }

    private String prefix(String ns) {
        // A namespace's prefix is its position in the list: with the jr namespace at position 0,
        // the next namespace found becomes ns1.
        return JR_NS.equals(ns) ? "jr" : "ns" + namespaces.indexOf(ns);
    }

    private void write(StringBuilder sb, TreeElement node, boolean templates, boolean top) {
        sb.append('<').append(node.getName());
        if (top) {
            for (String ns : namespaces) sb.append(" xmlns:").append(prefix(ns)).append("=\"").append(escape(ns, true)).append('"');
        }
        for (int i = 0; i < node.getAttributeCount(); i++) {
            String ns = node.getAttributeNamespace(i);
            sb.append(' ');
            if (ns != null && ns.length() > 0) sb.append(prefix(ns)).append(':');
            sb.append(node.getAttributeName(i)).append("=\"").append(escape(node.getAttributeValue(i), true)).append('"');
        }
        // Marks a repeat template; template mode always declares the jr prefix this attribute
        // uses.
        if (node.getMult() == TreeReference.INDEX_TEMPLATE) sb.append(" jr:template=\"\"");
        String text = null;
        // A non-relevant node in saved output still writes its children, but its own answer is
        // dropped.
        if (node.getValue() != null && (templates || node.isRelevant())) text = node.getValue().getDisplayText();
        // mark is where the '>' goes, so an element with no content can be cut back here and
        // closed as a self-closing tag.
        int mark = sb.length();
        sb.append('>');
        if (text != null) sb.append(escape(text, false));
        // An empty answer counts as no content, so a node with text "" and no written children
        // comes out as <name/>.
        boolean content = text != null && text.length() > 0;
        for (int i = 0; i < node.getNumChildren(); i++) {
            TreeElement c = node.getChildAt(i);
            if (templates || c.getMult() != TreeReference.INDEX_TEMPLATE) {
                write(sb, c, templates, false);
                // Any written child forces an explicit closing tag, even when that child is itself
                // empty.
                content = true;
            }
        }
        if (content) {
            sb.append("</").append(node.getName()).append('>');
        } else {
            sb.setLength(mark);
            sb.append("/>");
        }
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Double quotes are escaped only in attribute values, which this code wraps in
                // double quotes; apostrophes are left as they are.
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
