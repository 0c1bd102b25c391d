package com.renvorio.doforms.android.data;

/**
 * One industry of the sign-up list: the name shown and the value sent to the server. Filled from
 * the server's JSON by copyData, whose keys are the field names ("name", "value").
 */
public class IndustryModel extends AbstractModel {

    private String name;
    private String value;

    /**
     * Used when copyData fills the model from JSON.
     */
    public IndustryModel() {
    }

    /** An entry with a name only, such as the "select one" placeholder. */
    public IndustryModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The value for the server; the name when the server gave none. */
    public String getValue() {
        // The "select one" placeholder has no value, so its name is returned instead.
        return value != null ? value : name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
