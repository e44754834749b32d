/*
 * Restores the app's database, photos and related settings from a backup made of two files: a
 * serialized BackupProtocol header and a data file that holds every file's bytes back to back.
 * restore() runs the stages in a fixed order: check the files and free space, load and check the
 * header, delete the current data, then copy each file out of the data stream to the path its
 * header names and re-register alarms. The header loaded in the second stage is kept in
 * mBackupProtocol, and the running byte counts are kept in the size fields; the copy stage reads
 * both. Callers follow progress and errors through BackupImportFeedBack, and cancel() stops the
 * work at the next check.
 */
package com.solrevio.dicomservice;

import android.database.Cursor;
import android.util.Log;

import com.solrevio.sonic.AlarmActivity;
import com.solrevio.sonic.Applications;
import com.solrevio.sonic.R;
import com.solrevio.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BackupImport {
	/**
	 * The ERR_ values double as indexes into ERROR_MESSAGE, so the two must stay in the same
	 * order.
	 */
	public static final int ERR_FREE_SPACE = 0; // 잔여용량 부족 등으로 복구 실패
    public static final int ERR_OPEN_BACKUP_FILE = 1; // 백업파일이 손상되었거나, 존재하지 않습니다.
    public static final int ERR_IO_SYSTEM = 2; // 시스템 문제등 기타 오류로 복구 실패
    public static final int ERR_SERIALIZE = 3; // 백업파일 파싱 오류
    /**
     * Filled once when the class is initialized, so Applications.getInstance() must already return
     * a live instance the first time BackupImport is used.
     */
    public static final String[] ERROR_MESSAGE = {
    	Applications.getInstance().getResources().getString(R.string.import_err_free_space),
        Applications.getInstance().getResources().getString(R.string.import_err_open_backup_file),
        Applications.getInstance().getResources().getString(R.string.import_err_io_system),
        Applications.getInstance().getResources().getString(R.string.import_err_serialize)
    };
	private static final String restoreHeaderFilePath = Applications.PATH_RESTORE + "backupHeader.dat"; // 복구헤더파일 경로.
	private static final String restoreDataFilePath = Applications.PATH_RESTORE + "backupData.dat"; // 백업데이타파일 경로.

	
	private BackupProtocol mBackupProtocol = null;
	
	/**
	 * Every stage reports through these callbacks; error() gets an ERR_ code with its matching
	 * message, and finished() is called only after the copy stage succeeds.
	 */
	public interface BackupImportFeedBack {
		public void setTitle(String title);
    	public void setMessage(String message);
        public void progress(int current, int max);
        public void error(int errorcode, String errorMessage);
        public void finished();
	}
	
	BackupImportFeedBack event = null; 
	
	/**
	 * Sum of the contentSizeInBytes of the database entry and of every photo entry;
	 * loadRestoreFile sets it, and it is the maximum passed to progress().
	 */
	private int mTotalBackupSizeInBytes = 0;
	/**
	 * Counts bytes copied across all files, not per file, so progress keeps rising from the
	 * database through the photos.
	 */
	private int mCurrentBackupSizeInBytes = 0;
	/**
	 * Checked between the stages of restore() and after every chunk in the copy loop; setting it
	 * never undoes work already done.
	 */
	private boolean isEmergencyStop = false;	
	
	public BackupImport(BackupImportFeedBack event) {
		mBackupProtocol = new BackupProtocol();
		this.event = event;
	}
	
	public void cancel() {
		isEmergencyStop = true;
	}
	
	/*
	 * 복구
	 * backupHeader.dat, backupData.dat 2개 파일을 읽어들여서
	 * 데이터베이스 및 사진을 복구한다. 오류 발생시 false 반환.
	 *   
	 */
	public boolean restore() {
		boolean ret = true;
		
		// 복구파일 확인
		event.setTitle(Applications.getInstance().getResources().getString(R.string.import_collect_info));
		File recoveryHeader = new File(restoreHeaderFilePath);
		// 백업파일이 없음.
		if( !recoveryHeader.exists() ) {
			// With no header there is no backup to restore, and that counts as success rather than
			// an error.
			return true;
		}
		
		File recoveryData = new File(restoreDataFilePath);
		// 백업헤더파일만 존재함. 무시할 수 있음.
		if( !recoveryData.exists() ) {
			return true;
		}
		
		// 잔여용량 부족 여부 확인. 복구대상 용량 + 최소비상저장공간 용량보다 작으면 에러처리.
		long requirement = recoveryData.length() + 31457280L;
		// This check runs before anything is deleted, so a lack of space leaves the current data
		// untouched; the space needed is the data file's length plus a fixed reserve.
		if(Applications.getInstance().getExtFreespace() < requirement) {
			Log.d("restore", "restore() storage error : free space : " + Applications.getInstance().getExtFreespace());
			Log.d("restore", "data file size : " + recoveryData.length());			
			event.error(ERR_FREE_SPACE, ERROR_MESSAGE[ERR_FREE_SPACE]);
			return false;
		}
		
		// 2. DB, Photo 정보를 가져온다.
		event.setTitle(Applications.getInstance().getResources().getString(R.string.import_analyze_backup_files));
		// Each stage checks the stop flag first; a cancelled restore returns false without calling
		// error().
		if(!isEmergencyStop) {
			if(!loadRestoreFile()) {
				return false;
			}
		} else {
			return false;
		}
		
		// 3. 현재 데이터를 삭제한다.
		event.setTitle(Applications.getInstance().getResources().getString(R.string.import_delete_current_files));
		// Stage 3 is reached only after the header has loaded and passed its path checks, so a bad
		// header never wipes the current data.
		if(!isEmergencyStop) {
			if(!removeCurrentInfo()) {
				return false;
			}
		}
		else {
			return false;
		}

		// 4. 데이터파일에서 복구대상 파일들을 분석하고 복원한다.
		event.setTitle(Applications.getInstance().getResources().getString(R.string.import_restore_backup_files));
		if(!isEmergencyStop) {
			ret = parsingRestoreDatafile();			
			if (ret) event.finished();
		} else {
			return false;
		}
		
		return ret;
	}
	
	/*
	 * 백업 파일을 로드한다. 
	 */
	private boolean loadRestoreFile() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		mTotalBackupSizeInBytes = 0;
		mCurrentBackupSizeInBytes = 0;
		
        event.setMessage(Applications.getInstance().getResources().getString(R.string.import_backup_file_analyzing));
        
        try {
            fis = new FileInputStream(restoreHeaderFilePath);
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
            event.error(ERR_OPEN_BACKUP_FILE, ERROR_MESSAGE[ERR_OPEN_BACKUP_FILE]);
            event.setMessage(Applications.getInstance().getResources().getString(R.string.import_guide));
            return false;
        } 
         
        try {
        	// The ObjectInputStream constructor reads the stream header at once, which is why a
        	// damaged header file fails here with StreamCorruptedException.
        	ois = new ObjectInputStream(fis) {
        		// The header is read back only as the classes that BackupExport writes into it.
        		@Override
        		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        			// A class outside this list is rejected with InvalidClassException, which is
        			// an IOException, so it reaches the last readObject catch below and is
        			// reported as ERR_IO_SYSTEM rather than ERR_SERIALIZE.
        			if (!desc.getName().equals(BackupProtocol.class.getName())
        					&& !desc.getName().equals(BackupProtocol.BackupFileHeader.class.getName())
        					&& !desc.getName().equals(ArrayList.class.getName())) {
        				throw new InvalidClassException(desc.getName(), "not a backup header class");
        			}
        			return super.resolveClass(desc);
        		}
        	};
        } catch (StreamCorruptedException e) {
        	e.printStackTrace();
    		if( fis != null ) try {fis.close();} catch (IOException e1) {e1.printStackTrace();}
        	event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
        	return false;
		} catch (IOException e) {
			e.printStackTrace();
    		if( fis != null ) try {fis.close();} catch (IOException e1) {e1.printStackTrace();}        	
        	event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
			return false;
        }
        
        Object object = null;
        try {
        	object = ois.readObject();
        } catch (OptionalDataException e) {
    		e.printStackTrace();             	
    		try { 
    			if( fis != null ) fis.close();
    			if( ois != null ) ois.close();
    		} catch (IOException e1) { e1.printStackTrace();}
            event.error(ERR_SERIALIZE, ERROR_MESSAGE[ERR_SERIALIZE]);
            return false;
		} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    		try { 
    			if( fis != null ) fis.close();
    			if( ois != null ) ois.close();
    		} catch (IOException e1) { e1.printStackTrace();}
            event.error(ERR_SERIALIZE, ERROR_MESSAGE[ERR_SERIALIZE]);
            return false;
		} catch (IOException e) {
    		e.printStackTrace();
    		try { 
    			if( fis != null ) fis.close();
    			if( ois != null ) ois.close();
    		} catch (IOException e1) { e1.printStackTrace();}
            event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
            return false;
        }

        // Both streams are closed before the object is inspected, and a failure to close counts as
        // an error even though the object was already read.
        try {
    		if( fis != null ) fis.close();
    		if( ois != null ) ois.close();
        } catch (IOException e1) { 
        	e1.printStackTrace();
        	event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
			return false;
        }
            
        if (object != null && object instanceof BackupProtocol) {	
        	BackupProtocol restoreBackupProtocol = (BackupProtocol)object;
        	// Every file goes back to the path its header names, so a header is taken only when
        	// each path lies in a folder that a backup holds.
        	boolean inRestoreFolders = isRestorePath(restoreBackupProtocol.db);
        	// One entry outside the folders fails the whole header, and nothing is copied into
        	// mBackupProtocol until every path has passed.
        	for (BackupProtocol.BackupFileHeader value : restoreBackupProtocol.photos) {
        		inRestoreFolders = inRestoreFolders && isRestorePath(value);
        	}
        	if (!inRestoreFolders) {
        		event.error(ERR_SERIALIZE, ERROR_MESSAGE[ERR_SERIALIZE]);
        		return false;
        	}
        	mBackupProtocol.db = restoreBackupProtocol.db;
        	mBackupProtocol.photos = restoreBackupProtocol.photos;
            // Example: a database of 1000 bytes and photos of 2000 and 3000 bytes give a total of
            // 6000.
            mTotalBackupSizeInBytes = mBackupProtocol.db.contentSizeInBytes;
            for (BackupProtocol.BackupFileHeader value : restoreBackupProtocol.photos) {
                mTotalBackupSizeInBytes = mTotalBackupSizeInBytes + value.contentSizeInBytes;
            }
            mBackupProtocol.mainFetusIndex = restoreBackupProtocol.mainFetusIndex;
            mBackupProtocol.mainPhotoId = restoreBackupProtocol.mainPhotoId;
            mBackupProtocol.hospitalName = restoreBackupProtocol.hospitalName;
        } else {
            event.error(ERR_SERIALIZE, ERROR_MESSAGE[ERR_SERIALIZE]);
            return false;
        }

        event.setMessage(Applications.getInstance().getResources().getString(R.string.import_backup_file_analyzed));
        return true;
	}
	
	/*
	 * True when the file's path lies inside the app's own folder (database, image/, note/) or
	 * PATH_RAW_DATA (movies), the folders that BackupExport takes its files from.
	 */
	private static boolean isRestorePath(BackupProtocol.BackupFileHeader file) {
		// A missing entry or a missing path fails the check, so an absent db entry rejects the
		// whole header.
		if (file == null || file.filePath == null) {
			return false;
		}
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test, so a name
			// like folder/../elsewhere is judged by where it really points. Appending the
			// separator stops a sibling folder whose name only begins with the same text from
			// matching. Any IOException counts as outside.
			String path = new File(file.filePath).getCanonicalPath();
			return path.startsWith(new File(Applications.PATH_INTERNAL).getCanonicalPath() + File.separator)
					|| path.startsWith(new File(Applications.PATH_RAW_DATA).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/*
	 * 3. 현재 저장된 사진, DB, 알람, 태아정보 등의 데이터를 삭제한다.
	 */
	private boolean removeCurrentInfo() {
        event.setMessage(Applications.getInstance().getResources().getString(R.string.import_current_file_deleting));
        // Alarms are unregistered first because removeAlarmNoti reads the active alarm rows, and
        // deleteAlarm removes those rows a few lines later.
        removeAlarmNoti();
        Applications.getInstance().getDataManager().removePhotos();
        Applications.getInstance().getDataManager().deletePhotosDB();
        
        Applications.getInstance().getDataManager().deleteSr();	
        Applications.getInstance().getDataManager().deleteDiary();
        Applications.getInstance().getDataManager().deleteAlarm();
        Applications.getInstance().setHospitalInfo("","","");
        Utils.deleteFiles(Applications.PATH_NOTE);
        Utils.deleteFiles(Applications.PATH_IMAGE);
        Applications.getInstance().getDataManager().deleteFetusInfo();
        Applications.getInstance().setFetusPropIndex(-1);
        Applications.getInstance().getDataManager().deleteRawDataFolder();
        event.setMessage(Applications.getInstance().getResources().getString(R.string.import_current_file_deleted));
		// Always returns true, so stage 3 itself never stops the restore.
		return true;
	}
	
	/*
	 * 4. 복구 대상 데이터 파일을 입력스트림으로 열고 header 순서대로 각 파일의 스트림을 읽어들여서
	 *    header에 기록된 경로에 저장한다.
	 */
	private boolean parsingRestoreDatafile() {
		FileInputStream fis = null;
        
        event.setMessage(Applications.getInstance().getResources().getString(R.string.import_backup_file_restoring));
        
        try {
        	fis = new FileInputStream(restoreDataFilePath);
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
            event.error(ERR_OPEN_BACKUP_FILE, ERROR_MESSAGE[ERR_OPEN_BACKUP_FILE]);
            if( fis != null ) {
                try { fis.close(); }
                catch (IOException e) {	e.printStackTrace(); }
            }
        	return false;
        }
        
        Log.d("restore", "makeFileFromStreamWithSize(fis, db.contentSizeInBytes, db.filePath)");
        Log.d("restore", "db.path : " + mBackupProtocol.db.filePath + ", db.size : "+mBackupProtocol.db.contentSizeInBytes);        
        // 데이터베이스 파일 복사.
        if (!makeFileFromStreamWithSize(fis, mBackupProtocol.db.contentSizeInBytes, mBackupProtocol.db.filePath) ) {
        	Log.d("restore", "makeFileFromStreamWithSize failed");
    		if( fis != null ) {
                try { fis.close(); }
                catch (IOException e) {	e.printStackTrace(); }
        	}
        	return false;
        }
        // 사진 파일 복사.
         
        for (BackupProtocol.BackupFileHeader photo : mBackupProtocol.photos) {
            Log.d("restore", "makeFileFromStreamWithSize(fis, photo.contentSizeInBytes, photo.filePath)");
            Log.d("restore", "photo.path : " + photo.filePath + ", photo.size : "+photo.contentSizeInBytes);        	
        	if(!makeFileFromStreamWithSize(fis, photo.contentSizeInBytes, photo.filePath)) {
        		Log.d("restore", "makeFileFromStreamWithSize failed");
        		if( fis != null ) {
                    try { fis.close(); }
                    catch (IOException e) {	e.printStackTrace(); }
            	}
            	return false;
        	}
        }
        
        if( fis != null ) {
            try { fis.close(); }
            catch (IOException e) {e.printStackTrace(); }
        	}
        
        // Settings are applied only after every file is written; the value returned by
        // setFetusPropIndex is what setFetusUid receives.
        Applications.getInstance().setFetusUid(Applications.getInstance().setFetusPropIndex(mBackupProtocol.mainFetusIndex));
        Applications.getInstance().setMainPhotoId(mBackupProtocol.mainPhotoId);
        Applications.getInstance().setHospitalInfo(mBackupProtocol.hospitalName,"","");

      Log.d("restore", "restoreBackupProtocol.mainFetusIndex : " + mBackupProtocol.mainFetusIndex); 
      Log.d("restore", "restoreBackupProtocol.mainPhotoId : " + mBackupProtocol.mainPhotoId); 
      Log.d("restore", "restoreBackupProtocol.hospitalName : " + mBackupProtocol.hospitalName); 
      
        // 복구된 알람 등록.
        addAlarmNoti(); 
        
        // Forces the bar to full, since the copy loop reports only every 100 chunks and may never
        // report the last bytes.
        event.progress(mTotalBackupSizeInBytes, mTotalBackupSizeInBytes);
        event.setMessage(Applications.getInstance().getResources().getString(R.string.import_backup_file_restored));
		return true;
	}
	
	/*
	 * numOfBytes만큼 fis 스트림 읽어서 filePath에 파일로 저장.
	 */
	private boolean makeFileFromStreamWithSize(FileInputStream fis, long numOfBytes, String filePath) {
		// 저장할 디렉토리 검사.
    	File folder = new File(new File(filePath).getParent());
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        
        OutputStream output = null;
	    try {
	    	// FileOutputStream truncates any existing file at this path, so the restored bytes
	    	// replace whatever was there.
	    	output = new FileOutputStream(filePath);
	    } catch (IOException e) {
            System.out.println(e.getMessage());
            Log.d("restore", e.toString());          
            Log.d("restore", e.getMessage());
            event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
            return false;	
	    }

	    try {
	    	int readLen = 0;
	    	int loop = 0;
	    	byte[] receivedBuffer = new byte[1024];
	    	
	    	// Example for 2500 bytes: the first two passes read full 1024-byte chunks (2500 and
	    	// then 1476 left), and the third pass sees 452 left, reads exactly that and ends with
	    	// readLen at 2500. A chunk never runs past the entry's end, because that would consume
	    	// the next file's bytes. A size of 0 makes one pass that asks for 0 bytes. The loop
	    	// also ends when cancel() is called; the file is then closed as it stands and false is
	    	// returned.
	    	do {
	    		int chunkLen = 0;
	    		if((int)numOfBytes - readLen < receivedBuffer.length) {
	    			if(!GatewayProtocol.readStreamToLen(fis, receivedBuffer, (int)numOfBytes - readLen)) {
	  	            	output.flush();
	  	            	output.close();
	  	            	// A failed read deletes the partial file so that no truncated copy is left
	  	            	// at the target path.
	  	            	Utils.deleteFile(filePath);  	            	
	  	    			event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
	  	    			return false;
	    			}
	    			
	    			chunkLen = (int)numOfBytes - readLen;
	    		} else {
	    			if(!GatewayProtocol.readStreamToLen(fis, receivedBuffer, receivedBuffer.length)) {
	  	            	output.flush();
	  	            	output.close();
	  	            	Utils.deleteFile(filePath);  	            	
	  	    			event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);
	  	    			return false;
	    			}	    			
	    			
	    			chunkLen = receivedBuffer.length;	    					
	    		}
	            
	            readLen += chunkLen;
	            output.write(receivedBuffer, 0, chunkLen);
	            mCurrentBackupSizeInBytes += chunkLen;
	            loop++;
	            // 100회 읽을 때마다 진행률 갱신
	            if(loop % 100 == 0) {
		            // Caps the reported value at the maximum so the bar never goes past full.
		            if(mCurrentBackupSizeInBytes > mTotalBackupSizeInBytes)
		            	event.progress(mTotalBackupSizeInBytes, mTotalBackupSizeInBytes);
		            else
		            	event.progress(mCurrentBackupSizeInBytes, mTotalBackupSizeInBytes);
	            	}
                
	    	} while (!isEmergencyStop && readLen < numOfBytes);
	    }
	    catch(Exception e) {
	    	// Any other failure, such as a write error, also removes the partial file and reports
	    	// ERR_IO_SYSTEM.
	    	Log.d("restore", e.toString());	
	    	e.printStackTrace();
        	try {
            	output.flush();
            	output.close();
            	Utils.deleteFile(filePath);                		
        	}
        	catch (IOException e1) {
		        Log.d("restore", e1.toString());	    		
        	}
            event.error(ERR_IO_SYSTEM, ERROR_MESSAGE[ERR_IO_SYSTEM]);	  
            return false; 	    	
	    }
	    
        try {
            output.flush();
            output.close();
        }
        catch (IOException e) {
	        Log.d("restore", e.toString());
        }
	    
	    if(!isEmergencyStop) return true;
	    else return false;	    
	}
	
	/**
	 * Schedules an alarm at each active alarm's stored time and skips rows with a negative _id.
	 */
	private void addAlarmNoti() {	
        Cursor notiCursor = Applications.getInstance().getDataManager().queryActiveAlarmNoti();
		for(notiCursor.moveToFirst(); !notiCursor.isAfterLast(); notiCursor.moveToNext()) {
			int notiId = notiCursor.getInt(notiCursor.getColumnIndex("_id"));			
			Date date = Utils.timestampToDate(notiCursor.getString(notiCursor.getColumnIndex("noti_date")));
			Log.d("restore", "addAlarmNoti : DataManager.C_NOTI_ID : " + notiId);
			Log.d("restore", "addAlarmNoti : DataManager.C_NOTI_DATE : " + date.toString());			
			if(notiId >= 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				Log.d("restore", "addAlarmNoti : cal : " + cal.getTime().toString());
				Log.d("restore", "addAlarmNoti : registerAlarm : " + notiId);
				AlarmActivity.registerAlarm(Applications.getInstance().getApplicationContext(), cal.getTimeInMillis(), notiId);	
			}
		}
		notiCursor.close();
	}
	
	/**
	 * Same query and loop as addAlarmNoti, but it cancels each alarm's notification instead of
	 * scheduling it.
	 */
	private void removeAlarmNoti() {	
        Cursor notiCursor = Applications.getInstance().getDataManager().queryActiveAlarmNoti();
		for(notiCursor.moveToFirst(); !notiCursor.isAfterLast(); notiCursor.moveToNext()) {
			int notiId = notiCursor.getInt(notiCursor.getColumnIndex("_id"));			
			Date date = Utils.timestampToDate(notiCursor.getString(notiCursor.getColumnIndex("noti_date")));
			Log.d("restore", "removeAlarmNoti : DataManager.C_NOTI_ID : " + notiId);
			Log.d("restore", "removeAlarmNoti : DataManager.C_NOTI_DATE : " + date.toString());			
			if(notiId >= 0) {				
				Log.d("restore", "removeAlarmNoti : registerAlarm : " + notiId);
				AlarmActivity.unregisterNoti(Applications.getInstance().getApplicationContext(), notiId);
			}
		}
		notiCursor.close();		
	}

}
