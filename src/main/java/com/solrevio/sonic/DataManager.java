/*
 * Stores the app's data in one SQLite database with six tables: photos, fetus entries, diary days,
 * measurement rows, alarms and the notifications of each alarm. It also writes captured bitmaps
 * and their thumbnails to disk before recording them. The constructor opens the database through
 * the inner DbHelper. DbHelper builds the tables plus a trigger that fills each new photo's day
 * mark from its capture date, and it drops and rebuilds everything when the version changes. Photo
 * inserts and album queries are scoped to the current fetus uid held by the Applications object,
 * and photo inserts and deletions set albumDirty so readers know to reload. Many methods catch
 * SQLite exceptions and return -1, null or false instead.
 */
package com.solrevio.sonic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.solrevio.data.AlarmData;
import com.solrevio.data.DiaryData;
import com.solrevio.data.FetusData;
import com.solrevio.data.NotiData;
import com.solrevio.data.PhotoData;
import com.solrevio.data.SrData;
import com.solrevio.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class DataManager {

    /**
     * Store type codes. createUniquePath writes the chosen number into each file name directly
     * after the source letter.
     */
    public static final int STORE_TYPE_NULL = 0;
    public static final int STORE_TYPE_ALBUM = 1;
    public static final int STORE_TYPE_NOTE = 2;

    public static final String DB_FILE_PATH = "/data/data/com.solrevio.sonic/databases/photo.db";
    public static final String DB_NAME = "photo.db";

    /**
     * Single-letter source codes that createUniquePath puts at the start of each file name. Every
     * thumbnail uses SOURCE_TYPE_THUMBNAIL, so an image and its thumbnail differ only in that
     * letter.
     */
    public static final String SOURCE_TYPE_STORAGE = "S";
    public static final String SOURCE_TYPE_GATEWAY = "D";
    public static final String SOURCE_TYPE_GATEWAY_CINE = "C";
    public static final String SOURCE_TYPE_GATEWAY_RAW = "R";
    public static final String SOURCE_TYPE_CAMERA = "K";
    public static final String SOURCE_TYPE_EDIT = "E";
    public static final String SOURCE_TYPE_THUMBNAIL = "T";


    public static final String PHOTO_TABLE = "photo";
    public static final String C_PH_ID = "_id";
    public static final String C_PH_UID = "pht_uid";
    public static final String C_PH_TYPE = "pht_ver";
    /**
     * Filled by the insert trigger in DbHelper with the capture day as an eight-digit yyyymmdd
     * number, so all photos of one day share one value.
     */
    public static final String C_PH_MARK = "pht_mark";
    public static final String C_PH_DATE = "pht_date";
    public static final String C_PH_COMMENT = "pht_comment";
    /**
     * Holds either a single image path or, for multi-frame entries, the two-part "image|video"
     * form written by addMultiFrameImage.
     */
    public static final String C_PH_PATH = "pht_path";
    public static final String C_PH_FETUSUID = "pht_fetus_uid";
    public static final String C_PH_CAPTURE_DATE = "pht_capturedate";
    /**
     * Rows where this column is null count as real photos in the album queries. deleteFillersInDB
     * removes the rows whose value is the string '-1'.
     */
    public static final String C_PH_ETC = "pht_etc";
    /**
     * Holds the thumbnail path that is written next to each stored image.
     */
    public static final String C_PH_SHORTCUT = "pht_shortcut";
    /**
     * Sorts by newest day first. Within a day, rows with a null pht_etc come first because SQLite
     * sorts NULL lowest in ASC order, and then newer captures come before older ones.
     */
    public static final String PH_SORTING_COLUMN = C_PH_MARK + " DESC, " + C_PH_ETC + " ASC, " + C_PH_CAPTURE_DATE + " DESC";

    public static final String FETUS_TABLE = "fetus";
    public static final String C_FT_ID = "_id";
    public static final String C_FT_UID = "fts_uid";
    public static final String C_FT_NAME = "fts_name";
    public static final String C_FT_EDD = "fts_edd";
    public static final String C_FT_CDATE = "fts_cdate";
    public static final String C_FT_UPDATE = "fts_update";
    public static final String C_FT_ETC = "fts_etc";

    public static final String DIARY_TABLE = "diary";
    public static final String C_DR_ID = "_id";
    public static final String C_DR_WEIGHT = "dry_weight";
    public static final String C_DR_LBP = "dry_lbp";
    public static final String C_DR_HBP = "dry_hbp";
    public static final String C_DR_DATE = "dry_date";
    public static final String C_DR_MEMO = "dry_memo";
    public static final String C_DR_PIC0 = "dry_pic0";
    public static final String C_DR_PIC1 = "dry_pic1";
    public static final String C_DR_PIC2 = "dry_pic2";
    public static final String C_DR_APPOINT = "dry_appoint";
    public static final String C_DR_STATUS = "dry_written";
    public static final String C_DR_ETC = "dry_etc";

    public static final String SR_TABLE = "sr";
    public static final String C_SR_ID = "_id";
    public static final String C_SR_FETUSID = "sr_fetus_id";
    /**
     * getTwins counts the distinct values of this column for one fetus id.
     */
    public static final String C_SR_FETUSIDX = "sr_fetus_idx";
    public static final String C_SR_CREATEDATE = "sr_create_date";
    public static final String C_SR_RCVDATE = "sr_measured_date";
    public static final String C_SR_ITEM = "sr_item";
    public static final String C_SR_VALUE = "sr_value";
    public static final String C_SR_UNIT = "sr_unit";
    public static final String C_SR_ETC = "sr_etc1";

    public static final String ALARM_TABLE = "alarm";
    public static final String C_AL_ID = "_id";
    public static final String C_AL_CREATEDATE = "alarm_create_date";
    public static final String C_AL_SETDATE = "alarm_set_date";
    public static final String C_AL_TRIGGERDATE = "alarm_trigger_date";
    public static final String C_AL_OPTION = "alarm_option";
    public static final String C_AL_STATE = "alarm_state";
    public static final String C_AL_MSG = "alarm_message";
    public static final String C_AL_ETC = "alarm_etc";

    public static final String ALARM_NOTI_TABLE = "alarm_noti";
    /**
     * Links each alarm_noti row to the _id of its alarm row. Deletes and rewrites of notifications
     * select on this column.
     */
    public static final String C_AL_FRN_ID = "alarm_id";
    public static final String C_NOTI_ID = "_id";
    public static final String C_NOTI_OPTION = "noti_option";
    public static final String C_NOTI_DATE = "noti_date";
    public static final String C_NOTI_VIBRATE = "noti_vibrate";
    public static final String C_NOTI_SOUND = "noti_sound";
    public static final String C_NOTI_CREATEDATE = "noti_create_date";

    /**
     * Produces the 15-digit timestamp prefix of every id made by createUniqueId.
     */
    public static final SimpleDateFormat sysDataFormat = new SimpleDateFormat("yyMMddHHmmssSSS");
    /**
     * Starts true so the first album reader always loads. Photo inserts and deletions set it back
     * to true.
     */
    boolean albumDirty = true;
    /**
     * Format used for every date written to the tables. It is the text form that SQLite's strftime
     * and datetime read, which the photo trigger and the alarm queries depend on.
     */
    SimpleDateFormat dbDateFormat;

    Context context;
    SQLiteDatabase db;
    DbHelper dbHelper;
    /**
     * The same object as context, cast. It supplies the current fetus uid and the main photo id
     * that the photo methods read and write.
     */
    Applications application;

    /**
     * The context passed in must be the Applications instance, because it is cast to that type
     * below.
     */
    public DataManager(Context context) {
        dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.context = context;
        dbHelper = new DbHelper();
        Log.d("1111", "Public DataManager");
        // The first call creates or upgrades the database file through DbHelper's onCreate or
        // onUpgrade. Every later method uses this one handle.
        db = dbHelper.getWritableDatabase();
        application = (Applications) context;

    }

    /**
     * The database is closed before its helper. Any method called afterwards works on a closed
     * handle and fails or returns null.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row. The exception is swallowed, so
     * callers must check for -1.
     */
    public long insertTable(ContentValues values, String tbname) {
        db.setLockingEnabled(false);
        long ret = -1;
        try {
            ret = db.insertOrThrow(tbname, null, values);
        } catch (SQLException e) {

        }
        return ret;
    }

    /**
     * A replace deletes any row that conflicts on a unique key and then inserts the new values. It
     * returns the row id, or -1 on failure.
     */
    public long replaceTable(ContentValues values, String tbname) {
        db.setLockingEnabled(false);
        long ret = -1;
        try {
            ret = db.replaceOrThrow(tbname, null, values);
        } catch (SQLException e) {

        }
        return ret;
    }

    public boolean isAlbumDirty() {
        return albumDirty;
    }

    public void setAlbumDirty(boolean val) {
        this.albumDirty = val;
    }

    /**
     * The id is 15 digits of yyMMddHHmmssSSS followed by three random characters. Each character
     * is a lower-case letter (97 is 'a', so 97..122 covers a to z) or a digit, chosen with even
     * odds, giving an 18-character id such as the timestamp followed by "k3z".
     */
    public static String createUniqueId(Date date) {
        String stringdate = sysDataFormat.format(date);
        Random rnd = new Random();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            if (rnd.nextBoolean()) {
                buf.append((char) (rnd.nextInt(26) + 97));
            } else {
                buf.append((rnd.nextInt(10)));
            }
        }
        return stringdate + buf.toString();
    }

    /**
     * Builds PATH_IMAGE + fetusUid + "/" + sourceType + storeType + uniqueId + "." + ext, and
     * creates the folder as a side effect. For example, source "K", store 1 and extension jpg give
     * ".../<fetus>/K1<id>.jpg", and the thumbnail of the same id becomes "T1<id>.jpg".
     */
    public static String createUniquePath(String sourceType, int storeType, String uniqueId, String ext) {
        String curFetusId = Applications.getInstance().getCurFetusUid();
        // With no current fetus, files go into a folder named "etc" instead of one named after the
        // uid.
        if (curFetusId == null || curFetusId.trim().length() == 0) curFetusId = "etc";

        String createdUniqueId = sourceType + storeType + uniqueId;
        String createdFileDir = Applications.PATH_IMAGE + curFetusId + "/";
        Utils.makeDir(createdFileDir);
        return createdFileDir + createdUniqueId + "." + ext;
    }

    /**
     * 一张图片
     *
     * @param sourceType 이미지의 생성 출처 타입..
     */
    public long addSingleFrameImage(Bitmap stillImageBitmap, String sourceType, int storeType, Date date, Date captureDate) {
        // One id names the image file, its thumbnail file and the pht_uid column, which keeps all
        // three paired.
        String uId = createUniqueId(date);
        String createdFilePath = createUniquePath(sourceType, storeType, uId, "jpg");
        Log.d("target", "createdFilePath: " + createdFilePath);
        String createdThumbnailPath = createUniquePath(DataManager.SOURCE_TYPE_THUMBNAIL, storeType, uId, "jpg");
        Log.d("qa", "createdFilePath:" + createdFilePath);

        try {
            // The full image is written at JPEG quality 100 before any database work. A failed
            // compress or write returns -1 and no row is inserted.
            OutputStream outstream = new FileOutputStream(createdFilePath);
            boolean success = stillImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();

            if (!success) {
                return -1;
            }
        } catch (Exception e) {
            Log.d("qa", "addSingleFrameImage exception" + e.toString());
            return -1;
        }

        // The thumbnail keeps full size unless either side exceeds 512. For example, 1024x768
        // becomes 256x192, while 400x300 stays 400x300.
        float reqWidth = stillImageBitmap.getWidth();
        float reqHight = stillImageBitmap.getHeight();

        Log.d("qa", "reqWidth:" + reqWidth + " reqHight:" + reqHight);

        if (reqWidth > 512 || reqHight > 512) {
            reqWidth /= 4;
            reqHight /= 4;
        }
        // Both sides shrink by the same factor, so extractThumbnail's center crop keeps the whole
        // picture and only scales it.
        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(stillImageBitmap, (int) reqWidth, (int) reqHight);

        try {
            OutputStream streamThumbnail = new FileOutputStream(createdThumbnailPath);
            boolean success = thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamThumbnail);
            streamThumbnail.close();

            if (!success) {
                return -1;
            }
        } catch (Exception e) {
            Log.d("qa", "addSingleFrameImage exception" + e.toString());
            return -1;
        }

        // The row is built with the current fetus uid. insertPhotoData reads that uid from
        // application again when it writes the column.
        PhotoData status = new PhotoData(uId, date, createdFilePath, sourceType, application.getCurFetusUid(), captureDate, createdThumbnailPath);

        long autoId = insertPhotoData(status);
        Log.d("qa", "autoId:" + autoId);
        return autoId;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of org, with org drawn at the origin and the play
     * icon, halved on each side, centered over it. With a null org the canvas is 300x400 and holds
     * only the icon. For example, a 640x480 frame and a 100x100 icon give a 50x50 mark drawn at
     * (295, 215). The caller keeps ownership of org, which is not recycled.
     */
    Bitmap addVideoMark(Bitmap org) {
        Log.d("padosori", "addVideoMark start");
        Bitmap dstBmp;
        if (org == null) {
            dstBmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        } else {
            dstBmp = Bitmap.createBitmap(org.getWidth(), org.getHeight(), Bitmap.Config.ARGB_8888);
            Log.d("padosori", "origBitmap.getWidth() : " + org.getWidth());
            Log.d("padosori", "origBitmap.getHeight() : " + org.getHeight());
        }

        // The decoded icon is recycled right after scaling because only the scaled copy is drawn.
        Bitmap mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_icn2);
        Bitmap dstmark = null;

        if (mark != null) {
            Log.d("padosori", "videoMark.getWidth() : " + mark.getWidth());
            Log.d("padosori", "videoMark.getHeight() : " + mark.getHeight());
            dstmark = Bitmap.createScaledBitmap(mark, mark.getWidth() / 2, mark.getHeight() / 2, false);
            mark.recycle();
        } else {
            // When the icon can't be decoded, a blank 300x400 bitmap takes the place of the mark,
            // so the drawing steps below still have a bitmap.
            dstmark = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        }

        Log.d("padosori", "out.getWidth() : " + dstmark.getWidth());
        Log.d("padosori", "out.getHeight() : " + dstmark.getHeight());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Canvas cvs = new Canvas(dstBmp);
        if (org == null) {
            // Integer division centers the mark. When the mark is larger than the canvas, the
            // offsets go negative and the edges are clipped.
            cvs.drawBitmap(dstmark, (300 - dstmark.getWidth()) / 2, (400 - dstmark.getHeight()) / 2, paint);
        } else {
            cvs.drawBitmap(org, 0, 0, null);
            cvs.drawBitmap(dstmark, (org.getWidth() - dstmark.getWidth()) / 2, (org.getHeight() - dstmark.getHeight()) / 2, paint);
        }
        // The scaled mark is released once drawn. Only dstBmp is handed back.
        dstmark.recycle();
        Log.d("11111", "addVideoMark ended");
        return dstBmp;
    }

    /**
     * 多张图片
     *
     * @param referenceVideoFilePath 静止图像所对应的影片路径
     */
    public long addMultiFrameImage(Bitmap stillImageBitmap, String referenceVideoFilePath, String sourceType, int storeType, Date date, Date captureDate) {
        if (stillImageBitmap == null) {
            Log.d("1111", "addMultiFrameImage-1");
            return -1;
        }

        if (!new File(referenceVideoFilePath).exists()) {
            Log.d("1111", "addMultiFrameImage-2");
            return -1;
        }

        String uId = createUniqueId(date);
        String createdFilePath = createUniquePath(sourceType, storeType, uId, "jpg");
        String createdThumbnailPath = createUniquePath(DataManager.SOURCE_TYPE_THUMBNAIL, storeType, uId, "jpg");

        try {
            OutputStream outstream = new FileOutputStream(createdFilePath);
            boolean success = stillImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();

            if (!success) {
                return -1;
            }
        } catch (Exception e) {
            Log.d("1111", "addMultiFrameImage exception" + e.toString());
            return -1;
        }

        // Unlike the single-frame path, the thumbnail here is always a quarter of each side. For
        // example, 800x600 gives 200x150.
        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(stillImageBitmap, stillImageBitmap.getWidth() / 4, stillImageBitmap.getHeight() / 4);

        boolean success;
        try {
            OutputStream streamThumbnail = new FileOutputStream(createdThumbnailPath);
            success = thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamThumbnail);
            streamThumbnail.close();
        } catch (Exception e) {
            Log.d("1111", "addSingleFrameImage exception" + e.toString());
            return -1;
        } finally {
            // Runs on the success path and on every failure path, so the thumbnail bitmap is freed
            // once written. The still image passed in is left to the caller.
            if (thumbnailBitmap != null) thumbnailBitmap.recycle();
        }

        if (!success) {
            return -1;
        }

        // The path column joins image and video with '|'. removePhotoById and
        // checkVideoFileExistence split this form to find the video.
        PhotoData status = new PhotoData(uId, date, createdFilePath + "|" + referenceVideoFilePath, sourceType, application.getCurFetusUid(), captureDate, createdThumbnailPath);

        return insertPhotoData(status);
    }

    /**
     * Returns the new row id or -1. albumDirty is set in both cases.
     */
    public long insertPhotoData(PhotoData status) {
        ContentValues values = new ContentValues();
        values.put(DataManager.C_PH_UID, status.uid);
        values.put(DataManager.C_PH_PATH, status.path);
        values.put(DataManager.C_PH_ETC, status.etc);
        values.put(DataManager.C_PH_DATE, dbDateFormat.format(status.date));
        values.put(DataManager.C_PH_TYPE, status.type);
        // The fetus column comes from the current application state, not from the PhotoData, so a
        // photo is always filed under the fetus selected at insert time.
        values.put(DataManager.C_PH_FETUSUID, application.getCurFetusUid());
        // With no capture date, the record date is used instead. The insert trigger derives
        // pht_mark from this column, so the fallback decides which day group the photo joins.
        values.put(DataManager.C_PH_CAPTURE_DATE, status.captureDate == null ? dbDateFormat.format(status.date) : dbDateFormat.format(status.captureDate));
        values.put(DataManager.C_PH_SHORTCUT, status.thumbnailPath);
        long ret = insertTable(values, PHOTO_TABLE);
        setAlbumDirty(true);
        return ret;
    }

    /**
     * Deletes the current fetus's photo rows only; image and thumbnail files stay on disk.
     * albumDirty is set whether the delete succeeds or throws.
     */
    public void deletePhotosDB() {
        String selections = C_PH_FETUSUID + "=?";
        try {
            db.delete(DataManager.PHOTO_TABLE, selections, new String[]{String.valueOf(application.getCurFetusUid())});
        } catch (Exception e) {
            setAlbumDirty(true);
            return;
        }
        setAlbumDirty(true);
    }

    public boolean deleteRawDataFolder() {
        return Utils.deleteFiles(Applications.PATH_RAW_DATA);
    }

    /**
     * Goes through queryAlbum, which returns only rows with a null pht_etc, so filler rows are
     * kept. Each photo is removed with its files through removePhotoById. Nothing happens when
     * queryAlbum returns null.
     */
    public void removePhotos() {
        Cursor cursor = queryAlbum();
        if (cursor != null) {
            // queryAlbum may hand back its cursor already past the last row, so it is rewound
            // before the walk.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int autoId = cursor.getInt(cursor.getColumnIndex(DataManager.C_PH_ID));
                removePhotoById(autoId);
                cursor.moveToNext();
            }
            cursor.close();
            setAlbumDirty(true);
        }
    }

    /**
     * Each row is removed through removePhotoById, which looks rows up by their id alone, so the
     * fetus need not be the current one.
     */
    public void removePhotosByFetusId(String id) {
        Cursor cursor = queryAlbumByFetusId(id);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int autoId = cursor.getInt(cursor.getColumnIndex(DataManager.C_PH_ID));
            removePhotoById(autoId);
            cursor.moveToNext();
        }
        cursor.close();
        setAlbumDirty(true);
    }

    /**
     * Removes only rows whose pht_etc is the text '-1'. No files are touched, because these rows
     * are expected to have none.
     */
    public void deleteFillersInDB() {
        int count = db.delete(PHOTO_TABLE, C_PH_ETC + "='-1'", null);
        Log.d("1111", "delete filters count : " + count);
        setAlbumDirty(true);
    }

    /**
     * Both paths are read before the row is deleted, because afterwards they can't be looked up.
     * The lookups take the id alone, so a row of any fetus is removed.
     */
    public boolean removePhotoById(int autoId) {
        boolean ret = false;

        // A null path means no row has this id, so the method returns false without deleting
        // anything.
        String filePath = queryPhotoFilePath(autoId);
        if (filePath != null) {
            String thumbPath = queryPhotoThumbFilePath(autoId);

            int count = db.delete(PHOTO_TABLE, DataManager.C_PH_ID + " = " + autoId, null);
            Log.d("1111", "inner delete: " + count + "::::" + autoId);

            // Files are deleted only after the row delete succeeds, so a failed delete leaves the
            // row and its files in place.
            if (count > 0) {
                //paths[0] thumbnail , paths[1] file

                String[] paths = Utils.splitString(filePath);
                // A two-part result is treated as a multi-frame entry. The first part, the still
                // JPEG in the form addMultiFrameImage writes, is always deleted. The second part,
                // the video, is deleted only when it lies under PATH_RAW_DATA.
                if (paths != null && paths.length == 2) {
                    Log.d("1111", "paths[0] : " + paths[0]);
                    Log.d("1111", "paths[1] : " + paths[1]);

                    boolean rslt = Utils.deleteFile(paths[0]);
                    Log.d("1111", "multi frame - thumbNail delete rslt : " + paths[0] + " " + rslt);

                    if (paths[1].startsWith(Applications.PATH_RAW_DATA)) {
                        rslt = Utils.deleteFile(paths[1]);
                        Log.d("1111", "multi frame - movie delete rslt : " + paths[1] + " " + rslt);
                    }
                } else {
                    //del single image.
                    if (filePath != null && filePath.startsWith(Applications.PATH_RAW_DATA)) {
                        boolean rslt = Utils.deleteFile(filePath);
                        Log.d("1111", "single img delete rslt : " + filePath + " " + rslt);
                    }
                }

                // The thumbnail from pht_shortcut is deleted wherever it lies.
                if (thumbPath != null) {
                    boolean rslt = Utils.deleteFile(thumbPath);
                    Log.d("1111", "thumb delete rslt : " + thumbPath + " " + rslt);
                }

                setAlbumDirty(true);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the current fetus's real photos (those with a null pht_etc) in PH_SORTING_COLUMN
     * order, and keeps the app's main photo id valid. If the stored main id is among the rows, the
     * cursor is rewound and returned at once. Otherwise the main id becomes the first row's id and
     * the cursor comes back past its last row, so callers must reposition it. An empty result
     * leaves the main id unchanged. The result is null when the database is closed or the query
     * throws.
     */
    public Cursor queryAlbum() {
        String selections = "";
        // The leading " and " lets this text be appended directly to the "pht_etc is null" clause
        // below.
        selections = " and " + DataManager.C_PH_FETUSUID + "=?";

        int firstPhotoId = 0;
        Cursor c = null;
        try {
            if (db.isOpen()) {
                c = db.query(PHOTO_TABLE, null, DataManager.C_PH_ETC + " is null" + selections, new String[]{String.valueOf(application.getCurFetusUid())}, null, null, PH_SORTING_COLUMN);
                if (c.getCount() != 0) {
                    c.moveToFirst();

                    // firstPhotoId is taken from row 0, which under the sort order is the newest
                    // photo of the newest day.
                    for (int i = 0; i < c.getCount(); i++) {
                        if (i == 0)
                            firstPhotoId = c.getInt(c.getColumnIndex(DataManager.C_PH_ID));

                        if (c.getInt(c.getColumnIndex(DataManager.C_PH_ID)) == application.getMainPhotoId()) {
                            c.moveToFirst();
                            return c;
                        }
                        c.moveToNext();
                    }
                    application.setMainPhotoId(firstPhotoId);
                }
            }
        } catch (Exception e) {
            Log.d("1111", "queryAlbum!!!!!!!!!!!!!!!!" + e.toString());
            c = null;
        }
        return c;
    }

    /**
     * Collects every distinct file path that the data refers to: the path and thumbnail of each
     * non-filler photo, and diary pictures 0 and 1. Multi-frame paths come back in their stored
     * "image|video" form. The result is an empty list when the database is closed, and null when
     * the query throws.
     */
    public ArrayList<String> getAllPhotos() {
        ArrayList<String> photoPaths = new ArrayList<String>();
        Cursor c = null;

        // UNION already drops duplicates across the four parts, and the outer distinct also merges
        // any repeats inside a single part.
        String sql = "select distinct a from ( " +
                "select pht_path as a from photo where pht_etc is null and pht_path is not null " +
                "union " +
                "select pht_shortcut as a from photo where pht_etc is null and pht_path is not null " +
                "union " +
                "select dry_pic0 as a from diary where dry_pic0 is not null " +
                "union " +
                "select dry_pic1 as a from diary where dry_pic1 is not null )";

        try {
            if (db.isOpen()) {
                c = db.rawQuery(sql, null);
            }

            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    photoPaths.add(c.getString(0));
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.d("1111", "queryAlbum!!!!!!!!!!!!!!!!" + e.toString());
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return photoPaths;
    }

    /**
     * Returns every photo row of the current fetus, filler rows included, and adds
     * daily_photo_count: the number of rows sharing that row's pht_mark. For example, three rows
     * of one day each carry 3. The inner count and the equality join both skip rows whose mark is
     * null. The sort matches PH_SORTING_COLUMN.
     */
    public Cursor queryAlbumWithBlank() {
        //inner join ,

        String sql = "select t2.*, t1.daily_photo_count " +
                " from " +
                " ( select pht_mark, " +
                "          count(pht_mark) as daily_photo_count " +
                "  from photo " +
                "  where pht_fetus_uid= ? " +
                "  group by pht_mark ) t1, photo t2 where t2.pht_fetus_uid = ? and t1.pht_mark == t2.pht_mark order by pht_mark DESC, pht_etc ASC, pht_capturedate DESC";

        Log.d("padosori", sql);
        // String.valueOf turns a null uid into the text "null", which matches no fetus column
        // holding a real uid.
        String fetusUid = String.valueOf(application.getCurFetusUid());
        Cursor c = null;
        try {
            // The query is skipped, and null returned, while another thread holds the database
            // lock.
            if (db.isOpen() && !db.isDbLockedByOtherThreads()) {
                c = db.rawQuery(sql, new String[]{fetusUid, fetusUid});
            }
        } catch (Exception e) {
            Log.d("qa", "queryAlbumWithBlank~ exception");
            c = null;
        }
        return c;
    }

    /**
     * Returns every photo row of the given fetus, filler rows included, in no set order. The
     * result is null when the database handle throws IllegalStateException.
     */
    public Cursor queryAlbumByFetusId(String entityId) {
        String selections = DataManager.C_PH_FETUSUID + "=?";
        Log.d("1111", "selections : " + selections);
        Cursor c = null;
        try {
            c = db.query(PHOTO_TABLE, null, selections, new String[]{String.valueOf(entityId)}, null, null, null);
        } catch (IllegalStateException e) {
            ;
        }
        return c;
    }

    /**
     * Returns null when no row has the id. A non-null result may be the two-part "image|video"
     * form.
     */
    public String queryPhotoFilePath(int autoId) {
        String ret = null;
        // %d writes the id as a bare integer literal, so the selection needs no bound arguments.
        String selection = String.format("%s=%d", C_PH_ID, autoId);
        Cursor c = db.query(PHOTO_TABLE, null, selection, null, null, null, null);
        if (c != null) {
            if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                ret = c.getString(c.getColumnIndex(C_PH_PATH));
                c.close();
            }
        }
        return ret;
    }

    /**
     * Finds multi-frame rows whose video part is outside PATH_RAW_DATA, and removes each one whose
     * video file no longer exists, together with its image and thumbnail, through removePhotoById.
     * For example, a row "a.jpg|/x/y.mp4" with no file at /x/y.mp4 is removed. Rows with a video
     * under PATH_RAW_DATA are not checked.
     */
    public void checkVideoFileExistence() {
        String[] select = new String[]{C_PH_ID, C_PH_PATH};
        String where = "pht_path like '%.jpg|%' and pht_path not like '%.jpg|" + Applications.PATH_RAW_DATA + "%'";
        Log.d("1111", "where : " + where);

        Cursor c = null;
        try {
            c = db.query(PHOTO_TABLE, select, where, null, null, null, null);
        } catch (SQLException ex) {

        } catch (IllegalStateException ex) {
        }

        if (null != c) {
            if (c.getCount() == 0) {
                c.close();
                return;
            }

            c.moveToFirst();

            while (!c.isAfterLast()) {
                // Column 1 is pht_path, following the order of the select array above.
                String sPath = c.getString(1);

                String[] paths = Utils.splitString(sPath);
                File file = null;
                //影片
                file = new File(paths[1]);
                if (!file.exists()) {
                    int pID = c.getInt(0);
                    if (removePhotoById(pID)) {
                        Log.d("1111", "delete movie(" + paths[1] + ") from DB OK.");
                    } else {
                        Log.d("1111", "delete movie(" + paths[1] + ") from DB failed.");
                    }
                    // Set even when the removal fails, so readers reload in any case.
                    albumDirty = true;
                }
                c.moveToNext();
            }
            c.close();
        }
        return;
    }

    /**
     * Returns the pht_shortcut thumbnail path, or null when no row has the id.
     */
    public String queryPhotoThumbFilePath(int autoId) {
        String ret = null;
        String selection = String.format("%s=%d", C_PH_ID, autoId);
        Cursor c = db.query(PHOTO_TABLE, null, selection, null, null, null, null);
        if (c != null) {
            if (c.getCount() == 0)
                c.close();
            else {
                c.moveToFirst();
                ret = c.getString(c.getColumnIndex(C_PH_SHORTCUT));
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns one row per day mark of the current fetus, with the number of photos that day
     * (fillers included), the mark, and a capture date taken from one row of the group. The result
     * is null if the query throws.
     */
    public Cursor queryPhotosOutline() {
        Cursor cursor = null;
        try {
            db.setLockingEnabled(false);
            String selections = C_PH_FETUSUID + "=?";
            String columeArr[] = {"count(*)", C_PH_MARK, C_PH_CAPTURE_DATE};
            cursor = db.query(PHOTO_TABLE, columeArr, selections, new String[]{String.valueOf(application.getCurFetusUid())}, C_PH_MARK, null, PH_SORTING_COLUMN);
        } catch (Exception e) {
            ;
        }
        return cursor;
    }

    /**
     * Matches on fts_uid and rewrites the name, due date and etc columns. It returns true when at
     * least one row changed. estimateDate must be set, because it is formatted unconditionally.
     */
    public boolean update(FetusData status) {
        boolean ret = false;
        String option = DataManager.C_FT_UID + " = ?";
        ContentValues values = new ContentValues();
        values.put(DataManager.C_FT_UID, status.uid);
        values.put(DataManager.C_FT_NAME, status.name);
        values.put(DataManager.C_FT_EDD, dbDateFormat.format(status.estimateDate));
        values.put(DataManager.C_FT_ETC, status.etc);
        int count = db.update(FETUS_TABLE, values, option, new String[]{String.valueOf(status.uid)});
        ret = (count > 0);
        return ret;
    }

    /**
     * Walks the fetus rows in fts_cdate descending order and returns the uid at the zero-based
     * position fetusIdx. For example, with three rows, index 2 is the last one in that order. The
     * result is null for an index out of range, a negative index, an empty table or any exception.
     */
    public String getFetusUidByIdx(int fetusIdx) {
        String ret = null;
        Cursor c = null;
        try {
            db.setLockingEnabled(false);
            c = db.query(FETUS_TABLE, null, null, null, null, null, DataManager.C_FT_CDATE + " DESC");
            if (c == null) {

            } else if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                int index = 0;
                while (!c.isAfterLast()) {
                    if (index == fetusIdx) {
                        ret = c.getString(c.getColumnIndex(C_FT_UID));
                        c.close();
                        return ret;
                    }
                    c.moveToNext();
                    index++;
                }
                c.close();
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Uses status.uid when given. Otherwise the uid is the name followed by five random lower-case
     * letters or digits, so "baby" might become "baby4kq9z", and a null name yields a "null"
     * prefix. The result is the row id, or -1.
     */
    public long create(FetusData status) {
        ContentValues values = new ContentValues();
        Random rnd = new Random();
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < 5; j++) {
            if (rnd.nextBoolean()) {
                buf.append((char) (rnd.nextInt(26) + 97));
            } else {
                buf.append((rnd.nextInt(10)));
            }
        }
        String autoMadeUid = status.name + buf.toString();

        if (status.uid != null)
            values.put(DataManager.C_FT_UID, status.uid);
        else
            values.put(DataManager.C_FT_UID, autoMadeUid);

        values.put(DataManager.C_FT_NAME, status.name);
        values.put(DataManager.C_FT_ETC, status.etc);
        values.put(DataManager.C_FT_EDD, dbDateFormat.format(status.estimateDate));
        return insertTable(values, FETUS_TABLE);
    }

    /**
     * Returns every fetus row in fts_cdate descending order, the same order getFetusUidByIdx
     * counts in. It is null on IllegalStateException.
     */
    public Cursor readFetusInfo() {
        db.setLockingEnabled(false);
        Cursor cursor = null;
        try {
            cursor = db.query(FETUS_TABLE, null, null, null, null, null, DataManager.C_FT_CDATE + " DESC");
        } catch (IllegalStateException ex) {
        }
        return cursor;
    }

    /**
     * Removes only the fetus row. Photo and measurement rows of that fetus are left to
     * removePhotosByFetusId and deleteSr.
     */
    public void deleteFetusInfo(String uid) {
        String option = C_FT_UID + " = ?";
        try {
            db.delete(FETUS_TABLE, option, new String[]{String.valueOf(uid)});
        } catch (IllegalStateException e) {
            ;
        }
    }

    public void deleteFetusInfo() {
        try {
            db.delete(FETUS_TABLE, null, null);
        } catch (IllegalStateException e) {
            ;
        }
    }

    /**
     * Always inserts a new row, even when one already exists for the same date. The picture and
     * appointment columns stay null.
     */
    public long create(DiaryData status) {
        ContentValues values = new ContentValues();
        values.put(DataManager.C_DR_DATE, status.sdate);
        values.put(DataManager.C_DR_MEMO, status.memo);
        values.put(DataManager.C_DR_ETC, status.etc);
        values.put(DataManager.C_DR_WEIGHT, status.weight);
        values.put(DataManager.C_DR_LBP, status.lbp);
        values.put(DataManager.C_DR_HBP, status.hbp);
        return insertTable(values, DIARY_TABLE);
    }

    /**
     * Both bounds are exclusive, and dry_date is compared as text, so sd and ed must use the same
     * text layout as the stored dates. The result is null on any exception.
     */
    public Cursor queryCalendar(String sd, String ed) {
        Cursor c = null;
        try {
            String selection = String.format("%s>? AND %s<?", C_DR_DATE, C_DR_DATE);
            c = db.query(DataManager.DIARY_TABLE, null, selection, new String[]{String.valueOf(sd), String.valueOf(ed)}, null, null, DataManager.C_DR_DATE + " ASC");
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * Returns the diary rows whose dry_date equals sdate exactly as text.
     */
    public Cursor findDate(String sdate) {
        String pick = String.format("%s=?", C_DR_DATE);
        Cursor c = null;
        try {
            c = db.query(DIARY_TABLE, null, pick, new String[]{String.valueOf(sdate)}, null, null, C_DR_DATE + " DESC");
        } catch (IllegalStateException e) {

        }
        return c;
    }

    /**
     * Marks every diary row of that date as having an appointment. When no row exists, it inserts
     * a row whose text fields are empty strings, which deleteAlarmFromDiary's emptiness test can
     * later match. It returns false only when that insert fails.
     */
    public boolean addAlarmToDiary(String date) {
        boolean ret = true;
        String option = C_DR_DATE + " = ?";
        ContentValues values = new ContentValues();
        values.put(C_DR_APPOINT, 1);
        int count = db.update(DataManager.DIARY_TABLE, values, option, new String[]{String.valueOf(date)});
        Log.d("1111", "update alarm in db : " + count);
        if (count <= 0) {
            ContentValues values2 = new ContentValues();
            values2.put(C_DR_DATE, date);
            values2.put(C_DR_APPOINT, 1);
            values2.put(C_DR_ETC, "");
            values2.put(C_DR_MEMO, "");
            values2.put(C_DR_WEIGHT, "");
            values2.put(C_DR_LBP, "");
            values2.put(C_DR_HBP, "");
            long res = insertTable(values2, DataManager.DIARY_TABLE);
            if (res == -1) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * If a row of that date has no memo and no pictures (null and empty both count as empty),
     * every row with that date is deleted. Otherwise only the appointment flag is cleared on the
     * rows of that date. It returns true when some row was deleted or updated, and false on a
     * query error or when nothing matched.
     */
    public boolean deleteAlarmFromDiary(String date) {
        String[] select = new String[]{C_DR_ID};
        String[] whereArgs = new String[]{String.valueOf(date)};
        String where = C_DR_DATE + " = ?" +
                " and length(ifnull(dry_memo,'')) = 0" +
                " and length(ifnull(dry_pic0,'')) = 0" +
                " and length(ifnull(dry_pic1,'')) = 0" +
                " and length(ifnull(dry_pic2,'')) = 0";

        Cursor c = null;
        int count = 0;
        try {
            c = db.query(DIARY_TABLE, select, where, whereArgs, null, null, null);
        } catch (SQLException e) {
            Log.d("1111", "padosori!!!! : SQLException1");
            if (c != null) c.close();
            return false;
        } catch (IllegalStateException e) {
            Log.d("1111", "padosori!!!! : IllegalStateException1");
            if (c != null) c.close();
            return false;
        }

        if (c.getCount() > 0) {
            Log.d("1111", "cursor.getCount()>0 -> delete");
            where = C_DR_DATE + " = ?";
            try {
                count = db.delete(DIARY_TABLE, where, whereArgs);
            } catch (SQLException e) {
                Log.d("1111", "padosori!!!! : SQLException2");
                c.close();
                return false;
            } catch (IllegalStateException e) {
                Log.d("1111", "padosori!!!! : IllegalStateException2");
                c.close();
                return false;
            }
        } else {
            Log.d("1111", "-> update");
            where = C_DR_DATE + " = ?";
            ContentValues values = new ContentValues();
            values.put(C_DR_APPOINT, 0);
            try {
                count = db.update(DIARY_TABLE, values, where, whereArgs);
            } catch (SQLException e) {
                Log.d("1111", "padosori!!!! : SQLException2");
                c.close();
                return false;
            } catch (IllegalStateException e) {
                Log.d("1111", "padosori!!!! : IllegalStateException2");
                c.close();
                return false;
            }
        }

        c.close();
        return count > 0;
    }

    /**
     * Rewrites only memo, pic0 and pic1 of the row with that _id. Weight, blood pressure and pic2
     * keep their values. An exception leaves the count at -1, which is reported as false.
     */
    public boolean updateDiaryData(int autoId, DiaryData status) {
        Log.d("1111", "updateDiaryData");
        boolean ret = false;
        String option = C_DR_ID + " = " + autoId;
        ContentValues values = new ContentValues();
        values.put(DataManager.C_DR_MEMO, status.memo);
        values.put(DataManager.C_DR_PIC0, status.pic0);
        values.put(DataManager.C_DR_PIC1, status.pic1);
        int count = -1;
        try {
            count = db.update(DIARY_TABLE, values, option, null);
        } catch (Exception e) {
            Log.d("1111", e.toString());
        }
        Log.d("1111", "updateDiaryData:" + count + ":id" + autoId);
        ret = (count > 0);
        return ret;
    }

    /**
     * Clears every diary row. Exceptions are swallowed.
     */
    public void deleteDiary() {
        try {
            int count = db.delete(DataManager.DIARY_TABLE, null, null);
            Log.d("1111", "[]diary delete:" + count);
        } catch (SQLException e) {

        } catch (IllegalStateException e) {
            ;
        }
    }

    public void deleteDiary(int uid) {
        try {
            db.delete(DataManager.DIARY_TABLE, "_id=" + uid, null);
        } catch (SQLException e) {

        } catch (IllegalStateException e) {
            ;
        }
    }

    /**
     * Returns all diary rows, newest date first, or null on error.
     */
    public Cursor queryDiary() {
        Cursor c = null;
        try {
            c = db.query(DataManager.DIARY_TABLE, null, null, null, null, null, C_DR_DATE + " DESC ");
        } catch (SQLException e) {

        } catch (IllegalStateException e) {
            ;
        }
        return c;
    }

    public Cursor queryDiary(int uid) {
        Cursor c = null;
        try {
            c = db.query(DataManager.DIARY_TABLE, null, "_id=" + uid, null, null, null, C_DR_DATE + " DESC ");
        } catch (SQLException e) {

        } catch (IllegalStateException e) {
            ;
        }
        return c;
    }

    /**
     * Returns every diary row, newest date first, or null on SQLException or
     * IllegalStateException.
     */
    public Cursor readDiary(String fetusUid) {
        Cursor cursor = null;
        try {
            cursor = db.query(DIARY_TABLE, null, null, null, null, null, C_DR_DATE + " DESC");
        } catch (SQLException e) {
        } catch (IllegalStateException e) {
            ;
        }
        return cursor;
    }

    /**
     * Keeps one value per fetus id, fetus index, item and calendar day. If an existing row for the
     * same fetus, index and item was created on the same yyyy-MM-dd day, only its value is
     * overwritten and its _id is returned. For example, a second HC reading on one day replaces
     * the first. Otherwise a new row is inserted, and its row id or -1 is returned.
     */
    public long create(SrData status) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The candidate rows arrive oldest first, so on a day with more than one match, the
        // earliest row is the one that gets updated.
        Cursor c = application.getDataManager().querySr(status.fetusId, status.fetusIdx, status.itemType);
        Date date = status.createDate;
        String curDate = dateFormat.format(date);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String stringdate = c.getString(c.getColumnIndex(DataManager.C_SR_CREATEDATE));
                    int autoId = c.getInt(c.getColumnIndex("_id"));
                    Date storedDate = Utils.timestampToDate(stringdate);
                    String storedDay = dateFormat.format(storedDate);

                    if (storedDay.equalsIgnoreCase(curDate)) {
                        update(autoId, status.itemStrValue);
                        c.close();
                        return autoId;
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(DataManager.C_SR_FETUSID, status.fetusId);
        values.put(DataManager.C_SR_FETUSIDX, status.fetusIdx);
        values.put(DataManager.C_SR_CREATEDATE, dbDateFormat.format(status.createDate));
        values.put(DataManager.C_SR_VALUE, status.itemStrValue);
        values.put(DataManager.C_SR_ITEM, status.itemType);
        values.put(DataManager.C_SR_UNIT, status.itemUnit);
        return insertTable(values, SR_TABLE);
    }

    /**
     * Inserts 21 fixed measurement rows for fetus id 'first': HC, FL and EFW for indexes 2 to 4 on
     * one day, and for indexes 1 to 4 on a later day. execSQL errors are not caught.
     */
    public void addTestSrData() {
        String sql;
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '2', '2013-09-07 17:38:35', 'HC', '4', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '2', '2013-09-07 17:38:35', 'FL', '4', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '2', '2013-09-07 17:38:35', 'EFW', '60', 'g')";
        db.execSQL(sql);

        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '3', '2013-09-07 17:38:35', 'HC', '5', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '3', '2013-09-07 17:38:35', 'FL', '3', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '3', '2013-09-07 17:38:35', 'EFW', '80', 'g')";
        db.execSQL(sql);

        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '4', '2013-09-07 17:38:35', 'HC', '6', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '4', '2013-09-07 17:38:35', 'FL', '2', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '4', '2013-09-07 17:38:35', 'EFW', '70', 'g')";
        db.execSQL(sql);

        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '1', '2013-09-09 17:38:35', 'HC', '5', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '1', '2013-09-09 17:38:35', 'FL', '2', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '1', '2013-09-09 17:38:35', 'EFW', '60', 'g')";
        db.execSQL(sql);

        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '2', '2013-09-09 17:38:35', 'HC', '5', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '2', '2013-09-09 17:38:35', 'FL', '5', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '2', '2013-09-09 17:38:35', 'EFW', '70', 'g')";
        db.execSQL(sql);

        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '3', '2013-09-09 17:38:35', 'HC', '6', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '3', '2013-09-09 17:38:35', 'FL', '4', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '3', '2013-09-09 17:38:35', 'EFW', '90', 'g')";
        db.execSQL(sql);

        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '4', '2013-09-09 17:38:35', 'HC', '7', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '4', '2013-09-09 17:38:35', 'FL', '3', 'cm')";
        db.execSQL(sql);
        sql = "insert into sr(sr_fetus_id, sr_fetus_idx, sr_create_date, sr_item, sr_value, sr_unit) values " +
                "('first', '4', '2013-09-09 17:38:35', 'EFW', '80', 'g')";
        db.execSQL(sql);
    }

    /**
     * All three querySr overloads return rows in ascending create-date order and let database
     * exceptions propagate.
     */
    public Cursor querySr(String fetusId) {
        return db.query(SR_TABLE, null, C_SR_FETUSID + "=?", new String[]{String.valueOf(fetusId)}, null, null, C_SR_CREATEDATE + " ASC");
    }

    public Cursor querySr(String fetusId, String fetusIdx) {
        String cond = C_SR_FETUSID + "=? AND " + C_SR_FETUSIDX + "=?";
        return db.query(SR_TABLE, null, cond, new String[]{String.valueOf(fetusId), String.valueOf(fetusIdx)}, null, null, C_SR_CREATEDATE + " ASC");
    }

    public Cursor querySr(String fetusId, String fetusIdx, String item) {
        String cond = C_SR_FETUSID + "=? AND " + C_SR_FETUSIDX + "=? AND " + C_SR_ITEM + "=?";
        Log.d("1111", "query:" + cond);
        return db.query(SR_TABLE, null, cond, new String[]{String.valueOf(fetusId), String.valueOf(fetusIdx), String.valueOf(item)}, null, null, C_SR_CREATEDATE + " ASC");
    }

    /**
     * Returns how many distinct fetus indexes have rows for this fetus. For example, indexes 1, 2
     * and 2 give 2, and no rows give 0.
     */
    public int getTwins(String fetusId) {
        String query = "select count(distinct " + C_SR_FETUSIDX + ") as A from " + SR_TABLE + " where " + C_SR_FETUSID + "=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fetusId)});
        int numOfTwins = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            numOfTwins = cursor.getInt(0);
        }
        cursor.close();
        return numOfTwins;
    }

    /**
     * Runs the same selection and ordering as querySr(fetusId, fetusIdx).
     */
    public Cursor querySr2(String fetusId, String fetusIdx) {
        String cond = C_SR_FETUSID + "=? AND " + C_SR_FETUSIDX + "=?";
        Log.d("1111", "query:" + cond);
        return db.query(SR_TABLE, null, cond, new String[]{String.valueOf(fetusId), String.valueOf(fetusIdx)}, null, null, C_SR_CREATEDATE + " ASC");
    }

    /**
     * Empties the whole measurement table. The overloads below limit the delete to one fetus id or
     * to one row _id.
     */
    public void deleteSr() {
        db.delete(SR_TABLE, null, null);
    }

    public void deleteSr(String fetusId) {
        db.delete(SR_TABLE, C_SR_FETUSID + "=?", new String[]{String.valueOf(fetusId)});
    }

    public void deleteSr(int uid) {
        db.delete(SR_TABLE, "_id=" + uid, null);
    }

    /**
     * Changes only the value column of one measurement row. It returns true when the row exists.
     */
    public boolean update(long autoId, String value) {
        boolean ret = false;
        String option = C_SR_ID + " = " + autoId;
        ContentValues values = new ContentValues();
        if (value != null) values.put(DataManager.C_SR_VALUE, value);
        int count = db.update(SR_TABLE, values, option, null);
        ret = (count > 0);
        return ret;
    }

    /**
     * Rewrites every measurement column of the row with that _id from status. It returns true when
     * the row exists.
     */
    public boolean update(long autoId, SrData status) {
        boolean ret = false;
        String option = C_SR_ID + " = " + autoId;
        ContentValues values = new ContentValues();
        values.put(DataManager.C_SR_FETUSID, status.fetusId);
        values.put(DataManager.C_SR_FETUSIDX, status.fetusIdx);
        values.put(DataManager.C_SR_CREATEDATE, dbDateFormat.format(status.createDate));
        values.put(DataManager.C_SR_VALUE, status.itemStrValue);
        values.put(DataManager.C_SR_ITEM, status.itemType);
        values.put(DataManager.C_SR_UNIT, status.itemUnit);
        int count = db.update(SR_TABLE, values, option, null);
        ret = (count > 0);
        return ret;
    }

    /**
     * Inserts the alarm with its set date and the current time as creation date, then writes its
     * notifications. The result is the new alarm id, or -1 if either step fails.
     */
    public long create(AlarmData status) {
        long alarmId = -1;
        ContentValues values = new ContentValues();
        values.put(C_AL_SETDATE, dbDateFormat.format(status.alarmDate));
        values.put(C_AL_CREATEDATE, dbDateFormat.format(Calendar.getInstance().getTime()));
        alarmId = insertTable(values, ALARM_TABLE);
        if (alarmId == -1) {
            alarmId = -1;
        } else if (!create(alarmId, status.notiData)) {
            alarmId = -1;
        }
        return alarmId;
    }

    /**
     * Replaces an alarm's notification rows: existing rows for the id are deleted, then one row is
     * inserted per NotiData. It stops at the first failed insert and returns false. An id of -1
     * returns false at once. A null or empty set returns true without deleting the existing rows.
     */
    public boolean create(long alarmId, HashSet<NotiData> notiSet) {
        boolean ret = false;
        if (alarmId == -1) {
            return ret;
        }
        if (notiSet == null || notiSet.size() == 0) {
            return true;
        }
        ContentValues values = new ContentValues();
        Iterator<NotiData> iter = notiSet.iterator();

        int count = db.delete(ALARM_NOTI_TABLE, C_AL_FRN_ID + "=" + alarmId, null);
        Log.d("1111", "delete ALARM_NOTI_TABLE:" + alarmId + ":" + count);

        long rowId = -1;
        while (iter.hasNext()) {
            NotiData noti = iter.next();
            // The same ContentValues object is reused, so it is cleared each pass to keep one
            // notification's fields out of the next row.
            values.clear();
            values.put(DataManager.C_AL_FRN_ID, alarmId);
            values.put(C_NOTI_OPTION, noti.notiOption);
            values.put(C_NOTI_DATE, dbDateFormat.format(noti.notiDate));
            values.put(C_NOTI_VIBRATE, noti.notiVibrate);
            values.put(C_NOTI_SOUND, noti.notiSound);
            values.put(C_NOTI_CREATEDATE, dbDateFormat.format(Calendar.getInstance().getTime()));
            rowId = insertTable(values, ALARM_NOTI_TABLE);
            if (rowId == -1) {
                break;
            }
        }
        if (rowId != -1) {
            ret = true;
        }
        return ret;
    }

    public Cursor queryAlarm() {
        return db.query(ALARM_TABLE, null, null, null, null, null, C_AL_SETDATE + " ASC");
    }

    /**
     * Puts upcoming alarms first: the first sort key is 0 for set dates after now and 1 for those
     * already past. Within each group, the alarm closest to now comes first, and the set date
     * breaks ties. For example, at 10:00, alarms at 11:00, 13:00 and 09:30 come back in that
     * order. 'localtime' is used because set dates are written in local time.
     */
    public Cursor queryAlarmActiveFirst() {
        String sql = "select * " +
                "from alarm " +
                "order by (strftime('%s',datetime('now','localtime')) > strftime('%s',alarm_set_date)), abs(strftime('%s',datetime('now', 'localtime')) - strftime('%s',alarm_set_date)), alarm_set_date";
        return db.rawQuery(sql, null);
    }

    public Cursor queryAllAlarmNoti() {
        return db.query(ALARM_NOTI_TABLE, null, null, null, null, null, null);
    }

    /**
     * Returns the notifications whose noti_date lies after the current local time.
     */
    public Cursor queryActiveAlarmNoti() {
        return db.query(ALARM_NOTI_TABLE, null, "strftime('%s',datetime('now','localtime')) < strftime('%s',noti_date)", null, null, null, null);
    }

    /**
     * Returns at most one alarm row: the one with this _id.
     */
    public Cursor queryAlarm(int alarmId) {
        String sql = "select * from " + ALARM_TABLE + " where _id='" + alarmId + "' order by " + C_AL_SETDATE + " limit 1";
        return db.rawQuery(sql, null);
    }

    /**
     * Returns one alarm's notification rows ordered by their option value.
     */
    public Cursor queryAlarmNoti(int alarmId) {
        return db.query(ALARM_NOTI_TABLE, null, C_AL_FRN_ID + "='" + alarmId + "'", null, null, null, C_NOTI_OPTION + " ASC");
    }

    /**
     * Empties both alarm tables together, so no notification is left without its alarm.
     */
    public void deleteAlarm() {
        db.delete(ALARM_TABLE, null, null);
        db.delete(ALARM_NOTI_TABLE, null, null);
    }

    /**
     * Deletes the alarm row and then its notification rows. Each count is logged.
     */
    public void deleteAlarm(int alarmId) {
        int count = db.delete(ALARM_TABLE, C_AL_ID + "=" + alarmId, null);
        Log.d("1111", "delete ALARM_TABLE:" + alarmId + ":" + count);

        count = db.delete(ALARM_NOTI_TABLE, C_AL_FRN_ID + "=" + alarmId, null);
        Log.d("1111", "delete ALARM_NOTI_TABLE:" + alarmId + ":" + count);
    }

    /**
     * Rewrites the set date, clears the alarm's notifications, and recreates them from
     * status.notiData. It returns true only when the alarm row existed and every notification was
     * written. The delete here is needed for an empty set, because create(long, HashSet) returns
     * early on an empty set and leaves the old rows in place.
     */
    public boolean update(AlarmData status) {
        boolean ret = false;
        String option = C_AL_ID + " = '" + status.alarmId + "'";
        ContentValues values = new ContentValues();
        values.put(C_AL_SETDATE, dbDateFormat.format(status.alarmDate));
        int count = db.update(ALARM_TABLE, values, option, null);
        Log.d("1111", "update alarm in db : " + count);

        int deleted = db.delete(ALARM_NOTI_TABLE, C_AL_FRN_ID + "=" + status.alarmId, null);
        Log.d("1111", "delete ALARM_NOTI_TABLE:" + status.alarmId + ":" + deleted);

        ret = create(status.alarmId, status.notiData);
        ret &= (count > 0);
        return ret;
    }

    /**
     * Opens photo.db with the outer class's context. Raising DB_VERSION makes the platform call
     * onUpgrade on the next open, and onUpgrade wipes all data.
     */
    private class DbHelper extends SQLiteOpenHelper {
        public static final int DB_VERSION = 9;

        public DbHelper() {
            super(context, DB_NAME, null, DB_VERSION);
            Log.d("1111", "New DBHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                Log.d("1111", "onCreate(SQLiteDatabase db)");
                String sql = String.format("create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s DATE, %s TEXT, %s TEXT ,%s TEXT, %s TEXT, %s TEXT, %s DATE)"
                        , PHOTO_TABLE, C_PH_ID, C_PH_UID, C_PH_TYPE, C_PH_MARK, C_PH_DATE, C_PH_COMMENT, C_PH_PATH, C_PH_ETC, C_PH_SHORTCUT, C_PH_FETUSUID, C_PH_CAPTURE_DATE);
                Log.d("1111", "photo create sql: " + sql);
                db.execSQL(sql);

                String sql2 = String.format("create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT , %s DATE, %s DATE, %s DATE, %s TEXT)"
                        , FETUS_TABLE, C_FT_ID, C_FT_UID, C_FT_NAME, C_FT_EDD, C_FT_CDATE, C_FT_UPDATE, C_FT_ETC);
                Log.d("1111", "fetus create sql : " + sql2);
                db.execSQL(sql2);

                String sql3 = String.format("create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s LONG, %s INTEGER, %s TEXT)"
                        , DIARY_TABLE, C_DR_ID, C_DR_DATE, C_DR_WEIGHT, C_DR_LBP, C_DR_HBP, C_DR_MEMO, C_DR_PIC0, C_DR_PIC1, C_DR_PIC2, C_DR_APPOINT, C_DR_STATUS, C_DR_ETC);
                Log.d("1111", "diary create sql : " + sql3);
                db.execSQL(sql3);

                String sql4 = String.format("create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)"
                        , SR_TABLE, C_SR_ID, C_SR_FETUSID, C_SR_FETUSIDX, C_SR_CREATEDATE, C_SR_RCVDATE, C_SR_ITEM, C_SR_VALUE, C_SR_UNIT, C_SR_ETC);
                Log.d("1111", "sr create sql: " + sql4);
                try {
                    db.execSQL(sql4);
                } catch (Exception e) {
                    Log.d("1111", "sql4::Failed::" + sql4);
                }

                String sql5 = String.format("create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s DATE, %s DATE, %s DATE, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT)"
                        , ALARM_TABLE, C_AL_ID, C_AL_CREATEDATE, C_AL_SETDATE, C_AL_TRIGGERDATE, C_AL_OPTION, C_AL_STATE, C_AL_MSG, C_AL_ETC);
                Log.d("1111", "alarm create sql: " + sql5);
                try {
                    db.execSQL(sql5);
                } catch (Exception e) {
                    Log.d("1111", "sql5::Failed::" + sql5);
                }

                String sql6 = String.format("create table %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s DATE, %s INTEGER, %s TEXT, %s DATE)"
                        , ALARM_NOTI_TABLE, C_NOTI_ID, C_AL_FRN_ID, C_NOTI_OPTION, C_NOTI_DATE, C_NOTI_VIBRATE, C_NOTI_SOUND, C_NOTI_CREATEDATE);
                Log.d("1111", "alarm_noti create sql: " + sql6);
                try {
                    db.execSQL(sql6);
                } catch (Exception e) {
                    Log.d("1111", "sql6::Failed::" + sql6);
                }

                // After each insert, the trigger sets the new row's pht_mark to its capture date
                // as an eight-digit yyyymmdd value; a null capture date leaves the mark null. The
                // album sort and the day grouping all key on this column.
                String insert_trigger = "CREATE TRIGGER t_photo_insert03 AFTER INSERT ON photo BEGIN UPDATE photo SET pht_mark=strftime('%Y%m%d',NEW.pht_capturedate) where _id = NEW._id; END";
                Log.d("1111", "trigger : " + insert_trigger);
                db.execSQL(insert_trigger);

            } catch (SQLException e) {
                Log.d("1111", "!!!!!!!!!!!!!!!!!!!!!!!!!!" + e.toString());
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + PHOTO_TABLE);
            db.execSQL("drop table if exists " + DIARY_TABLE);
            db.execSQL("drop table if exists " + FETUS_TABLE);
            db.execSQL("drop table if exists " + SR_TABLE);
            db.execSQL("drop table if exists " + ALARM_TABLE);
            db.execSQL("drop table if exists " + ALARM_NOTI_TABLE);
            onCreate(db);
        }

    }
}
