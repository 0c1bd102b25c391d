package org.elrovex.core.model.util.restorable;

/** Holds the answer parser that the XForms module registers. */
public class RestoreUtils {
    /**
     * A single static slot, so whichever module assigns it last serves every caller.
     */
    public static IXFormyFactory xfFact;
}
