/*
 * Plain holder for notification settings, where -1, null, 0 and "" mark values not yet set.
 */
package com.solrevio.data;

import java.util.Date;

public class NotiData {
    public int notiId = -1;
    public int alarmId = -1;
    public int notiOption = -1;
    public Date notiDate = null;
    public int notiVibrate = 0;
    public String notiSound = "";

    public NotiData() {
    }
}
