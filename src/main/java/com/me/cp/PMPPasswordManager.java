/*
 * Implements the PasswordManager operations by calling a remote password service's JSON REST
 * endpoints under /restapi/json/v1/integrations. Requests that carry a body wrap their fields as
 * INPUT_DATA.operation.Details. Every call sends the settings' auth_token entry as the
 * APP_AUTHTOKEN header through the shared HTTPConnector instance, then reads
 * operation.result.status and message from the reply and compares status with Success ignoring
 * case. getResources queries getAccountList first, then fetches passwords through getPassword for
 * the accounts the caller named, filling PAMAccount objects in maps keyed by resource id and
 * account id. Lists of names or ids are sent in batches of at most 100.
 */
package com.me.cp;

import com.me.cp.connector.HTTPConnector;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMTestConnectionResult;
import com.me.cp.util.CPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no fields of its own apart from the static logger, and reads all connection details from
 * the inherited cp_settings on each call.
 */
class PMPPasswordManager extends PasswordManager {

	private static Logger logger = Logger.getLogger(PMPPasswordManager.class.getName());

	public PMPPasswordManager(CPSettings cp_settings) {
		super(cp_settings);
	}

	@Override
	public String getURL() throws Exception {
		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();
		return cp_settings.getProtocol() + "://" + getUrl(server_name, server_port);
	}

	/**
	 * Registers this application's host, port and the given appToken with the remote service
	 * through updateAppDetails. SERVERNAME comes from the app_server_name entry of the additional
	 * details, while the request itself is authorised with the separate auth_token entry. Throws
	 * PAMAPIException with the server's message when the status is not Success.
	 */
	@Override
	public void configureAppSettings(AppServerSettings appSettings, String appToken) throws Exception {

		JSONObject inputJobj1;
		inputJobj1 = new JSONObject();
		JSONObject detailsJobj1 = new JSONObject();
		JSONObject reasonObject1 = new JSONObject();

		reasonObject1.put("PORT", appSettings.getPort() );
		reasonObject1.put("HOSTNAME", appSettings.getHostName());
		reasonObject1.put("AUTHKEY", appToken);
		reasonObject1.put("SERVERNAME", this.cp_settings.getAdditionalDetails().get("app_server_name"));
		detailsJobj1.put("Details", reasonObject1);
		inputJobj1.put("operation", detailsJobj1);

		JSONObject bodyParams = new JSONObject();
		bodyParams.put("INPUT_DATA", inputJobj1);

		String url1 = "https://" + getUrl() + "/restapi/json/v1/integrations/updateAppDetails";
		HashMap<String, String> auth_header = new HashMap<String, String>();
		// The auth_token entry is cast to String, so a non-String value stored under that key
		// throws ClassCastException before any request is sent.
		auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
		JSONObject returnObj = HTTPConnector.getInstance().post(url1, auth_header, bodyParams);
		// A reply that has no operation or result object makes getJSONObject or getString throw
		// JSONException, which reaches the caller unchanged.
		JSONObject json_object = returnObj.getJSONObject("operation");
		JSONObject result_object = (JSONObject) json_object.get("result");
		String status = result_object.getString("status");
		String message = result_object.getString("message");
		if (!"Success".equalsIgnoreCase(status)) {
			throw new PAMAPIException(message, 1);
		}
	}

	@Override
	public void deleteAppSettings() throws Exception {
		String url1 = "https://" + getUrl() + "/restapi/json/v1/integrations/deleteIntegration";
		HashMap<String, String> auth_header = new HashMap<String, String>();
		auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
		JSONObject returnObj = HTTPConnector.getInstance().delete(url1, auth_header);
		// A null reply from the connector is reported as a failure to reach the service, not as a
		// server-side error.
		if(returnObj!=null) {
			JSONObject json_object = returnObj.getJSONObject("operation");
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status = result_object.getString("status");
			String message = result_object.getString("message");		
			if (!"Success".equalsIgnoreCase(status)) {
				throw new PAMAPIException(message, 1);
			}
		} else {
			throw new PAMAPIException("Unable to connect with PAM Service", 1);
		}
	}

	/**
	 * Sends only AUTHKEY to the same updateAppDetails endpoint that configureAppSettings uses.
	 * Returns false without throwing when the status is not Success. Any exception inside the try,
	 * including connection or JSON errors, is logged and rethrown as PAMAPIException carrying the
	 * last message read, which is still empty if the failure came before the reply was parsed.
	 */
	@Override
	public boolean updateAppToken(String newToken) throws Exception {

		boolean status = false;
		String message = "";

		try {
			JSONObject inputJobj1;
			inputJobj1 = new JSONObject();
			JSONObject detailsJobj1 = new JSONObject();
			JSONObject reasonObject1 = new JSONObject();
			
			reasonObject1.put("AUTHKEY", newToken);

			detailsJobj1.put("Details", reasonObject1);
			inputJobj1.put("operation", detailsJobj1);

			JSONObject bodyParams = new JSONObject();
			bodyParams.put("INPUT_DATA", inputJobj1);

			String url1 = "https://" + getUrl() + "/restapi/json/v1/integrations/updateAppDetails";
			HashMap<String, String> auth_header = new HashMap<String, String>();
			auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
			JSONObject returnObj = HTTPConnector.getInstance().post(url1, auth_header, bodyParams);
			JSONObject json_object = returnObj.getJSONObject("operation");
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status_code = result_object.getString("status");
			message = result_object.getString("message");

			if ("Success".equalsIgnoreCase(status_code)) {
				status = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "########### Error while updating new APP TOKEN in PAM due to, ", e);
			throw new PAMAPIException(message, 1);
		}
		return status;
	}

	/**
	 * Looks up one resource by sending dnsName as the only SEARCHVALUES entry to getAccountList.
	 * Builds the PAMResource from just the first ResourceDetails element, even when totalRows is
	 * larger. Accounts get a null password because no password is fetched here. Returns null on
	 * Success with totalRows of 0, and throws PAMAPIException on any other status.
	 */
	@Override
	public PAMResource getResource(String dnsName) throws Exception {

		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();
		
		String resource_name;
		String resource_desc;
		String resource_type;
		Long resource_id;
		Integer no_of_accounts;

		String url = "https://" + getUrl(server_name, server_port) + "/restapi/json/v1/integrations/getAccountList";
		HashMap<String, String> auth_header = new HashMap<String, String>();
		auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
				
		JSONArray resourceNames = new JSONArray();
		resourceNames.put(dnsName);
		
		JSONObject inputJobj = new JSONObject();
		JSONObject detailsJobj = new JSONObject();
		JSONObject reasonObject = new JSONObject();

		reasonObject.put("SEARCHVALUES", resourceNames);
		detailsJobj.put("Details", reasonObject);
		inputJobj.put("operation", detailsJobj);

		JSONObject bodyParams = new JSONObject();
		bodyParams.put("INPUT_DATA", inputJobj);

		JSONObject returnObj = HTTPConnector.getInstance().post(url, auth_header, bodyParams);
		JSONObject json_object = returnObj.getJSONObject("operation");
		JSONObject result_object = (JSONObject) json_object.get("result");
		String status = result_object.getString("status");
		String message = result_object.getString("message");

		if ("Success".equalsIgnoreCase(status)) {
			// totalRows is read from the operation object, beside result, not from inside result.
			int no_resources = json_object.getInt("totalRows");
			JSONObject resource_json;
			JSONArray accounts;
			PAMResource pam_resource;

			if (no_resources > 0) {
				JSONArray detailsObjArr;
				detailsObjArr = json_object.getJSONArray("ResourceDetails");
				resource_json = detailsObjArr.getJSONObject(0);
				resource_name = resource_json.getString("RESOURCENAME");
				resource_desc = resource_json.getString("DESCRIPTION");
				resource_type = resource_json.getString("RESOURCETYPE");
				resource_id = resource_json.getLong("RESOURCEID");
				no_of_accounts = resource_json.getInt("NOOFACCOUNTS");
				// dnsName is overwritten with the server's DNSNAME, so the returned resource
				// carries the name as the service stores it rather than the search value.
				dnsName = resource_json.getString("DNSNAME");
				accounts = resource_json.getJSONArray("ACCOUNTS");
				
				pam_resource = new PAMResource(resource_id, dnsName, resource_desc, resource_type, no_of_accounts);
				
				// With an empty ACCOUNTS array setPamAccounts is not called, so the resource keeps
				// whatever account list PAMResource starts with.
				if (accounts.length() > 0) {
					List<PAMAccount> pamAccounts = new ArrayList<PAMAccount>();
					String account_id;
					String account_name;
					JSONObject account_json;
					
					PAMAccount pam_account;
					
					for (int j = 0;j < accounts.length();j++) {
						account_json = accounts.getJSONObject(j);
						account_id = account_json.getString("ACCOUNTID");
						account_name = account_json.getString("ACCOUNTNAME");
						
						pam_account = new PAMAccount(resource_id, account_id, account_name, null);
						pamAccounts.add(pam_account);
					}
					
					pam_resource.setPamAccounts(pamAccounts);
				}
				return pam_resource;
			}
		} else {
			throw new PAMAPIException(message, 1);
		}
		
		return null;
	}
	
	/**
	 * Resolves the keys of resourceAccounts, matched as DNS names or resource names, to
	 * PAMResource objects. Each resource gets all of its accounts, but passwords are fetched only
	 * for accounts whose names appear in that key's list. Keys are sent in batches, and each batch
	 * runs its own batched getPassword loop that sets passwords in place before the batch's
	 * resources are appended to resources_list. A non-Success getAccountList reply throws and
	 * discards everything gathered so far.
	 */
	@Override
	public List<PAMResource> getResources(HashMap<String, List<String>> resourceAccounts) throws Exception {

		String server_name = this.cp_settings.getServerName();
		Integer server_port = this.cp_settings.getServerPort();
		List<PAMResource> resources_list = new ArrayList<PAMResource>();
		// With 250 keys, requests of 100, 100 and 50 names are sent. The same limit splits the
		// account ids sent to getPassword.
		int batchSize = 100;
		
		String resource_name;
		String resource_desc;
		String resource_type;
		Long resource_id;
		Integer no_of_accounts;

		String url = "https://" + getUrl(server_name, server_port) + "/restapi/json/v1/integrations/getAccountList";
		HashMap<String, String> auth_header = new HashMap<String, String>();
		auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
		Set<String> resources;
		Iterator<String> namesIterator;
		
		resources = resourceAccounts.keySet();
		namesIterator = resources.iterator();
		
		// Because this is a do-while, an empty map still sends one getAccountList request with an
		// empty DNSNAMES array.
		do {
			List<String> resourceNameBatch = new ArrayList<String>();
			// The key iterator carries over between passes, so each pass continues where the last
			// one stopped. Batch membership follows HashMap key order, not the order in which the
			// caller added the keys.
			for (int processIndex = 0;namesIterator.hasNext() && processIndex < batchSize;processIndex++) {
				resourceNameBatch.add(namesIterator.next());
			}
			
			JSONArray resourceNames = CPUtils.toJSONArray(resourceNameBatch);			
			
			JSONObject inputJobj = new JSONObject();
			JSONObject detailsJobj = new JSONObject();
			JSONObject reasonObject = new JSONObject();

			reasonObject.put("DNSNAMES", resourceNames);
			detailsJobj.put("Details", reasonObject);
			inputJobj.put("operation", detailsJobj);

			JSONObject bodyParams = new JSONObject();
			bodyParams.put("INPUT_DATA", inputJobj);

			JSONObject returnObj = HTTPConnector.getInstance().post(url, auth_header, bodyParams);
			JSONObject json_object = returnObj.getJSONObject("operation");
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status = result_object.getString("status");
			String message = result_object.getString("message");

			if ("Success".equalsIgnoreCase(status)) {
				int no_resources = json_object.getInt("totalRows");
				
				if (no_resources > 0) {
					// These maps are rebuilt for every batch, so password lookups below see only
					// the resources returned in the current batch.
					HashMap<Long, HashMap<Long, PAMAccount>> resAccountMap;
					HashMap<Long, PAMAccount> accountMap;
					PAMResource pam_resource;
					PAMAccount pam_account;
					JSONObject resource_json;
					JSONArray accounts;
					HashMap<Long, PAMResource> resourceMap = new HashMap<Long, PAMResource>();
					List<String> resourceAccountList = new ArrayList<String>();
					JSONArray detailsObjArr;
					List<String> accountNames;
					
					resAccountMap = new HashMap<Long, HashMap<Long, PAMAccount>>();
					
					detailsObjArr = json_object.getJSONArray("ResourceDetails");
					for (int i=0, length = detailsObjArr.length();i<length;i++) {
						resource_json = detailsObjArr.getJSONObject(i);
						resource_name = resource_json.getString("RESOURCENAME");
						resource_desc = resource_json.getString("DESCRIPTION");
						resource_type = resource_json.getString("RESOURCETYPE");
						resource_id = resource_json.getLong("RESOURCEID");
						no_of_accounts = resource_json.getInt("NOOFACCOUNTS");
						String dnsName = resource_json.getString("DNSNAME"); 
						String domain_name="";
						if(resource_json.has("DOMAINNAME")) {
							domain_name = resource_json.getString("DOMAINNAME");
						}
						accounts = resource_json.getJSONArray("ACCOUNTS");
						
						// Looks up the caller's account list by DNSNAME first and then by
						// RESOURCENAME. When only the resource name matches, dnsName becomes that
						// name so the returned resource carries the key the caller used. When
						// neither matches, the empty list means no account of this resource has
						// its password fetched.
						accountNames=resourceAccounts.get(dnsName);
						if(accountNames==null) {
							accountNames=resourceAccounts.get(resource_name);
							if(accountNames==null) {
								accountNames=new ArrayList<String>();
							}else {
								dnsName=resource_name;
							}
						}
						
						// domain_name stays empty when the reply has no DOMAINNAME field.
						pam_resource = new PAMResource(resource_id, dnsName, resource_desc, resource_type,domain_name, no_of_accounts);
						
						if (accounts.length() > 0){
							accountMap = new HashMap<Long, PAMAccount>();
							for (int j=0;j<accounts.length();j++) {
								JSONObject account_json = accounts.getJSONObject(j);
								String account_id = account_json.getString("ACCOUNTID");
								String account_name = account_json.getString("ACCOUNTNAME");
								
								pam_account = new PAMAccount(resource_id, account_id, account_name, null);
								// Keys are Long.valueOf of the string ACCOUNTID so they match the
								// numeric ACCOUNTID read back from PasswordDetails. A non-numeric
								// id throws NumberFormatException.
								accountMap.put(Long.valueOf(account_id), pam_account);
								
								// Matching uses exact, case-sensitive String equality on the
								// account name.
								if (accountNames.contains(account_name)){
									resourceAccountList.add(account_id);
								}
							}
							resAccountMap.put(resource_id, accountMap);
						} else {
							// No Account is associated with this Resource
							accountMap = new HashMap<Long, PAMAccount>();
							// An empty map is still stored so the final loop finds an entry for
							// every resource id and gives the resource an empty account list.
							resAccountMap.put(resource_id, accountMap);
						}
						
						resourceMap.put(resource_id, pam_resource);
					}
					
					// Skipped when no requested account name matched, in which case no getPassword
					// call is made for this batch.
					if (resourceAccountList.size() > 0) {
						Iterator<String> accountListIter = resourceAccountList.listIterator();
						
						do {
							JSONArray accountIdsArr;
							List<String> accountIDBatch = new ArrayList<String>();
							for (int accountIndex = 0;accountListIter.hasNext() && accountIndex < batchSize;accountIndex++) {
								accountIDBatch.add(accountListIter.next());
							}
							
							JSONObject inputJobj1 = new JSONObject();
						    JSONObject detailsJobj1 = new JSONObject();
						    JSONObject reasonObject1 = new JSONObject();
						    accountIdsArr = CPUtils.toJSONArray(accountIDBatch);

						    reasonObject1.put("ACCOUNTIDS", accountIdsArr);
						    detailsJobj1.put("Details", reasonObject1);
						    inputJobj1.put("operation", detailsJobj1);

						    // Reassigns the outer batch's bodyParams, returnObj, json_object,
						    // result_object, status and message. The getAccountList reply is no
						    // longer needed because its status was checked before this loop.
						    bodyParams = new JSONObject();
						    bodyParams.put("INPUT_DATA", inputJobj1);

						    String url1 = "https://" + getUrl(server_name, server_port) + "/restapi/json/v1/integrations/getPassword";
						    returnObj = HTTPConnector.getInstance().post(url1, auth_header, bodyParams);
						    json_object = returnObj.getJSONObject("operation");
						    result_object = (JSONObject) json_object.get("result");
						    status = result_object.getString("status");
						    message = result_object.getString("message");

						    // A non-Success getPassword reply is passed over without throwing, so
						    // the accounts in that batch keep a null password.
						    if ("Success".equalsIgnoreCase(status)) {
						    	no_resources = json_object.getInt("totalRows");
						    	if (no_resources > 0) {
						    		detailsObjArr = json_object.getJSONArray("PasswordDetails");
						    		for (int i=0;i<detailsObjArr.length();i++) {
						    			resource_json = detailsObjArr.getJSONObject(i);
						    			resource_id = resource_json.getLong("RESOURCEID");
						    			Long account_id = resource_json.getLong("ACCOUNTID");
						    			String password = resource_json.getString("PASSWORD");
						    			// Relies on every returned RESOURCEID and ACCOUNTID pair
						    			// having appeared in this batch's ResourceDetails.
						    			// Otherwise accountMap or pamAccount is null and the next
						    			// call throws NullPointerException.
						    			accountMap = resAccountMap.get(resource_id);
						    			PAMAccount pamAccount = accountMap.get(account_id);
						    			pamAccount.setPassword(password);
						    		}
						    	}
						    }
						} while (accountListIter.hasNext());
					}
					
					// Resources follow resourceMap order, and each resource's accounts follow
					// accountMap iteration order, not the order of ACCOUNTS in the reply.
					for (Long resourceId : resourceMap.keySet()) {
						PAMResource pamResoure = resourceMap.get(resourceId);
						accountMap = resAccountMap.get(resourceId);
						pamResoure.setPamAccounts( new ArrayList<PAMAccount>(accountMap.values()));
						resources_list.add(pamResoure);
					}
				}
			} else {
				throw new PAMAPIException(message, 1);
			}
		} while (namesIterator.hasNext());
		
		return resources_list;
	}

	@Override
	public boolean updatePassword(PAMResource resource, PAMAccount account, String password)
			throws Exception {
		return true;
	}

	/**
	 * Requests the password for one account id and returns the PASSWORD of the first
	 * PasswordDetails entry, since the loop returns on its first pass. Returns null when the
	 * connector gives no reply or totalRows is 0, and throws PAMAPIException on any non-Success
	 * status.
	 */
	@Override
	public String getPassword(PAMAccount pamAccount) throws Exception {

		JSONObject inputJobj1;
	    JSONObject detailsJobj1;
	    JSONObject reasonObject1;

	    inputJobj1 = new JSONObject();
	    detailsJobj1 = new JSONObject();
	    reasonObject1 = new JSONObject();
	    JSONArray resourceAccountIds=new JSONArray();
	    resourceAccountIds.put(pamAccount.getAccountId());
	    reasonObject1.put("ACCOUNTIDS", resourceAccountIds);
	    detailsJobj1.put("Details", reasonObject1);
	    inputJobj1.put("operation", detailsJobj1);
	    
	    JSONObject bodyParams = new JSONObject();
		bodyParams.put("INPUT_DATA", inputJobj1);
				
		String url1 = "https://" + getUrl() + "/restapi/json/v1/integrations/getPassword";
		HashMap<String, String> auth_header = new HashMap<String, String>();
		auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
		JSONObject returnObj = HTTPConnector.getInstance().post(url1, auth_header, bodyParams);
		if(returnObj!=null) {
			JSONObject json_object = returnObj.getJSONObject("operation");	
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status = result_object.getString("status");
			String message = result_object.getString("message");
		    if ("Success".equalsIgnoreCase(status)) {
		    	int no_resources = json_object.getInt("totalRows");
		    	if (no_resources > 0) {
		    		JSONArray detailsObjArr = json_object.getJSONArray("PasswordDetails");
		    		for (int i=0;i<detailsObjArr.length();i++) {
		    			JSONObject resource_json = detailsObjArr.getJSONObject(i);
		    			String password = resource_json.getString("PASSWORD");
		    			return password;
		    		}
		    	}
		    } else {
		    	throw new PAMAPIException(message, 1);
		    }
		}
	    
		return null;
	}
	
	/**
	 * Sends the ids to deleteCredentialMapping under ACCOUNTIDS, in batches of up to 100. The
	 * first batch whose status is not Success throws, and batches already sent stay applied.
	 * Returns true only after every batch succeeds. An empty list still sends one request with an
	 * empty array.
	 */
	@Override
	public boolean deleteAccountMapping(List<String> accountIds) throws Exception {
		Iterator<String> accountListIter = accountIds.listIterator();
		int batchSize = 100;
		
		do {
			List<String> accountIDBatch = new ArrayList<String>();
			for (int processIndex = 0;accountListIter.hasNext() && processIndex < batchSize;processIndex++) {
				accountIDBatch.add(accountListIter.next());
			}
			
			JSONObject inputJobj1 = new JSONObject();
			JSONObject detailsJobj1 = new JSONObject();
			JSONObject reasonObject1 = new JSONObject();
			JSONArray accountIdsArr = CPUtils.toJSONArray(accountIDBatch);

			reasonObject1.put("ACCOUNTIDS", accountIdsArr);
			detailsJobj1.put("Details", reasonObject1);
			inputJobj1.put("operation", detailsJobj1);

			JSONObject bodyParams = new JSONObject();
			bodyParams.put("INPUT_DATA", inputJobj1);

			String url1 = "https://" + getUrl() + "/restapi/json/v1/integrations/deleteCredentialMapping";
			HashMap<String, String> auth_header = new HashMap<String, String>();
			auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
			JSONObject returnObj = HTTPConnector.getInstance().post(url1, auth_header, bodyParams);
			JSONObject json_object = returnObj.getJSONObject("operation");
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status = result_object.getString("status");
			String message = result_object.getString("message");
			if (!"Success".equalsIgnoreCase(status)) {
				throw new PAMAPIException(message, 1);
			}
		} while (accountListIter.hasNext());
		
		return true;
	}

	/**
	 * Uses the same batching, endpoint and error handling as deleteAccountMapping, but the ids are
	 * Long values sent under RESOURCEIDS.
	 */
	@Override
	public boolean deleteResourceMapping(List<Long> resourceIds) throws Exception {
		Iterator<Long> resourceListIter = resourceIds.listIterator();
		int batchSize = 100;
		do {
			List<Long> resourceIDBatch = new ArrayList<Long>();
			for (int processIndex = 0;resourceListIter.hasNext() && processIndex < batchSize;processIndex++) {
				resourceIDBatch.add(resourceListIter.next());
			}
			
			JSONObject inputJobj1 = new JSONObject();
			JSONObject detailsJobj1 = new JSONObject();
			JSONObject reasonObject1 = new JSONObject();
			JSONArray resourceIdsArr = CPUtils.toJSONArray(resourceIDBatch);

			reasonObject1.put("RESOURCEIDS", resourceIdsArr);
			detailsJobj1.put("Details", reasonObject1);
			inputJobj1.put("operation", detailsJobj1);

			JSONObject bodyParams = new JSONObject();
			bodyParams.put("INPUT_DATA", inputJobj1);

			String url1 = "https://" + getUrl() + "/restapi/json/v1/integrations/deleteCredentialMapping";
			HashMap<String, String> auth_header = new HashMap<String, String>();
			auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
			JSONObject returnObj = HTTPConnector.getInstance().post(url1, auth_header, bodyParams);
			JSONObject json_object = returnObj.getJSONObject("operation");
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status = result_object.getString("status");
			String message = result_object.getString("message");
			if (!"Success".equalsIgnoreCase(status)) {
				throw new PAMAPIException(message, 1);
			}
		} while (resourceListIter.hasNext());
		
		return true;
	}

	/**
	 * Makes no remote call. It copies account_id and new_password from the notification map into a
	 * new raw HashMap under account_id and password, and a missing key yields a null value.
	 */
	@Override
	public HashMap getPasswordChanges(HashMap notification_details) throws Exception {

		HashMap change_details = new HashMap();
		change_details.put("account_id",notification_details.get("account_id"));
		change_details.put("password",notification_details.get("new_password"));
		
		return change_details;
	}

	/**
	 * Posts getAccountList with only TESTCONNECTION set to true, and returns the reply's status
	 * and message as a PAMTestConnectionResult instead of throwing. Any exception from the
	 * connector or from parsing, including a reply with no operation or result, is logged and
	 * turned into a failed result with a fixed message. As a result, the message assigned at the
	 * start of the method is never returned.
	 */
	@Override
	public PAMTestConnectionResult testConnection() throws Exception {

		boolean status = false;
		String message = "Unable to establish Password Manager connection.";

		String server_name = this.cp_settings.getServerName();
		Integer server_port = this.cp_settings.getServerPort();

		String url = "https://" + getUrl(server_name, server_port) + "/restapi/json/v1/integrations/getAccountList";

		JSONObject inputJobj;
		JSONObject detailsJobj;
		JSONObject reasonObject;

		inputJobj = new JSONObject();
		detailsJobj = new JSONObject();
		reasonObject = new JSONObject();

		reasonObject.put("TESTCONNECTION", true);
		detailsJobj.put("Details", reasonObject);
		inputJobj.put("operation", detailsJobj);

		JSONObject bodyParams = new JSONObject();
		bodyParams.put("INPUT_DATA", inputJobj);

		HashMap<String, String> auth_header = new HashMap<String, String>();
		auth_header.put("APP_AUTHTOKEN", (String) this.cp_settings.getAdditionalDetails().get("auth_token"));
		JSONObject returnObj;

		try {
			returnObj = HTTPConnector.getInstance().post(url, auth_header, bodyParams);
			JSONObject json_object = returnObj.getJSONObject("operation");
			JSONObject result_object = (JSONObject) json_object.get("result");
			String status_code = result_object.getString("status");
			message = result_object.getString("message");

			if ("Success".equalsIgnoreCase(status_code)) {
				status = true;
			} else {
				status = false;
			}
			return new PAMTestConnectionResult(status, message);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while testing PMP connection due to, ", e);
			message = "Connection failed. Unable to connect to the Password Manager";
			return new PAMTestConnectionResult(false, message);
		}
	}
}
