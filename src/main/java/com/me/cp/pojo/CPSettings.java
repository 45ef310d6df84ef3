package com.me.cp.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The password manager the provider talks to, with its service's own details. Each detail is a
 * map of "key", "value" and "is_secured"; a secured value read back for display is masked as
 * "not_to_display".
 */
public class CPSettings
{
    private Long id = null;
    private String protocol = null;
    private String server_name = null;
    private Integer server_port = null;
    private String service_name = null;
    private boolean enabled = false;
    /**
     * Raw list of HashMaps, each with the keys "key", "value" and "is_secured".
     */
    private List additional_details_list = new ArrayList();
    /**
     * Null until setCpSchedule.
     */
    private CPSchedule cp_schedule = null;

    public CPSettings(final Long id, final String protocol, final String server_name, final Integer server_port,
                      final String service_name, final boolean enabled){
        this.id = id;
        this.protocol = protocol;
        this.server_name = server_name;
        this.server_port = server_port;
        this.service_name = service_name;
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServerName() {
        return server_name;
    }

    public Integer getServerPort() {
        return server_port;
    }

    public String getServiceName() {
        return service_name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List getAdditionalDetailsList() {
        // The live list, so changes made through it change these settings.
        return additional_details_list;
    }

    /**
     * The given list is kept as is, not copied.
     */
    public void setAdditionalDetailsList(List additional_details_list) {
        this.additional_details_list = additional_details_list;
    }

    public void addAdditionalDetails(final HashMap additional_details){
        additional_details_list.add(additional_details);
    }

    /**
     * The details as key to value. A later detail with the same key replaces an earlier one.
     */
    public HashMap getAdditionalDetails(){
        HashMap additional_details = new HashMap();
        for (Object detail : additional_details_list) {
            // Every entry must be a HashMap, or this throws ClassCastException. E.g. details a=1
            // then a=2 give {a=2}.
            HashMap detail_map = (HashMap) detail;
            // For settings read for display, a secured value here is the mask, not the secret.
            additional_details.put(detail_map.get("key"), detail_map.get("value"));
        }
        return additional_details;
    }

    public CPSchedule getCpSchedule() {
        return cp_schedule;
    }

    public void setCpSchedule(CPSchedule cp_schedule) {
        this.cp_schedule = cp_schedule;
    }

    /**
     * Leaves the details out, so secured values never appear in log lines.
     */
    public String toString(){
        return "CPSettings{" +
                "id=" + id +
                ", service_name='" + service_name + '\'' +
                ", server_name='" + server_name + '\'' +
                ", server_port=" + server_port +
                ", enabled=" + enabled +
                '}';
    }
}
