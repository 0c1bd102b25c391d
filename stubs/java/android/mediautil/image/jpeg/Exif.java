// Stand-in for MediaUtil's Exif: a JPEG's EXIF data, read with the framework's ExifInterface.
package android.mediautil.image.jpeg;

import android.media.ExifInterface;

public class Exif extends AbstractImageInfo {
    public static final int ORIENTATION = 274;

    /** The LLJTran operation that turns an image with EXIF orientation i (1-8) upright. */
    public static final int[] opToCorrectOrientation = {LLJTran.NONE, LLJTran.NONE, LLJTran.FLIP_H, LLJTran.ROT_180,
            LLJTran.FLIP_V, LLJTran.TRANSPOSE, LLJTran.ROT_90, LLJTran.TRANSVERSE, LLJTran.ROT_270};

    final ExifInterface exif;

    Exif(ExifInterface exif) {
        this.exif = exif;
    }

    /** Only the orientation tag is read; other tags give null. */
    public Entry getTagValue(int tag, boolean main) {
        if (tag != ORIENTATION || exif.getAttribute(ExifInterface.TAG_ORIENTATION) == null) return null;
        return new Entry(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
    }

    int orientation() {
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
