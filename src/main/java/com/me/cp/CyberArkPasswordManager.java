/*
 * Connects the PasswordManager contract to a CyberArk PasswordVault REST API over HTTPS, using the
 * server name and port from cp_settings and the username, password and safe_name held in its
 * additional details. Each vault call (account listing, password retrieval, password update) opens
 * its own session through logon, sends the returned token as the Authorization header, and calls
 * logoff in a finally block. getAccountsArray pages through every account in the configured safe
 * and keeps those whose address is in a given set of names. getResource and getResources group
 * those accounts by address into PAMResource objects and call getPassword once per account, so
 * each account costs a further logon and logoff.
 */
package com.me.cp;

import com.me.cp.connector.HTTPConnector;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class CyberArkPasswordManager extends PasswordManager
{
	private static Logger logger = Logger.getLogger(CyberArkPasswordManager.class.getName());

	public CyberArkPasswordManager(CPSettings cp_settings)
	{
		super(cp_settings);
	}

	/**
	 * Prefixes the host and port form from getUrl with the configured protocol, so the returned
	 * base follows cp_settings rather than the https used by the REST calls below.
	 */
	@Override
	public String getURL() throws Exception
	{
		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();

		return cp_settings.getProtocol()+"://"+getUrl(server_name, server_port);
	}
	
	@Override
	public void configureAppSettings(AppServerSettings appSettings, String appToken) throws Exception
	{

	}

	@Override
	public void deleteAppSettings() throws Exception
	{
		
		
	}
	
	@Override
	public boolean updateAppToken(String newToken) throws Exception
	{
		return false;
	}

	/**
	 * Posts the stored credentials to the Logon endpoint and returns the session token from the
	 * connector's response_string field; a null connector result becomes a PAMAPIException, and a
	 * result without that field makes getString throw.
	 */
	private String logon() throws PAMAPIException
	{
		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();

		String url="https://"+getUrl(server_name, server_port)+ "/PasswordVault/API/auth/Cyberark/Logon/" ;
		JSONObject body_params = new JSONObject();
		body_params.put("username", cp_settings.getAdditionalDetails().get("username"));
		body_params.put("password", cp_settings.getAdditionalDetails().get("password"));

		JSONObject json_object=HTTPConnector.getInstance().post(url, null, body_params);

		if(json_object==null)
		{
			throw new PAMAPIException("Unable to login to cyberark server.");
		}

		return json_object.getString("response_string");
	}

	/**
	 * Ends the session whose token is passed as the Authorization header; the connector's result
	 * is not read.
	 */
	private void logoff(String session_token) throws PAMAPIException
	{
		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();

		String url="https://"+getUrl(server_name, server_port)+ "/PasswordVault/API/Auth/Logoff";
		
		HashMap<String, String> auth_header = new HashMap<String,String>();
		auth_header.put("Authorization",session_token);

		HTTPConnector.getInstance().post(url, auth_header);
	}

	/**
	 * Because getAccountsArray is filtered to the single dnsName, every matching account shares
	 * that address, so at most one PAMResource is built and returned, or null when the safe holds
	 * no account at that address. Any failure, including one from getPassword, is logged and
	 * rethrown as a PAMAPIException carrying only the message.
	 */
	@Override
	public PAMResource getResource(String dnsName) throws Exception
		{
			try
			{
				List<PAMResource> pamResources = new ArrayList();

				HashMap<String, PAMResource> res_pam_accounts = new HashMap<String, PAMResource>();
				
				Set<String> resNames = new HashSet<String>();
				resNames.add(dnsName);

				JSONArray response_array=getAccountsArray(resNames);
				for(int index=0;index<response_array.length();index++)
				{
					JSONObject account_json=response_array.getJSONObject(index);		

					PAMResource pam_resource = res_pam_accounts.get(account_json.getString("address"));

					if(pam_resource==null) 
					{
						pam_resource = new PAMResource();
						pam_resource.setName(account_json.getString("address"));
						pamResources.add(pam_resource);
					}

					// A new resource has no account list yet, so one is created here and stored
					// back through setPamAccounts after the account is added.
					List<PAMAccount> pam_accounts=pam_resource.getPamAccounts();
					if(pam_accounts==null)
					{
						pam_accounts=new ArrayList<PAMAccount>();
					}

					String name=account_json.getString("userName");
					String account_id=account_json.getString("id");

					// The account is built with -1L and no password; getPassword then uses its
					// vault id to fetch the password.
					PAMAccount pam_account= new PAMAccount(-1L,account_id,name, null);

					pam_account.setPassword(getPassword(pam_account));
					pam_account.setResourceName(account_json.getString("address"));			
					pam_accounts.add(pam_account);
					pam_resource.setPamAccounts(pam_accounts);

					res_pam_accounts.put(account_json.getString("address"), pam_resource);
				
				}

				if(pamResources.size()<=0){
					return null;
				}
				return pamResources.get(0);
				
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception while getting all accounts",e);
				throw new PAMAPIException(e.getMessage());
			}
		}
		
	/**
	 * resourceAccounts maps a resource address to the user names wanted there. Every address with
	 * at least one account in the safe yields a resource, but only accounts whose userName is
	 * listed for that address are added and have their password fetched. For example, with {"db1":
	 * ["sa"]} and safe accounts db1/sa and db1/app, one resource db1 is returned holding only sa.
	 * A resource with no listed user keeps a null account list.
	 */
	@Override
	public List<PAMResource> getResources(HashMap<String, List<String>> resourceAccounts) throws Exception 
		{
			List<PAMResource> pamResources = new ArrayList();

			HashMap<String, PAMResource> res_pam_accounts = new HashMap<String, PAMResource>();

			try
			{
				JSONArray response_array=getAccountsArray(resourceAccounts.keySet());
				for(int index=0;index<response_array.length();index++)
				{
					JSONObject account_json=response_array.getJSONObject(index);
		
					List<String> resourceUserNames = resourceAccounts.get(account_json.getString("address"));
					PAMResource pam_resource = res_pam_accounts.get(account_json.getString("address"));

					if(pam_resource==null) 
					{
						pam_resource = new PAMResource();
						pam_resource.setName(account_json.getString("address"));
						// A resource stored by an earlier sync keeps its id, so the sync updates it.
						PAMResource stored_resource = CPLookupUtil.getInstance().getDBHandler().getPAMResource(pam_resource.getName());
						if(stored_resource!=null) pam_resource.setId(stored_resource.getId());
						pamResources.add(pam_resource);
						res_pam_accounts.put(account_json.getString("address"), pam_resource);
					}

					List<PAMAccount> pam_accounts=pam_resource.getPamAccounts();
					if(pam_accounts==null)
					{
						pam_accounts=new ArrayList<PAMAccount>();
					}

					String name=account_json.getString("userName");
					if (resourceUserNames != null && resourceUserNames.contains(name))
					{				
					String account_id=account_json.getString("id");

					PAMAccount pam_account = new PAMAccount(-1L,account_id,name, null);

					pam_account.setPassword(getPassword(pam_account));
					pam_account.setResourceName(account_json.getString("address"));			
					
					pam_accounts.add(pam_account);
					pam_resource.setPamAccounts(pam_accounts);
					}
				}

				return pamResources;
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception while getting all accounts",e);
				throw new PAMAPIException(e.getMessage());
			}
		}
	
	/**
	 * Wraps the single resource in a list so it uses the same name-set lookup as
	 * getAccountsForResources.
	 */
	public JSONArray getAccountsForResource(PAMResource resource) throws Exception
	{
		List<PAMResource> resources=new ArrayList<PAMResource>();
		resources.add(resource);
	
		return getAccountsForResources(resources);
	}

	/**
	 * A null or empty list gives an empty name set, so the whole safe is still paged but nothing
	 * is kept and an empty array is returned.
	 */
	public JSONArray getAccountsForResources(List<PAMResource> resources) throws Exception
	{
		Set<String> resource_names=new HashSet<String>();

		if(resources!=null && resources.size()>0)
		{
			for(PAMResource resource:resources)
			{
				resource_names.add(resource.getName());
			}
		}

		return getAccountsArray(resource_names);
	}

	/**
	 * One session covers all pages. Matching accounts are returned as the raw JSON objects from
	 * the API, in page order.
	 */
	public JSONArray getAccountsArray(Set<String> resource_names) throws Exception
	{
		JSONArray result_array=new JSONArray();

		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();

		String session_token=logon();

		try
		{
			StringBuilder url_builder = new StringBuilder("https://"+getUrl(server_name, server_port)+ "/PasswordVault/api/accounts?");
			// URLEncoder writes spaces as '+', so they are replaced with %20 to keep the filter
			// expression valid in the query string.
			url_builder.append("filter="+URLEncoder.encode("safeName eq " + cp_settings.getAdditionalDetails().get("safe_name"), "UTF-8").replaceAll("\\+", "%20"));
			String url = url_builder.toString();
			HashMap<String, String> auth_header = new HashMap<String,String>();
			auth_header.put("Authorization",session_token);
			
			int batch_length=0;

			int offset=0;
			// The page size defaults to 1000 and can be overridden by the
			// pam.cp.cyberark_batch_size system property. A value that is not an integer is
			// ignored and 1000 is kept.
			int limit=1000;

			try
			{
				String cyberark_batch_size=System.getProperty("pam.cp.cyberark_batch_size","1000");
				limit=Integer.parseInt(cyberark_batch_size);
			}
			catch(Exception e)
			{

			}

			// Page through the safe's accounts until a batch comes back smaller than the limit
			do
			{
				// Resetting to zero means a null response, or one with neither expected field,
				// ends the loop.
				batch_length=0;

				JSONObject reponse_json=HTTPConnector.getInstance().get(url+"&offset="+offset+"&limit="+limit, auth_header);

				// With a limit of 1000 and 2400 accounts, pages are requested at offsets 0, 1000
				// and 2000. The third page holds 400 entries, so the loop stops.
				offset+=limit;

				if(reponse_json!=null) 
				{
					JSONArray response_array = null;
					// Two response shapes are handled: the connector's response_string holding the
					// array as text, or an object whose value field holds the array.
					if(reponse_json.has("response_string"))
					{
						String response_string=reponse_json.getString("response_string");
					    response_array=new JSONArray(response_string);

						batch_length=response_array.length();

						for(int index=0;index<batch_length;index++)
						{
							JSONObject account_json=response_array.getJSONObject(index);
							
							// Accounts without an address are skipped, and addresses must match a
							// requested name exactly.
							if(account_json.has("address") && resource_names.contains(account_json.getString("address")))
							{
								result_array.put(account_json);
							}
						}
					}
					else if(reponse_json.has("value"))
					{
						String response_string=reponse_json.get("value").toString();
					    response_array=new JSONArray(response_string);

						batch_length=response_array.length();

						for(int index=0;index<batch_length;index++)
						{
							JSONObject account_json=response_array.getJSONObject(index);
							
							if(account_json.has("address") && resource_names.contains(account_json.getString("address")))
							{
								result_array.put(account_json);
							}
						}
					}	
				}
			}
			while(batch_length==limit);
		}
		catch (Exception e)
		{
			// Parse and HTTP errors alike become a PAMAPIException with only the message; the
			// finally block still logs off.
			logger.log(Level.SEVERE,"Exception while getting all accounts",e);
			throw new PAMAPIException(e.getMessage());
		}
		finally
		{
			logoff(session_token);
		}

		return result_array;
	}

	/**
	 * Posts a retrieve request with a fixed reason and ActionType copy under its own session, and
	 * returns the response_string text as the password. It returns null when the connector result
	 * is null or lacks that field.
	 */
	@Override
	public String getPassword(PAMAccount account) throws Exception
	{
		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();
		
		String session_token=logon();

		try
		{
			String url = "https://"+getUrl(server_name, server_port)+ "/PasswordVault/api/accounts/" + account.getAccountId() + "/password/retrieve";
			HashMap<String, String> auth_header = new HashMap<String,String>();
			auth_header.put("Authorization",session_token);

			JSONObject body_params = new JSONObject();
			body_params.put("reason", "Get Password for Integrated Application");
			body_params.put("ActionType", "copy");

			JSONObject reponse_json=HTTPConnector.getInstance().post(url, auth_header, body_params);

			if(reponse_json!=null && reponse_json.has("response_string"))
			{
				return reponse_json.getString("response_string");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception while getting password",e);
			throw new PAMAPIException(e.getMessage());
		}
		finally
		{
			logoff(session_token);
		}

		return null;
	}

	@Override
	public boolean deleteAccountMapping(List<String> accountIds) throws Exception
	{
		return true;
	}
	
	@Override
	public boolean deleteResourceMapping(List<Long> resourceIds) throws Exception{
		return false;
	}

	/**
	 * Posts the new password with ChangeEntireGroup false so that only this account is targeted.
	 * The connector's result is not inspected, so the method returns true unless an exception is
	 * thrown.
	 */
	@Override
	public  boolean updatePassword(PAMResource resource,PAMAccount account, String password) throws Exception
	{
		String server_name = cp_settings.getServerName();
		Integer server_port = cp_settings.getServerPort();

		String session_token=logon();
		
		try
		{
			String url = "https://"+getUrl(server_name, server_port)+ "/PasswordVault/api/accounts/" + account.getAccountId() + "/password/update";
			HashMap<String, String> auth_header = new HashMap<String,String>();
			auth_header.put("Authorization",session_token);

			JSONObject body_params = new JSONObject();
			body_params.put("NewCredentials", password);
			body_params.put("ChangeEntireGroup", false);

			HTTPConnector.getInstance().post(url, auth_header, body_params);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception while getting password",e);
			throw new PAMAPIException(e.getMessage());
		}
		finally
		{
			logoff(session_token);
		}
		return true;
	}

	/**
	 * Copies account_id and new_password from the notification into account_id and password
	 * without contacting the vault.
	 */
	@Override
	public HashMap getPasswordChanges(HashMap notification_details) throws Exception
	{
		HashMap change_details = new HashMap();

		change_details.put("account_id", notification_details.get("account_id"));
		change_details.put("password", notification_details.get("new_password"));

		return change_details;
	}

	/**
	 * Reports success only if logon returns a token; any logon error is logged and turned into a
	 * failed result. logoff runs even when logon failed, with a null token, and its exceptions are
	 * swallowed so they cannot change the outcome.
	 */
	@Override
	public PAMTestConnectionResult testConnection() throws Exception
	{
		String session_token=null;

		try
		{
			session_token=logon();
			
			return new PAMTestConnectionResult(true, "CyberArk Test connection successful.");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while testing CyberArk connection due to, ", e);
		}
		finally
		{
			try
			{
				logoff(session_token);
			}
			catch (Exception e) {}
		}

		return new PAMTestConnectionResult(false, "CyberArk Test connection failed.");
	}
}
