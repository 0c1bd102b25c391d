package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * The data tree of a form. Its top element (e.g. "data") hangs below an unnamed holder node, so an
 * absolute reference /data/a starts at the holder.
 */
public class FormInstance implements Externalizable {
    /**
     * An unnamed holder whose only child is the top element.
     */
    private TreeElement root = new TreeElement();
    /** The "version" of the form the data belongs to. */
    public String formVersion;

    public FormInstance() {
    }

    public FormInstance(TreeElement topLevel) {
        setRoot(topLevel);
    }

    /** The top element of the data. */
    public TreeElement getRoot() {
        // Null when no top element has been set.
        return root.getNumChildren() == 0 ? null : root.getChildAt(0);
    }

    public void setRoot(TreeElement topLevel) {
        // Always a fresh holder, so any earlier top element is dropped.
        root = new TreeElement();
        if (topLevel != null) {
            root.addChild(topLevel);
        }
    }

    /** The node at an absolute reference, or null when there is none or more than one. */
    public TreeElement resolveReference(TreeReference ref) {
        // Relative references need a context, so they never resolve here.
        if (ref == null || !ref.isAbsolute()) {
            return null;
        }
        // Starts at the holder, so step 0 matches the top element's name.
        TreeElement node = root;
        // The loop stops once a step finds nothing, leaving null.
        for (int i = 0; i < ref.size() && node != null; i++) {
            int mult = ref.getMultiplicity(i);
            if (mult == TreeReference.INDEX_UNBOUND) {
                // an unbound step resolves only when exactly one node has that name
                Vector matches = node.getChildrenWithName(ref.getName(i));
                node = matches.size() == 1 ? (TreeElement) matches.elementAt(0) : null;
            } else {
                // A bound step picks the child with that name and multiplicity.
                node = node.getChild(ref.getName(i), mult);
            }
        }
        return node;
    }

    /**
     * The node that describes an absolute reference: at each step the repeat template when there
     * is one, otherwise the first node of that name.
     */
    public TreeElement getTemplatePath(TreeReference ref) {
        if (ref == null || !ref.isAbsolute()) {
            return null;
        }
        TreeElement node = root;
        for (int i = 0; i < ref.size(); i++) {
            // The template comes first, so a repeat is described by its template rather than by
            // instance 0.
            TreeElement child = node.getChild(ref.getName(i), TreeReference.INDEX_TEMPLATE);
            if (child == null) {
                // Falls back to the first node of that name, as for non-repeated nodes.
                child = node.getChild(ref.getName(i), 0);
            }
            if (child == null) {
                return null;
            }
            node = child;
        }
        return node;
    }

    /** The repeat template for a reference to a repeated node, or null when it is not a repeat. */
    public TreeElement getTemplate(TreeReference ref) {
        TreeElement node = getTemplatePath(ref);
        // Only a node flagged repeatable counts as a template.
        return node != null && node.repeatable ? node : null;
    }

    /**
     * The references of every existing node that an absolute reference matches: unbound steps
     * take each same-named node in turn, templates left out.
     */
    public Vector expandReference(TreeReference ref) {
        Vector<TreeReference> refs = new Vector<TreeReference>();
        if (ref != null && ref.isAbsolute()) {
            expand(ref, root, TreeReference.rootRef(), 0, refs);
        }
        return refs;
    }

    private void expand(TreeReference ref, TreeElement node, TreeReference at, int depth, Vector<TreeReference> refs) {
        // Every step has matched, so at is a full reference to an existing node.
        if (depth == ref.size()) {
            refs.addElement(at);
            return;
        }
        String name = ref.getName(depth);
        int mult = ref.getMultiplicity(depth);
        Vector matches = new Vector();
        if (mult == TreeReference.INDEX_UNBOUND) {
            matches = node.getChildrenWithName(name);
        } else {
            TreeElement child = node.getChild(name, mult);
            if (child != null) {
                matches.addElement(child);
            }
        }
        for (int i = 0; i < matches.size(); i++) {
            TreeElement child = (TreeElement) matches.elementAt(i);
            // Each match gets its own copy of the path, so sibling branches never extend a shared
            // reference.
            TreeReference next = at.clone();
            // Uses the node's actual name and multiplicity, so results carry concrete indexes even
            // where a step was unbound.
            next.add(child.getName(), child.getMult());
            expand(ref, child, next, depth + 1, refs);
        }
    }

    /** Puts a copy of src at dest, whose parent must exist and which must not exist yet. */
    public TreeElement copyNode(TreeElement src, TreeReference dest) throws InvalidReferenceException {
        // An empty destination would mean the holder itself.
        if (!dest.isAbsolute() || dest.size() == 0) {
            throw new InvalidReferenceException("destination must be absolute", dest);
        }
        TreeElement parent = resolveReference(dest.getParentRef());
        if (parent == null) {
            throw new InvalidReferenceException("parent of destination does not exist", dest);
        }
        // A node already at that name and multiplicity would become a duplicate.
        if (parent.getChild(dest.getNameLast(), dest.getMultLast()) != null) {
            throw new InvalidReferenceException("destination already exists", dest);
        }
        TreeElement copy = src.deepCopy(false);
        // The copy is renamed and re-indexed to fit dest, so src may sit anywhere, such as a
        // repeat template.
        copy.setName(dest.getNameLast());
        copy.setMult(dest.getMultLast());
        // Added only after all checks pass, so a failed copy leaves the tree unchanged.
        parent.addChild(copy);
        return copy;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The version comes first, then the top element, matching writeExternal.
        formVersion = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        TreeElement top = new TreeElement();
        top.readExternal(in, pf);
        // setRoot puts the element that was read under a new holder.
        setRoot(top);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapNullable(formVersion));
        // Only the top element is written, not the holder.
        getRoot().writeExternal(out);
    }
}
