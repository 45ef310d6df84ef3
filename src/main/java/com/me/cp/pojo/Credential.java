/*
 * Carries a user name, password and optional domain for the object identified by moid; the
 * three-argument constructor leaves the domain null.
 */
package com.me.cp.pojo;

public class Credential
{
    private Long moid = null;
    private String user_name = null;
    private String password = null;
    private String domain_name = null;

    public Credential(final Long moid, final String user_name, final String password){
        this.moid = moid;
        this.user_name = user_name;
        this.password = password;
    }

    /**
     * The domain is the third argument and the password the fourth. Both are Strings, so mixing
     * them up still compiles.
     */
    public Credential(final Long moid, final String user_name, final String domain_name, final String password){
        this.moid = moid;
        this.user_name = user_name;
        this.password = password;
        this.domain_name = domain_name;
    }

    public String getDomainName() {
        return domain_name;
    }

    public void setDomainName(final String domain_name) {
        this.domain_name = domain_name;
    }

    public Long getMoid() {
        return moid;
    }

    public void setMoid(Long moid) {
        this.moid = moid;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Prints only moid, so the user name, password and domain stay out of this text.
     */
    public String toString(){
        return "Credential{" +
                "moid=" + moid +
                '}';
    }
}
