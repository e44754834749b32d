/*
 * Holds one alarm's date, id, on/off state and an optional set of notifications. The valid flag
 * starts true and changes only through setValid.
 */
package com.solrevio.data;

import java.util.Date;
import java.util.HashSet;

public class AlarmData {
    public Date alarmDate;
    public int alarmId;
    public boolean alarmState = true;
    private boolean valid = true;
    public HashSet<NotiData> notiData = null;
    
    public AlarmData(Date alarmDate) {
        this.alarmDate = alarmDate;
    }

    /**
     * alarmState arrives as an int: only 1 turns the alarm on, and any other value, such as 0 or
     * 2, turns it off.
     */
    public AlarmData(Date alarmDate, int alarmId, int alarmState) {
        this.alarmDate = alarmDate;
        this.alarmId = alarmId;
        this.alarmState = alarmState == 1;
    }

    public AlarmData(Date alarmDate, HashSet<NotiData> notiData) {
        this.alarmDate = alarmDate;
        this.notiData = notiData;
    }
    
    public void SetNotiData(HashSet<NotiData> notiData) {
        this.notiData = notiData;
    }
    
    public void setValid(boolean valid) {
        this.valid = valid;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    @Override
    public String toString() {
        return "AlarmData [alarmDate=" + alarmDate + ", alarmId=" + alarmId + ", alarmState=" + alarmState + "]";
    }
}
