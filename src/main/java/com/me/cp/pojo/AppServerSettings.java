package com.me.cp.pojo;

/**
 * Where the host application serves the credential provider, as the password manager must call
 * it.
 */
public class AppServerSettings
{
    private String host_name = null;
    /**
     * An Integer, so the port may be null where the host gives none.
     */
    private Integer port = null;

    public AppServerSettings(final String host_name, final Integer port){
        this.host_name = host_name;
        this.port = port;
    }

    public String getHostName() {
        return host_name;
    }

    public Integer getPort() {
        return port;
    }
}
