/*
 * Holds one day's diary entry: weight, the lbp and hbp values, a memo, picture paths, an
 * appointment, a status and extra text. The numeric fields start at -1 to mean nothing was
 * entered.
 */
package com.solrevio.data;

import java.util.Date;

public class DiaryData {
    public String sdate;
    public int weight = -1;
    public int lbp = -1;
    public int hbp = -1;
    public String memo;
    public String pic0;
    public String pic1;
    public String pic2;
    public Date appointment;
    public int status;
    public String etc;

    public DiaryData() {
    }

    public DiaryData(String sdate, int weight, int lbp, int hbp, String memo,
            String pic0, String pic1) {
        this.sdate = sdate;
        this.weight = weight;
        this.lbp = lbp;
        this.hbp = hbp;
        this.memo = memo;
        this.pic0 = pic0;
        this.pic1 = pic1;
    }

    /**
     * Weight is not a parameter here, so it keeps its -1 default.
     */
    public DiaryData(String sdate, int lbp, int hbp, String memo, String etc) {
        this.sdate = sdate;
        this.lbp = lbp;
        this.hbp = hbp;
        this.memo = memo;
        this.etc = etc;
    }

    /**
     * Counts as empty when weight, lbp and hbp are all -1 and memo and pic0 are null or whitespace
     * only. pic1, pic2, appointment, status and etc are not checked. A memo of "  " therefore
     * still counts as empty.
     */
    public boolean isNull() {
        if (weight != -1 || lbp != -1 || hbp != -1
                || (memo != null && memo.trim().length() > 0)
                || (pic0 != null && pic0.trim().length() > 0)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "DiaryData [sdate=" + sdate + ", weight=" + weight + ", lbp="
                + lbp + ", hbp=" + hbp + ", memo=" + memo + ", pic0=" + pic0
                + ", pic1=" + pic1 + ", pic2=" + pic2 + ", appointment=" 
                + appointment + ", status=" + status + ", etc=" + etc + "]";
    }

}
