/*
 * Encodes and decodes single values in the stream format that every Externalizable class and
 * wrapper builds on. write picks an encoding from the value's runtime class and writes no type
 * tag. read must therefore be told the class, so a caller has to ask for the same kind that was
 * written; ExtWrapTagged supplies the class name when it is only known at run time. Integral
 * numbers and dates share the 8-byte numeric form, strings carry a 4-byte length before their
 * UTF-8 bytes, and byte arrays carry an 8-byte length before the raw bytes.
 */
package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.elrovex.core.services.PrototypeManager;

/**
 * Reading and writing of values in the stream format shared by every Externalizable: numbers as
 * 8-byte longs, strings as a length and UTF-8 bytes, booleans as one byte, dates as epoch
 * milliseconds, anything else through its own writeExternal or a wrapper.
 */
public class ExtUtil {

    public static void write(DataOutputStream out, Object data) throws IOException {
        if (data instanceof Externalizable) {
            ((Externalizable) data).writeExternal(out);
        } else if (data instanceof ExternalizableWrapper) {
            ((ExternalizableWrapper) data).writeExternal(out);
        } else if (data instanceof String) {
            writeString(out, (String) data);
        } else if (data instanceof Integer || data instanceof Long || data instanceof Short || data instanceof Byte) {
            // Integer, Long, Short and Byte all widen to 8 bytes, so 7 as a Byte takes the same
            // eight bytes as 7L.
            writeNumeric(out, ((Number) data).longValue());
        } else if (data instanceof Double || data instanceof Float) {
            // Float is widened to double, so its value is read back through the Double branch.
            out.writeDouble(((Number) data).doubleValue());
        } else if (data instanceof Boolean) {
            writeBool(out, (Boolean) data);
        } else if (data instanceof Date) {
            writeNumeric(out, ((Date) data).getTime());
        } else if (data instanceof byte[]) {
            // The length is written in the 8-byte numeric form, and read takes it back through
            // readInt.
            writeNumeric(out, ((byte[]) data).length);
            out.write((byte[]) data);
        } else {
            // Null reaches this branch too; ExtWrapNullable writes a presence flag so that a null
            // never gets here.
            throw new IOException("cannot write " + (data == null ? "null" : data.getClass().getName()));
        }
    }

    public static Object read(DataInputStream in, Class type, PrototypeFactory pf) throws IOException, DeserializationException {
        if (Externalizable.class.isAssignableFrom(type)) {
            Externalizable e;
            try {
                // The class needs an accessible no-argument constructor; any failure to build an
                // instance, including a missing constructor, becomes a DeserializationException.
                e = (Externalizable) type.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                throw new DeserializationException("cannot create " + type.getName() + ": " + ex);
            }
            e.readExternal(in, pf);
            return e;
        } else if (type == String.class) {
            return readString(in);
        } else if (type == Integer.class) {
            // Reads the 8-byte form and narrows it, which matches how write stores an Integer.
            return readInt(in);
        } else if (type == Long.class) {
            return readNumeric(in);
        } else if (type == Double.class) {
            return in.readDouble();
        } else if (type == Boolean.class) {
            return readBool(in);
        } else if (type == Date.class) {
            return new Date(readNumeric(in));
        } else if (type == byte[].class) {
            byte[] b = new byte[readInt(in)];
            in.readFully(b);
            return b;
        }
        throw new DeserializationException("cannot read " + type.getName());
    }

    public static Object read(DataInputStream in, ExternalizableWrapper ew, PrototypeFactory pf) throws IOException, DeserializationException {
        ew.readExternal(in, pf);
        // Returns whatever the wrapper built, for example the Vector that an ExtWrapList filled.
        return ew.val;
    }

    public static Object read(DataInputStream in, ExternalizableWrapper ew) throws IOException, DeserializationException {
        return read(in, ew, defaultPrototypes());
    }

    public static void writeNumeric(DataOutputStream out, long val) throws IOException {
        out.writeLong(val);
    }

    public static long readNumeric(DataInputStream in) throws IOException {
        return in.readLong();
    }

    public static int readInt(DataInputStream in) throws IOException {
        // Keeps the low 32 bits of the long: a stored 5 comes back as 5, and so does 2^32 + 5.
        return (int) readNumeric(in);
    }

    public static void writeBool(DataOutputStream out, boolean val) throws IOException {
        out.writeBoolean(val);
    }

    public static boolean readBool(DataInputStream in) throws IOException {
        return in.readBoolean();
    }

    public static void writeString(DataOutputStream out, String val) throws IOException {
        byte[] b = val.getBytes("UTF-8");
        // This length is a 4-byte int, unlike the 8-byte numbers, and it counts UTF-8 bytes rather
        // than chars, so "é" is written with length 2.
        out.writeInt(b.length);
        out.write(b);
    }

    public static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    public static PrototypeFactory defaultPrototypes() {
        // Used by the two-argument read and by ExtWrapTagged when it is given no factory.
        return PrototypeManager.getDefault();
    }
}
