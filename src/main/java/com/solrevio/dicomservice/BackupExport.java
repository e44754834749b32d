/*
 * Exports a backup in two files: a serialized header object that describes the database and each
 * photo file, and a data file that joins their raw bytes end to end. backup() runs the steps in
 * order. makeBackupHeader fills mBackupProtocol and adds file sizes into mTotalBackupSizeInBytes.
 * writeBackupHeader serializes that object, and writeBackupData streams the files in the same
 * order. Progress, messages and errors go to the BackupExportFeedBack given to the constructor,
 * and cancel() sets a flag that backup() checks between steps and appendFileToStream checks on
 * every chunk.
 */
package com.solrevio.dicomservice;

import android.util.Log;

import com.solrevio.sonic.Applications;
import com.solrevio.sonic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class BackupExport {

    /**
     * Error codes double as indexes into ERROR_MESSAGE, so each constant must match the position
     * of its string there.
     */
    public static final int ERR_OPEN_DB_FILE = 0;
    public static final int ERR_GET_PHOTO_SIZE = 1;
    public static final int ERR_WRITE_HEADER = 2;
    public static final int ERR_APPEND_DB_FILE_TO_STREAM = 3;
    public static final int ERR_APPEND_PHOTO_FILE_TO_STREAM = 4;
    public static final int ERR_APPEND_FILE_TO_STREAM = 5;

    /**
     * Built once when the class loads, so the Applications instance and its resources must already
     * exist by then.
     */
    public static final String[] ERROR_MESSAGE = {
            Applications.getInstance().getResources().getString(R.string.export_err_open_db_file),
            Applications.getInstance().getResources().getString(R.string.export_err_get_photo_size),
            Applications.getInstance().getResources().getString(R.string.export_err_write_header),
            Applications.getInstance().getResources().getString(R.string.export_err_append_db_file_to_stream),
            Applications.getInstance().getResources().getString(R.string.export_err_append_photo_file_to_stream),
            Applications.getInstance().getResources().getString(R.string.export_err_append_file_to_stream),
    };

    private static final String backupHeaderFilePath = Applications.PATH_BACKUP + "backupHeader.dat";
    private static final String backupDataFilePath = Applications.PATH_BACKUP + "backupData.dat";
    private static final String backupDbFilePath = Applications.PATH_BACKUP + "photo.db";

    private BackupProtocol mBackupProtocol = null;

    BackupExportFeedBack event = null;

    /**
     * Sum of the database and photo file sizes found while the header is built; it is the
     * denominator for every progress call.
     */
    private int mTotalBackupSizeInBytes = 0;
    /**
     * Running count of bytes copied into the data file, shared across every appendFileToStream
     * call in one writeBackupData run.
     */
    private int mCurrentBackupSizeInBytes = 0;

    /**
     * Only ever set to true, never cleared, so after cancel() any later backup() on this instance
     * returns false at once.
     */
    private boolean isEmergencyStop = false;

    public BackupExport(BackupExportFeedBack info) {
        mBackupProtocol = new BackupProtocol();

        event = info;
    }

    public void cancel() {
        isEmergencyStop = true;
    }

    /**
     * Returns true only when all three steps succeed, and only then calls finished(); a failing
     * step has already reported its own error code. A cancel between steps makes it return false
     * without any error callback.
     */
    public boolean backup() {

        boolean result = false;

        event.setTitle(
                Applications.getInstance().getResources().getString(R.string.export_collect_info));

        if (!isEmergencyStop) {
            if (makeBackupHeader()) {

                event.setTitle(
                        Applications.getInstance().getResources().getString(R.string.export_create_backup_files));

                if (!isEmergencyStop) {

                    if (writeBackupHeader()) {

                        if (!isEmergencyStop) {

                            if (writeBackupData()) {

                                event.finished();

                                result = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resets the size total, then records the database file, then each distinct photo path. Only
     * the database is required: if it is missing, ERR_OPEN_DB_FILE is reported and false returned.
     */
    private boolean makeBackupHeader() {

        mTotalBackupSizeInBytes = 0;

        event.setMessage(Applications.getInstance().getResources().getString(R.string.export_info_collecting));

        // database
        mBackupProtocol.db.filePath = "/data/data/com.solrevio.sonic/databases/photo.db";
        // backupFile fills db.contentSizeInBytes and adds it to the total; it returns false when
        // the file does not exist.
        if (backupFile(mBackupProtocol.db)) {

            ArrayList<String> listPhotoPath = getPhotoPathListFromDB();
            Log.d("backup", "getPhotoPathListFromDB() : " + listPhotoPath.size());

            // backup photo
            if (listPhotoPath.size() > 0 && !backupPhotos(listPhotoPath)) {
                Log.d("backup", "backup() failed");
                event.error(ERR_GET_PHOTO_SIZE, ERROR_MESSAGE[ERR_GET_PHOTO_SIZE]);
            } else {
                // get other infos...
                mBackupProtocol.mainFetusIndex = Applications.getInstance().getFetusPropIndex();
                mBackupProtocol.mainPhotoId = Applications.getInstance().getMainPhotoId();
                mBackupProtocol.hospitalName = Applications.getInstance().getHospitalName();

                Log.d("backup", "mBackupProtocol.mainFetusIndex : " + mBackupProtocol.mainFetusIndex);
                Log.d("backup", "mBackupProtocol.mainPhotoId : " + mBackupProtocol.mainPhotoId);
                Log.d("backup", "mBackupProtocol.hospitalName : " + mBackupProtocol.hospitalName);

                event.setMessage(Applications.getInstance().getResources().getString(R.string.export_info_collected));

                Log.d("backup", "backup() OK");
                return true;
            }
        } else {
            event.error(ERR_OPEN_DB_FILE, ERROR_MESSAGE[ERR_OPEN_DB_FILE]);
        }

        return false;
    }

    /**
     * Any old header file is deleted first, so a failed write leaves no stale header behind. The
     * whole BackupProtocol, with the photo headers collected earlier, is written as one
     * Java-serialized object.
     */
    private boolean writeBackupHeader() {
        FileOutputStream fos;
        ObjectOutputStream oos;

        event.setMessage(Applications.getInstance().getResources().getString(R.string.export_header_creating));

        File file = new File(backupHeaderFilePath);
        if (file.exists()) {
            file.delete();
        }

        try {
            Log.d("backup", "1. FileOutputStream fos");
            fos = new FileOutputStream(backupHeaderFilePath);

            Log.d("backup", "2. ObjectOutputStream oos");
            oos = new ObjectOutputStream(fos);

            Log.d("backup", "3. oos.writeObject");
            oos.writeObject(mBackupProtocol);

            Log.d("backup", "4. close");
            oos.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("backup", "FileOutputStream failed : " + e.toString());
            event.error(ERR_WRITE_HEADER, ERROR_MESSAGE[ERR_WRITE_HEADER]);
            return false;
        }

        event.setMessage(Applications.getInstance().getResources().getString(R.string.export_header_created));

        return true;
    }

    /**
     * Writes the database bytes first and then each photo in mBackupProtocol.photos order, with no
     * separators. The data file can only be split by the contentSizeInBytes values that the header
     * holds in that same order. The first photo that fails ends the loop, so later photos are not
     * written.
     */
    private boolean writeBackupData() {

        FileOutputStream fos = null;

        boolean result = false;

        event.setMessage(Applications.getInstance().getResources().getString(R.string.export_backup_file_creating));

        // Reset here because the byte count covers this data file only, even if the header step
        // ran before.
        mCurrentBackupSizeInBytes = 0;

        File file = new File(backupDataFilePath);
        if (file.exists()) {
            file.delete();
        }

        try {
            Log.d("backup", "writeBackupData - 1. FileOutputStream fos");
            fos = new FileOutputStream(backupDataFilePath);

            Log.d("backup", "writeBackupData - 2. appendFileToStream(db.filePath, fos)");
            if (!appendFileToStream(mBackupProtocol.db.filePath, fos)) {
                Log.d("backup", "appendFileToStream(db.filePath, fos) failed");
                event.error(ERR_APPEND_DB_FILE_TO_STREAM, ERROR_MESSAGE[ERR_APPEND_DB_FILE_TO_STREAM]);
            } else {
                boolean photosAppended = true;
                for (BackupProtocol.BackupFileHeader photo : mBackupProtocol.photos) {
                    Log.d("backup", "writeBackupData - 3. appendFileToStream(photo.filePath, fos)" + photo.filePath);
                    if (!appendFileToStream(photo.filePath, fos)) {
                        Log.d("backup", "appendFileToStream(photo.filePath, fos) failed");
                        event.error(ERR_APPEND_PHOTO_FILE_TO_STREAM, ERROR_MESSAGE[ERR_APPEND_PHOTO_FILE_TO_STREAM]);
                        photosAppended = false;
                        break;
                    }
                }

                result = photosAppended;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("backup", "FileOutputStream failed : " + e.toString());
            event.error(ERR_APPEND_FILE_TO_STREAM, ERROR_MESSAGE[ERR_APPEND_FILE_TO_STREAM]);
        } finally {
            try {
                Log.d("backup", "4. close");
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Periodic progress is only sent every 100 chunks, so this final call brings the display
        // to exactly total/total.
        if (result) {
            event.progress(mTotalBackupSizeInBytes, mTotalBackupSizeInBytes);
            event.setMessage(Applications.getInstance().getResources().getString(R.string.export_backup_file_created));
        }

        return result;
    }

    /**
     * Copies the database alone into photo.db under the backup directory. It uses the same
     * delete-then-write pattern and returns false on any failure without reporting an error code.
     */
    private boolean writeBackupDbFile() {

        FileOutputStream fos = null;

        boolean result = false;

        File file = new File(backupDbFilePath);
        if (file.exists()) {
            file.delete();
        }

        try {
            Log.d("backup", "writeBackupDb - 1. FileOutputStream fos");
            fos = new FileOutputStream(backupDbFilePath);

            Log.d("backup", "writeBackupDb - 2. appendFileToStream(db.filePath, fos)");
            if (!appendFileToStream(mBackupProtocol.db.filePath, fos)) {
                Log.d("backup", "appendFileToStream(db.filePath, fos) failed");
            } else {
                result = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("backup", "FileOutputStream failed : " + e.toString());
        } finally {
            try {
                Log.d("backup", "4. close");
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Copies in 1024-byte chunks and also stops early when cancel() has set isEmergencyStop; a
     * copy stopped that way returns false. The `> 0` test ends the loop at end of file, where read
     * returns -1.
     */
    private boolean appendFileToStream(String sourcePath, FileOutputStream fos) {

        // Returns false when the source cannot be opened or read, since the IOException is caught
        // and result stays false.
        InputStream in = null;

        boolean result = false;

        try {
            in = new FileInputStream(sourcePath);

            byte[] buf = new byte[1024];
            int len;
            // Local to each call, so the 100-chunk progress rhythm restarts with every file. For
            // example, a 250 KB file sends progress after chunks 100 and 200, at 102400 and 204800
            // bytes copied into that file.
            int chunkCount = 0;
            while (!isEmergencyStop && (len = in.read(buf)) > 0) {
                fos.write(buf, 0, len);

                mCurrentBackupSizeInBytes += len;

                chunkCount++;
                if (chunkCount % 100 == 0) {
                    // The copied count can pass the total if a file grew after its size was
                    // recorded, so the reported value is capped at the total.
                    if (mCurrentBackupSizeInBytes > mTotalBackupSizeInBytes) {
                        event.progress(mTotalBackupSizeInBytes, mTotalBackupSizeInBytes);
                    } else {
                        event.progress(mCurrentBackupSizeInBytes, mTotalBackupSizeInBytes);
                    }
                }
            }

            result = !isEmergencyStop;
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Stored photo values may hold several paths joined by '|'. These are split apart, null
     * entries are dropped, and duplicates are removed through the HashSet. For example,
     * "a.jpg|b.jpg" and "a.jpg" give {a.jpg, b.jpg}. The returned order follows HashSet iteration,
     * not database order.
     */
    private ArrayList<String> getPhotoPathListFromDB() {

        ArrayList<String> listOriginal = new ArrayList<>(Applications.getInstance().getDataManager().getAllPhotos());
        ArrayList<String> listWithoutDup;

        HashSet<String> tempSet = new HashSet<>();

        Log.d("backup", "Applications.getInstance().getDataManager().getAllPhotos() : " + listOriginal.size());

        tempSet.clear();

        for (String s : listOriginal) {
            Log.d("backup", "s : " + s);
            if (s != null) {
                if (s.contains("|")) {
                    // String.split takes a regex in which a bare | means alternation, so the pipe
                    // must be escaped to split on the literal character.
                    String[] paths = s.split("\\|");
                    for (String path : paths) {
                        Log.d("backup", "s_split : " + path);
                        tempSet.add(path);
                    }
                } else {
                    tempSet.add(s);
                }
            }
        }

        listOriginal.clear();

        listWithoutDup = new ArrayList<>(tempSet);

        tempSet.clear();

        return listWithoutDup;
    }

    /**
     * Records the file's current length in the header and adds it to the running total. A missing
     * file leaves the header untouched and adds nothing.
     */
    private boolean backupFile(BackupProtocol.BackupFileHeader bf) {

        File file = new File(bf.filePath);
        if (!file.exists()) {
            return false;
        } else {
            // This size must equal the bytes later copied for the file, or readers of the data
            // file would misplace every file that follows.
            bf.contentSizeInBytes = (int) file.length();

            mTotalBackupSizeInBytes += bf.contentSizeInBytes;

            Log.d("backup", "BackupFileHeader size : " + bf.contentSizeInBytes);

            return true;
        }
    }

    /**
     * Each path gets a fresh inner BackupFileHeader bound to mBackupProtocol. Paths whose files do
     * not exist are logged and left out of photos, so they are neither counted in the total nor
     * written to the data file.
     */
    private boolean backupPhotos(ArrayList<String> photoPaths) {

        for (String sPhotoPath : photoPaths) {
            BackupProtocol.BackupFileHeader header = mBackupProtocol.new BackupFileHeader();

            Log.d("backup", "backupPhotos photo path : " + sPhotoPath);

            header.filePath = sPhotoPath;

            if (backupFile(header)) {
                mBackupProtocol.photos.add(header);
            } else {
                Log.d("backup", "backupPhotos backupFile : failed");
            }
        }

        return true;
    }

    /**
     * Receives every user-visible update. setTitle marks each phase, setMessage marks step status,
     * and progress(current, total) is counted in bytes. error(code, message) passes one of the
     * ERR_ constants with its matching ERROR_MESSAGE string, and finished() is called once after a
     * full success.
     */
    public interface BackupExportFeedBack {
        void setTitle(String title);

        void progress(int current, int total);

        void setMessage(String msg);

        void error(int code, String message);

        void finished();
    }
}
