/*
 * Holds a date and time to the minute as separate fields, with month counted from 1. It formats
 * itself as "year-MM-dd HH:mm", can be set to one minute after another stamp, and compares itself
 * with another stamp. Setters do not check ranges, and the constructor leaves hour and minute at
 * 0.
 */
package com.pelvinor.cloud.beacon;

public class TimeStamp {
    private int year = 1970;
    private int month = 1;
    private int day = 1;
    private int hour = 0;
    private int minute = 0;

    public TimeStamp(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getYear() {
        return this.year;
    }

    /**
     * Month, day, hour and minute below 10 get a leading zero, e.g. month 3 and minute 5 give "03"
     * and "05"; the year is not padded.
     */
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

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getMonth() {
        return this.month;
    }

    /**
     * Month is shifted to 0-based for GregorianCalendar and back with +1; for example, hour 23 and
     * minute 59 on day 31 of month 12 give year + 1, month 1, day 1, 00:00.
     */
    public void setToMinuteAfter(TimeStamp other) {
        // one minute after the given time, carried into the hour, day, month and year
        java.util.Calendar next = new java.util.GregorianCalendar(other.getYear(), other.getMonth() - 1,
                other.getDay(), other.getHour(), 1 + other.getMinute());
        this.year = next.get(java.util.Calendar.YEAR);
        this.month = next.get(java.util.Calendar.MONTH) + 1;
        this.day = next.get(java.util.Calendar.DAY_OF_MONTH);
        this.hour = next.get(java.util.Calendar.HOUR_OF_DAY);
        this.minute = next.get(java.util.Calendar.MINUTE);
    }

    // True when the given time stamp lies after this one
    public boolean isBefore(TimeStamp other) {
        // Compares from year down to minute, and each later flag needs all larger fields equal, so
        // equal stamps return false; for example, 10:30 against 10:31 on the same day sets only
        // laterMinute.
        boolean laterYear = other.getYear() > this.year;
        boolean laterMonth = (other.getYear() == this.year) && (other.getMonth() > this.month);
        boolean laterDay = (other.getYear() == this.year) && (other.getMonth() == this.month) && (other.getDay() > this.day);
        boolean laterHour = (other.getYear() == this.year) && (other.getMonth() == this.month) && (other.getDay() == this.day) && (other.getHour() > this.hour);
        boolean laterMinute = (other.getYear() == this.year) && (other.getMonth() == this.month) && (other.getDay() == this.day) && (other.getHour() == this.hour) && (other.getMinute() > this.minute);
        return laterYear || laterMonth || laterDay || laterHour || laterMinute;
    }
}
