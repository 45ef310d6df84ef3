/*
 * Acts as the single entry point through which the application reaches an external password
 * manager. It checks configuration and enabled state through a database handler, keeps an app auth
 * token, and reads, caches and deletes resources, accounts and module mappings. Many public
 * methods first call isPAMEnabled or isPAMConfigured and throw PAMAPIException when the
 * integration is off, then delegate to the database handler or to the password manager obtained
 * from CPLookupUtil. Resource syncs and password-change notifications run as Runnables on a shared
 * five-thread executor, while syncResourceSynchronously runs its task on the caller's thread.
 * Connection tests and the safe-name listing build HTTPS URLs from a connectionParams map and call
 * the vault directly through HTTPConnector, using a logon/logoff session pair on the CyberArk
 * path.
 */
package com.me.cp;

import com.me.cp.connector.HTTPConnector;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPNotification;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.Credential;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMSyncTaskInfo;
import com.me.cp.pojo.PAMTestConnectionResult;
import com.me.cp.pojo.ProxyProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton. Its instance state is the DB handler, the current password manager and
 * the cached encrypted token, and every caller shares it, including the inner notifier class.
 */
public class CredentialProvider {

    private static Logger logger = Logger.getLogger(CredentialProvider.class.getName());

    /**
     * Set by getInstance on first use. If the constructor throws, it stays null, so a later call
     * tries to build the instance again.
     */
    private static CredentialProvider instance = null;

    /**
     * Obtained once in the constructor and never replaced. Configuration flags, schedules, the
     * auth token and cached accounts are all read and written through it.
     */
    private CPDBHandler cp_db_handler = null;

    /**
     * Re-read from CPLookupUtil by reinitializePAM after settings change. Methods read the field
     * at call time, so they pick up the replacement.
     */
    private PasswordManager password_manager = null;

    /**
     * Holds the token in encrypted form, not the raw key, and is null until it is loaded from the
     * database or regenerated. Any comparison or hand-out must decrypt it first.
     */
    private String pamAuthToken = null;

    /**
     * Five core threads shared by the asynchronous sync tasks and the password-change notifier. It
     * is static and is exposed inside the package through getScheduler.
     */
    private static ScheduledThreadPoolExecutor cp_gen_scheduler = new ScheduledThreadPoolExecutor(5);

    /**
     * Being synchronized, concurrent first calls still create only one instance. A constructor
     * exception propagates to the caller and leaves instance null.
     */
    public static synchronized CredentialProvider getInstance() throws Exception {
        if(instance == null) {
            instance = new CredentialProvider();
        }
        return instance;
    }

    /**
     * Both collaborators come from CPLookupUtil, so that lookup must be usable before the first
     * getInstance call succeeds.
     */
    private CredentialProvider() throws Exception {
        this.cp_db_handler = CPLookupUtil.getInstance().getDBHandler();
        this.password_manager = CPLookupUtil.getInstance().getPasswordManager();
    }

    /**
     * Called after settings are written so the password manager reflects the new server and
     * credentials. The DB handler is not fetched again.
     */
    private void reinitializePAM() throws Exception {
        this.password_manager = CPLookupUtil.getInstance().getPasswordManager();
    }

    ScheduledThreadPoolExecutor getScheduler(){
        return cp_gen_scheduler;
    }

    /**
     * On first use it reads the token from the database, where a null or empty string both count
     * as absent. A non-empty value is encrypted and cached, so later calls return true without
     * touching the database.
     */
    public boolean isTokenGenerated() throws Exception {
        if(pamAuthToken == null) {
            String authTokenDB = this.cp_db_handler.getPAMAuthToken();
            if (authTokenDB != null && authTokenDB.length() > 0) {
                pamAuthToken = CPEncryptDecryptUtil.getInstance().encrypt(authTokenDB);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the token the same way as isTokenGenerated, then decrypts the cached value and
     * compares it exactly, case-sensitively, with the caller's token. It returns false when no
     * token exists in memory or in the database.
     */
    public boolean validatePAMAuthToken(String authToken) throws Exception {
        if(pamAuthToken == null) {
            String authTokenDB = this.cp_db_handler.getPAMAuthToken();
            if (authTokenDB != null && authTokenDB.length() > 0) {
                pamAuthToken = CPEncryptDecryptUtil.getInstance().encrypt(authTokenDB);
            }
        }
        if(pamAuthToken == null){
            return false;
        }
        return authToken.equals(CPEncryptDecryptUtil.getInstance().decrypt(pamAuthToken));
    }

    /**
     * Creates a new key, passes the raw key to the DB handler and caches its encrypted form. It
     * returns the raw key because callers must send it to the password manager.
     */
    private String regeneratePAMAuthToken() throws Exception {
        String pamAuthToken_New = CPEncryptDecryptUtil.getInstance().generateApiKey();
        this.cp_db_handler.updatePAMAuthToken(pamAuthToken_New);
        pamAuthToken = CPEncryptDecryptUtil.getInstance().encrypt(pamAuthToken_New);
        return pamAuthToken_New;
    }

    /**
     * Exceptions from generation or from the push are caught and their message becomes statusMsg,
     * so this method does not fail the caller for them. If generation fails, appToken stays null
     * and updateToken false. If generation succeeds but the push fails, the new token is already
     * stored locally while updateToken is false.
     */
    public GenTokenResponse regenerateToken() throws Exception {
        logger.severe("App auth token is generated / regenerated.");
        String appToken = null;
        boolean updateToken = false;
        String statusMsg = "";
        try{
            appToken = regeneratePAMAuthToken();
            // The new token is pushed only when settings exist. Without settings it is kept
            // locally and updateToken stays false.
            if (isPAMConfigured()) {
                updateToken = this.password_manager.updateAppToken(appToken);
            }
        }
        catch(Exception e){
            statusMsg = e.getMessage();
        }
        return new GenTokenResponse(appToken, updateToken, statusMsg);
    }

    /**
     * Hands the executor a task built with a null resource list and returns before the sync runs.
     */
    public void syncAllResources(String user_name, String sync_type, String description) throws Exception {
        logger.severe("Sync all resources api is invoked from application.");

        // isPAMEnabled itself throws when no settings exist. Both the not-configured and
        // not-enabled cases therefore reach the catch and are rethrown as a new PAMAPIException
        // with the same message. Other exception types pass straight through. Every later copy of
        // this block behaves the same way.
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        // A null or blank user name is recorded as System; for example, a value of only spaces
        // trims to empty and becomes System.
        if(user_name == null || user_name.trim().isEmpty()){
            user_name = "System";
        }

        PAMSyncTask executor = new PAMSyncTask(null, user_name, sync_type, description);
        cp_gen_scheduler.execute(executor);
    }

    /**
     * Same flow as syncAllResources, but the task receives the given moids and again runs later on
     * the shared executor.
     */
    public void syncResources(List<Long> moids, String user_name, String sync_type, String description) throws Exception {
        logger.severe("Sync for particular resources api is invoked from application for the below moids");
        logger.severe(String.valueOf(moids));

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        if(user_name == null || user_name.trim().isEmpty()){
            user_name = "System";
        }

        PAMSyncTask executor = new PAMSyncTask(moids, user_name, sync_type, description);
        cp_gen_scheduler.execute(executor);
    }

    /**
     * Passes the ids to the PAMSyncResourceQueue singleton instead of starting a task, so nothing
     * is scheduled by this method itself.
     */
    public void addToSyncResourceQueue(List<Long> moids) throws Exception {
        logger.severe("Sync for particular resources api is invoked from application for the below moids");
        logger.severe(String.valueOf(moids));

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }
        PAMSyncResourceQueue.getInstance().addResourceToQueue(moids);
    }

    /**
     * Calls the task's run method on the calling thread, so the caller blocks until the
     * single-resource sync ends. Unlike the asynchronous variants, a blank user_name is passed
     * through unchanged.
     */
    public void syncResourceSynchronously(Long moid, String user_name, String sync_type, String description) throws Exception {
        logger.severe("Sync for particular resource api is invoked from application for the below moid");
        logger.severe(String.valueOf(moid));

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        // Wraps the single id in a one-element list so the same task type handles one resource or
        // many.
        List<Long> moids = new ArrayList<>(1);
        moids.add(moid);
        PAMSyncTask executor = new PAMSyncTask(moids, user_name, sync_type, description);
        executor.run();
    }
    
    @Deprecated
    public void updatePassword(Long moid, String user_name, String new_password) throws Exception {
        logger.severe("Update Password api is invoked from application.");

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        // The result is used without a null check, so the moid must already have a cached
        // resource.
        PAMResource pam_resource = this.cp_db_handler.getPAMResource(moid);
        List<PAMAccount> pam_accounts = pam_resource.getPamAccounts();
        // Only the first account whose user name matches exactly, case-sensitively, is changed.
        // With no match, nothing happens and no error is raised.
        for(PAMAccount pam_account : pam_accounts){
            if(pam_account.getUserName().equals(user_name)) {
                // The remote update comes before the local write, so a failing remote call leaves
                // the cached password as it was.
                this.password_manager.updatePassword(pam_resource, pam_account, new_password);
                pam_account.setPassword(new_password);
                this.cp_db_handler.updatePAMAccount(pam_account);
                break;
            }
        }
    }
    
    /**
     * An integration that is both configured and enabled is updated in place. Otherwise the
     * settings are written fresh and the schedule is switched on. The password manager is then
     * rebuilt and its server certificate trusted before any remote call.
     */
    public void configurePAMSettings(CPSettings cp_settings, boolean updatePAM) throws Exception {
        logger.severe("Configure PAM integration settings API from application");
        // A configured but disabled integration takes the else branch, so it is configured again
        // and its schedule re-enabled.
        if(this.cp_db_handler.isCPConfigured() && this.cp_db_handler.isCPEnabled()){
            this.cp_db_handler.updateCPSettings(cp_settings);
        }
        else{
            this.cp_db_handler.configureCPSettings(cp_settings);

            CPSchedule schedule = this.cp_db_handler.getSchedule();
            schedule.setEnabled(true);
            this.cp_db_handler.updateSchedule(schedule);
        }

        // Must follow the database write so that getURL below returns the newly configured server.
        reinitializePAM();

        PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
        pam_helper.trustCertificate(this.password_manager.getURL());

        // Failures while pushing app settings are logged and stored through
        // updateAppConnectionDetails rather than thrown, so the caller returns normally even when
        // the push fails.
        if(updatePAM) {
            AppServerSettings appServerSettings = pam_helper.getServerSettings();
            // A null server-settings result skips the push entirely and records no connection
            // details.
            if (appServerSettings != null) {
                try {
                    // Only the in-memory copy is checked. If the token was not loaded since
                    // startup, a new one is generated and stored, replacing the database value
                    // before it is decrypted and sent.
                    if (pamAuthToken == null) {
                        regeneratePAMAuthToken();
                    }
                    this.password_manager.configureAppSettings(appServerSettings, CPEncryptDecryptUtil.getInstance().decrypt(pamAuthToken));
                    this.cp_db_handler.updateAppConnectionDetails(true,"App details updated successfully");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "############### Exception while configuring app setting in PMP due to ::: ", e);
                    this.cp_db_handler.updateAppConnectionDetails(false,e.getMessage());
                }
            }
        }
    }

    public PAMTestConnectionResult getLastConnectionStatus() throws Exception {
        return this.cp_db_handler.getLastConnectionStatus();
    }

    /**
     * Same as the two-argument form with updatePAM true, so app settings are always pushed.
     */
    public void configurePAMSettings(CPSettings cp_settings) throws Exception {
        configurePAMSettings(cp_settings,true);
    }

    /**
     * Throws while disabled or unconfigured. Otherwise the password manager's result is logged and
     * returned unchanged.
     */
    public PAMTestConnectionResult testPAMConnection() throws Exception {
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        PAMTestConnectionResult result = this.password_manager.testConnection();
        logger.severe("PAM connection status : " + result.isConnected());
        return result;
    }

    /**
     * Accepted only while enabled. Unlike configurePAMSettings, it never touches the schedule or
     * pushes app settings, but it still rebuilds the password manager.
     */
    public void updatePAMSettings(CPSettings cp_settings) throws Exception {
        logger.severe("Update PAM Settings API from application");
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        this.cp_db_handler.updateCPSettings(cp_settings);
        reinitializePAM();
    }

    /**
     * Requires configuration but not the enabled flag, so settings stay readable while the
     * integration is disabled.
     */
    public CPSettings getPAMSettings() throws Exception {
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.getCPSettings(false);
    }

    public CPSchedule getSchedule() throws Exception {
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.getSchedule();
    }

    public void updateSchedule(CPSchedule schedule) throws Exception {
        logger.severe("Update schedule API from application");
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }
        this.cp_db_handler.updateSchedule(schedule);
    }

    /**
     * Only flips the schedule status. The schedule's other stored fields are left as they are.
     */
    public void disableSchedule() throws Exception {
        logger.severe("Disable schedule API from application");
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }
        this.cp_db_handler.updateScheduleStatus(false);
    }

    /**
     * Plain delegate. Unlike isPAMEnabled, it reports a missing configuration as false instead of
     * throwing.
     */
    public boolean isPAMConfigured() throws Exception {
        return this.cp_db_handler.isCPConfigured();
    }

    /**
     * Throws rather than returning false when nothing is configured, which is why callers wrap it
     * in a try/catch.
     */
    public boolean isPAMEnabled() throws Exception {
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.isCPEnabled();
    }

    /**
     * The schedule follows the provider state: enabling the provider also enables the schedule,
     * and disabling it disables the schedule.
     */
    public void updatePAMStatus(boolean enable_provider) throws Exception {
        logger.severe("Update PAM status API");
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        if(enable_provider){
            this.cp_db_handler.enableCP();
            this.cp_db_handler.updateScheduleStatus(true);
        }
        else{
            this.cp_db_handler.disableCP();
            this.cp_db_handler.updateScheduleStatus(false);
        }
    }

    /**
     * Local settings are deleted and the schedule disabled before the remote deletion. A failing
     * remote delete therefore still leaves the local side removed, and its error is logged and
     * rethrown with the same message.
     */
    public void deletePAMSettings(boolean deleteAppSettings) throws Exception {
        logger.severe("Delete PAM Settings API is called from Application");
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        this.cp_db_handler.deleteCPSettings();

        CPSchedule schedule = this.cp_db_handler.getSchedule();
        schedule.setEnabled(false);
        cp_db_handler.updateSchedule(schedule);

        if(deleteAppSettings) {
            try {
                // Uses the password manager built from the settings just deleted. Only
                // PAMAPIException is caught here; other exceptions propagate unchanged.
                this.password_manager.deleteAppSettings();
            } catch (PAMAPIException e) {
                logger.severe(" Exception while deleting app settings in PAM : " + e.getMessage());
                throw new PAMAPIException(e.getMessage());
            }
        }

    }

    /**
     * This and the following delete helpers skip the configured and enabled checks and go straight
     * to the database handler.
     */
    public void deleteAppAccount(Long moid, String module)throws Exception{
        logger.severe("Deleting app account for moid : " + moid);
        this.cp_db_handler.deleteAppAccountMapping(moid,module);
    }

    public void deleteAppAccounts(List<Long> moids, String module)throws Exception{
        logger.severe("Deleting app accounts for moids : " + moids);
        this.cp_db_handler.deleteAppAccountsMapping(moids,module);
    }

    public void deleteAppResource(Long moid)throws Exception{
        logger.severe("Deleting app resource for moid : " + moid);
        this.cp_db_handler.deleteAppResource(moid);
    }

    public void deleteAccountMapping(Long moid, String module, String user_name)throws Exception{
        logger.severe("Deleting account mapping for moid : " + moid + " module : " + module);
        this.cp_db_handler.deleteAccountMapping(moid,module, user_name);
    }

    public void deleteAppResources(List<Long> moids)throws Exception{
        logger.severe("Deleting app resources for moids : " + moids);
        this.cp_db_handler.deleteAppResources(moids);
    }

    /**
     * Deletes by the password manager's account id rather than by moid, unlike the overload above.
     */
    public void deleteAppAccount(String accountID)throws Exception{
        logger.severe("Deleting app account for account : " + accountID);
        this.cp_db_handler.deletePAMAccount(accountID);
    }
   
    /**
     * Reads the cached account for the moid and user. When no password is cached, it fetches one
     * from the password manager and stores it. Each found account also gets a module mapping
     * added, whether the password came from the cache or from the remote call.
     */
    public String getPassword(Long moid, String user_name, String module) throws Exception {
        logger.severe("Get Password API is called from Application for the resource :: " + moid);
        
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        logger.severe("############### pamAccount.getPassword ::: ");
        PAMAccount pamAccount = this.cp_db_handler.getPAMAccount(moid,user_name);
        if(pamAccount != null) {
            if(pamAccount.getPassword() == null){
                String password = null;
                try{
                    // Only PAMAPIException is handled. It deletes the cached account record and
                    // returns null without adding a module mapping.
                    password = this.password_manager.getPassword(pamAccount);
                }
                catch (PAMAPIException e){
                    logger.severe("############### pamAccount.getPassword ::: Exception while retrieving password : " + e.getMessage());
                    this.cp_db_handler.deletePAMAccount(pamAccount.getAccountId());
                    return null;
                }
                // A null result leaves the record as it was, but the mapping is still added and
                // null is returned.
                if(password != null) {
                    pamAccount.setPassword(password);
                    this.cp_db_handler.updatePAMAccount(pamAccount);
                }
            }
            PAMAccountMapping pam_acc_mapping_new = new PAMAccountMapping();
            pam_acc_mapping_new.setAccount(pamAccount);
            pam_acc_mapping_new.setResource_id(pamAccount.getResourceId());
            pam_acc_mapping_new.setModue(module);
            this.cp_db_handler.addAccountModuleMapping(pam_acc_mapping_new);
            return pamAccount.getPassword();
        }
        logger.severe("############### return null ::: ");
        return null;
    }

    /**
     * Looks up the resource by DNS name, first locally and then from the password manager. It
     * returns the password of the first account whose user name matches ignoring case. A remotely
     * fetched password is not cached here, and no module mapping is recorded, unlike the moid
     * overload.
     */
    public String getPassword(String dnsName, String user_name) throws Exception {
        logger.severe("Get Password API is called from Application for the resource :: " + dnsName);

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        PAMResource pamResource = this.cp_db_handler.getPAMResource(dnsName);
        if(pamResource == null){
            pamResource = this.password_manager.getResource(dnsName);
        }
        if(pamResource != null) {
            List<PAMAccount> pamAccounts = pamResource.getPamAccounts();
            if (pamAccounts != null && pamAccounts.size() > 0){
                for ( PAMAccount pamAccount : pamAccounts) {
                    if(pamAccount.getUserName().equalsIgnoreCase(user_name)){
                        String password = pamAccount.getPassword();
                        if(password == null){
                            password = this.password_manager.getPassword(pamAccount);
                        }
                        return password;
                    }
                }
            }
        }
        return null;
    }

    public List<String> getUserNames(Long moid) throws Exception {
        logger.severe("Get Usernames API is called from Application for the resource :: " + moid);

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        return this.cp_db_handler.getUserNames(moid);
    }

    /**
     * Uses the same two-step resource lookup as getPassword by DNS name. It returns an empty list,
     * never null, when no resource or no accounts are found.
     */
    public List<String> getUserNames(String dnsName) throws Exception {
        logger.severe("Get Usernames API is called from Application for the resource :: " + dnsName);

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }
        List<String> userNames = new ArrayList<>();
        PAMResource pamResource = this.cp_db_handler.getPAMResource(dnsName);
        if(pamResource == null){
            pamResource = this.password_manager.getResource(dnsName);
        }
        if(pamResource != null) {
            List<PAMAccount> pamAccounts = pamResource.getPamAccounts();
            if (pamAccounts != null && pamAccounts.size() > 0){
                for ( PAMAccount pamAccount : pamAccounts) {
                    userNames.add(pamAccount.getUserName());
                }
            }
        }
        return userNames;
    }

    public String getDomainName(Long moid) throws Exception {
        logger.severe("Get domain name API is called from Application for the resource :: " + moid);

        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }

        return this.cp_db_handler.getDomainName(moid);
    }

    /**
     * The sync-history and sharing queries from here down need configuration only, not the enabled
     * flag.
     */
    public List<PAMSyncTaskInfo> getSyncTasks() throws Exception{
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.getAllSyncTasks();
    }

    public List<PAMSyncAccount> getSyncAccounts(Long taskId) throws Exception{
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.getSyncAccounts(taskId);
    }

    public List<PAMResource> getSharedResources() throws Exception{
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.getSharedResources();
    }

    public List<PAMAccountMapping> getSharedAccounts(Long resourceId) throws Exception{
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return this.cp_db_handler.getSharedAccounts(resourceId);
    }

    /**
     * Translates the moid into the cached resource's own id before querying mappings. An unknown
     * moid yields an empty list instead of an error.
     */
    public List<PAMAccountMapping> getSharedAccountsForMO(Long moid) throws Exception{
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        PAMResource pamResource = this.cp_db_handler.getPAMResource(moid);
        if(pamResource != null){
            return this.cp_db_handler.getSharedAccounts(pamResource.getId());
        }
        return new ArrayList<>();
    }

    /**
     * An unknown moid gives false rather than throwing.
     */
    public boolean isCredentialUsed(Long moid, String module, String userName) throws Exception{
        if(!isPAMConfigured()){
            throw new PAMAPIException("Password Manager is not configured.");
        }
        PAMResource pamResource = this.cp_db_handler.getPAMResource(moid);
        if(pamResource != null){
            return this.cp_db_handler.isCredentialUsed(pamResource.getId(), module, userName);
        }
        return false;
    }

    /**
     * Performs no configuration check. The map is stored in the notifier without copying and read
     * later on the shared executor, so callers should not change it after this call.
     */
    public void notifyPasswordChange(HashMap notification_details) {
        PasswordChangeNotifier executor = new PasswordChangeNotifier(notification_details);
        cp_gen_scheduler.execute(executor);
    }

    public void updateInterrupedTasks() throws Exception {
        this.cp_db_handler.updateInterruptedTasks();
    }

    public ProxyProperties getProxyProps() throws Exception {
        return CPLookupUtil.getInstance().getPAMHelper().getProxySettings();
    }

    /**
     * Opens a CyberArk session through logon, lists the safes and logs off in the finally block.
     * Because logon runs before the try, a failed logon throws directly and no logoff is
     * attempted.
     */
    public List<String> fetchSafeNames(HashMap connectionParams) throws Exception {
        try {
            if (!isPAMEnabled()) {
                throw new PAMAPIException("Password Manager is not enabled.");
            }
        } catch (PAMAPIException e) {
            throw new PAMAPIException(e.getMessage());
        }
        List<String> safeNames = new ArrayList<>();
        String session_token = logon(connectionParams);
        try {
            String server_name = (String) connectionParams.get("serverName");
            Integer server_port = (Integer) connectionParams.get("serverPort");
            // A port of zero or less is dropped from the URL. For host h, port 8443 gives h:8443
            // after the https scheme, and port 0 gives plain h.
            String url = "https://" + server_name + ":" + server_port;
            if (server_port != null && server_port <= 0) {
                url = "https://" + server_name;
            }
            PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
            pam_helper.trustCertificate(url);
            // A single request asks for at most 1000 safes, and no further pages are requested.
            url = url + "/PasswordVault/api/safes?limit=1000&extendedDetails=False";
            HashMap<String, String> auth_header = new HashMap<String, String>();
            auth_header.put("Authorization", session_token);
            JSONObject reponse_json = HTTPConnector.getInstance().get(url, auth_header);
            if (reponse_json != null) {
                JSONArray response_array = null;
                // The response is read either from a response_string field or from a value field;
                // in both cases it is parsed as a JSON array. Duplicate safe names are skipped
                // with a linear contains check, which keeps the first-seen order.
                if (reponse_json.has("response_string")) {
                    String response_string = reponse_json.getString("response_string");
                    response_array = new JSONArray(response_string);
                    for (int index = 0; index < response_array.length(); index++) {
                        JSONObject account_json = response_array.getJSONObject(index);
                        if (account_json.has("safeName") && !safeNames.contains(account_json.getString("safeName"))) {
                            safeNames.add(account_json.getString("safeName"));
                        }
                    }
                } else if (reponse_json.has("value")) {
                    String response_string = reponse_json.get("value").toString();
                    response_array = new JSONArray(response_string);
                    for (int index = 0; index < response_array.length(); index++) {
                        JSONObject account_json = response_array.getJSONObject(index);
                        if (account_json.has("safeName") && !safeNames.contains(account_json.getString("safeName"))) {
                            safeNames.add(account_json.getString("safeName"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching safeNames", e);
            throw new PAMAPIException(e.getMessage());
        } finally {
            logoff(session_token, connectionParams);
        }

            return safeNames;
    }

    /**
     * PMP and PAM360 share one test path. Any other service name returns null rather than a failed
     * result object.
     */
    public PAMTestConnectionResult testConnection(String serviceName, HashMap connectionParams) throws Exception {
        switch(serviceName){
            case "PMP" :
            case "PAM360" :return testPMPPAM360Connection(connectionParams);
            case "CYBERARK" :return testCyberArkConnection(connectionParams);
            default : return null;
        }
    }

    /**
     * Success only means that logon returned a token. The finally block then logs off and ignores
     * any error, so a logoff failure cannot turn success into failure. Any logon error gives a
     * false result.
     */
    private PAMTestConnectionResult testCyberArkConnection( HashMap connectionParams) {
        String session_token = null;
        try {
            session_token = logon(connectionParams);
            return new PAMTestConnectionResult(true);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while testing CyberArk connection due to, ", e);
        } finally {
            try {
                logoff(session_token, connectionParams);
            } catch (Exception e) {}
        }
        return new PAMTestConnectionResult(false);

    }


    /**
     * Trusts the server certificate, then posts the username and password to the vault logon
     * endpoint. It returns response_string as the session token, which logoff and the safe listing
     * send as the Authorization header.
     */
    private String logon(HashMap connectionParams) throws Exception {
        CPSettings cp_settings = this.cp_db_handler.getCPSettings(true);
        String server_name = (String)connectionParams.get("serverName");
        Integer server_port = (Integer)connectionParams.get("serverPort");
        String url = "https://" + server_name + ":" + server_port;
        if (server_port != null && server_port <= 0) {
            url = "https://" + server_name;
        }
        PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
        pam_helper.trustCertificate(url);
        url = url + "/PasswordVault/API/auth/Cyberark/Logon/";
        JSONObject body_params = new JSONObject();
        String password;
        body_params.put("username", connectionParams.get("username"));
        password = (String)connectionParams.get("password");
        // A masked placeholder means the stored password should be used
        if(password != null && password.equalsIgnoreCase("not_to_display") && cp_settings != null && isConfiguredServer(server_name, server_port)){
            password = (String)cp_settings.getAdditionalDetails().get("password");
            body_params.put("password", password);
        }
        else{
            body_params.put("password", password);
        }
        // A null response counts as a login failure. Otherwise getString throws if response_string
        // is missing.
        JSONObject json_object = HTTPConnector.getInstance().post(url, null, body_params);
        if (json_object == null) {
            throw new PAMAPIException("Unable to login to cyberark server.");
        }
        return json_object.getString("response_string");
    }

    /**
     * Compares the requested server with the password manager's configured URL: hosts ignoring
     * case, and ports exactly. Missing pieces, parse errors or any exception give false.
     */
    private boolean isConfiguredServer(String server_name, Integer server_port) {
        try {
            if (server_name == null || this.password_manager == null || this.password_manager.getURL() == null) {
                return false;
            }
            String requested_url = "https://" + server_name + ":" + server_port;
            if (server_port != null && server_port <= 0) {
                requested_url = "https://" + server_name;
            }
            URI requested = new URI(requested_url);
            URI configured = new URI(this.password_manager.getURL());
            if (requested.getHost() == null || configured.getHost() == null) {
                return false;
            }
            int requested_port = requested.getPort() < 0 ? 443 : requested.getPort();
            int configured_port = configured.getPort() < 0 ? 443 : configured.getPort();
            return requested.getHost().equalsIgnoreCase(configured.getHost()) && requested_port == configured_port;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posts to the logoff endpoint with the session token as Authorization. The response is not
     * inspected.
     */
    private void logoff(String session_token, HashMap connectionParams) throws PAMAPIException {
        String server_name = (String)connectionParams.get("serverName");
        Integer server_port = (Integer)connectionParams.get("serverPort");
        String url = "https://" + server_name + ":" + server_port;
        if (server_port != null && server_port <= 0) {
            url = "https://" + server_name;
        }
        url = url + "/PasswordVault/API/Auth/Logoff";
        HashMap<String, String> auth_header = new HashMap<String, String>();
        auth_header.put("Authorization", session_token);
        HTTPConnector.getInstance().post(url, auth_header);
    }

    /**
     * Sends a test getAccountList request whose body nests INPUT_DATA, operation, Details and
     * finally TESTCONNECTION set to true, with the app token in the APP_AUTHTOKEN header.
     */
    private PAMTestConnectionResult testPMPPAM360Connection(HashMap connectionParams) throws Exception {
        CPSettings cp_settings = this.cp_db_handler.getCPSettings(true);
        String server_name = (String)connectionParams.get("serverName");
        Integer server_port = (Integer)connectionParams.get("serverPort");
        String url = "https://" + server_name + ":" + server_port;
        if (server_port != null && server_port <= 0) {
            url = "https://" + server_name;
        }
        url = url + "/restapi/json/v1/integrations/getAccountList";
        JSONObject inputJobj = new JSONObject();
        JSONObject detailsJobj = new JSONObject();
        JSONObject reasonObject = new JSONObject();
        reasonObject.put("TESTCONNECTION",true);
        detailsJobj.put("Details",reasonObject);
        inputJobj.put("operation",detailsJobj);
        JSONObject bodyParams = new JSONObject();
        bodyParams.put("INPUT_DATA", inputJobj);
        HashMap<String, String> auth_header = new HashMap<String, String>();
        String authToken = (String)connectionParams.get("auth_token");
        // A masked placeholder means the stored auth token should be used
        if(authToken != null && authToken.equalsIgnoreCase("not_to_display") && cp_settings != null && isConfiguredServer(server_name, server_port)){
            auth_header.put("APP_AUTHTOKEN", (String)cp_settings.getAdditionalDetails().get("auth_token"));
        }
        else{
            auth_header.put("APP_AUTHTOKEN", authToken);
        }
        try {
            PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
            pam_helper.trustCertificate(url);
            // Success requires operation.result.status to equal Success, ignoring case, and the
            // message is passed on in both outcomes. org.json's getJSONObject and getString throw
            // on missing keys, and the catch below turns that into a plain false result.
            JSONObject returnObj = HTTPConnector.getInstance().post(url, auth_header, bodyParams);
            if (returnObj != null) {
                JSONObject json_object = returnObj.getJSONObject("operation");
                if(json_object != null){
                    JSONObject result_object = (JSONObject) json_object.get("result");
                    if(result_object != null) {
                        String status = result_object.getString("status");
                        String message = result_object.getString("message");
                        if ("Success".equalsIgnoreCase(status)) {
                            return new PAMTestConnectionResult(true, message);
                        } else {
                            return new PAMTestConnectionResult(false, message);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while testing PMP connection due to, ", e);
        }

        return new PAMTestConnectionResult(false);
    }


    /**
     * Runs on the shared executor. It asks the password manager which account changed, writes the
     * new password into the cached account, then pushes one UPDATE notification for each module
     * mapped to that account. Exceptions are printed and dropped, so a failed notification is not
     * retried.
     */
    class PasswordChangeNotifier implements Runnable {
        private HashMap notification_details = null;

        PasswordChangeNotifier(HashMap notification_details){
            this.notification_details = notification_details;
        }

        @Override
        public void run() {
            try{
                HashMap pamAccount = password_manager.getPasswordChanges(this.notification_details);
                PAMAccount pam_account_db = cp_db_handler.getPAMAccount((String)pamAccount.get("account_id"));
                // Changes for accounts that are not cached locally are ignored.
                if(pam_account_db != null){
                    pam_account_db.setPassword((String)pamAccount.get("password"));
                    cp_db_handler.updatePAMAccount(pam_account_db);
                    List<String> account_modules = cp_db_handler.getAccountModules(pam_account_db.getAccountId());
                    // The resource id is mapped back to a moid so the Credential carries the moid
                    // rather than the internal resource id.
                    Long moid = cp_db_handler.getMOID(pam_account_db.getResourceId());
                    String domain_name = cp_db_handler.getDomainName(moid);
                    Credential password = new Credential(moid, pam_account_db.getUserName(),domain_name,(String)pamAccount.get("password"));
                    for(String module : account_modules){
                        CPNotifier.getInstance().pushNotification(new CPNotification(CPNotification.CPNotificationType.UPDATE,module,password));
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
