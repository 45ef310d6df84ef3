/*
 * Carries the proxy settings as five values that the constructor fixes and the getters only read
 * back, since the class has no setters.
 */
package com.me.cp.pojo;

/**
 * The HTTP proxy that the host application has the credential provider go through, used only when
 * proxy_enabled is true.
 */
public class ProxyProperties
{
    private boolean proxy_enabled = false;
    private String proxy_host = null;
    /**
     * Boxed, so it may be null, and unboxing a null port into an int would throw.
     */
    private Integer proxy_port = null;
    private String proxy_username = null;
    private String proxy_password = null;

    /**
     * Stores each argument as given, without checks, so the host, port and credentials may all be
     * null.
     */
    public ProxyProperties(final boolean proxy_enabled, final String proxy_host, final Integer proxy_port,
                           final String proxy_username, final String proxy_password){
        this.proxy_enabled = proxy_enabled;
        this.proxy_host = proxy_host;
        this.proxy_port = proxy_port;
        this.proxy_username = proxy_username;
        this.proxy_password = proxy_password;
    }

    public boolean isProxy_enabled() {
        return proxy_enabled;
    }

    public String getProxy_host() {
        return proxy_host;
    }

    public Integer getProxy_port() {
        return proxy_port;
    }

    public String getProxy_username() {
        return proxy_username;
    }

    public String getProxy_password() {
        return proxy_password;
    }
}
