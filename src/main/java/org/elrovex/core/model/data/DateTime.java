package org.elrovex.core.model.data;

import java.util.Date;

/**
 * A point in time that carries a time of day, as opposed to a plain date. Values of date-time and
 * time answers are DateTimes, so expressions can tell them from date answers.
 */
public class DateTime extends Date {
    public DateTime(long time) {
        super(time);
    }

    /**
     * The clone keeps the DateTime class, so it is still told apart from a plain Date.
     */
    public DateTime clone() {
        return new DateTime(getTime());
    }
}
