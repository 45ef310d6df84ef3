/*
 * Declares the operations a password-manager connector must provide (app settings, tokens,
 * resources, accounts, passwords, mappings, change notifications and a connection test) and
 * supplies concrete helpers that build server addresses. The only shared state is the CPSettings
 * in cp_settings, given to the constructor or replaced through setCPSettings. The URL helpers read
 * it on every call, so a replacement changes every address built afterwards.
 */
package com.me.cp;

import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.util.HashMap;
import java.util.List;

abstract class PasswordManager
{
    /**
     * Scheme used only by getUrl(path); the other two getUrl helpers return a host with no scheme.
     */
    public final String server_protocol = "https";
    public CPSettings cp_settings = null;

    public PasswordManager(final CPSettings cp_settings){
        this.cp_settings = cp_settings;
    }

    public abstract String getURL() throws Exception;

    public abstract void configureAppSettings(final AppServerSettings app_server_settings, final String app_token) throws Exception;

    public abstract void deleteAppSettings() throws Exception;

    public abstract boolean updateAppToken(final String app_token) throws Exception;

    public abstract PAMResource getResource(String resource_name) throws Exception;

    public abstract List<PAMResource> getResources(final HashMap<String, List<String>> resource_accounts) throws Exception;

    public abstract boolean updatePassword(final PAMResource resource, final PAMAccount account, final String new_password) throws Exception;

    public abstract String getPassword(PAMAccount account) throws Exception;

    public abstract boolean deleteAccountMapping(List<String> account_ids) throws Exception;

    public abstract boolean deleteResourceMapping(List<Long> resource_ids) throws Exception;

    public CPSettings getCPSettings() {
        return cp_settings;
    }

    public void setCPSettings(CPSettings cp_settings) {
        this.cp_settings = cp_settings;
    }

    public abstract HashMap  getPasswordChanges(HashMap notification_details) throws Exception;

    public abstract PAMTestConnectionResult testConnection() throws Exception;

    /**
     * A null, zero or negative port is dropped: ("host", 8443) gives "host:8443", while ("host",
     * 0) and ("host", null) give just "host".
     */
    public String getUrl(String server_name, Integer server_port){
        if(server_port == null || server_port <= 0)
        {
            return server_name;
        }
        else
        {
            return server_name  + ":" + server_port;
        }
    }

    /**
     * Applies the same host-and-port rule as the two-argument form to the stored settings. With no
     * settings it returns an empty string rather than throwing.
     */
    public String getUrl(){
        if(cp_settings != null)
        {
            if(cp_settings.getServerPort() == null || cp_settings.getServerPort() <= 0)
            {
                return cp_settings.getServerName();
            }
            else
            {
                return cp_settings.getServerName()  + ":" + cp_settings.getServerPort();
            }
        }
        return "";
    }

    public String getUrl(final String path) throws PAMAPIException {
        // The path is checked before the settings, so a null or relative path such as "api/x"
        // throws even when no settings are held.
        if(path == null || (!path.startsWith("/"))){
            throw new PAMAPIException("API URL Path is invalid");
        }
        if(cp_settings != null)
        {
            if(cp_settings.getServerPort() == null || cp_settings.getServerPort() <= 0)
            {
                return server_protocol + "://" + cp_settings.getServerName() + path;
            }
            else
            {
                return server_protocol + "://" + cp_settings.getServerName() + ":" + cp_settings.getServerPort() + path;
            }
        }
        return "";
    }
}
