package com.renvorio.doforms.android.data;

import android.database.Cursor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractModel implements Serializable {

    /**
     * The tag is the simple name of the runtime subclass, not of this class.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /** Charset used for URL encoding and decoding of string values. */
    private static final String URL_FORMAT = "utf-8";

    /** Identifier of the model; -1 when not set. */
    protected long id = -1;

    /** All declared names cache. */
    private List<String> allDeclaredNames;

    /**
     * Converts the instance to a map of key-value pairs.
     *
     * @param nullValues
     *            whether to include key-value pairs with null values
     * @param primitiveValues
     *            whether to include key-value pairs with primitive java values
     * @return all the declared data fields stored as key-value pairs (wrapper instances for primitive values)
     */
    public Map<String, Object> toMap(final boolean nullValues, final boolean primitiveValues) {
        final Map<String, Object> map = new HashMap<String, Object>();
        final Class<?> clazz = this.getClass();
        // Only fields declared on the runtime class itself are visited. Superclass fields,
        // including id here, never appear in the map.
        for (final Field field : clazz.getDeclaredFields()) {
            try {
                final int modifier = field.getModifiers();
                if (Modifier.isStatic(modifier)) {
                    continue;
                }
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (!primitiveValues && type.isPrimitive()) {
                    continue;
                }
                final String methodName = name.substring(0, 1).toUpperCase() + name.substring(1);
                // The getter name comes from the field name: a boolean field "active" uses
                // isActive(), and a String field "name" uses getName(). getMethod only finds
                // public methods, inherited ones included. A field with no matching getter raises
                // NoSuchMethodException, which is printed, and the field is left out of the map.
                final Method getMethod = clazz.getMethod((type.equals(boolean.class) ? "is" : "get") + methodName);
                final Object value = getMethod.invoke(this);
                if (!nullValues && value == null) {
                    continue;
                }
                if (value instanceof String) {
                    // String values are URL-encoded, so "a b&c" is stored as "a+b%26c". The
                    // copyData methods decode them again, so the two must keep using the same
                    // charset.
                    map.put(name, URLEncoder.encode((String) value, URL_FORMAT));
                } else {
                    map.put(name, value);
                }
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Converts the instance to a map of key-value pairs.
     *
     * @param nullValues
     *            whether to include key-value pairs with null values
     * @return all the declared data fields stored as key-value pairs (wrapper instances for primitive values)
     */
    public Map<String, Object> toMap(final boolean nullValues) {
        return toMap(nullValues, true);
    }

    /**
     * Converts the instance to a JSON object with all the fields possible.
     *
     * @param nullValues
     *            whether to include fields with null values
     * @param primitiveValues
     *            whether to include key-value pairs with primitive java values
     */
    public JSONObject toJson(final boolean nullValues, final boolean primitiveValues) {
        // Strings in the map are already URL-encoded, so the JSON carries the encoded text.
        final Map<String, Object> map = toMap(nullValues, primitiveValues);
        final JSONObject jObject = new JSONObject();
        for (final String key : map.keySet()) {
            try {
                final Object value = map.get(key);
                // This branch can only be reached when nullValues is true, because toMap has
                // already dropped null values otherwise.
                if (value == null) {
                    if (nullValues) {
                        jObject.put(key, JSONObject.NULL);
                    }
                } else if (value instanceof AbstractModel) {
                    // Nested models are serialized recursively with the same flags.
                    jObject.put(key, ((AbstractModel) value).toJson(nullValues, primitiveValues));
                } else {
                    jObject.put(key, value);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return jObject;
    }

    /**
     * Converts the instance to a JSON object with all the fields possible.
     *
     * @param nullValues
     *            whether to include values with null values
     */
    public JSONObject toJson(final boolean nullValues) {
        return toJson(nullValues, true);
    }

    /**
     * Converts the instance to a JSON object with all the fields possible. Does not include null values.
     */
    public JSONObject toJson() {
        return toJson(false);
    }

    /**
     * Assigns values from a key-value map to fields in this object.
     *
     * @param map
     *            the input map where all values are contained by their field names
     * @param setNulls
     *            whether to also set null values contained in the map
     */
    public AbstractModel copyData(final Map<String, Object> map, final boolean setNulls) {
        final Class<?> clazz = this.getClass();
        for (final Field field : clazz.getDeclaredFields()) {
            try {
                final int modifier = field.getModifiers();
                if (Modifier.isStatic(modifier)) {
                    continue;
                }
                final Class<?> type = field.getType();
                final String name = field.getName();
                // Keys missing from the map leave the field untouched. An explicit null key only
                // clears the field when setNulls is true.
                if (!map.containsKey(name)) {
                    continue;
                }
                Object value = map.get(name);
                if (!setNulls && value == null) {
                    continue;
                }
                if (value != null && value instanceof String) {
                    // Decoded strings are trimmed, so "%20x%20" becomes "x".
                    value = URLDecoder.decode(((String) value), URL_FORMAT).trim();
                }
                final String methodName = name.substring(0, 1).toUpperCase() + name.substring(1);
                final Method setMethod = clazz.getMethod("set" + methodName, type);
                setMethod.invoke(this, value);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Assigns values from a JSON object to fields in this object.
     *
     * @param jObject
     *            the JSON object with values contained by their field names
     * @param setNulls
     *            whether to also set null values contained in the JSON object
     */
    public AbstractModel copyData(final JSONObject jObject, final boolean setNulls) {
        final Class<?> clazz = this.getClass();
        for (final Field field : clazz.getDeclaredFields()) {
            try {
                final int modifier = field.getModifiers();
                if (Modifier.isStatic(modifier)) {
                    continue;
                }
                final Class<?> type = field.getType();
                final String name = field.getName();
                if (!jObject.has(name)) {
                    continue;
                }
                final boolean isNull = jObject.isNull(name);
                if (!setNulls && isNull) {
                    continue;
                }
                Object value = isNull ? null : jObject.get(name);
                if (value != null) {
                    if (value instanceof String) {
                        try {
                            // A string that is not valid URL encoding, such as "100%", is kept as
                            // it is, without trimming.
                            value = URLDecoder.decode(((String) value), URL_FORMAT).trim();
                        } catch (IllegalArgumentException e) {
                            // not a valid URL-encoded string; keep the raw value
                        }
                    }
                    if (!type.isPrimitive() && !Number.class.isAssignableFrom(type) && !type.equals(Boolean.class)) {
                        // Every other field type needs a public no-arg constructor. If
                        // construction fails, the exception is caught and the field is skipped.
                        // For String this gives an empty instance that is not an AbstractModel, so
                        // the value passes through unchanged.
                        Object fieldInstance = type.newInstance();
                        if (fieldInstance instanceof AbstractModel) {
                            if (value instanceof String) {
                                value = new JSONObject((String) value);
                            }
                            // A nested model can come either as a JSONObject or as JSON text in a
                            // string. The text form is parsed first.
                            value = ((AbstractModel) fieldInstance).copyData((JSONObject) value);
                        }
                    } else {
                        if (type.equals(boolean.class) || type.equals(Boolean.class)) {
                            // Primitive and wrapper targets are parsed from the value's text form, so
                            // the JSON number 3 becomes "3" and then int 3. Text that does not parse
                            // throws, and the field keeps its old value.
                            value = Boolean.parseBoolean(value.toString());
                        } else if (type.equals(int.class) || type.equals(Integer.class)) {
                            value = Integer.parseInt(value.toString());
                        } else if (type.equals(long.class) || type.equals(Long.class)) {
                            value = Long.parseLong(value.toString());
                        } else if (type.equals(float.class) || type.equals(Float.class)) {
                            value = Float.parseFloat(value.toString());
                        } else if (type.equals(double.class) || type.equals(Double.class)) {
                            value = Double.parseDouble(value.toString());
                        }
                    }
                }
                // When setNulls is true and the value is null for a primitive field, invoke
                // throws. The error is printed and the field stays unchanged.
                final String methodName = name.substring(0, 1).toUpperCase() + name.substring(1);
                final Method setMethod = clazz.getMethod("set" + methodName, type);
                setMethod.invoke(this, value);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Assigns values from a JSON object to fields in this object. Does not set null values.
     */
    public AbstractModel copyData(final JSONObject jObject) {
        return copyData(jObject, false);
    }

    /**
     * Assigns values from a cursor to fields in this object.
     *
     * @param cursor
     *            the cursor where all values are contained by their (column) field names
     * @param fields
     *            simple names of the table columns
     */
    public AbstractModel copyData(final Cursor cursor, final String[] fields) {
        final Class<?> clazz = this.getClass();
        // A null field list means every non-static declared field is read as a column.
        final String[] _fields = fields != null ? fields : getAllColumns().toArray(new String[] {});
        for (final String fieldName : _fields) {
            try {
                // Names with no declared field on this exact class throw NoSuchFieldException and
                // are skipped.
                final Field field = clazz.getDeclaredField(fieldName);
                final int modifier = field.getModifiers();
                if (Modifier.isStatic(modifier)) {
                    continue;
                }
                final Class<?> fldClass = field.getType();
                final String methodName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                final Method setMethod = clazz.getMethod("set" + methodName, fldClass);
                // getColumnIndex returns -1 for an absent column. The following getString then
                // throws, and the field is skipped.
                final int columnIndex = cursor.getColumnIndex(fieldName);
                String value = cursor.getString(columnIndex);
                // SQL NULL and the text "null" in any case are both treated as null. In that case
                // the setter is never called, so the field keeps its current value.
                if ("null".equalsIgnoreCase(value)) {
                    value = null;
                }
                Object objValue = value;
                if (objValue != null) {
                    if (fldClass.equals(boolean.class) || fldClass.equals(Boolean.class)) {
                        // Booleans are stored as integers: "1" gives true, and "0" or any negative
                        // number gives false.
                        objValue = Integer.parseInt(value) > 0;
                    } else if (fldClass.equals(int.class) || fldClass.equals(Integer.class)) {
                        objValue = Integer.parseInt(value);
                    } else if (fldClass.equals(long.class) || fldClass.equals(Long.class)) {
                        objValue = Long.parseLong(value);
                    } else if (fldClass.equals(float.class) || fldClass.equals(Float.class)) {
                        objValue = Float.parseFloat(value);
                    } else if (fldClass.equals(double.class) || fldClass.equals(Double.class)) {
                        objValue = Double.parseDouble(value);
                    } else if (fldClass.equals(String.class)) {
                        // Column strings are URL-decoded but, unlike the map and JSON paths, not
                        // trimmed.
                        objValue = URLDecoder.decode(value, URL_FORMAT);
                    } else {
                        // Any other field type is filled only if it is an AbstractModel whose
                        // column holds JSON text. Otherwise the raw string is passed to the
                        // setter, and a type mismatch is caught.
                        Object fieldInstance = fldClass.newInstance();
                        if (fieldInstance instanceof AbstractModel) {
                            objValue = ((AbstractModel) fieldInstance).copyData(new JSONObject(value));
                        }
                    }
                    setMethod.invoke(this, objValue);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /** Get all the declared members in the class. */
    public List<String> getAllColumns() {
        // The names are computed once per instance and cached. Later changes to the returned list
        // persist in the cache.
        if (allDeclaredNames == null) {
            allDeclaredNames = new ArrayList<String>();
            for (final Field field : this.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                allDeclaredNames.add(field.getName());
            }
        }
        return allDeclaredNames;
    }

    protected boolean equals(final Object object1, final Object object2) {
        if (object1 == null && object2 == null) {
            return true;
        }
        if (object1 == null || object2 == null) {
            return false;
        }
        // Values must have exactly the same class, so Integer 1 and Long 1 compare as unequal.
        if (!object1.getClass().equals(object2.getClass())) {
            return false;
        }
        // Dates are compared by their millisecond time values
        if (object1.getClass().equals(Date.class)) {
            if (((Date) object1).getTime() != ((Date) object2).getTime()) {
                return false;
            }
        } else {
            if (!object1.equals(object2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null || !object.getClass().equals(this.getClass())) {
            return false;
        }
        final Class<?> clazz = this.getClass();
        for (final Field field : clazz.getDeclaredFields()) {
            final int modifier = field.getModifiers();
            if (Modifier.isStatic(modifier)) {
                continue;
            }
            final String name = field.getName();
            final Class<?> fldClass = field.getType();
            final String medhodName = (fldClass.equals(boolean.class) ? "is" : "get") + name.substring(0, 1).toUpperCase()
                    + name.substring(1);
            try {
                // getDeclaredMethod finds only getters declared on the runtime class itself. A
                // field without such a getter is skipped, which counts as equal.
                final Method getMethod = clazz.getDeclaredMethod(medhodName);
                final Object value1 = getMethod.invoke(this);
                final Object value2 = getMethod.invoke(object);
                if (!equals(value1, value2)) {
                    return false;
                }
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /** Hashes the same getter values that equals compares, so equal models hash alike. */
    @Override
    public int hashCode() {
        final Class<?> clazz = this.getClass();
        int hash = clazz.getName().hashCode();
        for (final Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            final String name = field.getName();
            final String methodName = (field.getType().equals(boolean.class) ? "is" : "get") + name.substring(0, 1).toUpperCase()
                    + name.substring(1);
            try {
                final Object value = clazz.getDeclaredMethod(methodName).invoke(this);
                hash = 31 * hash + (value == null ? 0 : value.hashCode());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return hash;
    }

    @Override
    public AbstractModel clone() {
        try {
            final AbstractModel instance = (AbstractModel) this.getClass().newInstance();
            // The copy goes through toMap(false): null fields stay at their defaults, and strings
            // are encoded then decoded and trimmed. Fields without public getters and setters are
            // not copied.
            instance.copyData(toMap(false), false);
            return instance;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Returns null when the class cannot be instantiated, for example when it has no public
        // no-arg constructor.
        return null;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    /**
     * Static form of the cursor copy; a null _this throws NullPointerException.
     */
    public static void copyData(AbstractModel _this, Cursor cursor, String[] fields) {
        _this.copyData(cursor, fields);
    }

}
