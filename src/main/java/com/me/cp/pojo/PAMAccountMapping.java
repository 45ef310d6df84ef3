/*
 * A mutable holder: every field starts null and changes only through its setter, since the class
 * has no constructor arguments.
 */
package com.me.cp.pojo;

import java.sql.Timestamp;

/**
 * Records that a module of the host application uses an account of a PAM resource, and when it
 * last received its password.
 */
public class PAMAccountMapping
{
    private Long id = null;
    private Long resource_id = null;
    private String module = null;
    private PAMAccount account = null;
    private Timestamp last_accessed_time = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getResource_id() {
        return resource_id;
    }

    public void setResource_id(Long resource_id) {
        this.resource_id = resource_id;
    }

    /**
     * The module field is reached only through getModue and setModue.
     */
    public String getModue() {
        return module;
    }

    public void setModue(String module) {
        this.module = module;
    }

    public PAMAccount getAccount() {
        return account;
    }

    public void setAccount(PAMAccount account) {
        this.account = account;
    }

    public Timestamp getLast_accessed_time() {
        return last_accessed_time;
    }

    public void setLast_accessed_time(Timestamp last_accessed_time) {
        this.last_accessed_time = last_accessed_time;
    }

    /**
     * Leaves out the account and the last access time.
     */
    public String toString(){
        return "PAMAccountMapping{" +
                "id=" + id +
                ", resource_id=" + resource_id +
                ", module='" + module + '\'' +
                '}';
    }
}
