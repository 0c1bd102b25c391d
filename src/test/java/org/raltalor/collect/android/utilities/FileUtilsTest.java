/*
 * Checks the FileUtils helpers for copying, recursive listing, deleting, MD5 and file names on
 * files under a JUnit temporary folder, and checks the GlobalConstants path layout.
 */
package org.raltalor.collect.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void copyFileMakesTheTargetFolderAndCopiesTheBytes() throws Exception {
        File src = write(new File(tmp.getRoot(), "a.xml"), "<data/>");
        File dest = new File(tmp.getRoot(), "instances/form_1/a.xml");

        // copyFile creates the missing instances/form_1 folders and returns true. For a source
        // that does not exist it returns false instead of throwing.
        assertTrue(FileUtils.copyFile(src, dest));
        assertArrayEquals(FileUtils.getFileAsBytes(src), FileUtils.getFileAsBytes(dest));
        assertFalse(FileUtils.copyFile(new File(tmp.getRoot(), "missing.xml"), dest));
    }

    @Test
    public void deleteFolderRemovesTheWholeTree() throws Exception {
        File root = new File(tmp.getRoot(), "dispatch");
        write(new File(root, "job/job.xml"), "x");
        write(new File(root, "job/P1.jpg"), "y");

        ArrayList<String> all = FileUtils.getFilesAsArrayListRecursive(root.getPath());
        // The recursive list holds folders as well as files (job, job.xml and P1.jpg), with the
        // folder job listed before job.xml.
        assertEquals(3, all.size());
        assertTrue(all.indexOf(new File(root, "job").getPath()) < all.indexOf(new File(root, "job/job.xml").getPath()));

        assertTrue(FileUtils.deleteFolder(root.getPath()));
        assertFalse(root.exists());
        // Deleting a folder that no longer exists still returns true.
        assertTrue(FileUtils.deleteFolder(root.getPath()));
    }

    @Test
    public void md5IsLowerCaseHexOfTheContents() throws Exception {
        File f = write(new File(tmp.getRoot(), "f.txt"), "abc");
        // The digest of the three bytes abc comes back as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMd5Hash(f));
    }

    @Test
    public void fileNamesLoseCharactersAFileSystemRejects() {
        // Colon, slash, asterisk, question mark and pipe each become an underscore, while spaces
        // are kept.
        assertEquals("Job_ 12_3 _a_b_", FileUtils.validateFileName("Job: 12/3 *a?b|"));
    }

    @Test
    public void appFoldersAreBelowTheAppFolderWithoutDots() {
        // ServerPreferences hides a folder by putting a dot after APP_PATH, and only does so
        // when the path has no dot yet.
        String below = GlobalConstants.BRANDING_PATH.substring(GlobalConstants.APP_PATH.length());
        // These checks ensure the substring taken above starts right after APP_PATH's trailing
        // slash, and that the start log's name ends in .log.
        assertTrue(GlobalConstants.BRANDING_PATH.startsWith(GlobalConstants.APP_PATH));
        assertTrue(GlobalConstants.APP_PATH.endsWith("/"));
        assertFalse(below.contains("."));
        assertTrue(GlobalConstants.FILE_START_LOG.endsWith(".log"));
    }
}
