/*
 * Holds two separate outcomes: whether a test connection to the password manager succeeded, with
 * its message, and whether the password manager's last app-details update succeeded, with its own
 * message and time.
 */
package com.me.cp.pojo;

import java.util.Date;

/**
 * The outcome of a connection test to the password manager, and of the password manager's last
 * call to update the app details.
 */
public class PAMTestConnectionResult
{
    private boolean connected = false;
    private String message = null;
    /**
     * Stays null until setLastUpdatedTime is called, because neither constructor sets it.
     */
    private Date last_updated_time = null;
    /**
     * Independent of connected and set only through its own setter, so it stays false until then.
     */
    private boolean app_connection_status = false;
    private String app_connection_message = null;

    /**
     * Leaves message, the app status and the app message at their defaults of null and false.
     */
    public PAMTestConnectionResult(final boolean connected){
        this.connected = connected;
    }

    public PAMTestConnectionResult(final boolean connected, final String message){
        this.connected = connected;
        this.message = message;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getLastUpdatedTime() {
        return last_updated_time;
    }

    public void setLastUpdatedTime(Date last_updated_time) {
        this.last_updated_time = last_updated_time;
    }

    public boolean getAppConnectionStatus() {
        return app_connection_status;
    }

    public void setAppConnectionStatus(boolean app_connection_status) {
        this.app_connection_status = app_connection_status;
    }

    public String getAppConnectionMessage() {
        return app_connection_message;
    }

    public void setAppConnectionMessage(String app_connection_message) {
        this.app_connection_message = app_connection_message;
    }

    /**
     * Includes only connected and message, so the app-connection fields and the last update time
     * never appear in this text.
     */
    public String toString(){
        return "PAMTestConnectionResult{" +
                "connected=" + connected +
                ", message='" + message + '\'' +
                '}';
    }
}
