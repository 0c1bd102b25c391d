// Stand-in for MediaUtil's Entry: the values of one EXIF tag.
package android.mediautil.image.jpeg;

public class Entry {
    private final Object[] mValues;

    public Entry(Object... values) {
        mValues = values;
    }

    public Object getValue(int index) {
        return mValues[index];
    }
}
