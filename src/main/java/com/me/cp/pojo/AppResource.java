/*
 * Holds one resource as the app side describes it: an id, name, type, module, network address,
 * domain and a list of user names. The three constructors differ only in which of type and domain
 * they fill, leaving the rest null. Each starts the user-name list empty, so callers can add names
 * straight away. Apart from that list, the class is plain getters and setters with no checks.
 */
package com.me.cp.pojo;

import java.util.ArrayList;
import java.util.List;

public class AppResource{
    private Long moid = null;
    private String resource_name = null;
    private String module = null;
    private String resource_type = null;
    /**
     * Never null after construction unless setUserNames is given null. setUserNames stores the
     * caller's list itself, so the caller's later changes to it show through here.
     */
    private List<String> user_names = null;
    private String ip_address = null;
    private String domain_name = null;

    /**
     * Leaves resource_type and domain_name null.
     */
    public AppResource(final Long moid, final String resource_name, final String ip_address, final String module){
        this.moid = moid;
        this.resource_name = resource_name;
        this.ip_address = ip_address;
        this.module = module;
        this.user_names = new ArrayList<>();
    }

    /**
     * Leaves domain_name null. The argument order puts ip_address before resource_type, and all
     * are Strings, so a swapped pair still compiles.
     */
    public AppResource(final Long moid,
                       final String resource_name,
                       final String ip_address,
                       final String resource_type,
                       final String module){
        this.moid = moid;
        this.resource_name = resource_name;
        this.resource_type = resource_type;
        this.ip_address = ip_address;
        this.module = module;
        this.user_names = new ArrayList<>();
    }

    public AppResource(final Long moid,
                       final String resource_name,
                       final String ip_address,
                       final String resource_type,
                       final String module,
                       final String domain_name){
        this.moid = moid;
        this.resource_name = resource_name;
        this.resource_type = resource_type;
        this.ip_address = ip_address;
        this.module = module;
        this.domain_name = domain_name;
        this.user_names = new ArrayList<>();
    }

    public Long getMoid() {
        return moid;
    }

    public void setMoid(Long moid) {
        this.moid = moid;
    }

    public String getResourceName() {
        return resource_name;
    }

    public void setResourceName(String resource_name) {
        this.resource_name = resource_name;
    }

    public String getResourceType() {
        return resource_type;
    }

    public void setResourceType(String resource_type) {
        this.resource_type = resource_type;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public List<String> getUserNames() {
        return user_names;
    }

    public void setUserNames(List<String> user_names) {
        this.user_names = user_names;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getDomainName() {
        return domain_name;
    }

    public void setDomainName(String domain_name) {
        this.domain_name = domain_name;
    }

    /**
     * Prints only the id, type and module; name, address, domain and user names are left out.
     */
    public String toString(){
        return "AppResource{" +
                "moid=" + moid +
                ", resource_type='" + resource_type + '\'' +
                ", module='" + module + '\'' +
                '}';
    }
}
