package com.me.cp.pojo;

/**
 * The result of generating the app token: the new token, whether the password manager took it,
 * and the message of a failure, empty when there was none.
 */
public class GenTokenResponse
{
    private String app_token = null;
    private boolean token_updated = false;
    /**
     * Empty rather than null when there was no failure; a token may be present with token_updated
     * false when the password manager did not take it.
     */
    private String status_msg = null;

    public GenTokenResponse(final String app_token, final boolean token_updated, final String status_msg){
        this.app_token = app_token;
        this.token_updated = token_updated;
        this.status_msg = status_msg;
    }

    public String getAppToken() {
        return app_token;
    }

    public boolean isTokenUpdated() {
        return token_updated;
    }

    public String getStatusMsg() {
        return status_msg;
    }
}
