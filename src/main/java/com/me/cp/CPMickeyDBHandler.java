/*
 * Persists CP settings and details, the PAM auth token, PAM resources and accounts with their
 * links to managed objects and modules, sync tasks, the sync schedule and connection status.
 * Writers fill Rows in a DataObject for Persistence add or update, or call DataAccess with a
 * Criteria; most readers run a SelectQuery through RelationalAPI and close the DataSet and
 * connection in a finally block. Account passwords and the auth token are encrypted on write and
 * decrypted on read. Many readers log exceptions and return partial results, null or a default
 * rather than throwing. getPassword also records the calling module's use of the account.
 */
package com.me.cp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMSyncResource;
import com.me.cp.pojo.PAMSyncTaskInfo;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPMickeyDBHandler implements CPDBHandler {

    private static Logger logger = Logger.getLogger(CPMickeyDBHandler.class.getName());

    public static final String SCHEDULE_DAILY = "DAILY";
    public static final String SCHEDULE_WEEKLY = "WEEKLY";
    public static final String SCHEDULE_MONTHLY = "MONTHLY";

    public static final String SCHEDULE_TYPE = "SCHEDULE_TYPE";
    public static final String WEEKLY_SCHEDULE = "WEEKLY_SCHEDULE";
    public static final String MONTHLY_SCHEDULE = "MONTHLY_SCHEDULE";
    public static final String TIMER_HOURS = "TIMER_HOURS";
    public static final String TIMER_MINUTES = "TIMER_MINUTES";
    public static final String NEXT_SCHEDULE_TIME = "NEXT_SCHEDULE_TIME";

    /**
     * Update the authentication token to the db
     *
     * @param newAPIToken
     * @throws Exception
     */
    @Override
    public void updatePAMAuthToken(String newAPIToken) throws Exception {

        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        // Reads the PAM_AUTH_TOKEN row, if any, so the token lives in one row: an existing row is
        // overwritten in place, and otherwise a new row is inserted.
        DataObject dobj = getAuthTokenDO();

        // An empty result from the select means no token has been stored yet, which sends control
        // to the insert branch instead of the update branch.
        if (!dobj.isEmpty() && dobj.containsTable("CPKeys")) {

            Row cp_key_row = dobj.getFirstRow("CPKeys");
            // Only the encrypted form reaches the database; getPAMAuthToken decrypts it on the way
            // out, so both must use the same CPEncryptDecryptUtil instance and key.
            cp_key_row.set("KEY", CPEncryptDecryptUtil.getInstance().encrypt(newAPIToken));
            dobj.updateRow(cp_key_row);

            // update writes the modified row held by the DataObject back to its existing record.
            persistence.update(dobj);

        } else {

            // No token row yet, so a fresh CPKeys row is built under the fixed name
            // PAM_AUTH_TOKEN, the same name getAuthTokenDO filters on, which lets later calls find
            // and overwrite it.
            Row cp_key_row = new Row("CPKeys");
            cp_key_row.set("KEY_NAME", "PAM_AUTH_TOKEN");
            cp_key_row.set("KEY", CPEncryptDecryptUtil.getInstance().encrypt(newAPIToken));
            dobj.addRow(cp_key_row);

            // The empty DataObject returned by the select is reused as the container for the
            // insert.
            persistence.add(dobj);
        }
    }

    /**
     * Returns PAM auth token
     *
     * @return PAM auth token
     * @throws Exception
     */
    @Override
    public String getPAMAuthToken() throws Exception {
        DataObject dobj = getAuthTokenDO();
        // Returns null when no token row exists, so callers must handle a token that was never
        // stored.
        if (!dobj.isEmpty() && dobj.containsTable("CPKeys")) {

            Row cp_key_row = dobj.getFirstRow("CPKeys");

            // Only the first matching row is read, and its KEY is decrypted before it is returned.
            return CPEncryptDecryptUtil.getInstance().decrypt(cp_key_row.getString("KEY"));
        }

        return null;
    }

    /**
     * Loads the CPKeys rows named PAM_AUTH_TOKEN as a DataObject, shared by the token reader and
     * writer so both address the same row.
     */
    private DataObject getAuthTokenDO() throws DataAccessException {
        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        SelectQuery select_query = new SelectQueryImpl(new Table("CPKeys"));

        select_query.addSelectColumn(new Column("CPKeys", "*"));

        Criteria criteria = new Criteria(new Column("CPKeys", "KEY_NAME"), "PAM_AUTH_TOKEN", Criteria.EQUAL);

        select_query.setCriteria(criteria);

        return persistence.get(select_query);
    }

    /**
     * Configure the credential provider settings
     *
     * @param cp_settings CPSettings
     * @throws Exception DataAccessException
     */
    @Override
    public void configureCPSettings(CPSettings cp_settings) throws DataAccessException {
        // Inserts a new CPSettings row plus one CPDetails row per additional detail in a single
        // add, so the settings and their details are written together. IS_ENABLED is not set here;
        // updateCPSettings, enableCP and disableCP write it.
        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            DataObject dobj = persistence.constructDataObject();
            Row row  = new Row("CPSettings");
            row.set("PROTOCOL", cp_settings.getProtocol());
            row.set("SERVICE_NAME", cp_settings.getServiceName());
            row.set("SERVER_HOSTNAME", cp_settings.getServerName());
            row.set("SERVER_PORT", cp_settings.getServerPort());

            dobj.addRow(row);

            List details = cp_settings.getAdditionalDetailsList();
            // A null or empty detail list stores just the settings row.
            if (details != null && details.size() > 0) {
                for (int index = 0; index < details.size(); index++) {

                    // Each list element must be a HashMap with the keys key, value and,
                    // optionally, is_secured; any other element type fails the cast with a
                    // ClassCastException, which is not a DataAccessException and so passes
                    // straight through the catch below.
                    HashMap detail_map = (HashMap) details.get(index);
                    Row new_row  = new Row("CPDetails");
                    // Each detail row copies the parent row's ID value before the add, tying it to
                    // the settings row inserted in the same DataObject.
                    new_row.set("CP_ID", row.get("ID"));
                    new_row.set("KEY", detail_map.get("key"));
                    new_row.set("VALUE", detail_map.get("value"));
                    // A missing is_secured entry is stored as false, so a detail is plain unless
                    // the caller flags it.
                    new_row.set("IS_SECURED", detail_map.get("is_secured") == null ? Boolean.FALSE : detail_map.get("is_secured"));
                    dobj.addRow(new_row);
                }
            }

            persistence.add(dobj);
        } catch (DataAccessException e) {
            // Logged and rethrown, so the caller still sees the failure.
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    /**
     * Returns configured CPSettings
     *
     * @return CPSettings
     * @throws Exception DataAccessException
     */
    @Override
    public CPSettings getCPSettings(boolean include_secured) throws DataAccessException {

        // Stays null when no settings row exists or the read fails before the object is built;
        // callers must check for null.
        CPSettings cp_settings = null;

        SelectQuery sq = new SelectQueryImpl(new Table("CPSettings"));
        sq.addSelectColumn(new Column("CPSettings", "*"));

        Long cpId = -1L;
        Connection conn = null;
        DataSet ds = null;
        // Both selects run on the one connection fetched here, which the finally block closes.
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            // Only the first CPSettings row is used; any further rows are ignored.
            if(ds.next()) {

                cpId = ds.getAsLong("ID");
                String protocol = ds.getAsString("PROTOCOL");
                String service_name = ds.getAsString("SERVICE_NAME");
                String server_hostname = ds.getAsString("SERVER_HOSTNAME");
                // SERVER_PORT is cast straight to Integer, so a column of another type throws
                // before the settings object exists, and the method logs it and returns null.
                Integer server_port = (Integer) ds.getValue("SERVER_PORT");
                Boolean is_enabled = ds.getAsBoolean("IS_ENABLED");

                cp_settings = new CPSettings(cpId, protocol, server_hostname, server_port, service_name, is_enabled);

                // fetch also additional details if any
                CPLookupUtil.closeDataSet(ds);
                // The first DataSet is closed and set to null before reuse, so the finally block
                // closes only the details DataSet and never the same one twice.
                ds = null;
                // The details query has no criteria, so it reads every CPDetails row rather than
                // filtering by this settings row's ID.
                sq = new SelectQueryImpl(new Table("CPDetails"));
                sq.addSelectColumn(new Column("CPDetails", "*"));

                ds = relapi.executeQuery(sq, conn);
                List details_list = new ArrayList();
                while(ds.next()) {
                        HashMap details = new HashMap();

                        details.put("key", ds.getValue("KEY"));
                        
                        boolean is_secured = ds.getAsBoolean("IS_SECURED");
                        details.put("is_secured", is_secured);

                        // With include_secured false, each secured value is replaced by the marker
                        // not_to_display. updateCPSettings recognises that marker and keeps the
                        // stored value, so settings read for display can be saved back without
                        // overwriting the secrets.
                        if(include_secured) {
                            details.put("value", ds.getValue("VALUE"));
                        } else {
                            if(is_secured) {
                                details.put("value", "not_to_display");
                            } else {
                                details.put("value", ds.getValue("VALUE"));
                            }
                        }
                        details_list.add(details);
                }
                cp_settings.setAdditionalDetailsList(details_list);
                // getSchedule runs its own persistence read; if it throws, the catch below logs it
                // and the settings are returned with their details but without a schedule.
                cp_settings.setCpSchedule(getSchedule());
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller gets null or a partly filled
            // object.
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return cp_settings;
    }

    @Override
    public void updateCPSettings(CPSettings cp_settings) throws DataAccessException {
        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            // Loads the settings row joined with its details, so the existing detail rows can be
            // matched by key in memory below.
            DataObject dobj = getCPSettingsDO();
            
            // Requires settings that configureCPSettings has already stored; this method only
            // updates and never inserts the settings row itself.
            Row cp_row = dobj.getFirstRow("CPSettings");
            cp_row.set("PROTOCOL", cp_settings.getProtocol());
            cp_row.set("SERVICE_NAME", cp_settings.getServiceName());
            cp_row.set("SERVER_HOSTNAME", cp_settings.getServerName());
            cp_row.set("SERVER_PORT", cp_settings.getServerPort());
            // Unlike configureCPSettings, this also writes IS_ENABLED from the passed object, so
            // the caller's enabled flag replaces the stored one.
            cp_row.set("IS_ENABLED", cp_settings.isEnabled());
            dobj.updateRow(cp_row);

            List details = cp_settings.getAdditionalDetailsList();
            if (details != null && details.size() > 0) {
                // Stored details that are absent from the list are neither removed nor changed;
                // only the listed keys are touched.
                for (int index = 0; index < details.size(); index++) {

                    HashMap detail_map = (HashMap) details.get(index);
                    
                    // Details are matched to stored rows by KEY within the loaded DataObject; no
                    // database query runs per detail.
                    Criteria criteria = new Criteria(new Column("CPDetails", "KEY"), detail_map.get("key"), Criteria.EQUAL);
                    Row details_row  = dobj.getRow("CPDetails", criteria);

                    if(details_row != null) {

                        // update the value
                        Boolean is_secured = (Boolean) details_row.get("IS_SECURED");
                        // The stored row's IS_SECURED decides how the value is handled, not the
                        // is_secured flag in the incoming map.
                        String value = (String) detail_map.get("value");
                        // A null value leaves the stored row untouched and does not mark it as
                        // updated.
                        if (value != null){
                            if(is_secured) {
                                // The marker not_to_display, compared case-insensitively, means
                                // the caller did not change the secret. For example, a secured
                                // detail read with include_secured false comes back as
                                // not_to_display, and saving it unchanged keeps the real stored
                                // value.
                                if(!"not_to_display".equalsIgnoreCase(value)) {
                                    details_row.set("VALUE", value);
                                }
                            } else {
                                details_row.set("VALUE", value);
                            }
                            dobj.updateRow(details_row);
                        }
                    } else {
                        // add a new row
                        Row new_row  = new Row("CPDetails");
                        // New detail rows link to the existing settings row's ID.
                        new_row.set("CP_ID", cp_row.get("ID"));
                        new_row.set("KEY", detail_map.get("key"));
                        new_row.set("VALUE", detail_map.get("value"));
                        new_row.set("IS_SECURED", detail_map.get("is_secured") == null ? Boolean.FALSE : detail_map.get("is_secured"));
                        dobj.addRow(new_row);
                    }
                }
            }

            // One update writes the settings row, the changed details and the new details
            // together.
            persistence.update(dobj);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    @Override
    public void deleteCPSettings() throws DataAccessException {
        try {
            // Both deletes are called without criteria, so neither is narrowed to particular rows;
            // settings are removed first, then PAM resources.
            DataAccess.delete("CPSettings", null);
            DataAccess.delete("PAMResources", null);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    @Override
    public void enableCP() throws Exception {

        // With no settings row this is a silent no-op; only existing settings can be enabled.
        DataObject cp_do = getCPSettingsDO();
        if (cp_do != null && cp_do.containsTable("CPSettings")) {
            Row cp_row = cp_do.getFirstRow("CPSettings");
            cp_row.set("IS_ENABLED", true);
            cp_do.updateRow(cp_row);
            DataAccess.update(cp_do);
        }
    }

    @Override
    public void disableCP() throws Exception {
        // Mirror of enableCP that stores false; it does nothing when no settings row exists.
        DataObject cp_do = getCPSettingsDO();
        if (cp_do != null && cp_do.containsTable("CPSettings")) {
            Row cp_row = cp_do.getFirstRow("CPSettings");
            cp_row.set("IS_ENABLED", false);
            cp_do.updateRow(cp_row);
            DataAccess.update(cp_do);
        }
    }

    @Override
    public boolean isCPConfigured() throws Exception {

        DataObject cp_do = getCPSettingsDO();
        // Configured means a CPSettings row exists, whatever its IS_ENABLED value or its detail
        // rows.
        if (cp_do != null && cp_do.containsTable("CPSettings")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isCPEnabled() throws Exception {

        DataObject cp_do = getCPSettingsDO();

        // Defaults to false when no settings row exists.
        Boolean is_enabled = false;
        if (cp_do != null && cp_do.containsTable("CPSettings")) {
            Row cp_row = cp_do.getFirstRow("CPSettings");
            // The value is unboxed into the boolean return, so IS_ENABLED must hold a value
            // whenever the settings row exists.
            is_enabled = (Boolean) cp_row.get("IS_ENABLED");
        }

        return is_enabled;
    }

    @Override
    public String getPassword(Long moid, String user_name, String module) throws Exception {

        // Finds the account named user_name on the PAM resource mapped to moid, decrypts its
        // password and records that the module uses this account.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMAccounts", "PASSWORD"));
        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_ID"));
        sq.addSelectColumn(new Column("PAMResources", "RESOURCE_ID"));

        // Both joins start from PAMResources: the mapping join filters by managed object, and the
        // accounts join supplies the credential columns.
        Join join = new Join("PAMResources", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Join join2 = new Join("PAMResources", "PAMAccounts", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join2);

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccounts", "ACCOUNT_NAME"), user_name, Criteria.EQUAL);

        sq.setCriteria(criteria);

        // Returns an empty string, not null, when no account matches or the lookup fails before
        // decryption.
        String password = "";
        
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            // If several rows match, for example two resources mapped to the same moid that both
            // hold the account name, only the first is used.
            if (ds.next()) {
                String account_id = ds.getAsString("ACCOUNT_ID");
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                password = ds.getAsString("PASSWORD");

                password = CPEncryptDecryptUtil.getInstance().decrypt(password);

                // check if this entry already exists
                List<String> modules = getAccountModules(account_id);

                // The module is recorded once per account; a repeat call for the same module adds
                // nothing, and addAccountModuleMapping checks again against account, resource and
                // module.
                if (!modules.contains(module)) {

                    PAMAccountMapping account_mapping = new PAMAccountMapping();
                    account_mapping.setResource_id(resource_id);
                    account_mapping.setModue(module);
                    // The decrypted password on this object is not stored by
                    // addAccountModuleMapping, which writes only the account ID, resource ID,
                    // module and access time.
                    PAMAccount pam_account = new PAMAccount(resource_id, account_id, user_name, password);
                    account_mapping.setAccount(pam_account);
                    addAccountModuleMapping(account_mapping);
                }

            }

        } catch (Exception e) {
            // A failure in the mapping step after decryption lands here, and the decrypted
            // password is still returned.
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }
        
        return password;
    }

    @Override
    public List<String> getUserNames(Long moid) throws Exception {

        // Lists every account name on the resource mapped to moid; the list is empty when none
        // match or the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_NAME"));

        Join join = new Join("PAMResources", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Join join2 = new Join("PAMResources", "PAMAccounts", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join2);

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);

        sq.setCriteria(criteria);

        List<String> user_names = new ArrayList<String>();
        
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                user_names.add(ds.getAsString("ACCOUNT_NAME"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return user_names;
    }

    @Override
    public String getDomainName(Long moid) throws Exception {

        // Reads DOMAIN_NAME of the first resource mapped to moid; the result is null when none is
        // mapped or the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMResources", "RESOURCE_ID"));
        sq.addSelectColumn(new Column("PAMResources", "DOMAIN_NAME"));

        Join join = new Join("PAMResources", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);

        sq.setCriteria(criteria);

        String domain_name = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                domain_name = ds.getAsString("DOMAIN_NAME");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return domain_name;
    }

    @Override
    public PAMResource addNewPAMResource(PAMResource pam_resource) throws Exception {
        // Inserts a resource, its accounts and, when a moid is given, its managed-object mapping
        // in one add, then copies the stored resource ID back onto the passed object and returns
        // that same object.
        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            DataObject dobj = persistence.constructDataObject();
            Row resource_row  = new Row("PAMResources");
            // A positive ID from the caller is written explicitly; otherwise the column is left
            // unset and the value is read back from dobj after the add.
            if(pam_resource.getId() > 0) {
                resource_row.set("RESOURCE_ID", pam_resource.getId());
            }
            resource_row.set("RESOURCE_NAME", pam_resource.getName());
            resource_row.set("RESOURCE_TYPE", pam_resource.getType());
            // getPamAccounts must not be null: its size is stored as NO_OF_ACCOUNTS and the list
            // is iterated below, so a null list throws a NullPointerException.
            resource_row.set("NO_OF_ACCOUNTS", pam_resource.getPamAccounts().size());
            // The timestamp is also set on the passed object, so the caller sees the stored value.
            pam_resource.setLast_updated_time(new java.sql.Timestamp(new Date().getTime()));
            resource_row.set("LAST_UPDATED_TIME", pam_resource.getLast_updated_time());
            resource_row.set("DOMAIN_NAME", pam_resource.getDomainName());
            dobj.addRow(resource_row);

            List<PAMAccount> pam_accounts = pam_resource.getPamAccounts();
            for(PAMAccount pam_account: pam_accounts) {

                Row pam_account_row  = new Row("PAMAccounts");
                pam_account_row.set("ACCOUNT_ID", pam_account.getAccountId());
                // Each account takes the resource row's RESOURCE_ID value, linking it to the
                // resource inserted in the same DataObject.
                pam_account_row.set("RESOURCE_ID", resource_row.get("RESOURCE_ID"));
                pam_account_row.set("ACCOUNT_NAME", pam_account.getUserName());
                // Passwords are encrypted before storage, while the in-memory account keeps its
                // plaintext.
                pam_account_row.set("PASSWORD", CPEncryptDecryptUtil.getInstance().encrypt(pam_account.getPassword()));
                pam_account_row.set("IS_FAVOURITE", pam_account.isFavourite());
                pam_account_row.set("LAST_UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
                dobj.addRow(pam_account_row);
            }

            // The managed-object link is added only for a positive moid; without it, moid-based
            // lookups such as getPAMResource(Long), getUserNames and getPassword cannot reach this
            // resource.
            if(pam_resource.getMoid() != null && pam_resource.getMoid() > 0) {
                Row pam_account_row  = new Row("PAMResourceMapping");
                pam_account_row.set("RESOURCE_ID", resource_row.get("RESOURCE_ID"));
                pam_account_row.set("MOID", pam_resource.getMoid());
                dobj.addRow(pam_account_row);
            }

            persistence.add(dobj);
            // Reads RESOURCE_ID from dobj after the add, so the caller receives the value that was
            // stored, whether supplied or generated.
            pam_resource.setId((Long) dobj.getFirstValue("PAMResources", "RESOURCE_ID"));

            return pam_resource;

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    @Override
    public PAMResource updatePAMResource(PAMResource pam_resource) throws Exception {
        // Only NO_OF_ACCOUNTS and LAST_UPDATED_TIME change; the stored name, type, domain and
        // accounts are not touched.
        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            SelectQuery select_query = new SelectQueryImpl(new Table("PAMResources"));

            select_query.addSelectColumn(new Column("PAMResources", "*"));

            Criteria criteria = new Criteria(new Column("PAMResources", "RESOURCE_ID"), pam_resource.getId(), Criteria.EQUAL);
            select_query.setCriteria(criteria);
            
            // The resource with pam_resource.getId() must already exist for there to be a row to
            // update.
            DataObject dobj = persistence.get(select_query);

            Row cp_row = dobj.getFirstRow("PAMResources");
            // A null account list keeps the stored count and still refreshes the timestamp.
            if (pam_resource.getPamAccounts() != null) {
                cp_row.set("NO_OF_ACCOUNTS", pam_resource.getPamAccounts().size());
            }
            pam_resource.setLast_updated_time(new java.sql.Timestamp(new Date().getTime()));
            cp_row.set("LAST_UPDATED_TIME", pam_resource.getLast_updated_time());
            dobj.updateRow(cp_row);

            persistence.update(dobj);

            return pam_resource;

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    @Override
    public void deletePAMResource(Long resource_id) throws Exception {
        // Unlike deleteAppResource, which starts from a moid, this deletes the resource row by its
        // ID directly.
        Criteria criteria = new Criteria(new Column("PAMResources", "RESOURCE_ID"), resource_id, Criteria.EQUAL);

        DataAccess.delete("PAMResources", criteria);
    }

    @Override
    public List<PAMAccount> getPAMAccounts(Long resource_id) throws Exception {

        // Loads every account of one resource with decrypted passwords; the list is empty when
        // there are none or the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccounts"));

        sq.addSelectColumn(new Column("PAMAccounts", "*"));

        Criteria criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), resource_id, Criteria.EQUAL);

        sq.setCriteria(criteria);

        List<PAMAccount> pam_accounts = new ArrayList<PAMAccount>();
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {

                // A decryption failure on any row ends the loop through the catch below, and the
                // accounts read before it are still returned.
                String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                // The resource ID comes from the argument rather than the row, which matches
                // because of the criteria.
                PAMAccount pam_account = new PAMAccount(resource_id, ds.getAsString("ACCOUNT_ID"), ds.getAsString("ACCOUNT_NAME"), password);
                pam_account.setLastModifiedTime(ds.getAsTimestamp("LAST_UPDATED_TIME"));
                pam_accounts.add(pam_account);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {

            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_accounts;
    }

    @Override
    public PAMAccount getPAMAccount(Long moid, String user_name) throws Exception {

        // Same account match as getPassword but returns the whole account, with no module mapping
        // recorded and null when none matches.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccounts"));

        sq.addSelectColumn(new Column("PAMAccounts", "*"));
        
        // The join chain runs from accounts to resources to the mapping table, so only resources
        // linked to a managed object qualify.
        Join join = new Join("PAMAccounts", "PAMResources", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        join = new Join("PAMResources", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        
        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccounts", "ACCOUNT_NAME"), user_name, Criteria.EQUAL);

        sq.setCriteria(criteria);
        
        PAMAccount pam_account = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {

                String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                pam_account = new PAMAccount(ds.getAsLong("RESOURCE_ID"), ds.getAsString("ACCOUNT_ID"), ds.getAsString("ACCOUNT_NAME"), password);
                pam_account.setLastModifiedTime(ds.getAsTimestamp("LAST_UPDATED_TIME"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_account;
    }

    @Override
    public PAMAccount getPAMAccount(String account_id) throws Exception {

        // Matches by ACCOUNT_ID alone across all resources; if the same ID exists on several
        // resources, the first row returned wins.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccounts"));

        sq.addSelectColumn(new Column("PAMAccounts", "*"));

        Criteria criteria = new Criteria(new Column("PAMAccounts", "ACCOUNT_ID"), account_id, Criteria.EQUAL);

        sq.setCriteria(criteria);

        PAMAccount pam_account = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {

                String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                pam_account = new PAMAccount(ds.getAsLong("RESOURCE_ID"), ds.getAsString("ACCOUNT_ID"), ds.getAsString("ACCOUNT_NAME"), password);
                pam_account.setLastModifiedTime(ds.getAsTimestamp("LAST_UPDATED_TIME"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_account;
    }

    @Override
    public PAMAccount addNewPAMAccount(PAMAccount pam_account) throws Exception {
        // Inserts one account under an existing resource; the resource's stored NO_OF_ACCOUNTS is
        // not adjusted here.
        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            DataObject dobj = persistence.constructDataObject();
            Row pam_account_row  = new Row("PAMAccounts");
            pam_account_row.set("ACCOUNT_ID", pam_account.getAccountId());
            // RESOURCE_ID is taken from the account itself, so the caller must set it before
            // calling.
            pam_account_row.set("RESOURCE_ID", pam_account.getResourceId());
            pam_account_row.set("ACCOUNT_NAME", pam_account.getUserName());
            pam_account_row.set("PASSWORD", CPEncryptDecryptUtil.getInstance().encrypt(pam_account.getPassword()));
            pam_account_row.set("IS_FAVOURITE", pam_account.isFavourite());
            pam_account_row.set("LAST_UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
            dobj.addRow(pam_account_row);

            persistence.add(dobj);

            return pam_account;

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    @Override
    public PAMAccount updatePAMAccount(PAMAccount pam_account) throws Exception {
        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            SelectQuery select_query = new SelectQueryImpl(new Table("PAMAccounts"));

            select_query.addSelectColumn(new Column("PAMAccounts", "*"));

            // Matches on resource ID and account ID together, so the same account ID under another
            // resource is left alone.
            Criteria criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), pam_account.getResourceId(), Criteria.EQUAL);
            criteria = criteria.and(new Column("PAMAccounts", "ACCOUNT_ID"), pam_account.getAccountId(), Criteria.EQUAL);
            select_query.setCriteria(criteria);

            DataObject dobj = persistence.get(select_query);

            Row cp_row = dobj.getFirstRow("PAMAccounts");
            // Only the password and the timestamp change; the account name and favourite flag stay
            // as stored.
            cp_row.set("PASSWORD", CPEncryptDecryptUtil.getInstance().encrypt(pam_account.getPassword()));
            // LAST_UPDATED_TIME comes from the passed account rather than the clock, so the caller
            // must set it; unlike addNewPAMAccount, no current time is stamped here.
            cp_row.set("LAST_UPDATED_TIME", pam_account.getLastModifiedTime());
            dobj.updateRow(cp_row);

            persistence.update(dobj);

            return pam_account;

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in configuring credential provider settings", e);
            throw e;
        }
    }

    @Override
    public void deletePAMAccount(String account_id) throws Exception {
        // Deletes by ACCOUNT_ID across every resource holding an account with that ID.
        Criteria criteria = new Criteria(new Column("PAMAccounts", "ACCOUNT_ID"), account_id, Criteria.EQUAL);

        DataAccess.delete("PAMAccounts", criteria);
    }

    @Override
    public List<PAMResource> getSharedResources() throws Exception {

        // Returns every stored resource without its accounts; NO_OF_ACCOUNTS carries the stored
        // count, and the list is empty when the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMResources", "*"));

        List<PAMResource> pam_resources = new ArrayList<PAMResource>();
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                String resource_name = ds.getAsString("RESOURCE_NAME");
                String resource_type = ds.getAsString("RESOURCE_TYPE");
                // A null NO_OF_ACCOUNTS column stays null after the cast rather than becoming
                // zero.
                Integer no_of_accs = (Integer) ds.getValue("NO_OF_ACCOUNTS");

                PAMResource pam_resource = new PAMResource(resource_id, resource_name, "", resource_type, no_of_accs);
                pam_resource.setLast_updated_time(ds.getAsTimestamp("LAST_UPDATED_TIME"));
                pam_resources.add(pam_resource);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_resources;
    }
    
    /**
     * Returns PAM Account details for the given resourceId
     * @param resourceId
     * @return
     * @throws Exception 
     */
    @Override
    public List<PAMAccountMapping> getSharedAccounts(Long resourceId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccounts"));

        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_ID"));        
        sq.addSelectColumn(new Column("PAMAccounts", "RESOURCE_ID"));
        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_NAME"));
        sq.addSelectColumn(new Column("PAMAccounts", "IS_FAVOURITE"));
        sq.addSelectColumn(new Column("PAMAccounts", "LAST_UPDATED_TIME"));
        
        sq.addSelectColumn(new Column("PAMAccountsMapping", "ID"));
        sq.addSelectColumn(new Column("PAMAccountsMapping", "MODULE_NAME"));
        sq.addSelectColumn(new Column("PAMAccountsMapping", "LAST_ACCESSED_TIME"));

        // Each account of the resource appears once per module mapped to it. Passwords are not
        // loaded.
        Join join = new Join("PAMAccounts", "PAMAccountsMapping", new String[]{"RESOURCE_ID", "ACCOUNT_ID"}, new String[]{"RESOURCE_ID", "ACCOUNT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        
        Criteria criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), resourceId, Criteria.EQUAL);
        sq.setCriteria(criteria);

        // One entry per account and module pair; the list is empty when the resource has no mapped
        // accounts or the query fails.
        List<PAMAccountMapping> pam_accounts = new ArrayList<PAMAccountMapping>();
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                String accountId = ds.getAsString("ACCOUNT_ID");
                String usrName = ds.getAsString("ACCOUNT_NAME");
                
                PAMAccount pamAccount = new PAMAccount(resource_id, accountId, usrName, null);
                
                pamAccount.setFavourite(ds.getAsBoolean("IS_FAVOURITE"));
                pamAccount.setLastModifiedTime(ds.getAsTimestamp("LAST_UPDATED_TIME"));
                                
                PAMAccountMapping pamAccountMapping = new PAMAccountMapping();
                pamAccountMapping.setAccount(pamAccount);
                // ID is the mapping row's ID, which updateLastAccessTime uses to find the row to
                // stamp.
                pamAccountMapping.setId(ds.getAsLong("ID"));
                pamAccountMapping.setResource_id(resource_id);
                pamAccountMapping.setModue(ds.getAsString("MODULE_NAME"));
                pamAccountMapping.setLast_accessed_time(ds.getAsTimestamp("LAST_ACCESSED_TIME"));
                
                pam_accounts.add(pamAccountMapping);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_accounts;
    }
    
    
     @Override
    public boolean isCredentialUsed(Long resourceId, String module, String userName) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccounts"));

        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_ID"));

        // True when the account of that name on the resource is mapped to the module.
        Join join = new Join("PAMAccounts", "PAMAccountsMapping", new String[]{"RESOURCE_ID", "ACCOUNT_ID"}, new String[]{"RESOURCE_ID", "ACCOUNT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), resourceId, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccounts", "ACCOUNT_NAME"), userName, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccountsMapping", "MODULE_NAME"), module, Criteria.EQUAL);
        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            // Any matching row is enough; a query failure is logged and reported as false.
            if (ds.next()) {
               return true;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return false;
    }
    
    @Override
    public List<PAMResource> getPAMResources(List<Long> pam_resource_ids) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMResources", "*"));

        // The same ID list filters both queries, first the resources, then their accounts.
        Criteria criteria = new Criteria(new Column("PAMResources", "RESOURCE_ID"), pam_resource_ids.toArray(new Long[pam_resource_ids.size()]), Criteria.IN);
        sq.setCriteria(criteria);

        // Maps each resource ID to its object in the result list, so each account row can be
        // attached to its resource without searching the list.
        HashMap<Long, PAMResource> pam_resources_map = new HashMap<Long, PAMResource>();
        List<PAMResource> pam_resources = new ArrayList<PAMResource>();
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                String resource_name = ds.getAsString("RESOURCE_NAME");
                String resource_type = ds.getAsString("RESOURCE_TYPE");
                Integer no_of_accs = (Integer) ds.getValue("NO_OF_ACCOUNTS");

                PAMResource pam_resource = new PAMResource(resource_id, resource_name, "", resource_type, no_of_accs);
                pam_resource.setLast_updated_time(ds.getAsTimestamp("LAST_UPDATED_TIME"));
                pam_resources.add(pam_resource);
                pam_resources_map.put(pam_resource.getId(), pam_resource);
            }

            // Closed and set to null so the finally block closes only the accounts DataSet.
            CPLookupUtil.closeDataSet(ds);
            ds = null;

            sq = new SelectQueryImpl(new Table("PAMAccounts"));

            sq.addSelectColumn(new Column("PAMAccounts", "*"));

            criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), pam_resource_ids.toArray(new Long[pam_resource_ids.size()]), Criteria.IN);
            sq.setCriteria(criteria);

            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                String account_id = ds.getAsString("ACCOUNT_ID");
                String user_name = ds.getAsString("ACCOUNT_NAME");
                String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                Boolean is_fav = (Boolean) ds.getValue("IS_FAVOURITE");
                java.sql.Timestamp last_updated_time = ds.getAsTimestamp("LAST_UPDATED_TIME");

                PAMAccount pam_account = new PAMAccount(resource_id, account_id, user_name, password, null, is_fav);

                // Each account's RESOURCE_ID is present in the map because both queries filter on
                // the same ID list.
                PAMResource pam_resource = pam_resources_map.get(resource_id);
                pam_account.setLastModifiedTime(last_updated_time);
                pam_resource.addPamAccount(pam_account);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_resources;
    }

    @Override
    public PAMResource getPAMResource(Long moid) throws Exception {

        // Loads the resource mapped to moid, then its accounts on the same connection; the result
        // is null when the moid is not mapped or the first query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMResources", "*"));

        Join join = new Join("PAMResources", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);

        sq.setCriteria(criteria);

        PAMResource pam_resource = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);


            if (ds.next()) {
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                String resource_name = ds.getAsString("RESOURCE_NAME");
                String resource_type = ds.getAsString("RESOURCE_TYPE");
                Integer no_of_accs = (Integer) ds.getValue("NO_OF_ACCOUNTS");

                pam_resource = new PAMResource(resource_id, resource_name, "", resource_type, no_of_accs);
                pam_resource.setLast_updated_time(ds.getAsTimestamp("LAST_UPDATED_TIME"));

                // Closed and set to null so the finally block closes only the accounts DataSet.
                CPLookupUtil.closeDataSet(ds);
                ds = null;

                sq = new SelectQueryImpl(new Table("PAMAccounts"));
                sq.addSelectColumn(new Column("PAMAccounts", "*"));

                // The accounts query uses the ID read from the resource row found above.
                criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), pam_resource.getId(), Criteria.EQUAL);
                sq.setCriteria(criteria);

                ds = relapi.executeQuery(sq, conn);

                while (ds.next()) {
                    resource_id = ds.getAsLong("RESOURCE_ID");
                    String account_id = ds.getAsString("ACCOUNT_ID");
                    String user_name = ds.getAsString("ACCOUNT_NAME");
                    String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                    Boolean is_fav = (Boolean) ds.getValue("IS_FAVOURITE");
                    java.sql.Timestamp last_updated_time = ds.getAsTimestamp("LAST_UPDATED_TIME");

                    PAMAccount pam_account = new PAMAccount(resource_id, account_id, user_name, password, null, is_fav);

                    pam_account.setLastModifiedTime(last_updated_time);

                    pam_resource.addPamAccount(pam_account);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_resource;
    }

    @Override
    public PAMResource getPAMResource(String dnsName) throws Exception {

        // Looks up by RESOURCE_NAME with the same two-step read as the moid form.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResources"));

        sq.addSelectColumn(new Column("PAMResources", "*"));

        // The inner join with PAMResourceMapping means a resource without a managed-object mapping
        // is not found, even when its name matches.
        Join join = new Join("PAMResources", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("PAMResources", "RESOURCE_NAME"), dnsName, Criteria.EQUAL);

        sq.setCriteria(criteria);

        PAMResource pam_resource = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                Long resource_id = ds.getAsLong("RESOURCE_ID");
                String resource_name = ds.getAsString("RESOURCE_NAME");
                String resource_type = ds.getAsString("RESOURCE_TYPE");
                Integer no_of_accs = (Integer) ds.getValue("NO_OF_ACCOUNTS");

                pam_resource = new PAMResource(resource_id, resource_name, "", resource_type, no_of_accs);
                pam_resource.setLast_updated_time(ds.getAsTimestamp("LAST_UPDATED_TIME"));

                CPLookupUtil.closeDataSet(ds);
                ds = null;

                sq = new SelectQueryImpl(new Table("PAMAccounts"));
                sq.addSelectColumn(new Column("PAMAccounts", "*"));

                criteria = new Criteria(new Column("PAMAccounts", "RESOURCE_ID"), pam_resource.getId(), Criteria.EQUAL);
                sq.setCriteria(criteria);

                ds = relapi.executeQuery(sq, conn);

                while (ds.next()) {
                    resource_id = ds.getAsLong("RESOURCE_ID");
                    String account_id = ds.getAsString("ACCOUNT_ID");
                    String user_name = ds.getAsString("ACCOUNT_NAME");
                    String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                    Boolean is_fav = (Boolean) ds.getValue("IS_FAVOURITE");
                    java.sql.Timestamp last_updated_time = ds.getAsTimestamp("LAST_UPDATED_TIME");

                    PAMAccount pam_account = new PAMAccount(resource_id, account_id, user_name, password, null, is_fav);

                    pam_account.setLastModifiedTime(last_updated_time);

                    pam_resource.addPamAccount(pam_account);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_resource;
    }

    @Override
    public Long getMOID(Long pam_resource_id) throws Exception {

        Long moid = null;

        // Reverse of the moid lookups: returns the first MOID mapped to the resource, or null when
        // none is mapped or the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMResourceMapping", "MOID"));

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "RESOURCE_ID"), pam_resource_id, Criteria.EQUAL);

        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                moid = ds.getAsLong("MOID");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return moid;
    }

    @Override
    public List<PAMAccountMapping> getAccountMappings(Long pam_resource_id) throws Exception {

        List<PAMAccountMapping> account_mappings = new ArrayList<PAMAccountMapping>();

        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccountsMapping"));

        // The aliases PAM_RESOURCE_ID and PAM_ACCOUNT_ID keep the mapping's columns apart from the
        // same-named PAMAccounts columns selected below; the loop reads the aliases.
        sq.addSelectColumn(new Column("PAMAccountsMapping", "RESOURCE_ID", "PAM_RESOURCE_ID"));
        sq.addSelectColumn(new Column("PAMAccountsMapping", "ACCOUNT_ID", "PAM_ACCOUNT_ID"));
        sq.addSelectColumn(new Column("PAMAccountsMapping", "MODULE_NAME"));
        sq.addSelectColumn(new Column("PAMAccountsMapping", "ID"));
        sq.addSelectColumn(new Column("PAMAccountsMapping", "LAST_ACCESSED_TIME"));

        // The join matches on ACCOUNT_ID alone, while the resource filter applies to the mapping
        // table.
        Join join = new Join("PAMAccountsMapping", "PAMAccounts", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_ID"));
        sq.addSelectColumn(new Column("PAMAccounts", "ACCOUNT_NAME"));
        sq.addSelectColumn(new Column("PAMAccounts", "PASSWORD"));
        sq.addSelectColumn(new Column("PAMAccounts", "IS_FAVOURITE"));
        sq.addSelectColumn(new Column("PAMAccounts", "LAST_UPDATED_TIME"));

        Criteria criteria = new Criteria(new Column("PAMAccountsMapping", "RESOURCE_ID"), pam_resource_id, Criteria.EQUAL);
        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                Long resource_id = ds.getAsLong("PAM_RESOURCE_ID");
                String account_id = ds.getAsString("PAM_ACCOUNT_ID");
                Long id = ds.getAsLong("ID");
                String module = ds.getAsString("MODULE_NAME");
                Timestamp last_accessed_time = ds.getAsTimestamp("LAST_ACCESSED_TIME");

                PAMAccountMapping mapping = new PAMAccountMapping();
                mapping.setModue(module);
                mapping.setResource_id(resource_id);
                mapping.setLast_accessed_time(last_accessed_time);
                mapping.setId(id);

                String user_name = ds.getAsString("ACCOUNT_NAME");
                // Unlike getSharedAccounts, this returns decrypted passwords with each mapping.
                String password = CPEncryptDecryptUtil.getInstance().decrypt(ds.getAsString("PASSWORD"));
                Boolean is_fav = (Boolean) ds.getValue("IS_FAVOURITE");
                java.sql.Timestamp last_updated_time = ds.getAsTimestamp("LAST_UPDATED_TIME");

                // The resource and account IDs come from the mapping's aliased columns.
                PAMAccount pam_account = new PAMAccount(resource_id, account_id, user_name, password, null, is_fav);
                pam_account.setLastModifiedTime(last_updated_time);

                
                mapping.setAccount(pam_account);

                account_mappings.add(mapping);

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return account_mappings;
    }

    @Override
    public List<String> getAccountModules(String account_id) throws Exception {

        // Module names mapped to the account, one entry per joined row; getPassword only tests
        // membership, so repeated names do no harm there.
        List<String> account_modules = new ArrayList<String>();

        SelectQuery sq = new SelectQueryImpl(new Table("PAMAccountsMapping"));

        sq.addSelectColumn(new Column("PAMAccountsMapping", "*"));

        Join join = new Join("PAMAccountsMapping", "PAMAccounts", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        // The join with PAMResourceMapping restricts the result to mappings whose resource is
        // linked to a managed object.
        join = new Join("PAMAccountsMapping", "PAMResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        Criteria criteria = new Criteria(new Column("PAMAccountsMapping", "ACCOUNT_ID"), account_id, Criteria.EQUAL);
        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                String module = ds.getAsString("MODULE_NAME");
                account_modules.add(module);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return account_modules;
    }

    @Override
    public void deleteAppResource(Long moid) throws Exception {

        // Resolves moid to its resource ID, then deletes that resource.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMResourceMapping", "RESOURCE_ID"));

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);

        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        // -1 means no mapping has been found; it stays -1 when the query finds nothing or fails.
        Long pam_resource_id = -1L;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                pam_resource_id = ds.getAsLong("RESOURCE_ID");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        // Errors and missing mappings both leave -1, so either way the delete is skipped.
        if (pam_resource_id > 0) {

            criteria = new Criteria(new Column("PAMResources", "RESOURCE_ID"), pam_resource_id, Criteria.EQUAL);

            DataAccess.delete("PAMResources", criteria);

        }

    }

    @Override
         public void deleteAppResources(List<Long> moids) throws Exception {

        logger.log(Level.SEVERE, "##### deleteAppResources :::::::: moids " +  moids.toString());

        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMResourceMapping", "RESOURCE_ID"));

        // Batch form of deleteAppResource: all moids resolve in one IN query, then one delete
        // removes the matched resources.
        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moids.toArray(new Long[moids.size()]), Criteria.IN);
        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        List<Long> pam_resource_ids = new ArrayList<Long>();
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                pam_resource_ids.add(ds.getAsLong("RESOURCE_ID"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        logger.log(Level.SEVERE, "##### deleteAppResources :::::::: pam_resource_ids " +  pam_resource_ids.toString());
        // The delete is skipped when none of the moids is mapped.
        if (pam_resource_ids.size() > 0) {

            criteria = new Criteria(new Column("PAMResources", "RESOURCE_ID"), pam_resource_ids.toArray(new Long[pam_resource_ids.size()]), Criteria.IN);
            DataAccess.delete("PAMResources", criteria);

        }

    }
    
    @Override
         public List<Long> getPAMResourceIds(List<Long> moids) throws Exception {

        logger.log(Level.SEVERE, "##### getPAMResourceIds :::::::: moids " +  moids.toString());

        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMResourceMapping", "RESOURCE_ID"));

        // Same lookup as deleteAppResources without the delete; a moid with no mapping simply adds
        // nothing, and the list is empty on failure.
        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moids.toArray(new Long[moids.size()]), Criteria.IN);
        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        List<Long> pam_resource_ids = new ArrayList<Long>();
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                pam_resource_ids.add(ds.getAsLong("RESOURCE_ID"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_resource_ids;
    }
    
    /**
     * Returns the first resource ID mapped to moid, or -1 when none is mapped or the query fails;
     * callers test for a positive value.
     */
    private Long getPAMResourceId(Long moid) {

        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMResourceMapping", "RESOURCE_ID"));

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);

        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        Long pam_resource_id = -1L;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                pam_resource_id = ds.getAsLong("RESOURCE_ID");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        return pam_resource_id;
    }
    
    @Override
    public void deleteAppAccountMapping(Long moid, String module) throws Exception {

        // Removes every account mapping of the module on the moid's resource, whichever account it
        // names.
        Long pam_resource_id = getPAMResourceId(moid);
        if (pam_resource_id > 0) {
            deleteAccountModuleMapping(pam_resource_id, module);
        }
    }
    
    @Override
    public void deleteAppAccountsMapping(List<Long> moids, String module) throws Exception {

        logger.log(Level.SEVERE, "##### deleteAppAccountsMapping :::::::: details " + moids.toString() +
                " module ::: " + module);
        // Resolves all moids first, then in one call deletes each mapping row whose resource is
        // among them and whose module matches.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMResourceMapping", "RESOURCE_ID"));

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moids.toArray(new Long[moids.size()]), Criteria.IN);
        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        List<Long> pam_resource_ids = new ArrayList<Long>();
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                pam_resource_ids.add(ds.getAsLong("RESOURCE_ID"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        logger.log(Level.SEVERE, "##### deleteAppAccountsMapping :::::::: pam_resource_ids " + pam_resource_ids.toString() +
                " module ::: " + module);
        if (pam_resource_ids.size() > 0) {

            Criteria criteriaq = new Criteria(new Column("PAMAccountsMapping", "RESOURCE_ID"), pam_resource_ids.toArray(new Long[pam_resource_ids.size()]), Criteria.IN).and(new Column("PAMAccountsMapping", "MODULE_NAME"), module, Criteria.EQUAL);
            DataAccess.delete("PAMAccountsMapping", criteriaq);
        }
    }

    @Override
    public void deleteAccountMapping(Long moid, String module, String user_name) throws Exception {

        // The account name to match is held in PAMAccounts, so the matching mapping IDs are
        // collected through the joins first and then deleted by ID from PAMAccountsMapping.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMResourceMapping"));

        sq.addSelectColumn(new Column("PAMAccountsMapping", "ID"));

        Criteria criteria = new Criteria(new Column("PAMResourceMapping", "MOID"), moid, Criteria.EQUAL);

        Join join = new Join("PAMResourceMapping", "PAMAccountsMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        join = new Join("PAMAccountsMapping", "PAMAccounts", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        criteria = criteria.and(new Column("PAMAccounts", "ACCOUNT_NAME"), user_name, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccountsMapping", "MODULE_NAME"), module, Criteria.EQUAL);

        sq.setCriteria(criteria);

        Connection conn = null;
        DataSet ds = null;
        List<Long> accountMappingIds = new ArrayList<Long>();
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {
                accountMappingIds.add(ds.getAsLong("ID"));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }

        // Nothing is deleted when no mapping matches or the lookup fails.
        if (accountMappingIds.size() > 0) {
            criteria = new Criteria(new Column("PAMAccountsMapping", "ID"), accountMappingIds.toArray(new Long[accountMappingIds.size()]), Criteria.IN);

            DataAccess.delete("PAMAccountsMapping", criteria);
        }

    }

    @Override
    public void deleteAccountModuleMapping(Long pam_resource_id, String module) throws Exception {

        // Removes the module's mappings for every account of the resource.
        Criteria criteria = new Criteria(new Column("PAMAccountsMapping", "RESOURCE_ID"), pam_resource_id, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccountsMapping", "MODULE_NAME"), module, Criteria.EQUAL);

        DataAccess.delete("PAMAccountsMapping", criteria);
    }
    
    @Override
        public void deleteAccountModuleMapping(Long pam_resource_id, String account_id, String module) throws Exception {

        // Narrower than the two-argument form: only the given account's mapping for the module on
        // that resource.
        Criteria criteria = new Criteria(new Column("PAMAccountsMapping", "RESOURCE_ID"), pam_resource_id, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccountsMapping", "MODULE_NAME"), module, Criteria.EQUAL);
        criteria = criteria.and(new Column("PAMAccountsMapping", "ACCOUNT_ID"), account_id, Criteria.EQUAL);

        DataAccess.delete("PAMAccountsMapping", criteria);
    }

    @Override
    public void updateLastAccessTime(PAMAccountMapping pam_mapping) throws Exception {
           // Stamps the current time on the mapping row found by its ID, so pam_mapping must carry
           // that ID, as getSharedAccounts and getAccountMappings set it. Failures are logged and
           // not thrown.
           Criteria cri = new Criteria(new Column("PAMAccountsMapping", "ID"), pam_mapping.getId(), Criteria.EQUAL);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("PAMAccountsMapping");
            try {
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("LAST_ACCESSED_TIME", new Timestamp(new Date().getTime()));
                DataAccess.update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception is:", e);
            }
    }
    
    @Override
    public PAMAccountMapping addAccountModuleMapping(PAMAccountMapping pam_mapping) throws Exception {

        try {
            // check if the mapping already exists                
            SelectQuery sq = new SelectQueryImpl(new Table("PAMAccountsMapping"));
            sq.addSelectColumn(new Column("PAMAccountsMapping", "ID"));

            // The duplicate check matches account, resource and module together, so one account
            // may map to several modules and one module to several accounts.
            Criteria criteria = new Criteria(new Column("PAMAccountsMapping", "ACCOUNT_ID"), pam_mapping.getAccount().getAccountId(), Criteria.EQUAL);
            criteria = criteria.and(new Column("PAMAccountsMapping", "RESOURCE_ID"), pam_mapping.getResource_id(), Criteria.EQUAL);
            criteria = criteria.and(new Column("PAMAccountsMapping", "MODULE_NAME"), pam_mapping.getModue(), Criteria.EQUAL);
            sq.setCriteria(criteria);
            Connection conn = null;
            DataSet ds = null;
            List<Long> accountMappingIds = new ArrayList<Long>();
            // A failed check is logged and leaves the ID list empty, so the insert below still
            // runs.
            try {
            RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                ds = relapi.executeQuery(sq, conn);
                while (ds.next()) {
                    accountMappingIds.add(ds.getAsLong("ID"));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception is:", e);
            } finally {
                CPLookupUtil.closeDataSet(ds);
                CPLookupUtil.closeConnection(conn);
            }

            // The row is inserted only when no mapping matched; the argument is returned as it
            // came in, without the new row's ID.
            if (accountMappingIds.size() == 0) {

                Persistence persistence = CPLookupUtil.getInstance().getPersistence();

                DataObject dobj = persistence.constructDataObject();
                Row pam_account_row = new Row("PAMAccountsMapping");
                pam_account_row.set("ACCOUNT_ID", pam_mapping.getAccount().getAccountId());
                pam_account_row.set("RESOURCE_ID", pam_mapping.getResource_id());
                pam_account_row.set("MODULE_NAME", pam_mapping.getModue());
                pam_account_row.set("LAST_ACCESSED_TIME", new java.sql.Timestamp(new Date().getTime()));
                dobj.addRow(pam_account_row);

                persistence.add(dobj);
            }

            return pam_mapping;

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in  addAccountModuleMapping", e);
            throw e;
        }
    }

    @Override
    public String getCP32BitKey() {
        
        // Returns the stored KEY as is, with no decryption, unlike the auth token; the result is
        // null when the key is absent or the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("CPKeys"));
        sq.addSelectColumn(new Column("CPKeys", "KEY"));

        Criteria criteria = new Criteria(new Column("CPKeys", "KEY_NAME"), "CP_32BIT_KEY", Criteria.EQUAL);
        sq.setCriteria(criteria);

        String cp_32bit_key = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            if (ds.next()) {
                cp_32bit_key =  ds.getAsString("KEY");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }
        
        return cp_32bit_key;
    }
    
    @Override
    public boolean saveCP32BitKey(String cp_32bit_key) {

        try {
            Persistence persistence = CPLookupUtil.getInstance().getPersistence();

            DataObject dobj = persistence.constructDataObject();

            // Inserts a new CP_32BIT_KEY row on every call without looking for an existing one;
            // getCP32BitKey reads the first match.
            Row cp_key_row = new Row("CPKeys");
            cp_key_row.set("KEY_NAME", "CP_32BIT_KEY");
            cp_key_row.set("KEY", cp_32bit_key);
            dobj.addRow(cp_key_row);

            persistence.add(dobj);

            return true;

        } catch (DataAccessException e) {
            // Failures are reported through the false return value instead of an exception.
            logger.log(Level.SEVERE, "Exception in  addAccountModuleMapping", e);
            return false;
        }
    }
    
    @Override
     public Long addPAMSyncTask(String sync_type, String user_name, String description)  throws Exception {

        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        DataObject dobj = persistence.constructDataObject();

        Row pamSyncTask = new Row("PAMSyncTask");
        pamSyncTask.set("TYPE", sync_type);
        pamSyncTask.set("DESCRIPTION", description);
        pamSyncTask.set("USER_NAME", user_name);
        // Each task starts INPROGRESS; updatePAMSyncTask moves it to the status it is given, and
        // updateInterruptedTasks marks any task still in progress as INTERRUPTED.
        pamSyncTask.set("STATUS", "INPROGRESS");
        pamSyncTask.set("START_TIME", new java.sql.Timestamp(new Date().getTime()));
        // END_TIME starts equal to START_TIME. The status updates below set it to their own time.
        pamSyncTask.set("END_TIME", new java.sql.Timestamp(new Date().getTime()));
        dobj.addRow(pamSyncTask);

        persistence.add(dobj);

        // get the task Id
        return (Long) dobj.getFirstValue("PAMSyncTask", "TASK_ID");
    }

    @Override
    public void updatePAMSyncTask(Long sync_task_id, String task_status) throws Exception {
        
        // Overwrites STATUS and END_TIME of the task; task_status is stored as given. Errors are
        // logged and not thrown.
        Criteria cri = new Criteria(new Column("PAMSyncTask", "TASK_ID"), sync_task_id, Criteria.EQUAL);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("PAMSyncTask");
            try {
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("STATUS", task_status);
                updateQuery.setUpdateColumn("END_TIME", new java.sql.Timestamp(new Date().getTime()));
                DataAccess.update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception is:", e);
            }
    }
    
     @Override
    public void updatePAMSyncTask(Long sync_task_id, String task_status, String description) throws Exception {
        
        // Same as the two-argument form, with an optional description.
        Criteria cri = new Criteria(new Column("PAMSyncTask", "TASK_ID"), sync_task_id, Criteria.EQUAL);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("PAMSyncTask");
            try {
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("STATUS", task_status);
                updateQuery.setUpdateColumn("END_TIME", new java.sql.Timestamp(new Date().getTime()));
                // A null or empty description leaves the stored one unchanged; the status and END_TIME are
                // always overwritten.
                if(description != null && !description.isEmpty()) {
                    updateQuery.setUpdateColumn("DESCRIPTION", description);
                }
                DataAccess.update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception is:", e);
            }
    }
    
    @Override
    public Long addPAMSyncResource(Long sync_task_id, String resource_name, String oper_type)  throws Exception {

        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        DataObject dobj = persistence.constructDataObject();

        // One row per resource handled by a sync task; the generated SYNC_RES_ID returned below is
        // what addPAMSyncAccount takes to attach account rows.
        Row syncRes = new Row("PAMSyncResources");
        syncRes.set("TASK_ID", sync_task_id);
        syncRes.set("RESOURCE_NAME", resource_name);
        syncRes.set("OP_TYPE", oper_type);
        syncRes.set("UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
        dobj.addRow(syncRes);

        persistence.add(dobj);

        // get the sync resource Id
        return (Long) dobj.getFirstValue("PAMSyncResources", "SYNC_RES_ID");
    }

    @Override
    public void addPAMSyncAccount(Long sync_resouce_id, String account_name, String oper_type, boolean auto_sync)  throws Exception {

        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        DataObject dobj = persistence.constructDataObject();

        // Child row of a sync resource; auto_sync is stored as IS_AUTO_SYNC.
        Row syncAccount = new Row("PAMSyncAccounts");
        syncAccount.set("SYNC_RES_ID", sync_resouce_id);
        syncAccount.set("ACCOUNT_NAME", account_name);
        syncAccount.set("OP_TYPE", oper_type);
        syncAccount.set("IS_AUTO_SYNC", auto_sync);
        syncAccount.set("UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
        dobj.addRow(syncAccount);

        persistence.add(dobj);
    }
    
    @Override
   public List<PAMSyncTaskInfo> getAllSyncTasks() throws Exception {
        
        // Every task with no filter or ordering; the list is empty when the query fails.
        SelectQuery sq = new SelectQueryImpl(new Table("PAMSyncTask"));
        sq.addSelectColumn(new Column("PAMSyncTask", "*"));
        
        List<PAMSyncTaskInfo> resultList = new ArrayList<PAMSyncTaskInfo>();

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {

                Long taskId = (Long) ds.getValue("TASK_ID");
                String taskType = ds.getAsString("TYPE");
                String description = ds.getAsString("DESCRIPTION");
                String userName = ds.getAsString("USER_NAME");
                String status = ds.getAsString("STATUS");
                Timestamp startTime = ds.getAsTimestamp("START_TIME");
                Timestamp endTime = ds.getAsTimestamp("END_TIME");
                
                PAMSyncTaskInfo info = new PAMSyncTaskInfo(taskId, taskType, description, userName, status, startTime, endTime);

                resultList.add(info);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }
        
        return resultList;
        
    }
   
   @Override
   public List<PAMSyncResource> getSyncResources() throws Exception {
       // Null selects the rows of every task.
       return getSyncResources(null);
   }
   
   @Override
   public List<PAMSyncResource> getSyncResources(Long taskId) throws Exception {
        
        SelectQuery sq = new SelectQueryImpl(new Table("PAMSyncResources"));
        sq.addSelectColumn(new Column("PAMSyncResources", "*"));
        
        // Only a positive taskId filters; null, zero or a negative ID returns every sync resource.
        if(taskId != null && taskId > 0) {
            Criteria criteria = new Criteria(new Column("PAMSyncResources", "TASK_ID"), taskId, Criteria.EQUAL);
            sq.setCriteria(criteria);
        }
        
        List<PAMSyncResource> resultList = new ArrayList<PAMSyncResource>();

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {

                Long taskResId = (Long) ds.getValue("SYNC_RES_ID");
                // taskId is reused to hold each row's own TASK_ID, which differs between rows only
                // in the unfiltered case.
                taskId = (Long) ds.getValue("TASK_ID");
                String resourceName = ds.getAsString("RESOURCE_NAME");
                String opType = ds.getAsString("OP_TYPE");
                Timestamp endTime = ds.getAsTimestamp("UPDATED_TIME");
                
                PAMSyncResource info = new PAMSyncResource(taskResId, taskId, resourceName, opType, endTime);
                resultList.add(info);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }
        
        return resultList;
        
    }
   
   @Override
   public List<PAMSyncAccount> getSyncAccounts() throws Exception {
       // Null selects the accounts of every task.
       return getSyncAccounts(null);
   }
    
    @Override
   public List<PAMSyncAccount> getSyncAccounts(Long syncTaskId) throws Exception {
        
        SelectQuery sq = new SelectQueryImpl(new Table("PAMSyncAccounts"));
        sq.addSelectColumn(new Column("PAMSyncAccounts", "*"));
       
        Join join = new Join("PAMSyncAccounts", "PAMSyncResources", new String[]{"SYNC_RES_ID"}, new String[]{"SYNC_RES_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        
        sq.addSelectColumn(new Column("PAMSyncResources", "RESOURCE_NAME"));
        // The alias RES_OP_TYPE keeps the resource's OP_TYPE apart from the account's own OP_TYPE,
        // which the loop reads under the plain name.
        sq.addSelectColumn(new Column("PAMSyncResources", "OP_TYPE", "RES_OP_TYPE"));
        
        // The filter applies to the resource's TASK_ID through the join, since account rows carry
        // only SYNC_RES_ID.
        if(syncTaskId != null && syncTaskId > 0) {
            Criteria criteria = new Criteria(new Column("PAMSyncResources", "TASK_ID"), syncTaskId, Criteria.EQUAL);
            sq.setCriteria(criteria);
        }
        
        List<PAMSyncAccount> resultList = new ArrayList<PAMSyncAccount>();

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);

            while (ds.next()) {

                Long accountId = (Long) ds.getValue("SYNC_ACC_ID");
                Long syncResId = (Long) ds.getValue("SYNC_RES_ID");
                String resourceName = ds.getAsString("RESOURCE_NAME");
                String accountName = ds.getAsString("ACCOUNT_NAME");
                String opType = ds.getAsString("OP_TYPE");
                Boolean autoSync = ds.getAsBoolean("IS_AUTO_SYNC");
                Timestamp endTime = ds.getAsTimestamp("UPDATED_TIME");
                String resopType = ds.getAsString("RES_OP_TYPE");
                
                PAMSyncAccount info = new PAMSyncAccount(accountId, syncResId, accountName, opType, autoSync, endTime);

                info.setSyncResName(resourceName);
                info.setResOPType(resopType);
                
                resultList.add(info);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is:", e);
        } finally {
            CPLookupUtil.closeDataSet(ds);
            CPLookupUtil.closeConnection(conn);
        }
        
        return resultList;
        
    }
    
    @Override
    public void updateInterruptedTasks() throws Exception {
           // Marks every INPROGRESS task INTERRUPTED and leaves END_TIME as it was; a task added
           // and never updated keeps an END_TIME equal to its START_TIME. Errors are logged and
           // not thrown.
           Criteria cri = new Criteria(new Column("PAMSyncTask", "STATUS"), "INPROGRESS", Criteria.EQUAL);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("PAMSyncTask");
            try {
                updateQuery.setCriteria(cri);
                updateQuery.setUpdateColumn("STATUS", "INTERRUPTED");
                DataAccess.update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception is:", e);
            }
    }
    
    /**
     * Loads a named schedule with its Calendar, Scheduled_Task and Task_Input rows in one
     * DataObject; the inner joins mean a schedule missing any of those rows is not returned at
     * all.
     */
    public DataObject getScheduleDO(String scheduleName) throws Exception {

        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));

        sq.addSelectColumn(new Column("Schedule", "*"));
        sq.addSelectColumn(new Column("Calendar", "*"));
        sq.addSelectColumn(new Column("Scheduled_Task", "*"));
        sq.addSelectColumn(new Column("Task_Input", "*"));

        sq.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));

        Criteria cri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, Criteria.EQUAL);
        sq.setCriteria(cri);

        return persistence.get(sq);
    }
    
    @Override
    public CPSchedule getSchedule() throws Exception {

        // Reads the fixed schedule CPSyncSchedule, which must exist together with all of its
        // joined rows.
        DataObject scheduleDO = getScheduleDO("CPSyncSchedule");
        Row scheduleRow = scheduleDO.getRow("Schedule");
        Row calendarRow = scheduleDO.getRow("Calendar");
        Row taskInputRow = scheduleDO.getRow("Task_Input");
        String schedulerName = (String) scheduleRow.get("SCHEDULE_NAME");

        CPSchedule schedule = new CPSchedule(schedulerName);
        Long scheduleID = scheduleRow.getLong("SCHEDULE_ID");
        schedule.setScheduleId(scheduleID);

        Row schWFRow = scheduleDO.getFirstRow("Scheduled_Task");

        // ADMIN_STATUS 3 counts as enabled; updateSchedule and updateScheduleStatus write 3 for
        // enabled and 4 for disabled.
        int adminStatus = (Integer) schWFRow.get("ADMIN_STATUS");
        boolean enabled = (adminStatus == 3);

        schedule.setEnabled(enabled);

        String repeatFrequency = (String) calendarRow.get("REPEAT_FREQUENCY");
        schedule.setRepeatFrequency(repeatFrequency);

        // SCHEDULE_TIME must hold a value, since it is converted before the enabled check.
        Timestamp scheduleTime = (Timestamp) taskInputRow.get("SCHEDULE_TIME");

        Date date = new Date(scheduleTime.getTime());

        // The next run time is exposed only for an enabled schedule.
        if (enabled) {
            schedule.setScheduleTime(date);
        }

        // The frequency strings compared here are lower-case literals, distinct from the
        // upper-case SCHEDULE_* constants declared above.
        if ("weekly".equals(repeatFrequency)) {
            schedule.setDayOfWeek(calendarRow.getInt("DAY_OF_WEEK"));
        } else if ("monthly".equals(repeatFrequency)) {
            schedule.setDayOfMonth(calendarRow.getInt("DATE_OF_MONTH"));
        }

        // TIME_OF_DAY holds a minute count, as updateSchedule stores it; 570 splits into 9 hours
        // and 30 minutes.
        Long[] timerVals = CPMickeyDBHandler.getTimeInHrsAndMin(calendarRow.get("TIME_OF_DAY"));
        schedule.setTimeInHrs(timerVals[0]);
        schedule.setTimeInMins(timerVals[1]);

        return schedule;
    }

    @Override
    public void updateSchedule(CPSchedule schedule) throws Exception {

        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        try {
            // Both the persisted calendar row and the task engine Scheduler are updated, and the
            // Scheduler also holds the admin status.
            Scheduler sch = CPLookupUtil.getInstance().getScheduler();
            DataObject scheduleDO = getScheduleDO("CPSyncSchedule");
            Row oldCalendarRow = scheduleDO.getRow("Calendar");
            Row scheduledWorkflowRow = scheduleDO.getRow("Scheduled_Task");

            Long scheduleId = (Long) scheduledWorkflowRow.get("SCHEDULE_ID");
            Long taskId = (Long) scheduledWorkflowRow.get("TASK_ID");

            if (!schedule.isEnabled()) // Scheduler has to be disabled
            {
                // Disabling only sets admin status 4 and returns before the calendar is touched,
                // so the stored time and frequency remain for a later enable.
                sch.setScheduledTaskAdminStatus(scheduleId, taskId, 4);
                return;
            }
            Long timerHours=schedule.getTimeInHrs();
            Long timerMinutes=schedule.getTimeInMins();
            // For example, 9 hours and 30 minutes give 570 minutes for TIME_OF_DAY.
            Long timeInMins =getTimeInMinutes(timerHours,timerMinutes);

            // edit the scheduler
            Integer dayOfWeek = null;
            Integer dateOfMonth = null;

            // Remove the old frequency data from calendar row            
            String rep_freq_DB = oldCalendarRow.getString("REPEAT_FREQUENCY");

            // The day field of the previous frequency is reset to -1 before the new values are
            // set, so switching from weekly to monthly does not leave a stale DAY_OF_WEEK. The
            // stored frequency must not be null.
            if (rep_freq_DB.equals("weekly")) {
                oldCalendarRow.set("DAY_OF_WEEK", -1);
            } else if (rep_freq_DB.equals("monthly")) {
                oldCalendarRow.set("DATE_OF_MONTH", -1);
            }

            String repeatFrequency = schedule.getRepeatFrequency();

            // A frequency other than weekly or monthly sets neither day field, and both keep
            // whatever the reset left; the new frequency must not be null.
            if (repeatFrequency.equals("weekly")) {
                dayOfWeek = schedule.getDayOfWeek();
            } else if (repeatFrequency.equals("monthly")) {
                dateOfMonth = schedule.getDayOfMonth();
            }

            oldCalendarRow.set("TIME_OF_DAY", timeInMins);
            oldCalendarRow.set("UNIT_OF_TIME", "minutes");
            oldCalendarRow.set("REPEAT_FREQUENCY", repeatFrequency);
            // Only the field for the new frequency is written: weekly with day 2 sets DAY_OF_WEEK
            // to 2, and DATE_OF_MONTH stays as reset or as stored.
            if (dayOfWeek != null) {
                oldCalendarRow.set("DAY_OF_WEEK", dayOfWeek);
            }

            if (dateOfMonth != null) {
                oldCalendarRow.set("DATE_OF_MONTH", dateOfMonth);
            }

            //update the row 
            scheduleDO.updateRow(oldCalendarRow);
            scheduledWorkflowRow.set("SCHEDULE_MODE", 0);
            scheduleDO.updateRow(scheduledWorkflowRow);
            // A failed persistence update is logged and thrown to the caller.
            try {
                scheduleDO = persistence.update(scheduleDO);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "###Exception while updating calendar row : ", e);
                throw e;
            }
            
            // The Scheduler receives the DataObject returned by the persistence update.
            sch.updateSchedule(scheduleDO);

            // The disabled case returned earlier, so this sets 3 and enables a schedule that was
            // off.
            Integer adminStatus = schedule.isEnabled() ? 3 : 4;
            sch.setScheduledTaskAdminStatus(scheduleId, taskId, adminStatus);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "### Exception while updating export configuration settings : ", e);
            // Every failure is logged and rethrown.
            throw e;
        }
    }
    
     @Override
      public void updateScheduleStatus(boolean status) throws Exception {
        try {
            // Changes only the admin status, 3 for true and 4 for false, leaving the calendar
            // values as they are. Errors are logged and not thrown.
            Scheduler sch = CPLookupUtil.getInstance().getScheduler();
            DataObject scheduleDO = getScheduleDO("CPSyncSchedule");
            Row scheduledWorkflowRow = scheduleDO.getRow("Scheduled_Task");

            Long scheduleId = (Long) scheduledWorkflowRow.get("SCHEDULE_ID");
            Long taskId = (Long) scheduledWorkflowRow.get("TASK_ID");
            int adminStatus = status ? 3 : 4;
            sch.setScheduledTaskAdminStatus(scheduleId, taskId, adminStatus);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "### Exception while updating schedule status : ", e);
        }
    }
     
    /**
     * Loads the settings ID left-joined with its connection-status row, so configured settings
     * without a status row still yield their ID.
     */
    public DataObject getConnStatusDO() throws Exception {
        
        Persistence persistence = CPLookupUtil.getInstance().getPersistence();
        
        SelectQuery sq = new SelectQueryImpl(new Table("CPSettings"));

        sq.addSelectColumn(new Column("CPSettings", "ID"));
        sq.addSelectColumn(new Column("CPConnectionStatus", "*"));
        
        sq.addJoin(new Join("CPSettings", "CPConnectionStatus", new String[]{"ID"}, new String[]{"CP_ID"}, Join.LEFT_JOIN));
        
        return persistence.get(sq);
    }
    
    @Override
    public void updateLastConnectionStatus(PAMTestConnectionResult testConnectionResult) throws Exception {
        
        Persistence persistence = CPLookupUtil.getInstance().getPersistence();
        
        // Simply add or modify the existing details
        DataObject dobj = getConnStatusDO();
        
        // A settings row must exist to supply the CP_ID for a new status row.
        Long cpId = (Long) dobj.getFirstValue("CPSettings", "ID");
        
        // Without a status row, one is added holding the test result, with the app connection
        // fields filled from the same result.
        if (!dobj.containsTable("CPConnectionStatus")) {

            DataObject dbDO = persistence.constructDataObject();

            Row cpConnRow = new Row("CPConnectionStatus");
            cpConnRow.set("CP_ID", cpId);
            // STATUS is stored as SUCCESS or FAILURE, and getLastConnectionStatus reads it back
            // case-insensitively as the connected flag.
            cpConnRow.set("STATUS", testConnectionResult.isConnected()?"SUCCESS":"FAILURE");
            cpConnRow.set("MESSAGE", testConnectionResult.getMessage());
            cpConnRow.set("LAST_UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
            
            cpConnRow.set("APP_CONNECTION_STATUS", testConnectionResult.isConnected());
            cpConnRow.set("APP_CONNECTION_MESSAGE", testConnectionResult.getMessage());

            dbDO.addRow(cpConnRow);

            persistence.add(dbDO);
        } else {
            
            // With an existing row, only STATUS, MESSAGE and LAST_UPDATED_TIME change;
            // APP_CONNECTION_STATUS is kept, and APP_CONNECTION_MESSAGE is set to its own current
            // value.
            Row cpConnRow = dobj.getRow("CPConnectionStatus");
            cpConnRow.set("STATUS", testConnectionResult.isConnected()?"SUCCESS":"FAILURE");
            cpConnRow.set("MESSAGE", testConnectionResult.getMessage());
            cpConnRow.set("LAST_UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
            
            cpConnRow.set("APP_CONNECTION_MESSAGE", cpConnRow.getString("APP_CONNECTION_MESSAGE"));
            
            dobj.updateRow(cpConnRow);
            persistence.update(dobj);
        }
    }
    
    @Override
    public void updateAppConnectionDetails(boolean status, String message) throws Exception {
        
        Persistence persistence = CPLookupUtil.getInstance().getPersistence();
        
        // modify the existing details, if any
        DataObject dobj = getConnStatusDO();
        
        Long cpId = (Long) dobj.getFirstValue("CPSettings", "ID");
        
        // With no status row yet, one is added that holds the app connection details, its
        // connection left untested until updateLastConnectionStatus.
        if (dobj.containsTable("CPConnectionStatus")) {

            // Only the app connection fields change; the stored STATUS and MESSAGE of the last
            // test stay.
            Row cpConnRow = dobj.getRow("CPConnectionStatus");

            cpConnRow.set("APP_CONNECTION_STATUS", status);
            cpConnRow.set("APP_CONNECTION_MESSAGE", message);

            dobj.updateRow(cpConnRow);
            persistence.update(dobj);
        } else {
            Row cpConnRow = new Row("CPConnectionStatus");
            cpConnRow.set("CP_ID", cpId);
            // STATUS is left unset, so getLastConnectionStatus reads the connection as not
            // successful until updateLastConnectionStatus runs.
            cpConnRow.set("MESSAGE", "Connection is not tested yet.");
            cpConnRow.set("LAST_UPDATED_TIME", new java.sql.Timestamp(new Date().getTime()));
            cpConnRow.set("APP_CONNECTION_STATUS", status);
            cpConnRow.set("APP_CONNECTION_MESSAGE", message);
            dobj.addRow(cpConnRow);
            persistence.update(dobj);
        }
    }
     
    @Override
    public PAMTestConnectionResult getLastConnectionStatus() throws Exception {
        
        DataObject dobj = getConnStatusDO();
        
        // Default when no status row exists: not connected, with the same not-tested message that
        // updateAppConnectionDetails writes.
        PAMTestConnectionResult result = new PAMTestConnectionResult(false, "Connection is not tested yet."); 
        
        if (dobj.containsTable("CPConnectionStatus")) {

            Row cpConnRow = dobj.getRow("CPConnectionStatus");
            
            // A null or any value other than SUCCESS reads as not connected.
            result.setConnected("SUCCESS".equalsIgnoreCase(cpConnRow.getString("STATUS")));
            result.setMessage(cpConnRow.getString("MESSAGE"));
            
            // Both writers set LAST_UPDATED_TIME, so the conversion below has a value to read.
            Timestamp updatedTime = cpConnRow.getTimestamp("LAST_UPDATED_TIME");
            
            result.setLastUpdatedTime(new Date(updatedTime.getTime()));
            result.setAppConnectionStatus(cpConnRow.getBoolean("APP_CONNECTION_STATUS"));
            result.setAppConnectionMessage(cpConnRow.getString("APP_CONNECTION_MESSAGE"));
        }
        
        return result;
    }
    
    /**
     * Splits a minute count into hours and minutes; the argument must be a non-null Long. For
     * example, 135 gives [2, 15] and 0 gives [0, 0].
     */
    public static Long[] getTimeInHrsAndMin(Object timeInMins) {
        Long timeToReturn[] = new Long[2];
        Long time=(Long)timeInMins;
        Long timeInHrs=0L;
        Long timeInMin=0L;
        // Zero skips the division and returns the preset zeros; a negative count yields negative
        // parts under Java's truncating division, so -75 gives [-1, -15].
        if(time!= 0) {
        	timeInHrs=time/60;
        	timeInMin=time%60;
        }
        timeToReturn[0] = timeInHrs;
        timeToReturn[1] = timeInMin;
        return timeToReturn;
    }
   
     /**
      * Inverse of getTimeInHrsAndMin: 2 hours and 15 minutes give 135. Both arguments are unboxed,
      * so neither may be null, and minutes are not range-checked, so 1 hour and 90 minutes give
      * 150.
      */
     public Long getTimeInMinutes(Long hours ,Long minutes){
        return hours*60+minutes;
    }

    /**
     * Unlike getCPSettings, which reads through RelationalAPI, this returns a DataObject whose
     * rows can be changed in place and written back with an update.
     */
    private DataObject getCPSettingsDO() throws DataAccessException {
        Persistence persistence = CPLookupUtil.getInstance().getPersistence();

        SelectQuery select_query = new SelectQueryImpl(new Table("CPSettings"));

        select_query.addSelectColumn(new Column("CPSettings", "*"));
        select_query.addSelectColumn(new Column("CPDetails", "*"));

        // getCPSettingsDO left-joins settings with details, so settings without details are still
        // read. updateCPSettings, enable/disable and isCPConfigured all read the settings row
        // through this join.
        Join join = new Join("CPSettings", "CPDetails", new String[] {"ID"}, new String[] {"CP_ID"}, Join.LEFT_JOIN);
        select_query.addJoin(join);

        return persistence.get(select_query);
    }

}
