package org.elrovex.core.model;

import org.elrovex.core.util.externalizable.Externalizable;

/**
 * A reference from a form element or binding to the instance node it works on.
 */
public interface IDataReference extends Externalizable {
    /**
     * The type of the returned object depends on the implementation.
     */
    Object getReference();
}
