/*
 * Keeps the local password store and the application modules in step with a password manager.
 * run() records a sync task, tests the connection, gathers every non-empty resource name and IP
 * address with the user names that app resources list for it, and fetches the matching resources
 * from the password manager. syncResources matches those resources to app resources per module,
 * deletes app resources left unmatched, and then adds, updates or deletes stored resources and
 * accounts in batches, writing each action under syncTaskId. mapApplicationResources then
 * reconciles the account-to-module mappings of one resource and pushes ADD or UPDATE
 * notifications. run() must set syncTaskId before syncResources runs, because every sync record
 * references it.
 */
package com.me.cp;

import com.me.cp.pojo.AppResource;
import com.me.cp.pojo.CPNotification;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads Passwords from the connected password management solution (PMS) into the central password repository. This class does the following
 * <ul>
 * <li>Loads all IP Addresses and resource names</li>
 * <li>Get all resources with these IP Addresses and resource names from PMS</li>
 * <li>Synchronizes the resources with CP DB</li>
 * <li>Maps all users to the resources</li>
 * </ul>
 */
class PAMSyncTask implements Runnable {

	private static Logger logger = Logger.getLogger(PAMSyncTask.class.getName());
	
	/**
	 * When non-empty, only the app resources with these moids are loaded; null or empty loads all
	 * of them.
	 */
	private List<Long> moids = null;

	/**
	 * Written into the sync task record; run() replaces description when the connection test
	 * fails.
	 */
	private String sync_type = "", user_name = "", description="";
	
	/**
	 * Null until run() creates the task record; all sync resource records are stored under it.
	 */
	private Long syncTaskId = null;

	private CPDBHandler cp_db_handler = null;
	
	private PasswordManager password_manager = null;

	private AppResourceLoader app_resources_loader = null;
	
	private PAMHelper pam_helper = null;

	/**
	 * The helpers come from shared lookup singletons, and any lookup failure surfaces as the
	 * declared Exception.
	 */
	PAMSyncTask(List<Long> moids, String user_name, String sync_type, String description) throws Exception {
		this.moids = moids;
		this.user_name = user_name;
		this.sync_type = sync_type;
		this.description = description;

		cp_db_handler = CPLookupUtil.getInstance().getDBHandler();
		
		password_manager = CPLookupUtil.getInstance().getPasswordManager();
		
		app_resources_loader = AppResourceLoader.getInstance();
		pam_helper = CPLookupUtil.getInstance().getPAMHelper();
	}

	private void syncResources(List<PAMResource> pam_resources, HashMap<String, List<AppResource>> app_resources) throws Exception {
		HashMap<Long, AppResource> appResourcesMap = new HashMap<Long, AppResource>();
		// Both the resource name and the IP address key the same AppResource, so a password
		// manager resource is found whether its name equals either one; within a module a later
		// resource with the same key replaces the earlier one.
		HashMap<String, HashMap<String, AppResource>> app_resources_map = new HashMap<String, HashMap<String, AppResource>>();

		// index the app resources of each module by resource name and IP address
		for (String module : app_resources.keySet()) {
			List<AppResource> app_resources_list = app_resources.get(module);
			HashMap<String, AppResource> resources_map = new HashMap<String, AppResource>();
			for (AppResource app_resource : app_resources_list) {
				resources_map.put(app_resource.getResourceName(), app_resource);
				resources_map.put(app_resource.getIp_address(), app_resource);
				// Every app resource starts here by moid; matched ones are removed below, so what
				// remains has no password manager counterpart.
				appResourcesMap.put(app_resource.getMoid(), app_resource);
			}
			app_resources_map.put(module, resources_map);
		}

		HashMap<String, PAMResource> available_resource_map = new HashMap<String, PAMResource>();

		HashMap<String, HashMap<String, AppResource>> pam_resource_module_map = new HashMap<String, HashMap<String, AppResource>>();

		List<PAMResource> domain_mismatch_resources = new ArrayList<PAMResource>();
		for (PAMResource pam_resource : pam_resources) {
			// Per password manager resource name, maps each module to its matched AppResource;
			// resources sharing a name reuse and extend one map.
			HashMap<String, AppResource> module_app_resource_map = pam_resource_module_map.get(pam_resource.getName());
			if (module_app_resource_map == null) {
				module_app_resource_map = new HashMap<String, AppResource>();
			}
			boolean resource_available = false;

			for (String module : app_resources_map.keySet()) {
				HashMap<String, AppResource> app_module_resources = app_resources_map.get(module);
				if (app_module_resources.containsKey(pam_resource.getName())) {
					AppResource app_resource = app_module_resources.get(pam_resource.getName());
					String pam_domain_name = pam_resource.getDomainName(), app_domain_name = app_resource.getDomainName();
					// If pam resource has a domain then app resource should also have same domain
					if (pam_domain_name != null && app_domain_name != null && !pam_domain_name.equals(app_domain_name)) {
						domain_mismatch_resources.add(pam_resource);
						continue;
					}
					resource_available = true;
					// When several modules match, the moid of the last one visited is kept.
					pam_resource.setMoid(app_resource.getMoid());
					appResourcesMap.remove(app_resource.getMoid());
					module_app_resource_map.put(module, app_resource);
				}
			}
			if (resource_available) {
				available_resource_map.put(pam_resource.getName(), pam_resource);
			}
			pam_resource_module_map.put(pam_resource.getName(), module_app_resource_map);
		}

		// remove all resources which have mismatch between pam resource domain and app resource domain
		if (pam_resources != null && !pam_resources.isEmpty() && domain_mismatch_resources != null && !domain_mismatch_resources.isEmpty()) {
			pam_resources.removeAll(domain_mismatch_resources);
		}
		List<String> deletedAccounts = new ArrayList<String>();
		List<Long> deletedResources = new ArrayList<Long>();

		// delete all app resources which don't have a matching pam resource
		if (appResourcesMap.size() > 0) {
			List<Long> moids = new ArrayList<Long>();
			moids.addAll(appResourcesMap.keySet());

			// Stored resources linked to unmatched app resources get DELETE sync records for
			// themselves and each of their accounts, and their ids are kept so the password
			// manager mappings are removed at the end.
			List<Long> pam_resource_ids = cp_db_handler.getPAMResourceIds(moids);
			deletedResources.addAll(pam_resource_ids);

			List<PAMResource> pam_resources_db = cp_db_handler.getPAMResources(pam_resource_ids);
			for (PAMResource pam_resource_db : pam_resources_db) {
				Long syncResId = cp_db_handler.addPAMSyncResource(syncTaskId, pam_resource_db.getName(), "DELETE");
				List<PAMAccount> pam_accounts_db = pam_resource_db.getPamAccounts();
				for (PAMAccount pam_account_db : pam_accounts_db) {
					PAMSyncAccount syncAccount = new PAMSyncAccount();
					syncAccount.setAccountName(pam_account_db.getUserName());
					syncAccount.setAutoSync(false);
					syncAccount.setActionType("DELETE");
					cp_db_handler.addPAMSyncAccount(syncResId, syncAccount.getAccountName(), syncAccount.getActionType(), syncAccount.isAutoSync());
				}
			}
			cp_db_handler.deleteAppResources(moids);
		}

		// process in batches of 500
		int batch_size = pam_resources.size() > 500 ? 500 : pam_resources.size();
		ListIterator<PAMResource> pam_resources_iter = pam_resources.listIterator();
		int processIndex = 0;
		do {
			// Keyed by name, so of two resources in a batch with the same name only the last is
			// kept.
			HashMap<String, PAMResource> pam_resources_batch = new HashMap<String, PAMResource>();
			List<Long> resource_ids = new ArrayList<Long>();

			processIndex = 0;
			while (pam_resources_iter.hasNext() && processIndex < batch_size) {
				PAMResource pam_resource = pam_resources_iter.next();
				pam_resources_batch.put(pam_resource.getName(), pam_resource);
				resource_ids.add(pam_resource.getId());
				processIndex++;
			}

			// get all resources from database which are in the current batch
			List<PAMResource> pam_resources_db = cp_db_handler.getPAMResources(resource_ids);
			for (PAMResource pam_resource_db : pam_resources_db) {
				boolean resource_modified = false;
				HashMap<String, AppResource> module_app_resource_map = pam_resource_module_map.get(pam_resource_db.getName());

				// Removing the stored row's name marks that resource as existing; names still in
				// the batch after this loop are new. A row whose name has no entry left is deleted
				// and recorded as DELETE.
				PAMResource pam_resource = pam_resources_batch.remove(pam_resource_db.getName());
				if (pam_resource != null) {
					List<PAMAccount> pam_accounts_db = pam_resource_db.getPamAccounts();
					List<PAMAccount> pam_accounts = pam_resource.getPamAccounts();
					List<PAMSyncAccount> syncAccounts = new ArrayList<PAMSyncAccount>();
					// Keyed by user name; entries are removed as stored accounts match them, so
					// the leftovers are new accounts.
					HashMap<String, PAMAccount> pam_account_nmap = new HashMap<String, PAMAccount>();
					for (PAMAccount pam_account : pam_accounts) {
						pam_account_nmap.put(pam_account.getUserName(), pam_account);
					}
					if (pam_accounts_db != null && pam_accounts_db.size() > 0) {
						for (PAMAccount pam_account_db : pam_accounts_db) {
							PAMAccount pam_account = pam_account_nmap.remove(pam_account_db.getUserName());
							if (pam_account != null) {
								// A null incoming password leaves the stored one. The new modified
								// time is what mapApplicationResources compares with the last
								// access time to push an UPDATE notification.
								if(pam_account.getPassword() != null && !pam_account.getPassword().equals(pam_account_db.getPassword())) 
								{
									pam_account_db.setPassword(pam_account.getPassword());
									pam_account_db.setLastModifiedTime(new Timestamp(new Date().getTime()));
									cp_db_handler.updatePAMAccount(pam_account_db);
									
									PAMSyncAccount syncAccount = new PAMSyncAccount();
									syncAccount.setAccountName(pam_account.getUserName());
									syncAccount.setAutoSync(false);
									syncAccount.setActionType("UPDATE");
									syncAccounts.add(syncAccount);
									resource_modified = true;
								}
							} else {
								// delete it as this doesn't exists anymore
								deletedAccounts.add(pam_account_db.getAccountId());

								cp_db_handler.deletePAMAccount(pam_account_db.getAccountId());
								
								PAMSyncAccount syncAccount = new PAMSyncAccount();
								syncAccount.setAccountName(pam_account_db.getUserName());
								syncAccount.setAutoSync(false);
								syncAccount.setActionType("DELETE");
								syncAccounts.add(syncAccount);
								resource_modified = true;
							}
						}
					}
					if (pam_account_nmap.size() > 0) {
						// add all accounts which are newly added
						for (PAMAccount pam_account : pam_account_nmap.values()) {
							// New accounts take the resource name and id of the stored row before
							// they are inserted.
							pam_account.setResourceName(pam_resource_db.getName());
							pam_account.setResourceId(pam_resource_db.getId());
							cp_db_handler.addNewPAMAccount(pam_account);
							
							PAMSyncAccount syncAccount = new PAMSyncAccount();
							syncAccount.setAccountName(pam_account.getUserName());
							syncAccount.setAutoSync(false);
							syncAccount.setActionType("ADD");
							syncAccounts.add(syncAccount);
						}
						resource_modified = true;
					}
					
					// One UPDATE sync resource record groups every account action of this resource
					// and is written only if there is at least one.
					if(syncAccounts.size() > 0)
					{
						Long syncResId = cp_db_handler.addPAMSyncResource(syncTaskId, pam_resource.getName(), "UPDATE");
						for (PAMSyncAccount syncAccount : syncAccounts) {
							cp_db_handler.addPAMSyncAccount(syncResId, syncAccount.getAccountName(), syncAccount.getActionType(), syncAccount.isAutoSync());
						}
					}
					
					// Runs for every existing resource, changed or not, so newly listed app users
					// and newer passwords still reach the modules.
					mapApplicationResources(pam_resource.getId(), module_app_resource_map);

					if (resource_modified) {
						cp_db_handler.updatePAMResource(pam_resource);
					}

				} else {
					cp_db_handler.deletePAMResource(pam_resource_db.getId());
					deletedResources.add(pam_resource_db.getId());
					
					cp_db_handler.addPAMSyncResource(syncTaskId, pam_resource_db.getName(), "DELETE");
				}
			}
			if (pam_resources_batch.size() > 0) {
				// add all resources which are newly added
				for (PAMResource pam_resource : pam_resources_batch.values()) {
					// Every account of a new resource is recorded as ADD, and its module mapping
					// creates ADD notifications for matching users.
					cp_db_handler.addNewPAMResource(pam_resource);
					
					Long syncResId = cp_db_handler.addPAMSyncResource(syncTaskId, pam_resource.getName(), "ADD");
					for(PAMAccount pamAccount : pam_resource.getPamAccounts())
					{
						cp_db_handler.addPAMSyncAccount(syncResId, pamAccount.getUserName(), "ADD", false);
					}
					mapApplicationResources(pam_resource.getId(), pam_resource_module_map.get(pam_resource.getName()));
				}
			}

		} while (pam_resources_iter.hasNext());

		// delete in PAM
		
		if (deletedAccounts.size() > 0) // delete all the users which are available in PAM
		{
			// Deletions in the password manager happen only after all batches have been written
			// locally.
			logger.severe("########### Deleting accounts in PAM : " + deletedAccounts);
			password_manager.deleteAccountMapping(deletedAccounts);
		}

		if (deletedResources.size() > 0) // delete all the resources which are available in PAM
		{
			logger.severe("########### Deleting resources in PAM : " + deletedResources);
			password_manager.deleteResourceMapping(deletedResources);
		}
	}

	/**
	 * Reconciles the stored account mappings of one resource with the modules that currently match
	 * it. The map must be non-null; modules that already had mappings are removed from it, so the
	 * caller's map keeps only modules without stored mappings.
	 */
	private void mapApplicationResources(Long pam_resource_id, HashMap<String, AppResource> app_reource_map) throws Exception {
		List<PAMAccountMapping> account_mapping_list = cp_db_handler.getAccountMappings(pam_resource_id);
		HashMap<String, List<PAMAccountMapping>> account_module_mapping_db = new HashMap<String, List<PAMAccountMapping>>();
		// Groups the stored mappings by module name.
		for (PAMAccountMapping mapping : account_mapping_list) {
			List<PAMAccountMapping> module_mapping_list = account_module_mapping_db.get(mapping.getModue());
			if (module_mapping_list == null) {
				module_mapping_list = new ArrayList<PAMAccountMapping>();
			}
			module_mapping_list.add(mapping);
			account_module_mapping_db.put(mapping.getModue(), module_mapping_list);
		}

		List<PAMAccount> pam_accounts_db = cp_db_handler.getPAMAccounts(pam_resource_id);
		HashMap<String, PAMAccount> res_accounts_map = new HashMap<String, PAMAccount>();
		for (PAMAccount pam_account : pam_accounts_db) {
			res_accounts_map.put(pam_account.getUserName(), pam_account);
		}
		for (String module_db : account_module_mapping_db.keySet()) {
			List<PAMAccountMapping> pam_accounts_map_db = account_module_mapping_db.get(module_db);

			HashMap<String, PAMAccountMapping> accounts_map_db = new HashMap<String, PAMAccountMapping>();
			for (PAMAccountMapping account_map : pam_accounts_map_db) {
				accounts_map_db.put(account_map.getAccount().getUserName(), account_map);
			}

			// Removing the module here leaves, after this loop, only modules that had no stored
			// mappings.
			AppResource app_resource = app_reource_map.remove(module_db);
			if (app_resource != null) {

				for (String user_name : app_resource.getUserNames()) {
					PAMAccountMapping pam_acc_mapping_db = accounts_map_db.remove(user_name);
					if (pam_acc_mapping_db != null) {
						// For example, last access at 10:00 and password changed at 10:05 gives
						// true, so the module is sent the current password.
						if (pam_acc_mapping_db.getLast_accessed_time().before(pam_acc_mapping_db.getAccount().getLastModifiedTime())) {
							// update password
							logger.log(Level.SEVERE, "########### update password is called from provider :::: ");
							cp_db_handler.updateLastAccessTime(pam_acc_mapping_db);
							CPNotification cp_notification = new CPNotification(CPNotification.CPNotificationType.UPDATE, app_resource.getMoid(), module_db,
									user_name, app_resource.getDomainName(), pam_acc_mapping_db.getAccount().getPassword());
							CPNotifier.getInstance().pushNotification(cp_notification);
						}

					} else {

						// A user the module lists but with no mapping yet is mapped only when the
						// resource has an account with that user name; other users are ignored.
						PAMAccount pam_account = res_accounts_map.get(user_name);
						if (pam_account != null) {
							PAMAccountMapping pam_acc_mapping_new = new PAMAccountMapping();
							pam_acc_mapping_new.setAccount(pam_account);
							pam_acc_mapping_new.setResource_id(pam_resource_id);
							pam_acc_mapping_new.setModue(module_db);
							cp_db_handler.addAccountModuleMapping(pam_acc_mapping_new);
							logger.log(Level.SEVERE, "########### add password is called from provider :::: ");
							CPNotification cp_notification = new CPNotification(CPNotification.CPNotificationType.ADD, app_resource.getMoid(), module_db,
									user_name, app_resource.getDomainName(), pam_account.getPassword());
							CPNotifier.getInstance().pushNotification(cp_notification);
						}
					}
				}
				// Mappings still left belong to users the module no longer lists, so they are
				// deleted.
				if (accounts_map_db.size() > 0) {
					for (String user_name : accounts_map_db.keySet()) {
						PAMAccountMapping pam_acc_mapping_db = accounts_map_db.get(user_name);
						cp_db_handler.deleteAccountModuleMapping(pam_resource_id, pam_acc_mapping_db.getAccount().getAccountId(), module_db);
					}
				}
			} else {
				// The module has stored mappings but no longer matches this resource, so all of
				// its mappings for the resource are dropped.
				cp_db_handler.deleteAccountModuleMapping(pam_resource_id, module_db);
			}
		}
		// Modules that matched but had no mappings get one per listed user that has an account,
		// each with an ADD notification.
		if (app_reource_map.size() > 0) {
			for (String module : app_reource_map.keySet()) {
				AppResource app_resource = app_reource_map.get(module);
				if (app_resource != null && app_resource.getUserNames() != null && app_resource.getUserNames().size() > 0) {
					for (String user_name : app_resource.getUserNames()) {
						PAMAccount pam_account = res_accounts_map.get(user_name);
						if (pam_account != null) {
							PAMAccountMapping pam_acc_mapping_new = new PAMAccountMapping();
							pam_acc_mapping_new.setAccount(pam_account);
							pam_acc_mapping_new.setResource_id(pam_resource_id);
							pam_acc_mapping_new.setModue(module);
							cp_db_handler.addAccountModuleMapping(pam_acc_mapping_new);
							CPNotification cp_notification = new CPNotification(CPNotification.CPNotificationType.ADD, app_resource.getMoid(), module,
									user_name, app_resource.getDomainName(), pam_account.getPassword());
							CPNotifier.getInstance().pushNotification(cp_notification);
						}
					}
				}
			}
		}
	}

	/**
	 * We load all the accounts into the database and mapping the accounts to the relevant modules/application
	 */
	@Override
	public void run() {
		// Set to FAILURE when the connection test fails or an exception is thrown.
		String status = "COMPLETED";
		// Creating the task record first lets finally update it; if that call throws, syncTaskId
		// stays null and finally passes null.
		try {
			
			/*Add Connection Test
			 * 
			 * 1. Invoke test connection from currentProvider
			 * 2. Update last connection status  
			 */
			syncTaskId = cp_db_handler.addPAMSyncTask(sync_type, user_name, description);
			
			PAMTestConnectionResult testConnectionResult = CredentialProvider.getInstance().testPAMConnection();			
			// The connection result is stored whether the test passed or failed.
			cp_db_handler.updateLastConnectionStatus(testConnectionResult);
			
			HashMap<String, List<AppResource>> app_resources = null;
			
			if(testConnectionResult.isConnected())
			{
				if (moids != null && moids.size() > 0) {
					app_resources = app_resources_loader.getAppResources(moids, true);
				} else {
					app_resources = app_resources_loader.getAppResources(true);
				}
				List<String> resource_names = new ArrayList<String>();
				HashMap<String, List<String>> resourceUserNames = new HashMap<String, List<String>>();
				// Each non-empty name and IP address becomes a key whose user names merge, without
				// duplicates, across every module; for example "db1" with [u1] in one module and
				// [u1,u2] in another gives "db1" mapped to [u1,u2].
				for (String module : app_resources.keySet()) {
					List<AppResource> app_resources_list = app_resources.get(module);
					for(AppResource app_resource : app_resources_list)
					{
						if(app_resource.getResourceName() != null && !app_resource.getResourceName().isEmpty())
						{
							List<String> usernames = null;
							if(!resource_names.contains(app_resource.getResourceName()))
							{
								resource_names.add(app_resource.getResourceName());
							}
							else
							{
								// A key seen before reuses its existing list, so the merge appends
								// to it.
								usernames = resourceUserNames.get(app_resource.getResourceName());
							}
							if(usernames == null)
								usernames = new ArrayList<String>();
							
							addAll(usernames, app_resource.getUserNames());
							resourceUserNames.put(app_resource.getResourceName(), usernames);
						}
						if(app_resource.getIp_address() != null && !app_resource.getIp_address().isEmpty())
						{
							
							List<String> usernames = null;
							if(!resource_names.contains(app_resource.getIp_address()))
							{
								resource_names.add(app_resource.getIp_address());
							}
							else
							{
								usernames = resourceUserNames.get(app_resource.getIp_address());
							}
							
							if(usernames == null)
								usernames = new ArrayList<String>();
							
							addAll(usernames, app_resource.getUserNames());
							resourceUserNames.put(app_resource.getIp_address(), usernames);							
						}
					}
				}
				// With no keys the password manager is not queried and nothing is synced, not even
				// deletion of unmatched app resources.
				if (resource_names.size() > 0) {
					List<PAMResource> pam_resources = password_manager.getResources(resourceUserNames);
					syncResources(pam_resources, app_resources);
				}
			}
			else
			{
				status = "FAILURE";
				// Replaces the description so the failure reason is written to the task record in
				// finally.
				description = "Connection failed. Unable to connect to the Password Manager";
				pam_helper.notifyConnectionFailure(testConnectionResult);
			}
			
		} catch (Exception ex) {
			// Any exception marks the task as failed but keeps the original description.
			status = "FAILURE";
			logger.log(Level.SEVERE, "Exception due to, ", ex);
		} finally {
			try {
				// Runs on every path, so the task record always gets its final status.
				cp_db_handler.updatePAMSyncTask(syncTaskId, status, description);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception due to, ", ex);
			}
		}
	}
	
	/**
	 * Appends each source element not yet in destination, in source order; a null destination or a
	 * null or empty source leaves everything unchanged, and repeats within source are added once.
	 */
	private void addAll(List<String> destination, List<String> source)
	{
		if(destination == null)
			return;
		
		if(source != null && source.size() > 0)
		{
			for(String element : source)
			{
				if(!destination.contains(element))
				{
					destination.add(element);
				}
			}
		}
	}
}
