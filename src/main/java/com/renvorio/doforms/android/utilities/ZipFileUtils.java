/*
 * Packs a list of files into one zip archive, each stored under its bare file name, through a
 * singleton that holds no state. An error while writing one entry is logged and the loop moves on;
 * an error outside that, such as an input or output file that cannot be opened, ends the run and
 * deletes the archive.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * zip archive utils
 */
public class ZipFileUtils
{
    // Members
    private static ZipFileUtils inst = new ZipFileUtils();
    /**
     * Size in bytes of the copy buffer and of each input stream's buffer.
     */
    private static final int BUFFER = 2048;

    // Methods
    private ZipFileUtils()
    {
    } // Private constructor to ensure only singleton pattern, avoid instantiation

    public static ZipFileUtils getInstance()
    {
        return inst;
    }

    /**
     * zip files to filename
     */
    public void zip(String[] _files, String zipFileName)
    {
        try
        {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++)
            {
                Log.d("ZipFileUtils", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // Only the file name is kept, so same-named files from different directories
                // collide; ZipOutputStream rejects a duplicate entry name with an exception, which
                // the inner catch logs before moving to the next file.
                ZipEntry entry = new ZipEntry(new File(_files[i]).getName());
                try
                {
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } catch (Exception e)
                {
                    Log.e("ZipFileUtils", e.toString());
                }
                finally
                {
                    // The input file is closed whether or not its entry was written successfully.
                    origin.close();
                }
            }

            // Closing writes the zip's central directory; an exception thrown earlier skips it, so
            // the incomplete archive is removed.
            out.close();
        } catch (Exception e)
        {
            Log.e("ZipFileUtils", e.toString());
            new File(zipFileName).delete();
        }

    }
}
