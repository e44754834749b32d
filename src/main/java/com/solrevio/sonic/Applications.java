/*
 * Application subclass that holds process-wide state: a static singleton, screen geometry, locale,
 * and a DataManager created in onCreate and closed in onTerminate. Settings such as the selected
 * fetus index, hospital details and the main photo id are kept in the "setting" SharedPreferences
 * file. Selecting the current fetus goes from getCurFetusUid through getFetusPropIndex and
 * setFetusPropIndex to a DataManager lookup, and that marks the album dirty. updateAlbumPhoto then
 * pads each day's photos to a multiple of three through organizePhotos. Diary, fetus list and
 * measurement records are read and written through DataManager cursors, which each method closes
 * itself.
 */
package com.solrevio.sonic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.solrevio.data.DiaryData;
import com.solrevio.data.FetusData;
import com.solrevio.data.PhotoData;
import com.solrevio.data.SrData;
import com.solrevio.dicom.service.Measure;
import com.solrevio.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Applications extends Application{
	
	public static final String PACKAGE_NAME = "com.solrevio.sonic";
	public static final String PACKAGE_VERSION = "1.00.05.0807";
	public static final boolean isDebug = true;
	public static final String PATH_INTERNAL = "/data/data/" + PACKAGE_NAME;
	/**
	 * Not final, but the paths built from it are computed once at class initialisation, so
	 * reassigning it later does not change PATH_DEMO_TEMP, PATH_BACKUP, PATH_RESTORE or the other
	 * derived paths.
	 */
	public static String PATH_EXTERNAL = "/sdcard";
	public static final String PATH_DEMO_TEMP = PATH_EXTERNAL + "/image/etc";
	public static final boolean isFakePhoneNumber = false;
	
	public static final int ID_SCR_MAIN = 0;
	public static final int ID_SCR_VIEW = 1;
	public static final int ID_SCR_EDIT = 2;
	public static final int ID_SCR_HIST = 3;
	public static final int ID_SCR_ALMG = 4;
	public static final int ID_SCR_DIRY = 5;
	public static final int ID_SCR_NOTE = 6;
	public static final int ID_SCR_SETTING = 7;
	public static final int ID_SCR_GROWTH = 8;
	public static final int ID_SCR_FETUS = 9;
	public static final int ID_SCR_ALARM = 10;
	
	public static final int INTERVAL_RESTART = 50;
	
	public static final float FONT_WEIGHT_TITLE = 1.35F;
	public static final float FONT_WEIGHT_LIST = 1.15F;

	public static final int ANIM_SCR_IN = R.anim.my_fade_in;
    public static final int ANIM_SCR_OUT = R.anim.my_fade_out;
    
    public static final int TAB_NULL = -1;
    public static final int TAB_QUIT = 0;
    public static final int TAB_MAIN = 1;
    public static final int TAB_ALBUM = 2;
    public static final int TAB_GROWTH = 3;
    public static final int TAB_DIARY = 4;
    public static final int TAB_SETTING = 5;

    public static String PATH_TEMP = PATH_EXTERNAL + "/temp/";
	public static String PATH_RAW_DATA = PATH_EXTERNAL + "/medison/temp/";
	public static String PATH_USB_IMPORT = PATH_EXTERNAL + "/medison/recv/";
	
	public static final String PATH_BACKUP = PATH_EXTERNAL + "/medison/backup/";
	public static final String PATH_RESTORE = PATH_EXTERNAL + "/medison/restore/";
	
	public static final String PATH_DICOM = PATH_INTERNAL + "/dicom/";
	public static final String PATH_IMAGE = PATH_INTERNAL + "/image/";
	public static final String PATH_NOTE = PATH_INTERNAL + "/note/";
	
	public static final int IMAGE_BG_COLOR = Color.parseColor("#2b2b2b");
	
	/**
	 * Assigned in onCreate, so getInstance returns null for any caller that runs before the
	 * Application is created.
	 */
	static private Applications singleton;
	public int scrWidth=0;
	public int scrHeight=0;
	public float scrDensity=0;
	public int scrOrientation = 1;
	public String phoneNumber = "";
	public double listElementHeightPercent = 0.08157894736842106;// 31/380
	public double listDividerHeightPercent = 0.015789473684210527;// 3/190
	
	public static Applications getInstance(){
		 return singleton; 
	} 
	
	SimpleDateFormat systemDataFormat = new SimpleDateFormat("yyyy-MM-dd");
	List<Integer> mHisto = new ArrayList<Integer>();
	Locale locale = null;
	private Date mEstimateDate;
	private String mName;
	/**
	 * Reference height for getRelativeY; it starts at 480 until setFixedY replaces it.
	 */
	private int mFixedMaxY = 480;
	
	private int photoPosition = 0;
	
	public int menuIndex = 0;
	public int noteId = -1;
	
	private String fetusUid = "";
	public int lastUpdateCount = 0;
	
	DataManager dataManager;
	
	private Context noteInputContext = null;
	
	public DataManager getDataManager(){
		return dataManager;
	}
	
	public void onCreate() {
		super.onCreate();
		// The singleton is published before DataManager exists, so getDataManager returns null
		// until the next line has run.
		singleton = this;
		dataManager = new DataManager( this );
		Log.d("1111", "free memory : " + getFreespace() + " B " + getExtFreespace() + "B" );
		Log.d("1111", "calendar time : " + Calendar.getInstance().getTime().toString() );
	}
	
	public void onTerminate() {
		Log.d("1111", "Application ~ onTerminate");
		super.onTerminate();
		dataManager.close();
	}
	
	public void onLowMemory()
	{
		Log.d("1111", "Application ~ Low Memory");
		System.gc();
		super.onLowMemory();
		
	}
    
    public void onConfigurationChanged (Configuration newConfig) {
    	Log.d("1111", "Application onConfigurationChanged");
    	// Only width, height, locale and orientation are refreshed here; scrDensity keeps the
    	// value from the last getEnvInfo call.
    	getScreenGeometry();
    	locale = newConfig.locale;
    	scrOrientation = newConfig.orientation; 

    	super.onConfigurationChanged ( newConfig );
    }
    
    public long getFreespace() {
 	 	long free_memory ;
 	 	File path = Environment.getDataDirectory(); 
 	 	StatFs stat = new StatFs(path.getPath()); 
 	 	// Both factors are cast to long before multiplying, so large volumes do not overflow int:
 	 	// 2,000,000 blocks of 4096 bytes gives 8,192,000,000, which is beyond Integer.MAX_VALUE.
 	 	free_memory = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize(); 
 	 	return free_memory; 
    }

    public long getExtFreespace() { 
 	 	long free_memory ;
 	 	File path = Environment.getExternalStorageDirectory(); 
 	 	StatFs stat = new StatFs(path.getPath()); 
 	 	free_memory = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize(); 
 	 	return free_memory; 
   }
    
    private void getScreenGeometry() {
    	WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	
    	scrWidth = display.getWidth();
    	scrHeight = display.getHeight();
    }
    
    /**
     * Fills screen size, density and locale, and resolves phoneNumber. The telephony line number
     * is used first, and the "phone_number" preference is the fallback when that number is null or
     * blank. The remaining values are only written to the debug log.
     */
    public void getEnvInfo() {
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        this.scrWidth = display.getWidth();
    	this.scrHeight = display.getHeight();
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	this.scrDensity = metrics.density;
    	
    	Resources r = this.getResources();
    	locale = r.getConfiguration().locale;
    	String sLocale = locale.getDisplayName();
        
        TelephonyManager  mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        String lineNumber = mTelephonyMgr.getLine1Number();
  	  	phoneNumber = lineNumber;
  	  	String savedPhoneNumber = getSharedPreferences( "setting", 0 ).getString( "phone_number", "" );
  	  	if ( phoneNumber == null || phoneNumber.trim().length() == 0 ) phoneNumber = savedPhoneNumber;
  	  	String lastFourDigits = "0000";
  	  	// The last four characters are kept only if they parse as an integer. A line shorter than
  	  	// four characters, or an ending such as "12a4", leaves the log value at "0000".
  	  	if( lineNumber != null && lineNumber.trim().length() >= 4 )
  	  		lastFourDigits = lineNumber.substring( lineNumber.length() - 4, lineNumber.length() );

        try {
            Integer.parseInt( lastFourDigits );
        }catch( NumberFormatException e ) {
            lastFourDigits = "0000";
        }
    	
        String s="Debug-infos:";
        s += "\nOS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        s += "\nOS API Level: " + Build.VERSION.SDK;
        s += "\nDevice: " + Build.DEVICE;
        s += "\nModel (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        s += "\nScreen : " + scrWidth + "::" + scrHeight;
        s += "\nLocale : " + sLocale;
        s += "\nPhoneNum : " + phoneNumber;
        s += "\nPhoneNum(Last 4) : " + lastFourDigits;
        s += "\nDensity : " + scrDensity;
        Log.d("1111",s);
    }

	/**
	 * Resolves the fetus uid at position idx. On success it stores the uid, saves idx as
	 * "fetus_index" and sets the album dirty flag, so the next updateAlbumPhoto reorganises the
	 * photos. When the lookup returns null, nothing is changed and null is returned.
	 */
	public String setFetusPropIndex(int idx) {
		String fuid = dataManager.getFetusUidByIdx(idx);
		if( fuid != null ) {
			setFetusUid(fuid);
			SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("fetus_index",idx);
			editor.commit();
			dataManager.setAlbumDirty( true );
			return fuid;
		}
		return null;
	}

	public int getFetusPropIndex() {
		SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
		int idx = pref.getInt("fetus_index", -1);		
		// With no stored index, the first fetus (0) is chosen if the fetus list is non-empty;
		// otherwise idx stays -1.
		if( idx == -1) {
			ArrayList<FetusData> arr = getFetusDataList();
			if( arr != null && arr.size() > 0 )
				idx = 0;
		}
		// Stores the index again. With -1 (no fetus), setFetusPropIndex stores nothing.
		setFetusPropIndex( idx );
		return idx;
	}
	
	public void setHospitalInfo(String name, String phone, String addr){
		
		// Null arguments are stored as empty strings, the same value the getters return when no
		// entry exists.
		if(name == null) name = "";
		if(addr == null) addr = "";
		if(phone == null) phone = "";

		SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("hospital_name",name);
		editor.putString("hospital_addr",addr);
		editor.putString("hospital_phone",phone);
		editor.commit();
		Log.d("restore", "setHospitalInfo : hospital_name : " + name);
	}
	
	public String getHospitalName(){
		SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
		return pref.getString("hospital_name", "");
	}
	
	/**
	 * Returns the phoneNumber field, which is replaced by the saved preference only when telephony
	 * gives no line number; otherwise the field keeps whatever getEnvInfo or an earlier call set.
	 */
	public String getPhoneNumber(){
		SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
		String savedPhoneNumber = pref.getString( "phone_number", "" );
		
		TelephonyManager  mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		String lineNumber = mTelephonyMgr.getLine1Number();
		
		if ( lineNumber == null || lineNumber.trim().length() == 0 ) phoneNumber = savedPhoneNumber;
		
		return phoneNumber;
	}

	public void setMainPhotoId( int photo_id ){
		SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("main_photo_id", photo_id );
		editor.commit();
	}
	
	public int getMainPhotoId(){
		SharedPreferences pref = this.getSharedPreferences("setting",this.MODE_PRIVATE);
    	return pref.getInt("main_photo_id", 0 );
	}
	
	/**
	 * Each call writes "fetus_index" and sets the album dirty flag again, first inside
	 * getFetusPropIndex and then here. Callers in loops therefore repeat those writes on every
	 * iteration.
	 */
	public String getCurFetusUid() {
		int settingIdx = getFetusPropIndex();
		return setFetusPropIndex( settingIdx );
	}
	
	public void setFetusUid(String uid){
		this.fetusUid = uid;
	}
	
	/**
	 * Probes fetus ids "0" to "3" under the current fetus uid and collects each id that has at
	 * least one record, e.g. [0, 1] when only the first two have measurements.
	 */
	public Vector<Integer> getFetusTwins(){
		Vector<Integer> vec = new Vector<Integer>();
		int i = 0;
		for(i = 0; i < 4; i++ ){
			Cursor c = dataManager.querySr( getCurFetusUid(), Integer.toString( i ) );
			if( c.getCount() > 0)
				vec.add( i );
			c.close();
		}
		return vec;
	}
	
	public float getFontPx(){
		int height = this.scrHeight;
		// The longer screen side is used, so the size does not change with orientation: 800 px
		// gives 800 × 0.026 × 0.88 ≈ 18.3 px.
		if( scrHeight < scrWidth ) height = scrWidth;
    	return height * 0.026f * 0.88f;
	}
	
	public void setFixedY(int fx){
		mFixedMaxY = fx;
	}
	
	public int getRelativeY(int y){
		// Integer scaling of y by scrWidth / mFixedMaxY, with the multiply done first to keep
		// precision. For example, width 720, y 240 and max 480 gives 360. A zero from setFixedY
		// would divide by zero.
		return scrWidth * y / mFixedMaxY;
	}
	
	public SimpleDateFormat getDateFormat(){
		return systemDataFormat;
	}
	
	public Date getEstimateDate(){
		return mEstimateDate;
	}
	
	public String getName(){
		return mName;
	}
	
	public boolean addImagesOnTime(Bitmap b, String title, int layerIndex, java.util.Date date, java.util.Date contentDate )
    {
    	// Mutates the caller's Date: seconds below 5 become 5, and others gain 5. Date is lenient,
    	// so 57 becomes 62 and rolls into the next minute.
    	if( date.getSeconds() < 5 ) 
    		date.setSeconds( 5 );
    	else
    		date.setSeconds( date.getSeconds() + 5 );
    	// Reports success when the DataManager returns a non-negative result.
    	return dataManager.addSingleFrameImage(b,title,layerIndex, date, contentDate) >= 0;
    }
	
	public ArrayList<FetusData> getFetusDataList(){
		ArrayList<FetusData> list = new ArrayList<FetusData>();
		Cursor cursor = dataManager.readFetusInfo(); 
		
		// A null cursor yields null, while a cursor with no rows yields an empty list, so callers
		// must check both cases.
		if( cursor == null ) 
			list = null;					//error code
		else{
			cursor.moveToFirst(); 
			/* detail information 1:uid, 2:name, 3:edd, 4:etc */
			while( !cursor.isAfterLast() ) { 
				String uid = cursor.getString( cursor.getColumnIndex("fts_uid") ); 
				String name = cursor.getString( cursor.getColumnIndex("fts_name") ); 
				String sDate = cursor.getString( cursor.getColumnIndex("fts_edd") ); 
				String etc = cursor.getString( cursor.getColumnIndex("fts_etc") ); 	/* focus */
				
				FetusData data = new FetusData(uid, name, Utils.string2Date(sDate) );
				// The fts_etc column is stored as the fetus's focus value.
				data.setFocus( etc );
				list.add(data);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}
	
	public DiaryData getDiaryData(int id) {
		 DiaryData data = null;
		 
		 
		 Cursor cursor = dataManager.queryDiary(id);
		 // Returns null when no row matches. Only the first row is used, and the three numeric
		 // DiaryData fields are set to 0.
		 if( cursor == null || cursor.getCount() <= 0 ) {
			if( cursor != null )
				cursor.close();
			data = null;
		 }
		 else {
			 cursor.moveToFirst(); 
			 if( !cursor.isAfterLast() ) { 
				 String sdate = cursor.getString( cursor.getColumnIndex("dry_date") );
				 String memo = cursor.getString( cursor.getColumnIndex("dry_memo") );
				 String pic0 = cursor.getString( cursor.getColumnIndex("dry_pic0") );
				 String pic1 = cursor.getString( cursor.getColumnIndex("dry_pic1") );
				 data = new DiaryData(sdate, 0, 0, 0, memo, pic0, pic1);
				}
			 cursor.close();
		 }
		return data;
	}
	
	/**
	 * Linear scan of all diary rows, comparing dates case-insensitively. It returns the first
	 * matching _id, or -1 if none matches. _date must be non-null.
	 */
	public int searchDiaryDataId( String _date ){
		Cursor cursor = dataManager.queryDiary();
		cursor.moveToFirst();
		while( !cursor.isAfterLast() ) {
			int _id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
			String sdate = cursor.getString( cursor.getColumnIndex("dry_date") );
			if( _date.equalsIgnoreCase(sdate) ) {
				cursor.close();
				return _id;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return -1;
	}
	
	public Cursor updateSafeAlbumPhoto(){
		return dataManager.queryAlbum();
	}
    
	/**
	 * Photos are reorganised only when the dirty flag is set. One retry is made if organizePhotos
	 * reports -1, and the flag is cleared afterwards even if the retry also failed.
	 */
	public Cursor updateAlbumPhoto(){
    	if( dataManager.isAlbumDirty() ) {
    		lastUpdateCount = organizePhotos();
    		if(lastUpdateCount == -1 ) {
    			lastUpdateCount = organizePhotos();
    		}
    		dataManager.setAlbumDirty( false );
    	}
    	return dataManager.queryAlbumWithBlank();
    }
 
    public int organizePhotos(){
    	int max;
		// Previous filler rows are deleted first, so repeated runs do not pile up fillers.
		dataManager.deleteFillersInDB();
		mHisto.clear();
		Cursor cs = dataManager.queryPhotosOutline();
		if(cs == null) {
			max = -1;
			return max;
		}
		cs.moveToFirst();
		int sz, off;
		String timestamp;
		max = 0;
		while(!cs.isAfterLast()){ 
			sz = cs.getInt(0);							/* date counter */
			timestamp = cs.getString(2);				/* date */
			
			// Rounds the day's count up to a multiple of three: 7 gives match 9 and plus 2, while
			// 6 gives match 6 because the next check overrides it. That day's padded count is
			// recorded in mHisto when non-zero.
			int match = sz + (3 - sz % 3);
			int plus = 3 - sz % 3;
			if(sz % 3 == 0) match = sz;
			if(match != 0) {
				mHisto.add( match );
			}

			if(sz % 3 != 0 ) {							/* insert if there is a flawed line */
				off = 0;
				Date date = Utils.timestampToDate(timestamp);
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(1);						/* filler photos are dated at the start of that day */ 
				// Adds plus filler rows marked "-1" at the start of that day. Their seconds become
				// 0, 1 and so on because each loop pass overwrites the 1 set above, so fillers
				// sort before the day's real photos.
				for(int i = 0; i < plus ; i++){
					off = i;
					date.setSeconds( off );	
					dataManager.insertPhotoData( new PhotoData("unique", date, "-1", 0, 0) );
				}
			}
			cs.moveToNext();
			// The total counts only real photos: days of 7 and 6 return 13, not the padded 15.
			max += sz;
		}
		cs.close();
		return max;
    }
    
    /**
     * noteInputContext must have been set to a NoteInputActivity, or the cast fails. The reference
     * is not cleared afterwards, so a second call cleans and finishes the same activity again.
     */
    public void release() {
		if( noteInputContext != null ) {
			NoteInputActivity n = (NoteInputActivity) noteInputContext;
			n.clean();
			System.gc();
			n.finish();
		}
	}
    
    public void setNoteInputContext(Context c) {
		this.noteInputContext = c;
	}
    
    public void setPhotoViewPosition( int p ){
    	this.photoPosition = p;
    }
    
    public int getPhotoViewPosition(){
    	return this.photoPosition;
    }
    
    /**
     * For each fetus measurement set, writes one record per non-null value, keyed "HC", "FL" or
     * "EFW", with its value and unit. Each record is filed under the current fetus uid and the
     * measurement's own fetusId. A null list writes nothing.
     */
    public void storeMeasureFetus(ArrayList<Measure.MeasureFetus> mfs, Date contentDate)
    {
    	if(mfs != null)
    	{
    		Iterator<Measure.MeasureFetus> iter = mfs.iterator();
    		while(iter.hasNext())
    		{
    			Measure.MeasureFetus mf = iter.next();
    			String cfUid = getCurFetusUid();
    			Log.d("1111", "Application storeMeasureFetus +++" + mf.toString() + " " + mf.fetusId);
    			String fetusid = mf.fetusId;
    		
    			if(mf.headCircumference != null)
    			{
    				Log.d("1111","headCircumference");
    				SrData data = new SrData(contentDate, cfUid, fetusid, "HC", mf.headCircumference.value, mf.headCircumference.unit);
    				getDataManager().create(data);
    			}
    			if(mf.femurLength != null)
    			{
    				Log.d("1111","femurLength");
    				SrData data = new SrData(contentDate, cfUid, fetusid, "FL", mf.femurLength.value, mf.femurLength.unit);
    				getDataManager().create(data);
    			}
    			if(mf.weight != null)
    			{
    				Log.d("1111","weight");
    				SrData data = new SrData(contentDate, cfUid, fetusid, "EFW", mf.weight.value, mf.weight.unit);
    				getDataManager().create(data);
    			}
    			
    		}
    	}
    }
    
    public void setTestData()
	{
		// Existing records for the current fetus are deleted first, so only the nine records
		// written below remain for it.
		String fuid = getCurFetusUid();
		dataManager.deleteSr( fuid );
		Calendar cld = Calendar.getInstance();
		
		/* HC - 100, 130, 160 days ago */
		cld.add(Calendar.DAY_OF_MONTH, -100);
		SrData data = new SrData(cld.getTime(), fuid, "1", "HC", "35.0", "cm");
		getDataManager().create(data);
		// Calendar.add is cumulative, so the three points fall 100, 130 and 160 days before now.
		// The calendar is reset before each following series to give the same offsets.
		cld.add(Calendar.DAY_OF_MONTH, -30);
		data = new SrData(cld.getTime(), fuid, "1", "HC", "20.0", "cm");
		getDataManager().create(data);
		cld.add(Calendar.DAY_OF_MONTH, -30);
		data = new SrData(cld.getTime(), fuid, "1", "HC", "15.0", "cm");
		getDataManager().create(data);
		
		/* EFW - 100, 130, 160 days ago */
		cld = Calendar.getInstance();
		
		cld.add(Calendar.DAY_OF_MONTH, -100);
		data = new SrData(cld.getTime(), fuid, "1", "EFW", "4000", "g");
		getDataManager().create(data);
		cld.add(Calendar.DAY_OF_MONTH, -30);
		data = new SrData(cld.getTime(), fuid, "1", "EFW", "2100", "g");
		getDataManager().create(data);
		cld.add(Calendar.DAY_OF_MONTH, -30);
		data = new SrData(cld.getTime(), fuid, "1", "EFW", "700", "g");
		getDataManager().create(data);
		
		/* FL - 100, 130, 160 days ago */
		cld = Calendar.getInstance();
		
		cld.add(Calendar.DAY_OF_MONTH, -100);
		data = new SrData(cld.getTime(), fuid, "1", "FL", "5", "cm");
		getDataManager().create(data);
		cld.add(Calendar.DAY_OF_MONTH, -30);
		data = new SrData(cld.getTime(), fuid, "1", "FL", "4", "cm");
		getDataManager().create(data);
		cld.add(Calendar.DAY_OF_MONTH, -30);
		data = new SrData(cld.getTime(), fuid, "1", "FL", "1", "cm");
		getDataManager().create(data);
	}
}
