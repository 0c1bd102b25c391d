package org.elrovex.core.services;

/** A source of named settings (device id, user name...) supplied by the app. */
public interface IPropertyManager {
    /**
     * Called through PropertyManager, which passes the name on unchanged.
     */
    String getSingularProperty(String propertyName);
}
