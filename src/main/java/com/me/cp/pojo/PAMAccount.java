/*
 * Holds one account as read from the password manager: ids, user name, password, its status, a
 * favourite flag, an optional resource name and a last-modified time. Both constructors stamp that
 * time with the moment of creation. The shorter constructor also leaves the status null and
 * favourite false. toHashMap copies the account into a raw map with the password masked.
 */
package com.me.cp.pojo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class PAMAccount
{

    private String account_id = null;
    /**
     * Both constructors overwrite this default, so it shows only if set back through
     * setResourceId.
     */
    private long resource_id = -1;
    private String user_name = null;
    private String domain_name = null;
    private String password = null;
    private String password_status = null;
    private boolean favourite = false;
    private String resource_name = null;
    private Timestamp last_modified_time = null;

    public PAMAccount(final long resource_id, final String account_id, final String user_name, final String password, final String password_status, final boolean is_favourite){
        this.resource_id = resource_id;
        this.account_id = account_id;
        this.user_name = user_name;
        this.password = password;
        this.password_status = password_status;
        this.favourite = is_favourite;
        // Records when this object was created, not any change on the server; setLastModifiedTime
        // can replace it.
        this.last_modified_time = new Timestamp((new Date()).getTime());
    }

    public PAMAccount(final long resource_id, final String account_id, final String user_name, final String password){
        this.resource_id = resource_id;
        this.account_id = account_id;
        this.user_name = user_name;
        this.password = password;
        this.last_modified_time = new Timestamp((new Date()).getTime());
    }

    public long getResourceId() {
        return resource_id;
    }

    public void setResourceId(long resource_id) {
        this.resource_id = resource_id;
    }

    public String getAccountId() {
        return account_id;
    }

    public String getUserName() {
        return user_name;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordStatus() {
        return password_status;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public String getResourceName(){
        return resource_name;
    }

    public void setResourceName(final String resource_name){
        this.resource_name = resource_name;
    }

    public void setAccountId(final String account_id)
    {
        this.account_id = account_id;
    }

    public void setUserName(final String user_name){
        this.user_name = user_name;
    }

    public void setPassword(final String password){
        this.password = password;
    }

    public void setPasswordStatus(final String password_status){
        this.password_status = password_status;
    }

    public void setFavourite(final boolean favourite){
        this.favourite = favourite;
    }

    public Timestamp getLastModifiedTime() {
        return last_modified_time;
    }

    public void setLastModifiedTime(Timestamp last_modified_time) {
        this.last_modified_time = last_modified_time;
    }

    /**
     * Leaves out the user name and password.
     */
    public String toString(){
        return "PAMAccount{" +
                "account_id=" + account_id +
                ", resource_id=" + resource_id +
                ", favourite=" + favourite +
                ", last_modified_time=" + last_modified_time +
                '}';
    }

    /**
     * Keys match field names. "password" always holds the literal "not_to_display" in place of the
     * stored password, and resource_id and resource_name are not included.
     */
    public HashMap toHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("account_id",account_id);
        hashMap.put("user_name",user_name);
        hashMap.put("password","not_to_display");
        hashMap.put("password_status",password_status);
        hashMap.put("favourite",favourite);
        // Converts the Timestamp to a plain Date. This needs a non-null time, which both
        // constructors supply, so after setLastModifiedTime(null) this line throws.
        hashMap.put("last_modified_time",new Date(last_modified_time.getTime()));
        return hashMap;
    }
}
