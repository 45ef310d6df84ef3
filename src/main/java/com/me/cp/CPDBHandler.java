/*
 * Declares the storage contract used by this package, with no behaviour of its own. It covers the
 * auth token, the settings record and its enabled state, resources and accounts with their module
 * mappings looked up by moid, resource id or account id, a key string, sync history, the schedule
 * and connection status. Sync records chain through returned ids: addPAMSyncTask yields the task
 * id that addPAMSyncResource takes, and that call's returned id feeds addPAMSyncAccount. Every
 * method except the key getter and setter declares Exception, so callers must handle failures from
 * storage.
 */
package com.me.cp;

import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMSyncResource;
import com.me.cp.pojo.PAMSyncTaskInfo;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.util.List;

/**
 * Package-private, so only classes in this package can implement it or call through it;
 * CPNMSDBHandler is one implementation.
 */
interface CPDBHandler {

    public void updatePAMAuthToken(String newAPIToken) throws Exception;

    public String getPAMAuthToken() throws Exception;

    public void configureCPSettings(CPSettings cpProps) throws Exception;

    public void updateCPSettings(CPSettings cpProps) throws Exception;

    public CPSettings getCPSettings(boolean include_secured) throws Exception;

    public void deleteCPSettings() throws Exception;

    public void enableCP() throws Exception;

    public void disableCP() throws Exception;

    public boolean isCPConfigured() throws Exception;

    public boolean isCPEnabled() throws Exception;

    public String getPassword(Long moid, String user_name, String module) throws Exception;

    public List<String> getUserNames(Long moid) throws Exception;

    public String getDomainName(Long moid) throws Exception;

    public PAMResource addNewPAMResource(PAMResource pam_resource) throws Exception;

    public PAMResource updatePAMResource(PAMResource pam_resource) throws Exception;

    public void deletePAMResource(Long resource_id) throws Exception;

    public List<PAMAccount> getPAMAccounts(Long resource_id) throws Exception;

    /**
     * Two ways to find an account: by moid together with a user name, or by account id alone.
     */
    public PAMAccount getPAMAccount(Long moid, String user_name) throws Exception;
    
    public PAMAccount getPAMAccount(String account_id) throws Exception;

    public PAMAccount addNewPAMAccount(PAMAccount pam_account) throws Exception;

    public PAMAccount updatePAMAccount(PAMAccount pam_account) throws Exception;

    public void deletePAMAccount(String account_id) throws Exception;

    public List<PAMResource> getSharedResources() throws Exception;

    public List<PAMAccountMapping> getSharedAccounts(Long resourceId) throws Exception;

    public boolean isCredentialUsed(Long resourceId, String module, String userName) throws Exception;

    public List<PAMResource> getPAMResources(List<Long> ids) throws Exception;

    public PAMResource getPAMResource(Long moid) throws Exception;
    
    /**
     * The parameter type alone selects between the moid and DNS-name lookups, so a call with a
     * bare null literal is ambiguous and needs a cast to compile.
     */
    public PAMResource getPAMResource(String dnsName) throws Exception;

    /**
     * Takes a resource id and returns a moid, the opposite direction to getPAMResourceIds.
     */
    public Long getMOID(Long pam_resource_id) throws Exception;

    public List<PAMAccountMapping> getAccountMappings(Long pam_resource_id) throws Exception;

    public List<String> getAccountModules(String account_id) throws Exception;
    
    public void deleteAppResource(Long moid) throws Exception;
    
    public void deleteAppResources(List<Long> moids) throws Exception;
    
    public void deleteAppAccountMapping(Long moid, String module) throws Exception;
    
    public void deleteAppAccountsMapping(List<Long> moids, String module) throws Exception;
    
    public void deleteAccountMapping(Long moid, String module, String user_name) throws Exception;
    
    public void deleteAccountModuleMapping(Long pam_resource_id, String module) throws Exception;

    /**
     * This overload narrows the deletion to one account id; both overloads take a resource id, not
     * a moid.
     */
    public void deleteAccountModuleMapping(Long pam_resource_id, String account_id, String module) throws Exception;

    public void updateLastAccessTime(PAMAccountMapping pam_mapping) throws Exception;
    
    public PAMAccountMapping addAccountModuleMapping(PAMAccountMapping pam_mapping) throws Exception;
    
    /**
     * Unlike the other members, the key getter and setter throw no checked exception;
     * saveCP32BitKey reports its outcome through the returned boolean.
     */
    public String getCP32BitKey();
    
    public boolean saveCP32BitKey(String cp_32bit_key);
    
    /**
     * Returns the new task's id, which callers pass on to addPAMSyncResource and to both
     * updatePAMSyncTask overloads.
     */
    public Long addPAMSyncTask(String sync_type,String user_name,String description) throws Exception;
    
    public void updatePAMSyncTask(Long sync_task_id,String task_status) throws Exception;
    
    public void updatePAMSyncTask(Long sync_task_id,String task_status,String description) throws Exception;
    
    /**
     * Returns the resource record's id, the first argument expected by addPAMSyncAccount.
     */
    public Long addPAMSyncResource(Long sync_task_id,String resource_name,String oper_type) throws Exception;
    
    /**
     * Returns nothing, so account records are the last level of the chain and are reached later
     * only through getSyncAccounts.
     */
    public void addPAMSyncAccount(Long sync_resouce_id,String account_name,String oper_type,boolean auto_sync) throws Exception;
    
    public List<PAMSyncTaskInfo> getAllSyncTasks() throws Exception;
    
    public List<PAMSyncResource> getSyncResources() throws Exception;
    
    public List<PAMSyncResource> getSyncResources(Long taskId) throws Exception;
    
    public List<PAMSyncAccount> getSyncAccounts() throws Exception;

    public List<PAMSyncAccount> getSyncAccounts(Long syncTaskId) throws Exception;
    
    public void updateInterruptedTasks() throws Exception;

    public CPSchedule getSchedule() throws Exception;

    public void updateSchedule(CPSchedule schedule) throws Exception;

    public void updateScheduleStatus(boolean status) throws Exception;
     
    /**
     * The connection result is written as a whole object here and read back by
     * getLastConnectionStatus; updateAppConnectionDetails instead takes only a flag and a message.
     */
    public void updateLastConnectionStatus(PAMTestConnectionResult testConnectionResult)throws Exception;

    public void updateAppConnectionDetails(boolean status, String message) throws Exception;
    
    public PAMTestConnectionResult getLastConnectionStatus()throws Exception;

    public List<Long> getPAMResourceIds(List<Long> moIDs)  throws Exception;

}
