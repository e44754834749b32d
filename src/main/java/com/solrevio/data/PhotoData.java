/*
 * Holds one photo's ids, dates, file and thumbnail paths, comment, mark and storage fields. It is
 * Serializable so it can be written out with Java serialization.
 */
package com.solrevio.data;

import java.io.Serializable;
import java.util.Date;

public class PhotoData implements Serializable {
	/**
	 * Fixing this value keeps previously serialized instances readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -5540492417012383073L;
	
	public static final int MARK_STAR = 1;

	public String uid;
	public String fetusUid;
	public int ver;
	public int mark;
	public int storeType;
	public Date date;
	public byte[] store;
	public String type;
	public String path;
	public String comment;	
	public String etc;
	public Date captureDate;
	public String thumbnailPath;
	
	
	public PhotoData(String uid, int ver) {
		this.uid = uid;
		this.mark = 0;
		this.storeType = 0;
	}
	
	public PhotoData(String uid, Date date, String path, String type, String fetusUid,
			Date captureDate, String thumbnailPath) {
		this.uid = uid;
		this.date = date;
		this.path = path;
		this.type = type;
		this.fetusUid  = fetusUid;
		this.captureDate = captureDate;
		this.thumbnailPath = thumbnailPath;
	}

	public PhotoData(String uid, int ver, Date date, String etc) {
		this.uid = uid;
		this.date = date;
		this.etc = etc;
	}
	public PhotoData(String uid, Date date, String etc, int flag, int ver) {
		this.uid = uid;
		this.ver = 1;
		this.date = date;
		this.etc = etc;
		// The int flag is stored in type as its decimal text, so flag 2 becomes "2".
		this.type = flag+"";
	}	
}
