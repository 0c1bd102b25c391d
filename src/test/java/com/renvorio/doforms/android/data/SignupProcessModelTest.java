/*
 * Checks two things about SignupProcessModel. Each String field whose name begins with billing or
 * place must have a public no-argument getter named get plus the field name with a capital first
 * letter. The model must also survive Java serialization with its values intact, and reset must
 * return entered text to empty strings and the subscribe flag to false.
 */
package com.renvorio.doforms.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

public class SignupProcessModelTest {

    @Test
    public void everyBillingAndPlaceFieldHasTheGetterTheSignupRequestCalls() throws Exception {
        // SignupFreeAccountTask sends these fields through get<Name>() found by reflection.
        SignupProcessModel m = new SignupProcessModel();
        m.setBillingAddress("1 Main St");
        m.setPlaceId("p1");
        int found = 0;
        for (Field f : SignupProcessModel.class.getDeclaredFields()) {
            String n = f.getName();
            if (f.getType().equals(String.class) && (n.startsWith("billing") || n.startsWith("place"))) {
                // For a field named placeId this builds getPlaceId; getMethod throws
                // NoSuchMethodException when no such public getter exists, which fails the test.
                String getter = "get" + n.substring(0, 1).toUpperCase() + n.substring(1);
                SignupProcessModel.class.getMethod(getter).invoke(m);
                found++;
            }
        }
        // The expected count fixes the number of matching fields at four, so adding or removing a
        // billing or place String field fails here until the number is changed.
        assertEquals(4, found);
    }

    @Test
    public void resetForgetsWhatWasEnteredAndTheModelTravelsWhole() throws Exception {
        SignupProcessModel m = new SignupProcessModel();
        m.setEmail("a@b.example");
        m.setPIN("1234");
        m.setSubscribe(true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An in-memory round trip; writeObject throws NotSerializableException if the model or any
        // non-transient field in it cannot be serialized.
        new ObjectOutputStream(bytes).writeObject(m);
        SignupProcessModel copy = (SignupProcessModel) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("1234", copy.getPIN());

        copy.reset();
        // reset leaves empty strings, not null, so callers can read the fields without null
        // checks.
        assertEquals("", copy.getEmail());
        assertEquals("", copy.getPIN());
        assertFalse(copy.isSubscribe());
    }
}
