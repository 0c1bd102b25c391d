/*
 * Checks how tree references to instance nodes are built, anchored, contextualized, compared and
 * hashed. Two helpers build the fixtures: abs makes an absolute path from name and multiplicity
 * pairs, and rel makes a relative path that climbs a given number of levels before it appends
 * unbound steps. Each test compares a computed reference with one built by these helpers, so
 * reference equality carries most of the assertions.
 */
package org.elrovex.core.model.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class TreeReferenceTest {

    /**
     * Arguments alternate a name and a multiplicity, so an odd count runs past the end of the
     * array on the missing last multiplicity.
     */
    private static TreeReference abs(Object... stepsAndMults) {
        TreeReference r = TreeReference.rootRef();
        for (int i = 0; i < stepsAndMults.length; i += 2) {
            r.add((String) stepsAndMults[i], (Integer) stepsAndMults[i + 1]);
        }
        return r;
    }

    private static TreeReference rel(int up, String... names) {
        TreeReference r = TreeReference.selfRef();
        // rel(1, "price") reads as ../price: one level up, then price.
        r.setRefLevel(up);
        for (String n : names) {
            r.add(n, TreeReference.INDEX_UNBOUND);
        }
        return r;
    }

    @Test
    public void relativeReferenceIsAnchoredInTheSameRepeatRow() {
        TreeReference context = abs("data", 0, "rep", 2, "qty", 0);
        // From the context /data/rep[2]/qty the reference climbs one step to rep[2] and appends
        // price, so it lands in the same row.
        TreeReference r = rel(1, "price").contextualize(context);
        assertEquals(abs("data", 0, "rep", 2, "price", TreeReference.INDEX_UNBOUND), r);
        // toString prints multiplicities 1-based, so the zero-based row 2 shows as [3].
        assertEquals("/data/rep[3]/price", r.toString());
    }

    @Test
    public void absoluteReferenceTakesTheRowOfTheContext() {
        TreeReference generic = abs("data", -1, "rep", -1, "price", -1);
        // Unbound steps of the generic path take the multiplicity of the matching context step, so
        // rep becomes 1, while price has no matching step and stays unbound.
        TreeReference r = generic.contextualize(abs("data", 0, "rep", 1, "qty", 0));
        assertEquals(1, r.getMultiplicity(1));
        assertEquals(TreeReference.INDEX_UNBOUND, r.getMultLast());
        // a step that is already bound keeps its own multiplicity
        TreeReference bound = abs("data", -1, "rep", 0, "price", -1).contextualize(abs("data", 0, "rep", 1));
        assertEquals(0, bound.getMultiplicity(1));
    }

    @Test
    public void anchorFailsAboveTheRoot() {
        // From /data, one level deep, climbing three levels runs past the root and anchoring
        // returns null; with no climb the step is simply appended.
        assertNull(rel(3, "x").anchor(abs("data", 0)));
        assertEquals(abs("data", 0, "x", -1), rel(0, "x").anchor(abs("data", 0)));
    }

    @Test
    public void parentGenericAndAmbiguity() {
        TreeReference r = abs("data", 0, "rep", 2, "q", 0);
        assertEquals(abs("data", 0, "rep", 2), r.getParentRef());
        assertNull(TreeReference.rootRef().getParentRef());
        // The parent of a relative reference adds one level of climb instead of dropping a step.
        assertEquals(rel(2), rel(1).getParentRef());
        TreeReference g = r.genericize();
        assertTrue(g.isAmbiguous());
        assertFalse(r.isAmbiguous());
        // With multiplicities ignored, the genericized copy is a parent of any row; with them,
        // only the exact rep[2] prefix counts, and a reference is not its own parent.
        assertTrue(g.isParentOf(r, false));
        assertTrue(abs("data", 0, "rep", 2).isParentOf(r, true));
        assertFalse(abs("data", 0, "rep", 1).isParentOf(r, true));
        assertFalse(r.isParentOf(r, true));
    }

    @Test
    public void equalReferencesAreEqualHashKeys() {
        Hashtable<TreeReference, String> t = new Hashtable<TreeReference, String>();
        t.put(abs("data", 0, "q", 0), "x");
        // The clone must give the same hash and equality as the stored key, and a different
        // multiplicity on q must miss.
        TreeReference copy = abs("data", 0, "q", 0).clone();
        assertEquals("x", t.get(copy));
        assertNull(t.get(abs("data", 0, "q", 1)));
    }
}
