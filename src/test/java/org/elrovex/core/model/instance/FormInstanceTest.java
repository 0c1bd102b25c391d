/*
 * Builds small /data trees by hand and checks how FormInstance resolves and expands references,
 * finds repeat templates, copies a template into a new row and rebuilds rows from saved data.
 * Multiplicities given to ref() are zero-based, while a reference printed with toString shows one
 * more, so /data/rep[2] prints as /data/rep[3].
 */
package org.elrovex.core.model.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.elrovex.core.model.data.StringData;
import org.junit.Test;

public class FormInstanceTest {

    /** /data with q and a repeat "rep" (template + rows 0..rows-1), each row holding "id". */
    static FormInstance instance(int rows) {
        TreeElement data = new TreeElement("data", 0);
        TreeElement q = new TreeElement("q", 0);
        q.setValue(new StringData("hello"));
        data.addChild(q);
        // Counts down from the last row to -2, skipping -1, so for rows = 3 it adds rep 2, 1 and 0
        // and then the template; only rows get an id value, r0 to r2.
        for (int m = rows - 1; m >= -2; m--) {
            if (m == -1) {
                continue;
            }
            TreeElement rep = new TreeElement("rep", m);
            rep.repeatable = true;
            TreeElement id = new TreeElement("id", 0);
            if (m >= 0) {
                id.setValue(new StringData("r" + m));
            }
            rep.addChild(id);
            data.addChild(rep);
        }
        return new FormInstance(data);
    }

    static TreeReference ref(String path) {
        TreeReference r = TreeReference.rootRef();
        // Steps follow the leading slash; a bracket gives the step's multiplicity and no bracket
        // leaves it unbound, so /data/rep[2]/id gives data unbound, rep 2, id unbound.
        for (String step : path.substring(1).split("/")) {
            int b = step.indexOf('[');
            r.add(b < 0 ? step : step.substring(0, b), b < 0 ? TreeReference.INDEX_UNBOUND : Integer.parseInt(step.substring(b + 1, step.length() - 1)));
        }
        return r;
    }

    @Test
    public void resolvesBoundAndSingleUnboundSteps() {
        FormInstance fi = instance(3);
        assertEquals("hello", fi.resolveReference(ref("/data/q")).getValue().getDisplayText());
        assertEquals("r2", fi.resolveReference(ref("/data/rep[2]/id")).getValue().getDisplayText());
        assertNull("several rows match", fi.resolveReference(ref("/data/rep/id")));
        // rep[7] is past the three rows, so it too gives null.
        assertNull(fi.resolveReference(ref("/data/rep[7]/id")));
        assertEquals("/data/rep[3]/id", fi.resolveReference(ref("/data/rep[2]/id")).getRef().toString());
    }

    @Test
    public void expandsUnboundStepsInOrderWithoutTemplates() {
        FormInstance fi = instance(3);
        Vector refs = fi.expandReference(ref("/data/rep/id"));
        // Three refs, not four: the template is left out, and the rows come in order 0 to 2 though
        // they were added in reverse.
        assertEquals(3, refs.size());
        assertEquals(ref("/data/rep[0]/id").toString(), refs.elementAt(0).toString());
        assertEquals("/data/rep[3]/id", refs.elementAt(2).toString());
    }

    @Test
    public void templatePathPrefersTheRepeatTemplate() {
        FormInstance fi = instance(2);
        // For a concrete row, getTemplatePath returns the matching node under the template, whose
        // rep has the template multiplicity.
        TreeElement t = fi.getTemplatePath(ref("/data/rep[1]/id"));
        assertEquals(TreeReference.INDEX_TEMPLATE, t.getParent().getMult());
        assertSame(t.getParent(), fi.getTemplate(ref("/data/rep")));
        // q is not repeated, so it has no template.
        assertNull(fi.getTemplate(ref("/data/q")));
    }

    @Test
    public void copyNodeAddsARowAndRejectsBadDestinations() throws InvalidReferenceException {
        FormInstance fi = instance(1);
        TreeElement template = fi.getTemplate(ref("/data/rep"));
        // With only row 0 present, the copy becomes row 1, printed as rep[2], and the repeat has
        // two rows.
        TreeElement row = fi.copyNode(template, ref("/data/rep[1]"));
        assertEquals(2, fi.expandReference(ref("/data/rep")).size());
        assertEquals("/data/rep[2]", row.getRef().toString());
        for (String bad : new String[] {"/data/rep[0]", "/data/none[0]/x[0]"}) {
            try {
                fi.copyNode(template, ref(bad));
                fail(bad);
            } catch (InvalidReferenceException expected) {
                // exists already / parent missing
            }
        }
    }

    @Test
    public void populateRebuildsRepeatsFromSavedData() {
        FormInstance template = instance(0);
        TreeElement saved = instance(2).getRoot();
        saved.removeChild(saved.getChild("q", 0));
        // The template-only tree is deep-copied and filled from a saved tree of two rows without
        // q.
        TreeElement root = template.getRoot().deepCopy(true);
        root.populate(saved, null);
        FormInstance fi = new FormInstance(root);
        assertEquals(2, fi.expandReference(ref("/data/rep/id")).size());
        assertEquals("r1", fi.resolveReference(ref("/data/rep[1]/id")).getValue().getDisplayText());
        // q was removed from the saved data, so the rebuilt tree still holds it but marks it not
        // relevant.
        assertFalse("absent from saved data", fi.resolveReference(ref("/data/q")).isRelevant());
        // The template survives next to the rebuilt rows.
        assertTrue(fi.getTemplate(ref("/data/rep")) != null);
    }
}
