/*
 * Holds one sync record that ties a resource name and an operation type to a sync task, with the
 * time it was last updated; it has no behaviour beyond getters, setters and a text form.
 */
package com.me.cp.pojo;

import java.sql.Timestamp;

public class PAMSyncResource {
    /**
     * Identifier of this record; as a boxed Long it may be null until it is set.
     */
    private Long syncResourceId;
    private Long syncTaskId;
    private String resourceName;
    private String operationType;
    private Timestamp lastUpdatedTime;

    /**
     * Stores each argument as given, with no checks, so any field may end up null.
     */
    public PAMSyncResource(final Long syncResourceId,final Long syncTaskId,final String resourceName,final String operationType,final Timestamp lastUpdatedTime) {
        this.syncResourceId = syncResourceId;
        this.syncTaskId = syncTaskId;
        this.resourceName = resourceName;
        this.operationType = operationType;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Leaves every field null until the setters fill it.
     */
    public PAMSyncResource() {
    }

    public Long getSyncResourceId() {
        return syncResourceId;
    }

    public void setSyncResourceId(final Long syncResourceId) {
        this.syncResourceId = syncResourceId;
    }

    public Long getSyncTaskId() {
        return syncTaskId;
    }

    public void setSyncTaskId(final Long syncTaskId) {
        this.syncTaskId = syncTaskId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(final String operationType) {
        this.operationType = operationType;
    }

    public Timestamp getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(final Timestamp lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Builds the text by plain concatenation, so a null field prints as the word null.
     */
    @Override
    public String toString() {
        return "PAMSyncResource{" +
                "syncResourceId=" + syncResourceId +
                ", syncTaskId=" + syncTaskId +
                ", operationType='" + operationType + '\'' +
                ", lastUpdatedTime=" + lastUpdatedTime +
                '}';
    }
}
