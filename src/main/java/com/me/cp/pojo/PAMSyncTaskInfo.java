/*
 * An immutable value: the constructor sets all seven fields and nothing changes them afterwards,
 * since there are no setters.
 */
package com.me.cp.pojo;

import java.sql.Timestamp;

/**
 * One sync run: its type, who started it, its status and when it started and ended.
 */
public class PAMSyncTaskInfo
{
    private Long task_id = null;
    private String task_type = null;
    private String description = null;
    private String user_name = null;
    private String status = null;
    private Timestamp start_time = null;
    private Timestamp end_time = null;

    /**
     * Arguments are stored as given, nulls included.
     */
    public PAMSyncTaskInfo(final Long task_id, final String task_type, final String description, final String user_name,
                           final String status, final Timestamp start_time, final Timestamp end_time){
        this.task_id = task_id;
        this.task_type = task_type;
        this.description = description;
        this.user_name = user_name;
        this.status = status;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public Long getTaskId() {
        return task_id;
    }

    public String getTaskType() {
        return task_type;
    }

    public String getDescription() {
        return description;
    }

    public String getUserName() {
        return user_name;
    }

    public String getStatus() {
        return status;
    }

    public Timestamp getStartTime() {
        return start_time;
    }

    public Timestamp getEndTime() {
        return end_time;
    }

    /**
     * Leaves out the description, the user name and both times.
     */
    public String toString(){
        return "PAMSyncTaskInfo{" +
                "task_id=" + task_id +
                ", task_type='" + task_type + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
