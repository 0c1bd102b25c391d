package org.raltalor.collect.android.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import org.raltalor.collect.android.logic.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** File and folder helpers for the app's storage. */
public class FileUtils {

    private static final String t = "FileUtils";

    /** Held while whole folders of the app are removed, so no other writer works meanwhile. */
    public static final Object SDCARD_LOCK = new Object();

    /** Free space the app needs on the storage before it downloads or saves more. */
    static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    public static boolean isStorageAvailable() {
        // Only a read-write mount counts; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAvailableSDCardSize() {
        // 10 * 1024 * 1024 = 10,485,760 bytes, checked against the space this app may use.
        return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }

    /** True when the folder exists afterwards. */
    public static boolean createFolder(String path) {
        File dir = new File(path);
        // isDirectory comes first because mkdirs returns false for a folder that already exists. A
        // plain file at the path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Removes a folder with everything in it (or a single file); true when it is gone. */
    public static boolean deleteFolder(String path) {
        File f = new File(path);
        // Failures inside are ignored; only the top path is checked.
        deleteRecursive(f);
        return !f.exists();
    }

    /**
     * Children go first because a folder must be empty before delete can remove it. listFiles
     * gives null for a plain file, which is then deleted directly.
     */
    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        f.delete();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Copies src over dest, making dest's folder if needed. */
    public static boolean copyFile(File src, File dest) {
        // A missing source returns false and leaves dest untouched.
        if (src == null || !src.isFile()) {
            Log.e(t, "copyFile source missing: " + src);
            return false;
        }
        try {
            // copyStream closes this input stream, on success and on failure.
            return copyStream(new FileInputStream(src), dest);
        } catch (IOException e) {
            Log.e(t, "copyFile " + src + " -> " + dest + ": " + e);
            return false;
        }
    }

    /** Writes the whole stream to dest and closes the stream. */
    public static boolean copyStream(InputStream in, File dest) {
        // The result of mkdirs is ignored; a missing folder shows up as the exception from
        // FileOutputStream.
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // An existing dest is truncated.
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // A failed copy leaves whatever was already written in dest.
            return true;
        } catch (IOException e) {
            Log.e(t, "copyStream to " + dest + ": " + e);
            return false;
        } finally {
            // The input is closed even when dest could not be opened.
            close(in);
            close(out);
        }
    }

    /**
     * Errors while closing are ignored.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The file's contents, or null when it can't be read. */
    public static byte[] getFileAsBytes(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length, with at least 32 bytes; an empty file
            // starts with 32.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // An empty file gives an empty array; null means only that reading failed.
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(t, "getFileAsBytes " + file + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /** Lower-case hex MD5 of the file, or null when it can't be read. */
    public static String getMd5Hash(File file) {
        InputStream in = null;
        try {
            // NoSuchAlgorithmException is also caught below and gives null.
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // The & 0xff keeps negative bytes as two digits (-1 gives "ff"), so the result is
                // always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(t, "getMd5Hash " + file + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /** Full paths of the files and folders directly in path; null when it isn't a folder. */
    public static ArrayList<String> getFilesAsArrayList(String path) {
        // The order comes from listFiles and is not defined.
        File[] children = new File(path).listFiles();
        if (children == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (File c : children) {
            list.add(c.getAbsolutePath());
        }
        return list;
    }

    /** Full paths of the folders directly in path; null when it isn't a folder. */
    public static ArrayList<String> getFoldersAsArrayList(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (File c : children) {
            if (c.isDirectory()) {
                list.add(c.getAbsolutePath());
            }
        }
        return list;
    }

    /** Every file and folder below path, each folder before its contents; empty when none. */
    public static ArrayList<String> getFilesAsArrayListRecursive(String path) {
        ArrayList<String> list = new ArrayList<String>();
        addRecursive(new File(path), list);
        return list;
    }

    private static void addRecursive(File dir, ArrayList<String> list) {
        // A plain file or an unreadable folder adds nothing, so a path that is not a folder gives
        // an empty list, not null as in getFilesAsArrayList.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            list.add(c.getAbsolutePath());
            if (c.isDirectory()) {
                addRecursive(c, list);
            }
        }
    }

    /** Replaces the characters a file name can't hold with '_'. */
    public static String validateFileName(String name) {
        // Replaces \ / : * ? " < > |, so "a/b:c" becomes "a_b_c". A null name throws.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Sorts newest first by modification time. */
    public static void sortFilesDesc(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Long.compare avoids the overflow of subtracting times; b before a gives newest
                // first. The array is sorted in place.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    /**
     * The file path behind a file or media-store uri. Content without a file path is copied
     * into the cache folder and that copy's path returned.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // Returned without checking that the file exists.
            return uri.getPath();
        }
        Cursor c = null;
        try {
            // The DATA column may be absent or null, and the path must also be readable; otherwise
            // the content is copied.
            c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.w(t, "getPathFromUri query " + uri + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Only the last name part is kept, so the copy always lands in the cache folder.
        String name = uri.getLastPathSegment() == null ? "content" : new File(uri.getLastPathSegment()).getName();
        // The millisecond prefix keeps repeat copies of one name apart, e.g. "123_photo.jpg".
        // copyStream creates the cache folder.
        File copy = new File(GlobalConstants.CACHE_PATH, System.currentTimeMillis() + "_" + validateFileName(name));
        try {
            if (copyStream(context.getContentResolver().openInputStream(uri), copy)) {
                return copy.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(t, "getPathFromUri copy " + uri + ": " + e);
        }
        // null only when both the lookup and the copy fail.
        return null;
    }

    /** The newest image id in the media store, 0 when there is none. */
    public static int getLastImageId(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID }, null, null,
                    MediaStore.Images.Media._ID + " DESC");
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.w(t, "getLastImageId: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Also 0 when the query fails.
        return 0;
    }
}
