package org.elrovex.core.services;

import org.elrovex.core.util.externalizable.PrototypeFactory;

/** Holds the classes that may appear by name in serialized forms. */
public class PrototypeManager {
    /**
     * Shared by every read that asks ExtUtil.defaultPrototypes() for its factory.
     */
    private static PrototypeFactory factory = new PrototypeFactory();

    /** Registers classes by their fully qualified names; unknown names are skipped. */
    public static void registerPrototypes(String[] classNames) {
        for (String name : classNames) {
            // A missing class is only logged, so the names after it are still registered.
            try {
                // Class.forName also initializes the class being registered.
                factory.addClass(Class.forName(name));
            } catch (ClassNotFoundException e) {
                System.out.println("PrototypeManager: class not found " + name);
            }
        }
    }

    public static PrototypeFactory getDefault() {
        return factory;
    }
}
