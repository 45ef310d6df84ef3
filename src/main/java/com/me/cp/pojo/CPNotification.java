/*
 * Describes one credential change to report: an ADD, UPDATE or DELETE type, the module it belongs
 * to, and the Credential involved. Two constructors build that Credential from its parts, with or
 * without a domain. The third takes one already built.
 */
package com.me.cp.pojo;

public class CPNotification
{
    private CPNotificationType notification_type = null;
    private Credential password = null;
    private String module = null;
    public enum CPNotificationType{
        ADD,UPDATE,DELETE;
    }
    public CPNotification(final CPNotificationType notification_type, final Long moid, final String module, final String user_name, final String password){
        this.notification_type = notification_type;
        this.module = module;
        // Uses the three-part Credential constructor, so the domain stays null.
        this.password = new Credential(moid, user_name, password);
    }
    public CPNotification(final CPNotificationType notification_type, final String module, final Credential password){
        this.notification_type = notification_type;
        this.module = module;
        this.password = password;
    }
    /**
     * Domain comes before password here, matching the Credential constructor it feeds; both are
     * Strings, so swapping them still compiles.
     */
    public CPNotification(final CPNotificationType notification_type, final Long moid, final String module, final String user_name,
                          final String domain_name, final String password){
        this.notification_type = notification_type;
        this.module = module;
        this.password = new Credential(moid, user_name, domain_name, password);
    }

    public CPNotificationType getNotification_type() {
        return notification_type;
    }

    public void setNotification_type(CPNotificationType notification_type) {
        this.notification_type = notification_type;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Credential getPassword() {
        return password;
    }

    public void setPassword(Credential password) {
        this.password = password;
    }

    /**
     * Leaves out the credential, so user names and passwords never appear in this text.
     */
    public String toString(){
        return "CPNotification{" +
                "notification_type=" + notification_type +
                ", module='" + module + '\'' +
                '}';
    }
}
