package com.pelvinor.cloud.beacon;

public class TimeStamp {
    private int year = 1970;
    private int month = 1;
    private int day = 1;
    private int hour = 0;
    private int minute = 0;

    public TimeStamp(int paramInt1, int paramInt2, int paramInt3) {
        this.year = paramInt1;
        this.month = paramInt2;
        this.day = paramInt3;
    }

    public void setDay(int paramInt) {
        this.day = paramInt;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public void setMonth(int paramInt) {
        this.month = paramInt;
    }

    public void setYear(int paramInt) {
        this.year = paramInt;
    }

    public int getYear() {
        return this.year;
    }

    public String format() {
        String monStr = this.month + "";
        String dayStr = this.day + "";
        String hourStr = this.hour + "";
        String minStr = this.minute + "";
        if (this.month < 10)
            monStr = "0" + this.month;
        if (this.day < 10)
            dayStr = "0" + this.day;
        if (this.hour < 10)
            hourStr = "0" + this.hour;
        if (this.minute < 10)
            minStr = "0" + this.minute;
        return "" + this.year + "-" + monStr + "-" + dayStr + " " + hourStr + ":" + minStr;
    }

    public void setHour(int paramInt) {
        this.hour = paramInt;
    }

    public void setMinute(int paramInt) {
        this.minute = paramInt;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getMonth() {
        return this.month;
    }

    public void copyFrom(TimeStamp paramTimeStamp) {
        // one minute after the given time, carried into the hour, day, month and year
        java.util.Calendar next = new java.util.GregorianCalendar(paramTimeStamp.getYear(), paramTimeStamp.getMonth() - 1,
                paramTimeStamp.getDay(), paramTimeStamp.getHour(), 1 + paramTimeStamp.getMinute());
        this.year = next.get(java.util.Calendar.YEAR);
        this.month = next.get(java.util.Calendar.MONTH) + 1;
        this.day = next.get(java.util.Calendar.DAY_OF_MONTH);
        this.hour = next.get(java.util.Calendar.HOUR_OF_DAY);
        this.minute = next.get(java.util.Calendar.MINUTE);
    }

    // True when the given time stamp lies after this one
    public boolean isNewerThan(TimeStamp paramTimeStamp) {
        boolean bool1 = paramTimeStamp.getYear() > this.year;
        boolean bool2 = (paramTimeStamp.getYear() == this.year) && (paramTimeStamp.getMonth() > this.month);
        boolean bool3 = (paramTimeStamp.getYear() == this.year) && (paramTimeStamp.getMonth() == this.month) && (paramTimeStamp.getDay() > this.day);
        boolean bool4 = (paramTimeStamp.getYear() == this.year) && (paramTimeStamp.getMonth() == this.month) && (paramTimeStamp.getDay() == this.day) && (paramTimeStamp.getHour() > this.hour);
        boolean bool5 = (paramTimeStamp.getYear() == this.year) && (paramTimeStamp.getMonth() == this.month) && (paramTimeStamp.getDay() == this.day) && (paramTimeStamp.getHour() == this.hour) && (paramTimeStamp.getMinute() > this.minute);
        return bool1 || bool2 || bool3 || bool4 || bool5;
    }
}
