/*
 * The serialized backup header: one entry for the database, photo entries in data-file order, and
 * the main fetus index, main photo id and hospital name. BackupFileHeader is an inner class, so
 * each entry is serialized together with its enclosing instance.
 */
package com.solrevio.dicomservice;

import java.io.Serializable;
import java.util.ArrayList;

public class BackupProtocol implements Serializable {
	private static final long serialVersionUID = 1L;
	/*
	 * 백업 헤더에 대한 저장 구조체
	 */
	public class BackupFileHeader implements Serializable {
		private static final long serialVersionUID = 1L;
		public int contentSizeInBytes;
		public String filePath;
	}
	
	public BackupFileHeader db = null;
	public ArrayList<BackupFileHeader> photos = null;
    public int mainFetusIndex = 0;
    public int mainPhotoId = 0;    
    public String hospitalName = "";
    
	public BackupProtocol() {
		db = new BackupFileHeader();
		photos = new ArrayList<BackupFileHeader>();	
	}

}
