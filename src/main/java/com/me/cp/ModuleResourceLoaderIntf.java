package com.me.cp;

import com.me.cp.pojo.AppResource;
import com.me.cp.pojo.Credential;

import java.util.List;

/**
 * What a module of the host application implements so that its resources are synced with the
 * password manager and it receives their credentials. The class is named in the configuration
 * that CPConf reads and needs a public no-argument constructor.
 */
public interface ModuleResourceLoaderIntf
{
    /**
     * All resources of the module; with include_usernames, each with the user names it uses.
     */
    public List<AppResource> getAllResources(boolean include_usernames) throws Exception;

    /**
     * The module's resources among the given moids.
     */
    public List<AppResource> getResources(List<Long> moids, boolean include_usernames) throws Exception;

    /**
     * A credential of one of the module's resources that the module did not have yet.
     */
    public void addPassword(Credential credential) throws Exception;

    /**
     * A new password for a credential the module already has.
     */
    public void updatePassword(Credential credential) throws Exception;
}
