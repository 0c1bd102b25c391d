// Stand-in for MediaUtil's LLJTran JPEG transformer: reads EXIF with the framework's ExifInterface, turns or flips
// the picture with Bitmap (re-encoded at full quality, so not bit-lossless) and writes it with its EXIF data kept
// and the orientation reset. Operation NONE means "make upright by the EXIF orientation"; an upright picture is
// written back unchanged.
package android.mediautil.image.jpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class LLJTran {
    public static final int NONE = 0, FLIP_H = 1, FLIP_V = 2, TRANSPOSE = 3, TRANSVERSE = 4, ROT_90 = 5, ROT_180 = 6, ROT_270 = 7;
    /** Levels for read(): the header (EXIF) only, or the whole file. */
    public static final int READ_INFO = 1, READ_ALL = 3;

    /**
     * Only these tags reach the saved file, unlike MediaUtil's LLJTran, which can write the
     * original APPx markers whole.
     */
    private static final String[] KEPT_TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP};

    private final File mFile;
    private AbstractImageInfo mInfo;
    private byte[] mData;
    private Bitmap mResult;

    public LLJTran(File file) {
        mFile = file;
    }

    /**
     * keepAppxs is ignored, and any level below READ_ALL reads only the EXIF tags.
     */
    public void read(int level, boolean keepAppxs) throws LLJTranException {
        try {
            if (mInfo == null) {
                ExifInterface exif = new ExifInterface(mFile.getPath());
                boolean hasExif = exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null || exif.getAttribute(ExifInterface.TAG_MAKE) != null
                        || exif.getAttribute(ExifInterface.TAG_DATETIME) != null;
                mInfo = hasExif ? new Exif(exif) : new AbstractImageInfo() {};
            }
            if (level >= READ_ALL && mData == null) mData = Files.readAllBytes(mFile.toPath());
        } catch (IOException e) {
            throw new LLJTranException("Cannot read " + mFile + ": " + e.getMessage());
        }
    }

    public AbstractImageInfo getImageInfo() {
        return mInfo;
    }

    /**
     * The options argument is ignored; MediaUtil's LLJTran reads flags from it, such as trimming
     * edge blocks or taking the operation from the EXIF orientation.
     */
    public void transform(int op, int options) throws LLJTranException {
        if (mData == null) throw new LLJTranException("The image is not read");
        if (op == NONE && mInfo instanceof Exif) {
            int orientation = ((Exif) mInfo).orientation();
            if (orientation > 0 && orientation < Exif.opToCorrectOrientation.length) op = Exif.opToCorrectOrientation[orientation];
        }
        if (op == NONE) return;
        Bitmap src = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        if (src == null) throw new LLJTranException("Not a readable JPEG: " + mFile);
        Matrix m = new Matrix();
        switch (op) {
            case FLIP_H: m.setScale(-1, 1); break;
            case FLIP_V: m.setScale(1, -1); break;
            case ROT_90: m.setRotate(90); break;
            case ROT_180: m.setRotate(180); break;
            case ROT_270: m.setRotate(270); break;
            case TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case TRANSVERSE: m.setRotate(270); m.postScale(-1, 1); break;
            default: throw new LLJTranException("Unknown operation " + op);
        }
        mResult = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (mResult != src) src.recycle();
    }

    public void save(OutputStream out, int options) throws LLJTranException {
        if (mData == null) throw new LLJTranException("The image is not read");
        try {
            if (mResult == null) {
                out.write(mData);
                return;
            }
            File tmp = File.createTempFile("lljtran", ".jpg", mFile.getParentFile());
            try {
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    mResult.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                if (mInfo instanceof Exif) {
                    ExifInterface from = ((Exif) mInfo).exif, to = new ExifInterface(tmp.getPath());
                    for (String tag : KEPT_TAGS) {
                        if (from.getAttribute(tag) != null) to.setAttribute(tag, from.getAttribute(tag));
                    }
                    to.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    to.saveAttributes();
                }
                out.write(Files.readAllBytes(tmp.toPath()));
            } finally {
                tmp.delete();
            }
        } catch (IOException e) {
            throw new LLJTranException("Cannot write the image: " + e.getMessage());
        }
    }

    public void freeMemory() {
        if (mResult != null) mResult.recycle();
        mResult = null;
        mData = null;
    }
}
