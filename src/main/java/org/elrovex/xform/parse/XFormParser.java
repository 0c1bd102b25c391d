/*
 * Builds a FormDef from an XForm DOM in a fixed order: itext translations, then the main instance
 * tree, then bind ids, then the body controls, then repeat templates, then the binds proper, which
 * type nodes and register conditions and calculates. Reading the body queues repeat paths and
 * custom control attributes, which are applied only once the instance is complete. Binds run after
 * setupRepeats, so their attributes and types also reach template copies, and typeValues runs last
 * so default values are converted with the final types. The fields hold the state of one parse
 * call; restoreDataModel is static and shares only the instance builder.
 */
package org.elrovex.xform.parse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.RecalculateLU;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.model.xform.XFormsModule;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * Reads an XForm (h:html with the model in h:head and the controls in h:body) into a FormDef:
 * the main instance, the binds (types, conditions, calculates, constraints, lookups and every
 * further bind attribute as a node property), the body (input, select1, select, trigger, upload,
 * group, repeat, items and itemsets) and the itext translations. Also reads saved instance data.
 */
public class XFormParser {
    private static final String JR_NS = "http://openrosa.org/javarosa";
    /** bind type names and their data type codes */
    private static final Hashtable<String, Integer> TYPES = new Hashtable<String, Integer>();
    /** bind attributes holding a calculate expression besides "calculate" */
    private static final String[] EXTRA_CALCULATES = { "ifThenElseCal", "autoRunModify", "autoNumberCal", "autoStampCal" };

    static {
        // Each pair maps a bind type name, prefix stripped, to its data type code, and several
        // names share a code; for example "int", "integer" and "long" all give 2. Type names
        // missing from this table get code 1 in parseBind.
        String[][] types = {
                { "string", "1" }, { "int", "2" }, { "integer", "2" }, { "long", "2" }, { "decimal", "3" }, { "double", "3" },
                { "float", "3" }, { "date", "4" }, { "time", "5" }, { "dateTime", "6" }, { "select1", "7" }, { "select", "8" },
                { "boolean", "9" }, { "geopoint", "10" }, { "barcode", "11" }, { "binary", "12" }, { "email", "13" },
                { "label", "15" }, { "saveAndSend", "16" }, { "pageBreak", "17" }, { "table", "18" }, { "action", "19" },
                { "nfc", "20" }, { "counter", "21" }, { "payment", "22" }, { "shipping", "23" } };
        for (String[] t : types) TYPES.put(t[0], Integer.valueOf(t[1]));
        // Running this in the static initializer registers the prototypes and the answer parser
        // factory before any parser is built or restoreDataModel runs.
        new XFormsModule().registerModule();
    }

    private final Document doc;
    private FormDef form;
    private TreeElement root;
    private Localizer localizer;
    /**
     * Maps a bind id to its absolute reference; it is filled before the body is read, so a control
     * with bind="id" and no ref can resolve its path.
     */
    private final Hashtable<String, TreeReference> bindRefs = new Hashtable<String, TreeReference>();
    /**
     * Repeat nodeset references in the order the body lists them; setupRepeats re-sorts them by
     * depth.
     */
    private final Vector<TreeReference> repeats = new Vector<TreeReference>();
    /** custom attributes of body controls: {ref, name, value}, applied to the nodes like bind attributes */
    private final Vector<Object[]> bodyAttributes = new Vector<Object[]>();

    /**
     * The whole document is parsed up front, so XML syntax errors surface from the constructor as
     * IOException and parse only walks the DOM.
     */
    public XFormParser(Reader reader) throws IOException {
        doc = parseXml(new InputSource(reader));
    }

    private static Document parseXml(InputSource source) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because every lookup in this class matches on
            // getLocalName, which is null for nodes built without it.
            f.setNamespaceAware(true);
            try {
                // Forbids DOCTYPE declarations so no DTD or entity definitions are read; parsers
                // that do not know this feature keep only the setting below.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(source);
        } catch (IOException e) {
            // Reader failures pass through unchanged, while parser and configuration errors are
            // wrapped, so callers only ever see IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException("not well-formed XML: " + e.getMessage(), e);
        }
    }

    /** Saved instance data (answers as text, repeat templates marked jr:template). */
    public static FormInstance restoreDataModel(byte[] data, Class restorableType) {
        try {
            Element top = parseXml(new InputSource(new ByteArrayInputStream(data))).getDocumentElement();
            // Uses the same numbering as parse, so saved repeats come back with multiplicities 0,
            // 1, 2 and so on; the top element's version attribute is kept on the instance.
            FormInstance instance = new FormInstance(buildInstance(top, 0));
            instance.formVersion = attr(top, "version");
            return instance;
        } catch (IOException e) {
            throw new IllegalArgumentException("saved data not readable: " + e.getMessage(), e);
        }
    }

    /**
     * Meant to be called once per parser: bindRefs, repeats and bodyAttributes are instance fields
     * that are only added to, never cleared.
     */
    public FormDef parse() {
        form = new FormDef();
        localizer = new Localizer();
        form.setLocalizer(localizer);
        // Matching is by local name, so h:head and head are treated alike. A missing head or model
        // is an error, while a missing body just yields a form without controls.
        Element head = child(doc.getDocumentElement(), "head");
        Element body = child(doc.getDocumentElement(), "body");
        Element model = head == null ? null : child(head, "model");
        if (model == null) throw new IllegalArgumentException("no model in the form");
        form.setTitle(text(child(head, "title")));

        Element itext = child(model, "itext");
        // Itext is read first so that constraint messages written as jr:itext('id') can be
        // resolved by text(String) while the binds are parsed.
        if (itext != null) parseItext(itext);

        Element instanceEl = child(model, "instance");
        // Only the first element inside the first instance becomes the main instance; any further
        // children are not read.
        Element top = instanceEl == null ? null : firstElement(instanceEl);
        if (top == null) throw new IllegalArgumentException("no instance in the form");
        root = buildInstance(top, 0);
        FormInstance instance = new FormInstance(root);
        instance.formVersion = attr(top, "version");
        form.setInstance(instance);
        // The form name is taken from the top element's id attribute, else from its local name;
        // for example, <data id="survey"> gives "survey".
        form.setName(attr(top, "id") != null ? attr(top, "id") : top.getLocalName());

        TreeReference rootRef = TreeReference.rootRef();
        // Builds the context "/data" for relative paths, with the multiplicity left unbound; a
        // bind nodeset "age" under root "data" then becomes /data/age.
        rootRef.add(root.getName(), TreeReference.INDEX_UNBOUND);
        // This first pass only records bind ids, because body controls may refer to them; the
        // binds are applied in the second pass below.
        for (Element bind : children(model, "bind")) {
            String id = attr(bind, "id");
            if (id != null) bindRefs.put(id, ref(nodeset(bind), rootRef));
        }
        if (body != null) parseControls(body, form, rootRef);

        // Templates must exist before the binds run, because nodes() then returns template copies
        // too and they receive the same types and attributes.
        setupRepeats();
        for (Element bind : children(model, "bind")) parseBind(bind, rootRef);
        for (Object[] a : bodyAttributes) {
            // Each custom control attribute is set on every node its reference names, templates
            // included, after all binds have been applied.
            for (TreeElement node : nodes((TreeReference) a[0])) node.setBindAttribute((String) a[1], (String) a[2]);
        }
        typeValues(root);

        // Finalized only after every condition and calculate from the binds has been added.
        form.finalizeTriggerables();
        localizer.setToDefault();
        // The default translation is selected and pushed to the form, so labels are resolved
        // before the form is returned.
        form.localeChanged(localizer.getLocale(), localizer);
        return form;
    }

    // ---------------------------------------------------------------- instance

    private static TreeElement buildInstance(Element e, int mult) {
        // Uses the local name when namespaces are known, else the qualified node name.
        TreeElement node = new TreeElement(e.getLocalName() != null ? e.getLocalName() : e.getNodeName(), mult);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            // Namespace declarations are skipped, and jr:template only marks a repeat template, so
            // it is not kept as a node attribute.
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) || a.getName().startsWith("xmlns")) continue;
            if (name.equals("template") && JR_NS.equals(a.getNamespaceURI())) continue;
            node.setAttribute(a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), name, a.getValue());
        }
        // Counts siblings by name; for example, children item, item, note, item get multiplicities
        // 0, 1, 0, 2. A jr:template child gets INDEX_TEMPLATE and does not advance the count.
        Hashtable<String, Integer> counts = new Hashtable<String, Integer>();
        boolean hasChildren = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            hasChildren = true;
            Element c = (Element) n;
            String name = c.getLocalName() != null ? c.getLocalName() : c.getNodeName();
            int m;
            if (c.hasAttributeNS(JR_NS, "template")) {
                m = TreeReference.INDEX_TEMPLATE;
            } else {
                m = counts.containsKey(name) ? counts.get(name).intValue() : 0;
                counts.put(name, Integer.valueOf(m + 1));
            }
            TreeElement child = buildInstance(c, m);
            // Only template children are marked repeatable here; the other repeat instances are
            // marked by setupRepeats from the body's repeat list.
            if (m == TreeReference.INDEX_TEMPLATE) child.repeatable = true;
            node.addChild(child);
        }
        // Only nodes with no child elements take a value, and whitespace-only text gives none.
        // Values start as StringData and are converted later by typeValues.
        if (!hasChildren) {
            String value = e.getTextContent().trim();
            if (value.length() > 0) node.setValue(new StringData(value));
        }
        return node;
    }

    /**
     * Marks the nodes of each repeat repeatable and gives every repeat a template: the jr:template
     * node, else a copy of the first instance.
     */
    private void setupRepeats() {
        // Insertion sort by path length, so outer repeats are handled before inner ones. The inner
        // repeat's parents then include the outer template just copied, which gains its own inner
        // template. For example, /data/a (2 steps) runs before /data/a/b (3 steps).
        Vector<TreeReference> sorted = new Vector<TreeReference>();
        for (TreeReference r : repeats) {
            int at = 0;
            while (at < sorted.size() && sorted.elementAt(at).size() <= r.size()) at++;
            sorted.insertElementAt(r, at);
        }
        for (TreeReference r : sorted) {
            // nodes() ignores multiplicity, so every instance of the parent path is handled,
            // template copies included.
            Vector<TreeElement> parents = nodes(r.getParentRef());
            for (TreeElement parent : parents) {
                TreeElement first = null;
                boolean hasTemplate = false;
                for (int i = 0; i < parent.getNumChildren(); i++) {
                    TreeElement c = parent.getChildAt(i);
                    // Only direct children whose name equals the repeat's last step count as
                    // instances.
                    if (!c.getName().equals(r.getNameLast())) continue;
                    c.repeatable = true;
                    if (c.getMult() == TreeReference.INDEX_TEMPLATE) hasTemplate = true;
                    else if (first == null) first = c;
                }
                // A template is copied only when none exists and at least one instance is present;
                // a parent holding no instance of the repeat gets no template.
                if (!hasTemplate && first != null) {
                    TreeElement template = first.deepCopy(true);
                    // The copy is appended after the real instances and takes INDEX_TEMPLATE as
                    // its multiplicity.
                    template.setMult(TreeReference.INDEX_TEMPLATE);
                    parent.addChild(template);
                }
            }
        }
    }

    /** every node (templates included) a generic reference names */
    private Vector<TreeElement> nodes(TreeReference ref) {
        Vector<TreeElement> found = new Vector<TreeElement>();
        // Matches names step by step from the root and ignores multiplicities and predicates, so
        // /data/r/q finds q inside every r, template included. A reference whose first step is not
        // the root's name yields an empty list.
        if (ref.size() > 0 && ref.getName(0).equals(root.getName())) collect(root, ref, 1, found);
        return found;
    }

    private static void collect(TreeElement node, TreeReference ref, int level, Vector<TreeElement> found) {
        // level starts at 1 because step 0 was already matched against the root.
        if (level == ref.size()) {
            found.addElement(node);
            return;
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            TreeElement c = node.getChildAt(i);
            if (c.getName().equals(ref.getName(level))) collect(c, ref, level + 1, found);
        }
    }

    /** Leaves get the text type when no bind typed them; default values are read as their type. */
    private void typeValues(TreeElement node) {
        if (node.isLeaf()) {
            // A leaf that no bind typed becomes text.
            if (node.dataType == Constants.DATATYPE_NULL) node.dataType = Constants.DATATYPE_TEXT;
            IAnswerData v = node.getValue();
            // Only StringData on non-text nodes is converted, and whatever getAnswerData returns
            // is stored. For example, default "12" on an int node becomes LongData 12, while "abc"
            // gives null.
            if (v instanceof StringData && node.dataType != Constants.DATATYPE_TEXT) {
                node.setValue(XFormAnswerDataParser.getAnswerData(v.getDisplayText(), node.dataType));
            }
        }
        // Recurses through every child, so only leaves are ever typed or converted.
        for (int i = 0; i < node.getNumChildren(); i++) typeValues(node.getChildAt(i));
    }

    // ---------------------------------------------------------------- binds

    private void parseBind(Element bind, TreeReference rootRef) {
        TreeReference ref = ref(nodeset(bind), rootRef);
        Vector<TreeElement> targets = nodes(ref);
        // A bind that names no instance node is reported on standard error and skipped entirely,
        // including its conditions and calculates.
        if (targets.isEmpty()) {
            System.err.println("XFormParser: bind " + ref + " matches no node");
            return;
        }
        NamedNodeMap attrs = bind.getAttributes();
        // Every attribute except nodeset, id and namespace declarations is copied onto each target
        // node, so type, relevant, calculate and custom attributes can all be read from the node.
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (name.equals("nodeset") || name.equals("id") || name.startsWith("xmlns")) continue;
            for (TreeElement node : targets) node.setBindAttribute(name, a.getValue());
        }
        String type = attr(bind, "type");
        if (type != null) {
            // The namespace prefix is stripped, so "xsd:int" looks up "int" and gives 2, and an
            // unlisted type name gives 1.
            Integer code = TYPES.get(type.substring(type.indexOf(':') + 1));
            for (TreeElement node : targets) node.dataType = code == null ? 1 : code.intValue();
        }
        String relevant = attr(bind, "relevant");
        if (relevant != null) {
            for (TreeElement node : targets) node.setBindAttribute("relevantCondition", relevant);
            // For relevant, true shows and false hides; hideCondition below uses the reverse
            // pairing.
            condition(relevant, ref, Condition.ACTION_SHOW, Condition.ACTION_HIDE, targets);
        }
        String required = attr(bind, "required");
        if (required != null) condition(required, ref, Condition.ACTION_REQUIRE, Condition.ACTION_DONT_REQUIRE, targets);
        String readonly = attr(bind, "readonly");
        if (readonly != null) condition(readonly, ref, Condition.ACTION_DISABLE, Condition.ACTION_ENABLE, targets);
        String hide = attr(bind, "hideCondition");
        if (hide != null) condition(hide, ref, Condition.ACTION_HIDE, Condition.ACTION_SHOW, targets);

        String constraint = attr(bind, "constraint");
        if (constraint != null) {
            // A jr:itext message is resolved now, in the default language, so the constraint keeps
            // that text whatever the later locale.
            Constraint c = new Constraint(xpath(constraint), text(attr(bind, "constraintMsg")));
            for (TreeElement node : targets) node.setConstraint(c);
        }
        String lookupTable = attr(bind, "lookupTable");
        String calculate = attr(bind, "calculate");
        if (calculate != null) {
            // The presence of lookupTable picks RecalculateLU over Recalculate; either way the
            // bind's own reference is the target.
            Triggerable t = lookupTable != null ? new RecalculateLU(xpath(calculate), ref) : new Recalculate(xpath(calculate), ref);
            form.addTriggerable(t).addTarget(ref);
            for (TreeElement node : targets) {
                node.bCalculate = true;
                // calculatePath defaults to the calculate expression unless the bind gives its
                // own, which was already copied above.
                if (attr(bind, "calculatePath") == null) node.setBindAttribute("calculatePath", calculate);
            }
        }
        for (String name : EXTRA_CALCULATES) {
            String expr = attr(bind, name);
            // Flag values such as "true", "0", "YES" or "false()" are matched ignoring case and
            // register nothing; any other value becomes a Recalculate on the bind's reference.
            if (expr != null && !expr.matches("(?i)true|false|1|0|yes|no|true\\(\\)|false\\(\\)")) {
                form.addTriggerable(new Recalculate(xpath(expr), ref)).addTarget(ref);
            }
        }
        if (lookupTable != null) {
            String cond = attr(bind, "lookupCond");
            // Only lookupCond is parsed as XPath; the other lookup settings are passed as raw
            // strings, null when absent.
            Lookup lookup = new Lookup(lookupTable, attr(bind, "lookupField"), attr(bind, "fieldList"), attr(bind, "aisleColumn"),
                    attr(bind, "aisleValue"), cond == null ? null : xpath(cond));
            for (TreeElement node : targets) node.setLookup(lookup);
        }
    }

    /** true()/false() set the state directly; any other expression becomes a Condition. */
    private void condition(String expr, TreeReference ref, int trueAction, int falseAction, Vector<TreeElement> targets) {
        String e = expr.trim();
        // After trimming, the literal true() or false() sets the state on every target right away
        // and registers no triggerable. A bare "true" still goes through xpath as an expression.
        if (e.equals("true()") || e.equals("false()")) {
            for (TreeElement node : targets) Condition.performAction(node, e.equals("true()") ? trueAction : falseAction);
            return;
        }
        form.addTriggerable(new Condition(xpath(e), trueAction, falseAction, ref)).addTarget(ref);
    }

    // ---------------------------------------------------------------- body

    private void parseControls(Element parentEl, IFormElement parent, TreeReference contextRef) {
        for (Node n = parentEl.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Element e = (Element) n;
            String tag = e.getLocalName();
            // Only these tags become form elements; label, hint and other children are skipped
            // here, and parseGroup reads its label separately.
            if (tag.equals("group") || tag.equals("repeat")) {
                parent.addChild(parseGroup(e, contextRef));
            } else if (tag.equals("input") || tag.equals("select1") || tag.equals("select") || tag.equals("trigger") || tag.equals("upload")) {
                parent.addChild(parseQuestion(e, contextRef));
            }
        }
    }

    private GroupDef parseGroup(Element e, TreeReference contextRef) {
        boolean repeat = e.getLocalName().equals("repeat");
        GroupDef group = new GroupDef(repeat);
        String path = attr(e, repeat ? "nodeset" : "ref");
        // Repeats read nodeset and groups read ref. Without either, bind="id" is tried, then the
        // enclosing context, so an unbound group just scopes its children under its parent's
        // reference.
        TreeReference ref = path != null ? ref(path, contextRef) : bindRef(e, contextRef);
        group.setBind(new XPathReference(ref));
        if (repeat) {
            // Recorded for setupRepeats, which marks the matching nodes and adds the templates.
            repeats.addElement(ref);
            String count = attrAnyNs(e, "count");
            // The count path is resolved relative to the repeat itself; maxRepeat must be an
            // integer after trimming, or NumberFormatException propagates.
            if (count != null) group.setCountReference(new XPathReference(ref(count, ref)));
            String max = attrAnyNs(e, "maxRepeat");
            if (max != null) group.setMaxRepeat(Integer.parseInt(max.trim()));
        }
        Element label = child(e, "label");
        if (label != null) {
            group.setTextID(itextId(label));
            group.setLabelInnerText(labelText(label));
        }
        Element manifest = child(e, "manifest");
        if (manifest != null) group.setManifestID(itextId(manifest));
        // Only groups with an explicit path pass on custom attributes.
        if (path != null) collectBodyAttributes(e, ref, "ref", "nodeset", "bind", "appearance", "count", "maxRepeat");
        parseControls(e, group, ref);
        // <group><label/><repeat/></group>: the repeat shown alone takes the group's label
        GroupDef only = !repeat && group.getChildren().size() == 1 && group.getChild(0) instanceof GroupDef ? (GroupDef) group.getChild(0) : null;
        if (only != null && only.getRepeat() && only.getTextID() == null && only.getLabelInnerText() == null) {
            only.setTextID(group.getTextID());
            only.setLabelInnerText(group.getLabelInnerText());
        }
        return group;
    }

    private QuestionDef parseQuestion(Element e, TreeReference contextRef) {
        String tag = e.getLocalName();
        QuestionDef q = new QuestionDef(controlType(e));
        String path = attr(e, "ref");
        // The fallback is null, so unlike groups a question never inherits the context reference;
        // without ref or a known bind id the exception below is thrown.
        TreeReference ref = path != null ? ref(path, contextRef) : bindRef(e, null);
        if (ref == null) throw new IllegalArgumentException("<" + tag + "> without ref or bind");
        q.setBind(new XPathReference(ref));
        collectBodyAttributes(e, ref, "ref", "bind", "appearance", "mediatype");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Element c = (Element) n;
            String name = c.getLocalName();
            if (name.equals("label")) {
                q.setTextID(itextId(c));
                q.setLabelInnerText(labelText(c));
            } else if (name.equals("item")) {
                Element label = child(c, "label");
                // With no label element, both the itext id and the label text are null; the value
                // comes from the value child's text.
                SelectChoice choice = new SelectChoice(label == null ? null : itextId(label), label == null ? null : labelText(label),
                        text(child(c, "value")));
                // showAnswerText is true only for "true", ignoring case.
                choice.setDisplay(attr(c, "bitmapLink"), attr(c, "iconColor"), "true".equalsIgnoreCase(attr(c, "showAnswerText")));
                q.addSelectChoice(choice);
            } else if (name.equals("itemset")) {
                q.setDynamicChoices(parseItemset(c, ref));
            } else {
                // Any other child, such as hint, is stored as named text with its inline text and
                // its itext id.
                q.setText(name, labelText(c), itextId(c));
            }
        }
        return q;
    }

    private static int controlType(Element e) {
        String tag = e.getLocalName();
        if (tag.equals("select1")) return Constants.CONTROL_SELECT_ONE;
        if (tag.equals("select")) return Constants.CONTROL_SELECT_MULTI;
        if (tag.equals("trigger")) return Constants.CONTROL_TRIGGER;
        // Every tag other than upload, including input, becomes an input control.
        if (!tag.equals("upload")) return Constants.CONTROL_INPUT;
        String appearance = String.valueOf(attr(e, "appearance"));
        String media = String.valueOf(attr(e, "mediatype"));
        if (appearance.contains("signature")) return Constants.CONTROL_SIGNATURE;
        if (appearance.contains("sketch") || appearance.contains("draw")) return Constants.CONTROL_SKETCH;
        if (media.startsWith("audio")) return Constants.CONTROL_AUDIO_CAPTURE;
        if (media.startsWith("video")) return Constants.CONTROL_VIDEO_CAPTURE;
        return Constants.CONTROL_IMAGE_CHOOSE;
    }

    private ItemsetBinding parseItemset(Element e, TreeReference qRef) {
        ItemsetBinding itemset = new ItemsetBinding();
        itemset.contextRef = qRef;
        itemset.nodesetExpr = xpath(attr(e, "nodeset"));
        Element label = child(e, "label");
        // With no label element, the label expression is "."; otherwise it is the label's ref
        // attribute.
        itemset.labelExpr = xpath(label == null ? "." : attr(label, "ref"));
        Element value = child(e, "value");
        Element copy = child(e, "copy");
        if (copy != null) {
            itemset.copyMode = true;
            // The copy destination is the question's reference plus the last step of the copy
            // path; for example, copy ref "name" under question /data/q gives /data/q/name.
            itemset.copyRef = XPathReference.getPathExpr(attr(copy, "ref")).getReference();
            itemset.destRef = qRef.clone();
            itemset.destRef.add(itemset.copyRef.getNameLast(), TreeReference.INDEX_UNBOUND);
        }
        if (value != null) {
            itemset.valueExpr = xpath(attr(value, "ref"));
            // The value ref is read both as an expression and as a reference, so it must be a
            // plain path or getPathExpr throws IllegalArgumentException.
            itemset.valueRef = XPathReference.getPathExpr(attr(value, "ref")).getReference();
        }
        return itemset;
    }

    /** Attributes of a body control other than the standard ones, kept for its instance nodes. */
    private void collectBodyAttributes(Element e, TreeReference ref, String... standard) {
        NamedNodeMap attrs = e.getAttributes();
        outer:
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (name.startsWith("xmlns")) continue;
            // The labelled continue skips an attribute whose name is in the standard list.
            for (String s : standard) if (s.equals(name)) continue outer;
            // Stored with the control's reference and applied in parse once the binds are done.
            bodyAttributes.addElement(new Object[] { ref, name, a.getValue() });
        }
    }

    private TreeReference bindRef(Element e, TreeReference fallback) {
        String id = attr(e, "bind");
        TreeReference ref = id == null ? null : bindRefs.get(id);
        // A missing bind attribute or an unknown id returns the fallback.
        return ref != null ? ref : fallback;
    }

    // ---------------------------------------------------------------- itext

    private void parseItext(Element itext) {
        for (Element translation : children(itext, "translation")) {
            String lang = attr(translation, "lang");
            localizer.addAvailableLocale(lang);
            // A default attribute with any value makes that language the default, and the last
            // such translation wins.
            if (attr(translation, "default") != null) localizer.setDefaultLocale(lang);
            for (Element text : children(translation, "text")) {
                String id = attr(text, "id");
                for (Element value : children(text, "value")) {
                    String f = attr(value, "form");
                    // Form "default", or no form, is stored under the bare id, while other forms
                    // use "id;form"; for example, id "q1" with form "long" becomes "q1;long".
                    localizer.registerText(lang, f == null || f.equals("default") ? id : id + ";" + f, labelText(value));
                }
            }
        }
    }

    /** the id of a jr:itext('id') ref, or null */
    private static String itextId(Element e) {
        String ref = attr(e, "ref");
        if (ref == null || !ref.trim().startsWith("jr:itext(")) return null;
        // Takes the text between the first '(' and the last ')', then drops its first and last
        // character: jr:itext('q1') gives q1.
        String inner = ref.substring(ref.indexOf('(') + 1, ref.lastIndexOf(')')).trim();
        return inner.substring(1, inner.length() - 1);
    }

    /** The element's text, an &lt;output value="x"/&gt; written as {x}; null when empty. */
    private static String labelText(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text and CDATA are kept in order; child elements other than output are dropped with
            // their text.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            } else if (n.getNodeType() == Node.ELEMENT_NODE && "output".equals(n.getLocalName())) {
                String v = attr((Element) n, "value");
                // value is preferred over ref, so <output value="/data/age"/> becomes {/data/age}.
                sb.append('{').append(v != null ? v : attr((Element) n, "ref")).append('}');
            }
        }
        String s = sb.toString().trim();
        return s.length() == 0 ? null : s;
    }

    // ---------------------------------------------------------------- helpers

    /** A body or bind path; relative paths are read against contextRef. */
    private static TreeReference ref(String path, TreeReference contextRef) {
        TreeReference ref = XPathReference.getPathExpr(path.trim()).getReference();
        // Relative paths are anchored to the context: "age" in context /data/grp gives
        // /data/grp/age.
        return ref.isAbsolute() ? ref : ref.anchor(contextRef);
    }

    private static String nodeset(Element bind) {
        String nodeset = attr(bind, "nodeset");
        // A bind without nodeset falls back to its ref attribute.
        return nodeset != null ? nodeset : attr(bind, "ref");
    }

    private static XPathConditional xpath(String expr) {
        try {
            return new XPathConditional(expr);
        } catch (XPathSyntaxException e) {
            throw new IllegalArgumentException("bad XPath expression: " + expr, e);
        }
    }

    /** A jr:itext('id') message resolved in the default language, else the text itself. */
    private String text(String s) {
        if (s == null || !s.trim().startsWith("jr:itext(")) return s;
        String inner = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).trim();
        String id = inner.substring(1, inner.length() - 1);
        // This switches the localizer to its default locale as a side effect; an unknown id
        // returns the original jr:itext string unchanged.
        localizer.setToDefault();
        String t = localizer.getText(id);
        return t != null ? t : s;
    }

    private static String text(Element e) {
        return e == null ? null : labelText(e);
    }

    /** an attribute without namespace, or null */
    private static String attr(Element e, String name) {
        // Falls back to the first attribute with this local name in any namespace, so both count
        // and jr:count are found.
        return e.hasAttribute(name) ? e.getAttribute(name) : attrAnyNs(e, name);
    }

    private static String attrAnyNs(Element e, String localName) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (localName.equals(a.getLocalName() != null ? a.getLocalName() : a.getName())) return a.getValue();
        }
        return null;
    }

    private static Element child(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Returns only the first direct child with this local name.
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        }
        return null;
    }

    private static Vector<Element> children(Element e, String localName) {
        Vector<Element> v = new Vector<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) v.addElement((Element) n);
        }
        return v;
    }
}
