/*
 * Implements the whole storage contract as inert methods: every void method returns at once, every
 * method returning an object gives null and every boolean query answers false. The class has no
 * fields, so a value passed to any update or save is not kept and the matching getter still
 * returns null. Callers using this handler must be ready for null lists and records and for the
 * feature reading as neither configured nor enabled. Several methods omit the interface's throws
 * clause, which Java allows because an override may declare fewer checked exceptions.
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
 * Public while CPDBHandler is package-private, so code outside the package can hold this type
 * directly but not the interface.
 */
public class CPNMSDBHandler implements CPDBHandler {

    /**
     * Discards the token; getPAMAuthToken still returns null afterwards.
     */
    @Override
    public void updatePAMAuthToken(String newAPIToken) throws Exception {

    }

    @Override
    public String getPAMAuthToken() throws Exception {
        return null;
    }

    /**
     * Declares no checked exception, so callers holding this concrete type need no try block
     * around it.
     */
    @Override
    public void configureCPSettings(CPSettings cpProps) {

    }

    @Override
    public void updateCPSettings(CPSettings cpProps) {

    }

    /**
     * Returns null whatever include_secured is, not an empty settings object.
     */
    @Override
    public CPSettings getCPSettings(boolean include_secured) {
        return null;
    }

    @Override
    public void deleteCPSettings() {

    }

    @Override
    public void enableCP() throws Exception {

    }

    @Override
    public void disableCP() throws Exception {

    }

    /**
     * Both state checks answer false, so any caller gating on them sees the feature as
     * unconfigured and disabled.
     */
    @Override
    public boolean isCPConfigured() throws Exception {
        return false;
    }

    @Override
    public boolean isCPEnabled() throws Exception {
        return false;
    }

    /**
     * Gives null for any combination of moid, user name and module.
     */
    @Override
    public String getPassword(Long moid, String user_name, String module) throws Exception {
        return null;
    }

    /**
     * Null rather than an empty list, so callers must check the result before iterating it.
     */
    @Override
    public List<String> getUserNames(Long moid) throws Exception {
        return null;
    }

    @Override
    public String getDomainName(Long moid) throws Exception {
        return null;
    }

    /**
     * Returns null instead of the added resource, so the caller gets no resource object back to
     * read.
     */
    @Override
    public PAMResource addNewPAMResource(PAMResource pam_resource) throws Exception {
        return null;
    }

    @Override
    public PAMResource updatePAMResource(PAMResource pam_resource) throws Exception {
        return null;
    }

    @Override
    public void deletePAMResource(Long resource_id) throws Exception {

    }

    @Override
    public List<PAMAccount> getPAMAccounts(Long resource_id) throws Exception {
        return null;
    }

    @Override
    public PAMAccount getPAMAccount(Long moid, String user_name) throws Exception {
        return null;
    }

    @Override
    public PAMAccount getPAMAccount(String account_id) throws Exception {
        return null;
    }

    @Override
    public PAMAccount addNewPAMAccount(PAMAccount pam_account) throws Exception {
        return null;
    }

    @Override
    public PAMAccount updatePAMAccount(PAMAccount pam_account) throws Exception {
        return null;
    }

    @Override
    public void deletePAMAccount(String account_id) throws Exception {

    }

    @Override
    public List<PAMResource> getSharedResources() throws Exception {
        return null;
    }

    @Override
    public List<PAMAccountMapping> getSharedAccounts(Long resourceId) throws Exception {
        return null;
    }

    /**
     * Reports every credential as unused.
     */
    @Override
    public boolean isCredentialUsed(Long resourceId, String module, String userName) throws Exception {
        return false;
    }

    @Override
    public List<PAMResource> getPAMResources(List<Long> pam_resource_ids) throws Exception {
        return null;
    }

    @Override
    public PAMResource getPAMResource(Long moid) throws Exception {
        return null;
    }

    @Override
    public PAMResource getPAMResource(String dnsName) throws Exception {
        return null;
    }

    @Override
    public Long getMOID(Long pam_resource_id) throws Exception {
        return null;
    }

    @Override
    public List<PAMAccountMapping> getAccountMappings(Long pam_resource_id) throws Exception {
        return null;
    }

    @Override
    public List<String> getAccountModules(String account_id) throws Exception {
        return null;
    }

    @Override
    public void deleteAppResource(Long moid) throws Exception {

    }

    /**
     * The parameter is named moid but holds a list, as in deleteAppResources of the interface; the
     * list is ignored.
     */
    @Override
    public void deleteAppResources(List<Long> moid) throws Exception {

    }

    @Override
    public void deleteAppAccountMapping(Long moid, String module) throws Exception {

    }

    @Override
    public void deleteAppAccountsMapping(List<Long> moids, String module) throws Exception {

    }

    @Override
    public void deleteAccountMapping(Long moid, String module, String user_name) throws Exception {

    }

    @Override
    public void deleteAccountModuleMapping(Long pam_resource_id, String module) throws Exception {

    }

    @Override
    public void deleteAccountModuleMapping(Long pam_resource_id, String account_id, String module) throws Exception {

    }

    @Override
    public void updateLastAccessTime(PAMAccountMapping pam_mapping) throws Exception {

    }

    /**
     * Returns null instead of the stored mapping.
     */
    @Override
    public PAMAccountMapping addAccountModuleMapping(PAMAccountMapping pam_mapping) throws Exception {
        return null;
    }

    @Override
    public String getCP32BitKey() {
        return null;
    }

    /**
     * Returns false without keeping the key, so getCP32BitKey keeps returning null.
     */
    @Override
    public boolean saveCP32BitKey(String cp_32bit_key) {
        return false;
    }

    /**
     * Returns a null task id; passing it on to addPAMSyncResource or updatePAMSyncTask reaches
     * methods that ignore it too.
     */
    @Override
    public Long addPAMSyncTask(String sync_type, String user_name, String description) throws Exception {
        return null;
    }

    @Override
    public void updatePAMSyncTask(Long sync_task_id, String task_status) throws Exception {

    }

    @Override
    public void updatePAMSyncTask(Long sync_task_id, String task_status, String description) throws Exception {

    }

    @Override
    public Long addPAMSyncResource(Long sync_task_id, String resource_name, String oper_type) throws Exception {
        return null;
    }

    @Override
    public void addPAMSyncAccount(Long sync_resouce_id, String account_name, String oper_type, boolean auto_sync)
            throws Exception {

    }

    /**
     * Every sync history getter returns null, whether asked for one task id or for everything.
     */
    @Override
    public List<PAMSyncTaskInfo> getAllSyncTasks() throws Exception {
        return null;
    }

    @Override
    public List<PAMSyncResource> getSyncResources() throws Exception {
        return null;
    }

    @Override
    public List<PAMSyncResource> getSyncResources(Long taskId) throws Exception {
        return null;
    }

    @Override
    public List<PAMSyncAccount> getSyncAccounts() throws Exception {
        return null;
    }

    @Override
    public List<PAMSyncAccount> getSyncAccounts(Long syncTaskId) throws Exception {
        return null;
    }

    @Override
    public void updateInterruptedTasks() throws Exception {

    }

    /**
     * Returns null, and updateSchedule or updateScheduleStatus change nothing this method would
     * see.
     */
    @Override
    public CPSchedule getSchedule() throws Exception {
        return null;
    }

    @Override
    public void updateSchedule(CPSchedule schedule) throws Exception {

    }

    @Override
    public void updateScheduleStatus(boolean status) throws Exception {

    }

    @Override
    public void updateLastConnectionStatus(PAMTestConnectionResult testConnectionResult) throws Exception {

    }

    @Override
    public void updateAppConnectionDetails(boolean status, String message) throws Exception {

    }

    /**
     * Returns null even after updateLastConnectionStatus, since that call stores nothing.
     */
    @Override
    public PAMTestConnectionResult getLastConnectionStatus() throws Exception {
        return null;
    }

    /**
     * Returns null, not a list of the same length as moIDs.
     */
    @Override
    public List<Long> getPAMResourceIds(List<Long> moIDs) throws Exception {
        return null;
    }

}
