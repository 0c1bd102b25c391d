package org.elrovex.core.util.externalizable;

import java.util.Hashtable;

/**
 * Finds the class for a tag read from a stream. Registered classes are found by name; any other
 * name is loaded from the class path.
 */
public class PrototypeFactory {
    /**
     * Keyed by fully qualified class name.
     */
    private final Hashtable<String, Class> classes = new Hashtable<String, Class>();

    public void addClass(Class c) {
        classes.put(c.getName(), c);
    }

    /**
     * Throws DeserializationException when the name is neither registered nor on the class path.
     */
    public Class getClass(String name) throws DeserializationException {
        Class c = classes.get(name);
        if (c != null) {
            return c;
        }
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new DeserializationException("unknown class in stream: " + name);
        }
        // Cached, so later lookups of the same name are table hits.
        addClass(c);
        return c;
    }
}
