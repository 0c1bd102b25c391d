/*
 * Holds a location as a fixed array of four doubles. setValue copies the given array, so later
 * changes to that array do not reach the answer, and getValue returns a clone for the same reason.
 * Serialization writes exactly four doubles in index order.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A location: latitude, longitude, altitude and accuracy, stored space-separated. */
public class GeoPointData implements IAnswerData {
    /**
     * Index order 0 to 3 is the order used for display and for serialization.
     */
    private double[] point = new double[4];

    public GeoPointData() {
    }

    public GeoPointData(double[] point) {
        setValue(point);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        double[] p = (double[]) o;
        point = new double[4];
        // Shorter arrays leave the remaining entries at 0.0, and longer arrays are cut to four.
        // For example, {1.5, 2.5} displays as "1.5 2.5 0.0 0.0".
        System.arraycopy(p, 0, point, 0, Math.min(4, p.length));
    }

    public Object getValue() {
        return point.clone();
    }

    public String getDisplayText() {
        return point[0] + " " + point[1] + " " + point[2] + " " + point[3];
    }

    public GeoPointData clone() {
        return new GeoPointData(point);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        for (int i = 0; i < 4; i++) {
            // Reads into the existing array, which always has four slots.
            point[i] = in.readDouble();
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        for (int i = 0; i < 4; i++) {
            out.writeDouble(point[i]);
        }
    }
}
