/*
 * Holds one sync record linking an account name to a resource: ids for both, the resource name, an
 * action type, an auto-sync flag, a resource operation type and a last-update time. The full
 * constructor leaves syncResName at its empty default and resOPType null, so those two are filled
 * only through their setters. toHashMap copies every field into a raw map under its own name.
 */
package com.me.cp.pojo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class PAMSyncAccount
{
    private Long syncAccountId;
    private Long syncResourceId;
    /**
     * Because of these empty-string defaults, unset names and action types appear as "" in
     * toHashMap, while unset ids and resOPType appear as null.
     */
    private String syncResName = "";
    private String accountName = "";
    private String actionType = "";
    private boolean autoSync;
    private String resOPType;
    private Timestamp lastUpdatedTime;

    public PAMSyncAccount(final Long syncAccountId, final Long syncResourceId, final String accountName, final String actionType, final boolean autoSync, final Timestamp lastUpdatedTime){
        this.syncAccountId = syncAccountId;
        this.syncResourceId = syncResourceId;
        this.accountName = accountName;
        this.actionType = actionType;
        this.autoSync = autoSync;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Leaves the ids, resOPType and lastUpdatedTime null, the three strings empty and autoSync
     * false.
     */
    public PAMSyncAccount(){

    }

    public Long getSyncAccountId() {
        return syncAccountId;
    }

    public void setSyncAccountId(Long syncAccountId) {
        this.syncAccountId = syncAccountId;
    }

    public Long getSyncResourceId() {
        return syncResourceId;
    }

    public void setSyncResourceId(Long syncResourceId) {
        this.syncResourceId = syncResourceId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public String getSyncResName() {
        return syncResName;
    }

    public void setSyncResName(String syncResName) {
        this.syncResName = syncResName;
    }

    public String getResOPType() {
        return resOPType;
    }

    public void setResOPType(String resOPType) {
        this.resOPType = resOPType;
    }

    public Timestamp getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Timestamp lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Omits the names, resOPType and the time.
     */
    public String toString(){
        return "PAMSyncAccount{" +
                "syncAccountId=" + syncAccountId +
                ", syncResourceId=" + syncResourceId +
                ", actionType='" + actionType + '\'' +
                ", autoSync=" + autoSync +
                '}';
    }

    public HashMap toHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("syncAccountId",syncAccountId);
        hashMap.put("syncResourceId",syncResourceId);
        hashMap.put("syncResName",syncResName);
        hashMap.put("accountName",accountName);
        hashMap.put("actionType",actionType);
        hashMap.put("autoSync",autoSync);
        hashMap.put("resOPType",resOPType);
        // A missing time is passed through as null instead of throwing, so records built with the
        // empty constructor can still be mapped.
        hashMap.put("lastUpdatedTime",lastUpdatedTime != null ? new Date(lastUpdatedTime.getTime()) : null);
        return hashMap;
    }
}
