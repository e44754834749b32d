/*
 * Holds one fetus record with ids, a name, an estimated date, timestamps and cache, fixed and
 * active flags. The etc field doubles as a focus marker, set through setFocus.
 */
package com.solrevio.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FetusData {
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd";
	
	public String uid;
	public String name;
	public Date estimateDate;
	public Date createDate;
	public int id;
	public Date updateDate;
	/**
	 * Each instance gets its own formatter, so formatting state is not shared between objects.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
	public String etc = "";
	public boolean isCache = false;
	public boolean isFixed = false;
	public boolean isActive = false;
	
	public FetusData(String uid, String name, Date estimateDate) {
		this.uid = uid;
		this.name = name;
		this.estimateDate = estimateDate;
	}

	public FetusData(String uid, String name, Date estimateDate, Date createDate) {
		this.uid = uid;
		this.name = name;
		this.estimateDate = estimateDate;
		this.createDate = createDate;
	}

	public FetusData(String name, Date estimateDate) {
		this.name = name;
		this.estimateDate = estimateDate;
	}

	/**
	 * Returns estimateDate as yyyy-MM-dd text. When no date is set it returns null instead of
	 * throwing.
	 */
	public String getFormatDate() {
		return estimateDate != null ? timeFormat.format(estimateDate) : null;
	}
	
	public void setFocus(String val) {
		this.etc = val;
	}

	/**
	 * Encodes focus as "1" for true and "" for false. The String overload stores any value as
	 * given.
	 */
	public void setFocus(boolean isFocus) {
		if (isFocus) {
			this.etc = "1";
		} else {
			this.etc = "";
		}
	}
	
	@Override
	public String toString() {
	    return "FetusData [uid=" + uid
	            + ", name=" + name
	            + ", estimateDate=" + estimateDate
	            + ", createDate=" + createDate
	            + ", updateDate=" + updateDate
	            + ", isCache=" + isCache
	            + ", isFixed=" + isFixed
	            + ", etc=" + etc + "]";
	}

}
