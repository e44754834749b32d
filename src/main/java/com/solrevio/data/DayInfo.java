/*
 * Describes one calendar day with its display text, a data-source index, and flags for being in
 * the shown month and for having a written entry, alarm, picture or source. It implements
 * Parcelable so it can pass between Android components. writeToParcel flattens the fields, and the
 * Parcel constructor, reached through CREATOR, rebuilds them in the same order.
 */
package com.solrevio.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DayInfo implements Parcelable {
    /**
     * Stays -1 until setDataSourceId is called, and whatever value it holds survives a parcel
     * round trip.
     */
    private int datasourceId = -1;
    public int year;
    public int month;
    public int day;
    
    private String textDay;
    
    private boolean inMonth;

    private boolean written;
    
    private boolean alarm;
    
    private boolean picture;
    private boolean source = false;
    
    public DayInfo() {
        
    }
    
    public DayInfo(int year, int month, int day) {
    	this.year = year;
    	this.month = month;
    	this.day = day;
    }
    
    /**
     * Reads must follow writeToParcel's exact order: textDay, year, month, day, datasourceId, then
     * five flag bytes. Adding a field means adding it at the same position in both methods.
     */
    public DayInfo(Parcel in) {
        textDay = in.readString();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        datasourceId = in.readInt();
        inMonth = in.readByte() == 1;
        written = in.readByte() == 1;
        alarm = in.readByte() == 1;
        source = in.readByte() == 1;
        picture = in.readByte() == 1;
    }
    
    public int getDataSourceId() {
        return datasourceId;
    }
    
    public void setDataSourceId(int index) {
        datasourceId = index;
    }
    
    public boolean hasSource() {
        return source;
    }
    
    public void setSourceState(boolean value) {
        source = value;
    }
    
    public String getTextDay() {
        return textDay;
    }
    
    public void setTextDay(String day) {
        textDay = day;
    }
    
    public void setDate(int y, int m, int d) {
    	this.year = y;
    	this.month = m;
    	this.day = d;
    }
    
    public boolean isInMonth() {
        return inMonth;
    }
    
    public void setInMonth(boolean inMonth) {
        this.inMonth = inMonth;
    }
    
    /**
     * Builds a yyyyMMdd-style key. A month or day below 10 gets a leading zero, so month 3 and day
     * 7 become "03" and "07", while 11 stays "11".
     */
    public String getDate() {
    	String m, d;
    	
    	if (month < 10) m = "0"+month;
    	else m = ""+month;
    	
    	if (day < 10) d = "0"+day;
    	else d = ""+day;
    	
    	// Because m is already a String, + concatenates here rather than adding. The year is
    	// appended without any padding.
    	return year+m+d;
    }
    
    public void setWritten(boolean written) {
        this.written = written;
    }
    
    /**
     * Returns the same field as isWritten, so the two accessors always agree.
     */
    public boolean getWritten() {
        return written;
    }
    
    public boolean isWritten() {
        return written;
    }
    
    public void setPicture(boolean picture) {
        this.picture = picture;
    }
    
    public boolean hasPicture() {
        return picture;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }
    
    public boolean hasAlarm() {
        return alarm;
    }
    
    @Override
    public String toString() {
        return "DayInfo [textDay=" + textDay + ", year=" + year
                + ", month=" + month + ", day=" + day
                + ", day=" + day + ", datasourceId=" + datasourceId
                + ", written=" + written + ", alarm=" + alarm + "]";
    }

    /**
     * Android calls createFromParcel to rebuild one instance from a Parcel, and newArray to
     * allocate a typed array when unparcelling several.
     */
    public static final Parcelable.Creator<DayInfo> CREATOR = new Parcelable.Creator<DayInfo>() {
        @Override
        public DayInfo createFromParcel(Parcel in) {
            return new DayInfo(in);
        }

        @Override
        public DayInfo[] newArray(int size) {
            return new DayInfo[size];
        }
    };
    @Override
    public int describeContents() {
        // Zero declares that the flattened form holds no file descriptors.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(textDay);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(datasourceId);
        // Each boolean is written as one byte, 1 or 0, which the Parcel constructor turns back
        // into a boolean with == 1.
        dest.writeByte((byte)(inMonth ? 1 : 0));
        dest.writeByte((byte)(written ? 1 : 0));
        dest.writeByte((byte)(alarm ? 1 : 0));
        dest.writeByte((byte)(source ? 1 : 0));
        dest.writeByte((byte)(picture ? 1 : 0));
    }
    
}
