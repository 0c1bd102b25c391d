package org.raltalor.collect.android.database;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class FileDbAdapter {

    protected Context mCtx = null;
    private FileDbAdapter fileDb = null;


    public boolean updateReviewStatus(String file, String reviewStatus) {
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateReviewStatus " + file + "," + reviewStatus);
        args.put("review_status", reviewStatus);

        // Single quotes are doubled so the path can sit inside a quoted SQL literal; for example
        // a'b becomes 'a''b'. The backup is written only when at least one row changed.
        boolean result = fileDb.updateDb("files", args, "path='" + file.replace("'", "''") + "'", null) > 0;

        if (result)
            backupRecordToFile((new File(file)).getAbsolutePath());

        return result;
    }


    public Cursor fetchReviewStatus(String type, String status) throws SQLException {

        // Distinct with grouping on review_status returns one row per value, sorted by it. The
        // cursor comes back on its first row, or on no row when nothing matched.
        Cursor cursor = fileDb.queryDb(true, "files", new String[] {
                "review_status" }, "type=? and status=?",
                new String[] { type, status }, "review_status", null, "review_status", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * A null or empty status or reviewStatus drops that condition, so only type is always
     * filtered. The argument list grows in the same order as the placeholders, which keeps each ?
     * bound to its value.
     */
    public Cursor fetchFilesByReviewStatusByGroup(String type, String status, String reviewStatus, String orderBy, String groupBy) throws SQLException {

        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(type);
        String selection = "type=?";
        if (status != null && !"".equals(status)) {
            selection += " and status=?";
            selectionArgs.add(status);
        }
        if (reviewStatus != null && !"".equals(reviewStatus)) {
            selection += " and review_status=?";
            selectionArgs.add(reviewStatus);
        }

        Cursor cursor = fileDb.queryDb(true, "files", new String[] { "_id", "path", "hash", "type",
                        "status", "display", "meta", "project_id", "project_name", "sms_key", "form_id", "form_key", "form_name", "createdate", "bulk_signature" }, selection,
                selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, null, orderBy, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    public boolean updateCustomSeqNo(String file, String customSeqNo) {
        ContentValues args = new ContentValues();
        Log.i("FileDbAdapter", "updateCustomSeqNo " + file + "," + customSeqNo);
        args.put("custom_seq_no", customSeqNo);

        boolean result = fileDb.updateDb("files", args, "path='" + file.replace("'", "''") + "'", null) > 0;

        if (result)
            backupRecordToFile((new File(file)).getAbsolutePath());

        return result;
    }

    public int updateCustomSeqNo2(String project_id, String form_id, String form_key, String customSeqNo) {
        ContentValues args = new ContentValues();
        String where = "project_id=? and form_id=? and form_key=?";
        args.put("custom_seq_no", customSeqNo);

        return  fileDb.updateDb("files", args, where, new String[] { project_id, form_id, form_key });
    }

    /**
     * A null entry in reviewStatuses matches rows where review_status is NULL or empty. Entries
     * are joined with OR, and a null or empty array adds no condition.
     */
    public Cursor fetchFiles(String type, String status, String[] reviewStatuses, String sortOrder) throws SQLException {

        String status_filter = "type=? and status=?";
        List<String> filterArgs = new ArrayList<String>();
        filterArgs.add(type);
        filterArgs.add(status);

        String reviewstatus_filter = "";

        if (reviewStatuses != null && reviewStatuses.length > 0){
            String and = "";
            for(String reviewStatus: reviewStatuses) {
                if (reviewStatus != null) {
                    // Arguments are added only for non-null entries, matching the placeholders,
                    // since the null branch has no ?.
                    reviewstatus_filter += and + " review_status=? ";
                    filterArgs.add(reviewStatus);
                }else
                {
                    reviewstatus_filter += and + " review_status IS NULL OR review_status='' ";
                }
                and = "OR";
            }

        }

        // The OR group is wrapped in parentheses so it binds as one term after the AND. For
        // example, {"a", null} gives: type=? and status=? AND ( review_status=? OR review_status
        // IS NULL OR review_status='' ).
        status_filter += (reviewstatus_filter != null && !reviewstatus_filter.equals("")?(" AND (" + reviewstatus_filter + ")"):"");

        Cursor cursor = fileDb.queryDb(true, "files", new String[] { "_id", "path", "hash", "type",
                "status", "display", "meta", "project_id", "project_name", "sms_key", "form_id", "form_key", "form_name", "createdate", "bulk_signature" }, status_filter
                , filterArgs.toArray(new String[filterArgs.size()]), null, null, sortOrder, null);
        if (cursor != null){
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String fetchBulkSignature(String project_id, String form_id, String form_key) throws SQLException {

        Cursor cursor = fileDb.queryDb(true, "files", new String[] {
                "bulk_signature" }, "project_id=? and form_id=? and form_key=? and type='form'",
                new String[] { project_id, form_id, form_key }, null, null, null, null);
        // Returns an empty string when no form row matches. Only the first matching row is read.
        String result = "";
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor != null && cursor.getCount() > 0)
                result = cursor.getString(cursor
                    .getColumnIndex("bulk_signature"));

            cursor.close();
        }
        return result;

    }


    /**
     * The record is found by its old path. Path and hash are recomputed from the file on disk, and
     * the type is always set to dispatch. smskey must not be null; an empty smskey keeps the
     * stored sms_key.
     */
    public boolean updateDispatchFile(String oldFile, String status, String smskey) {

        File oldDispatch = new File(oldFile);

        ContentValues args = new ContentValues();
        long timestamp = (new Date()).getTime();

        args.put("path", oldDispatch.getAbsolutePath());
        args.put("hash", FileUtils.getMd5Hash(oldDispatch));
        args.put("status", status);
        args.put("type", "dispatch");
        args.put("meta", generateMeta(timestamp, status));
        if (!smskey.equals(""))
            args.put("sms_key", smskey);

        // createdate is 14 digits, year first, so sorting the strings matches time order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        args.put("createdate", sdf.format(timestamp));

        return fileDb.updateDb("files", args, "path='" + oldFile.replace("'", "''") + "'", null) > 0;
    }

    public boolean updateFilePath(String fileId, String filePath){
        ContentValues args = new ContentValues();
        args.put("path",filePath);
        return fileDb.updateDb("files", args, "_id=?", new String[] { fileId }) > 0;
    }

    /**
     * Marks complete and submitted non-media files as being sent.
     */
    public void lockSendingFile( ) {
        ContentValues args = new ContentValues();
        args.put("status", "complete sending");
        fileDb.updateDb("files", args, "status='complete'", null);
        ContentValues args2 = new ContentValues();
        args2.put("status", "submitted_non_media_sending");
        fileDb.updateDb("files", args2, "status='submitted_non_media'", null);

    }

    public void unlockSendingFile( ) {
        ContentValues args = new ContentValues();
        args.put("status", "complete");
        fileDb.updateDb("files", args, "status='complete sending'", null);
        ContentValues args2 = new ContentValues();
        args2.put("status", "submitted_non_media");
        fileDb.updateDb("files", args2, "status='submitted_non_media_sending'", null);

    }

    /**
     * Update the date and time saved entry.
     *
     * @return true if successful, false otherwise.
     */
    public boolean updateForm(String fileId) {
        ContentValues args = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        args.put("createdate", sdf.format((new Date()).getTime()));
        return fileDb.updateDb("files", args, "_id=?", new String[] { fileId }) > 0;
    }

    /**
     * Matches by sms_key, so every row sharing the key gets the new date. meta is rebuilt as
     * incomplete whatever the row's current status.
     */
    public boolean updateCreateDate(String smsKey, Date createDate) {

        ContentValues args = new ContentValues();
        args.put("meta", generateMeta(createDate.getTime(), "incomplete"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        args.put("createdate", sdf.format(createDate.getTime()));

        return fileDb.updateDb("files", args, "sms_key=?", new String[] { smsKey }) > 0;
    }


    /**
     * Only counts non-pending records and logs when there are more than 100. Nothing is deleted
     * here; the Context overload does the removal.
     */
    public void cleanFiles( ) {

        final int MAX_FILES = 100;

        Cursor cursor = fileDb.rawQueryDb("SELECT COUNT(*) " + " FROM files WHERE type<>'form_pending'", null);

        if (cursor != null) {

            cursor.moveToFirst();
            int records = cursor.getInt(0);

            if (records > MAX_FILES )
                Log.i("FileDbAdapter", "cleanFiles [max=" + MAX_FILES + "] by context later due to count:" + records);

            cursor.close();
        }

    }

    /**
     * Deletes records whose file is missing, skipping form_pending and Received rows. It then
     * posts a log writer to the calling thread's Handler, so the caller's thread needs a Looper.
     */
    public void cleanFiles(final Context ctx) {
        Log.i("FileDbAdapter", "cleanFiles ctx:" + ctx);

        CommonUtils.getInstance().mElapseTime.start("cleanFiles");

        // With storage unavailable the method returns before touching records, and the Handler
        // task is never posted.
        if (!FileUtils.isStorageAvailable() )
            return;

        String logStr = "";

        Cursor cursor = fileDb.queryDb("files", new String[]{"_id","path","hash","type","status"},"type<>'form_pending' AND status<>'Received'",null,null,null, null);

        if (cursor!=null) {

            Log.i("FileDbAdapter", "cleanFiles count:" + cursor.getCount());
            logStr = "cleanFiles count:"+cursor.getCount();
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex("path"));
                logStr += "\ncleanFiles record entry:"+path;

                File fileStatus = new File(GlobalConstants.APP_PATH );
                File filePath = new File(path);
                // Requiring APP_PATH to exist keeps records from being dropped just because the
                // storage root is absent.
                if (!filePath.exists() && fileStatus.exists()) {
                    // drop records whose file is gone
                    logStr += "\ncleanFiles delete record entry:"+path+", "+deleteFile(path,null);
                    logStr += "\ncleanFiles delete record entry:"+path;
                    logStr += "\ncleanFiles delete record entry:"+path;


                }

            }
            cursor.close();

        }
        Log.i("FileDbAdapter", "cleanFiles logStr:"+logStr);
        // Copied into a final local so the anonymous Runnable can read it.
        final String logSnapshot = logStr;
        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.i("FileDbAdapter", "cleanFiles");
                    CommonUtils.getInstance().mElapseTime.start("cleanFiles");
                    if (!FileUtils.isStorageAvailable()) {
                        return;
                    }

                    String fileLog = GlobalConstants.FILE_START_LOG;
                    File dataFile = new File(fileLog);
                    BufferedWriter bufWriter2 = null;


                    // backup the main file
                    if (dataFile.exists() && dataFile.length() > 1024 * 1024) {
                        // 1M limit.
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        Calendar cal = Calendar.getInstance();
                        String newDate = sdfDateTime.format(cal.getTime());
                        // The backup name drops the last extension and adds a timestamp, so
                        // start.log becomes start_<yyyy-MM-dd_HH-mm-ss>.bak. The path needs a dot
                        // or substring throws, and the catch below absorbs it.
                        String backupMainPath = fileLog.substring(0, fileLog.lastIndexOf('.')) + "_" + newDate + ".bak";

                        File newFile = new File(backupMainPath);
                        dataFile.renameTo(newFile);

                        Log.i("FileDbAdapter", "re-create startlog due to size over limit");
                        bufWriter2 = new BufferedWriter(new FileWriter(dataFile, true));

                    }else {

                        bufWriter2 = new BufferedWriter(new FileWriter(dataFile, true));
                    }

                    String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                    bufWriter2.write("Date: " + (new SimpleDateFormat("MM/dd/yy HH:mm:ss")).format((new Date()).getTime()) +", Version doForms: "+versionName+", Version OS: "+Build.VERSION.RELEASE+", ID: "+ android.os.Process.myPid());
                    bufWriter2.newLine();

                    bufWriter2.write(logSnapshot);

                    ArrayList<String> appFiles = FileUtils.getFilesAsArrayListRecursive(GlobalConstants.APP_PATH);

                    for (String targetPath: appFiles) {
                        if (!new File(targetPath).isDirectory()){
                            bufWriter2.newLine();
                            bufWriter2.write("cleanFiles: "+targetPath);

                        }else{
                            Log.d("FileDbAdapter", "cleanFiles Directory: "+targetPath);

                        }
                    }

                    bufWriter2.newLine();

                    ArrayList<String> appFiles2 = FileUtils.getFilesAsArrayListRecursive(GlobalConstants.INTERNAL_APP_PATH);

                    for (String targetPath: appFiles2) {
                        if (!new File(targetPath).isDirectory()){
                            bufWriter2.newLine();
                            bufWriter2.write("cleanFiles internal: "+targetPath);

                        }else{
                            Log.d("FileDbAdapter", "cleanFiles Directory internal: "+targetPath);

                        }
                    }


                    ArrayList<String> appPdfFiles = FileUtils.getFilesAsArrayListRecursive(GlobalConstants.PDF_PATH);

                    // Every non-directory file under PDF_PATH is deleted, and each result is
                    // logged as true or false.
                    for (String targetPath: appPdfFiles) {

                        File targetFile = new File(targetPath);
                        if (!new File(targetPath).isDirectory()){

                            bufWriter2.newLine();
                            bufWriter2.write("cleanFiles delete: "+targetPath+":"+targetFile.delete());
                        }else{
                            Log.d("FileDbAdapter", "cleanFiles Directory internal: "+targetPath);

                        }
                    }


                    bufWriter2.newLine();
                    bufWriter2.flush();
                    // The writer is closed only on the success path. Any exception skips to the
                    // catch blocks and only prints the stack trace.
                    bufWriter2.close();

                }catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                CommonUtils.getInstance().mElapseTime.end();
            }
        });

        CommonUtils.getInstance().mElapseTime.end();

    }

    /**
     * Same missing-file rule as cleanFiles, limited to one type and covering every status of it.
     */
    public void cleanFilesByType(Context context,String strType) {
        Log.i("FileDbAdapter", "cleanFilesByType ctx:" + context+", type:"+strType);

        if (!FileUtils.isStorageAvailable()){
            return;
        }

        String queryStr = "type=?";

        Cursor cursor = fileDb.queryDb("files", new String[]{"_id","path","status"},queryStr,new String[]{strType},null,null, null);


        if (cursor!=null) {

            Log.i("FileDbAdapter", "cleanFilesByType count:" + cursor.getCount());
            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndex("path"));
                String status = cursor.getString(cursor.getColumnIndex("status"));

                boolean bDeleted = false;
                File fileStatus = new File(GlobalConstants.APP_PATH );
                File filePath = new File(path);
                if (!filePath.exists() && fileStatus.exists()) {
                    deleteFile(path,null);
                    bDeleted = true;
                }
                Log.i("FileDbAdapter", "cleanFilesByType path:"+path+", status:"+status+", bDeleted:"+bDeleted);

            }
            cursor.close();

        }


    }

    /**
     * Removes cached form definitions whose hash has no matching record.
     */
    public void removeOrphanFormDefs() {
        if (!FileUtils.isStorageAvailable())
            return;

        if (FileUtils.createFolder(GlobalConstants.CACHE_PATH)) {

            // cached files are named by the hash of their form
            ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.CACHE_PATH);
            Cursor c = null;
            if (files != null) {
                for (String filePath : files) {
                    try {
                        c = fetchFilesByPath(null, filePath.substring(filePath.lastIndexOf("/")+1, filePath.lastIndexOf(".")));

                        if (c.getCount() == 0) {
                            File fileToDelete = new File(filePath);
                            if (!fileToDelete.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + filePath);
                            }
                        }
                        c.close();
                    } catch (StringIndexOutOfBoundsException se) {
                        Log.i("FileDbAdapter", "no cached files found");
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A forms file whose hash is already recorded under a different path counts as a duplicate and
     * is deleted. A file with no hash match has any stale record at its path replaced by a new
     * available form record.
     */
    public void addOrphanForms() {
        if (FileUtils.createFolder(GlobalConstants.FORMS_PATH)) {
            ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
            Cursor c = null;
            if (files != null) {
                for (String filePath : files) {
                    File file = new File(filePath);
                    String hash = FileUtils.getMd5Hash(file);
                    c = fetchFilesByPath(null, hash);
                    if (c.getCount() > 0) {
                        String sFileName = c.getString(c.getColumnIndex("path"));

                        if (!sFileName.equals(filePath)){
                            File fileToDelete = new File(filePath);
                            if ( !fileToDelete.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + filePath);
                            }
                        }

                        c.close();
                    } else {
                        // see if that is found by a path...
                        c = fetchFilesByPath(filePath, null);
                        if (c.getCount() > 0){
                            long rowId = c.getLong(c.getColumnIndex("_id"));
                            deleteFile(rowId);
                        }
                        c.close();
                        createFile(filePath, "form", "available", "", "", "", "", "", "");
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The loop starts from the cursor's current position and swallows per-row errors, so one bad
     * row does not stop the scan. A null deletedForms is replaced only locally, and the caller
     * never sees that list.
     */
    public void deleteOrphanFormsAndFiles(List<String> deletedForms) {
        Cursor c = fetchFilesByType("form", null, null);
        while (!c.isAfterLast()) {
            try {
                String projKey = c.getString(c.getColumnIndex("project_id"));
                String formId = c.getString(c.getColumnIndex("form_id"));
                String filePath = c.getString(c.getColumnIndex("path"));
                String formName = c.getString(c.getColumnIndex("form_name"));
                File fle = new File(filePath);
                if (!fle.exists()) {
                    if (deletedForms != null) {
                        if (!deletedForms.contains(formName)) {
                            deletedForms.add(formName);
                        }
                    } else {
                        deletedForms = new ArrayList<String>();
                        deletedForms.add(formName);
                    }
                    deleteObsoleteForm(projKey, formId);
                }
            } catch (Exception exc) {

            }
            c.moveToNext();
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
        if (files != null) {
            for (String filePath : files) {
                // .db files are skipped because they live beside forms and have no record of their
                // own.
                if (filePath.contains(".db")) {
                    continue;
                }
                c = fetchFilesByPath(filePath, null);
                if (c.getCount() == 0) {
                    File fileToDelete = new File(filePath);
                    if (!fileToDelete.delete()) {
                        Log.i("FileDbAdapter", "Failed to delete " + filePath);
                    } else {
                        // The end index is lastIndexOf("."), so form.xml yields form. The
                        // companion files are then removed by that base name.
                        String formName = filePath.substring(filePath.lastIndexOf("/") + 1,
                                (filePath.lastIndexOf(".") + 1) - 1);
                        FileUtils.deleteFolder(GlobalConstants.FORMDEF_PATH + formName);
                        File formsDefFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef");
                        if (formsDefFile.exists()) {
                            if (!formsDefFile.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + (GlobalConstants.FORMDEF_PATH + formName + ".formdef"));
                            }
                        }
                        Log.i("FileDbAdapter", "deleteOrphanFormsAndFiles delete formdef/rmb/ini file for " + formName);

                        File myFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef_rmb");
                        if (myFile.exists() && !myFile.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fRmb: " + myFile.getAbsolutePath());
                        }
                        myFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".inixml");
                        if (myFile.exists() && !myFile.delete()) {
                            Log.e("FileDbAdapter", "deleteOrphanFormsAndFiles cannot delete fini: " + myFile.getAbsolutePath());
                        }
                        File fleDB = new File(GlobalConstants.FORMS_PATH + formName + ".db");
                        if (fleDB.exists()) {
                            if (!fleDB.delete()) {
                                Log.i("FileDbAdapter", "Failed to delete " + GlobalConstants.FORMS_PATH + formName + ".db");
                            }
                        }
                    }
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Removes form files whose hash has no matching record.
     */
    public void removeOrphanForms() {
        if (!FileUtils.isStorageAvailable())
            return;

        if (FileUtils.createFolder(GlobalConstants.FORMS_PATH)) {
            ArrayList<String> files = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
            Cursor c = null;
            if (files != null) {
                for (String filePath : files) {
                    File file = new File(filePath);
                    String hash = FileUtils.getMd5Hash(file);
                    c = fetchFilesByPath(null, hash);
                    if (c.getCount() == 0) {
                        // No file with associated path exists
                        File fileToDelete = new File(filePath);
                        if (!fileToDelete.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + filePath);
                        }
                    }
                    c.close();
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Removes empty instance folders and instance folders without a matching record,
     * and removes the folders' jpg images from the media store.
     */
    public void removeOrphanInstances(String path) {
        Log.i("FileDbAdapter", "removeOrphanInstances path: " + path);
        if (!FileUtils.isStorageAvailable())
            return;

        if (FileUtils.createFolder(path)) {
            ArrayList<String> folders = FileUtils.getFoldersAsArrayList(path);
            Cursor c = null;

            FilenameFilter xmlFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("xml");
                }
            };

            if (folders != null) {
                for (String folderPath : folders) {
                    File folder = new File(folderPath);

                    if (folder.listFiles().length == 0 ) {
                        // delete empty directory
                        File fileToDelete = new File(folderPath);


                        if (!fileToDelete.delete()) {
                            Log.i("FileDbAdapter", "Failed to delete " + folderPath);
                        }

                    }

                    String[] files = folder.list(xmlFilter);
                    if (files != null && files.length > 0) {
                        String[] instanceFiles = folder.list(xmlFilter);
                        // The first xml file listed is taken as the instance. File listing order
                        // is not defined, so with several xml files which one is checked can vary.
                        c = fetchFilesByPath(folderPath + "/" + instanceFiles[0], null);

                        // remove the folder's jpg images from the media store
                        File folderSchedule = new File(folderPath);
                        if (folderSchedule.exists() && folderSchedule.isDirectory()){
                            for (File fileSchedule: folderSchedule.listFiles()){

                                if (fileSchedule.getName().endsWith(".jpg")){

                                    String[] proj = {MediaStore.Images.Media._ID};

                                    // Images are found by exact file path in the DATA column. Only
                                    // the first match is deleted through its content URI.
                                    Cursor cursor = mCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=?", new String[] { folderPath + "/" + fileSchedule.getName() }, null);
                                    Log.i("FileDbAdapter", "removeOrphanInstances attempting to delete: " + folderPath + "/" + fileSchedule.getName() );

                                    if (cursor!=null && cursor.getCount() > 0) {

                                        try {
                                            cursor.moveToFirst();
                                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                            Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));
                                            Log.e("FileDbAdapter", "attempting to delete: " + imageUri);
                                            int delete = mCtx.getContentResolver().delete(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                Integer.toString(imageId)), null, null);

                                            Log.e("FileDbAdapter", "deleted " + delete + " image files");


                                        }catch(Exception e){ e.printStackTrace();}
                                    }
                                    if (cursor!=null) cursor.close();

                                    c.close();
                                }
                            }
                        }

                        // No record for the instance file means the whole folder, including its
                        // media, is removed.
                        if (c.getCount() == 0) {
                            // see if folder is not in any of the instances. Delete if not.
                            if (!FileUtils.deleteFolder(folderPath)) {
                                Log.i("FileDbAdapter", "Failed to delete " + folderPath);
                            }
                        }
                        c.close();
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }


}
