// Stand-in for the shipping client's Parcel.
package com.shippo.model;

/**
 * No create() here, unlike the shipping client's Parcel.
 */
public class Parcel {
    private Object length, width, height, distanceUnit, weight, massUnit, template;

    public Object getLength() { return length; }
    public Object getWidth() { return width; }
    public Object getHeight() { return height; }
    public Object getDistanceUnit() { return distanceUnit; }
    public Object getWeight() { return weight; }
    public Object getMassUnit() { return massUnit; }
    public Object getTemplate() { return template; }
}
