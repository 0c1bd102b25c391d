package org.elrovex.core.services;

/** Holds the app's property source for the engine. */
public class PropertyManager {
    /**
     * One source shared by the whole process; null until set.
     */
    private static IPropertyManager instance;

    /**
     * Replaces any earlier source; passing null clears it.
     */
    public static void setPropertyManager(IPropertyManager manager) {
        instance = manager;
    }

    /** The named setting, or null when no source is set or it has no value. */
    public static String getSingularProperty(String name) {
        return instance == null ? null : instance.getSingularProperty(name);
    }
}
