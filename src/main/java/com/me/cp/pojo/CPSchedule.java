/*
 * A mutable holder for one schedule's settings. The name is fixed at construction, and every other
 * field starts null or false until its setter is called. The class keeps no link between fields:
 * for example, a daily schedule can still carry a day of the month.
 */
package com.me.cp.pojo;

import java.util.Date;

/**
 * The sync schedule: "daily", "weekly" on a day of the week (1 is Sunday) or "monthly" on a date,
 * at an hour and minute. The next run time is known only while the schedule is enabled.
 */
public class CPSchedule
{
    /**
     * Null until setScheduleId is called, since the constructor does not take it.
     */
    private Long schedule_id = null;
    private String schedule_name = null;
    private boolean enabled = false;
    private String repeat_frequency = null;
    private Date schedule_time = null;
    /**
     * Both day fields are boxed, so null means unset rather than 0.
     */
    private Integer day_of_week = null;
    private Integer day_of_month = null;
    /**
     * The hour and the minute are separate Long values, each null until set.
     */
    private Long time_in_hrs = null;
    private Long time_in_mins = null;

    public CPSchedule(final String schedule_name){
        this.schedule_name = schedule_name;
    }

    public Long getScheduleId() {
        return schedule_id;
    }

    public void setScheduleId(Long schedule_id) {
        this.schedule_id = schedule_id;
    }

    public String getScheduleName() {
        return schedule_name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRepeatFrequency() {
        return repeat_frequency;
    }

    public void setRepeatFrequency(String repeat_frequency) {
        this.repeat_frequency = repeat_frequency;
    }

    public Date getScheduleTime() {
        return schedule_time;
    }

    public void setScheduleTime(Date schedule_time) {
        this.schedule_time = schedule_time;
    }

    public Integer getDayOfWeek() {
        return day_of_week;
    }

    public void setDayOfWeek(Integer day_of_week) {
        this.day_of_week = day_of_week;
    }

    public Integer getDayOfMonth() {
        return day_of_month;
    }

    public void setDayOfMonth(Integer day_of_month) {
        this.day_of_month = day_of_month;
    }

    public Long getTimeInHrs() {
        return time_in_hrs;
    }

    public void setTimeInHrs(Long time_in_hrs) {
        this.time_in_hrs = time_in_hrs;
    }

    public Long getTimeInMins() {
        return time_in_mins;
    }

    public void setTimeInMins(Long time_in_mins) {
        this.time_in_mins = time_in_mins;
    }

    /**
     * Leaves out the id, both days, the hour and the minute.
     */
    public String toString(){
        return "CPSchedule{" +
                "schedule_name='" + schedule_name + '\'' +
                ", enabled=" + enabled +
                ", repeat_frequency='" + repeat_frequency + '\'' +
                ", schedule_time=" + schedule_time +
                '}';
    }
}
