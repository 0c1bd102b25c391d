package org.elrovex.form.api;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.formmanager.view.IQuestionWidget;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * A form element (group, repeat or question) at one index, as shown to the user: its label in the
 * current language and the display settings of its instance node.
 */
public class FormEntryCaption {
    protected FormDef form;
    protected FormIndex index;
    /**
     * Resolved once in the constructor from index.
     */
    protected IFormElement element;
    protected IQuestionWidget viewWidget;

    /**
     * Leaves every field null; the accessors need form and index set first.
     */
    public FormEntryCaption() { }

    public FormEntryCaption(FormDef form, FormIndex index) {
        this.form = form;
        this.index = index;
        this.element = form.getChild(index);
    }

    public FormIndex getIndex() {
        return index;
    }

    public IFormElement getFormElement() {
        return element;
    }

    public Localizer localizer() {
        return form.getLocalizer();
    }

    /** The label: its "long" itext form in the current language, else getDefaultText(). */
    public String getLongText() {
        // The long form is looked up in the current language only; when it is missing,
        // getDefaultText applies its own fallback to the default language.
        String text = localizer() == null || element.getTextID() == null ? null : localizer().getText(element.getTextID() + ";long", false);
        // {xpath} parts are filled relative to this element's reference.
        return text != null ? form.fillTemplateString(text, index.getReference()) : getDefaultText();
    }

    /** The label in the current language (default itext form), else the inline label; {xpath} filled. */
    public String getDefaultText() {
        // A null text id yields null here, so the inline label is used.
        String text = localizer() == null ? null : localizer().getText(element.getTextID());
        if (text == null) text = element.getLabelInnerText();
        return text == null ? null : form.fillTemplateString(text, index.getReference());
    }

    /** the repeat instance of this element, -1 when it is not a repeat */
    public int getMultiplicity() {
        return index.getElementMultiplicity();
    }

    public FormEntryPrompt toEntryPrompt() {
        // Already a prompt: the same object is returned, with its widget registration.
        if (this instanceof FormEntryPrompt) return (FormEntryPrompt) this;
        return new FormEntryPrompt(form, index, instanceNode());
    }

    /** Evaluates expr in the context of this element; null when it cannot be read. */
    public Object getAnswerByCondExpr(String expr) {
        if (expr == null || expr.length() == 0) return null;
        try {
            // The context reference is this element, so relative paths in expr resolve from it.
            return new XPathConditional(expr).evalRaw(form.getInstance(), new EvaluationContext(form.exprEvalContext, index.getReference()));
        } catch (XPathSyntaxException e) {
            // A syntax error is printed and reads as null, the same as an empty expr.
            e.printStackTrace();
            return null;
        }
    }

    /** The POD manifest ("mobileId|date|suffix") of a group, filled in, or "" without one. */
    public String getManifest() {
        // Returns "" rather than null, so callers can use the result directly.
        if (!(element instanceof GroupDef) || ((GroupDef) element).getManifestID() == null || localizer() == null) return "";
        String text = localizer().getText(((GroupDef) element).getManifestID());
        return text == null ? "" : form.fillTemplateString(text, index.getReference());
    }

    public String getRepeateTransitionText() { return attribute("repeatTransText"); }

    public String getStopFilter() { return attribute("stopFilter"); }

    /**
     * Null when the node or the attribute is missing.
     */
    public CharSequence getScannedNotFoundMsg() { return attribute("scannedNotFoundMsg"); }

    /**
     * Only the exact string "true" turns this on; a missing attribute means false.
     */
    public boolean isRepCountDisplay() { return "true".equals(attribute("isRepCountDisplay")); }

    /**
     * The reverse rule: allowed unless the attribute is exactly "false", so a missing one allows
     * deletion.
     */
    public boolean isAllowDelete() { return !"false".equals(attribute("allowDelete")); }

    public boolean isDeleteWhenVarChange() { return "true".equals(attribute("deleteWhenVarChange")); }

    public boolean isPODSignOff() { return "true".equals(attribute("podSignOff")); }

    /** Whether the value is an automatic number (autoNumber / autoNumOnDevice calculate). */
    public boolean isAutoNumber() {
        TreeElement node = instanceNode();
        if (node == null) return false;
        // A set auto-number type is enough; otherwise the calculate is parsed on every call and
        // searched for the three function names.
        if (node.getAutoNumType() != null) return true;
        try {
            return node.getCalculatePath() != null && XPathExpression.findFunction(new XPathConditional(node.getCalculatePath()).getExpr(),
                    new String[] { "autoNumber", "autoNumOnDevice", "autoNumOnDeviceSaveComplete" });
        } catch (XPathSyntaxException e) {
            // An unparsable calculate counts as not automatic.
            return false;
        }
    }

    public boolean isRemovingSpaveAbove() {
        TreeElement node = instanceNode();
        return node != null && node.isRemovingSpaveAbove();
    }

    public boolean isRemovingSpaveBelow() {
        TreeElement node = instanceNode();
        return node != null && node.isRemovingSpaveBelow();
    }

    /**
     * Null when there is no node or its bind has no such attribute.
     */
    private String attribute(String name) {
        TreeElement node = instanceNode();
        return node == null ? null : node.getBindAttribute(name);
    }

    /** the instance node, or for a repeat instance not created yet its template */
    private TreeElement instanceNode() {
        TreeReference ref = index.getReference();
        // No reference means no node, so every attribute getter returns its default.
        if (ref == null) return null;
        TreeElement node = form.getInstance().resolveReference(ref);
        return node != null ? node : form.getInstance().getTemplatePath(ref);
    }

    /**
     * One widget at a time; a second call replaces the first.
     */
    public void register(IQuestionWidget viewWidget) {
        this.viewWidget = viewWidget;
    }

    public void unregister() {
        viewWidget = null;
    }

    public void formElementStateChanged(TreeElement instanceNode, int changeFlags) {
        // Ignored when no widget is registered.
        if (viewWidget != null) viewWidget.refreshWidget(changeFlags);
    }
}
