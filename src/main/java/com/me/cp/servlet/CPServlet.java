/*
 * Receives POST calls from the password manager integration and routes each one, by the last
 * segment of the request URI, to a private handler. The handlers configure, check or delete the
 * settings, process a credential change notice, start a full sync or remove an account. doPost
 * first reads the API key from the apiKey header, falling back to a request parameter. It then
 * requires the password manager to be enabled, except for configureCP and isCPConfigured,
 * validates the key, and only then dispatches. Every handler works through the CredentialProvider
 * singleton and ends by writing one JSON object with isSuccess and statusMsg through sendResponse.
 */
package com.me.cp.servlet;

import com.me.cp.CredentialProvider;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.CPSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Holds no per-request fields; all working state lives in locals and in the CredentialProvider
 * singleton.
 */
public class CPServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(CPServlet.class.getName());


    /**
     * Handles post requests from the PAM application to CP:
     * configuring, checking and deleting PAM settings, credential change
     * notifications, force sync of all resources and account removal.
     */
    @SuppressWarnings({"unchecked"})
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // getRequestURI returns the path including any context path, and both patterns below use
        // matches(), which must cover the whole string; for example /pam/api/cp/v1/forceSync is
        // accepted but /pam/api/cp/v1/forceSync/ is rejected.
        String uri = req.getRequestURI();
        String appToken = req.getHeader("apiKey");
        // An empty header counts as absent, so the parameter is tried; if that is missing too,
        // appToken stays null or empty and is handed to validatePAMAuthToken as is.
        if (appToken == null || appToken.isEmpty()) {
            LOGGER.severe("### " + "API Key is not passed in header. Trying to get from request parameter" + " ###");
            appToken = req.getParameter("apiKey");
        }
        try {
            // Only these two actions skip the enabled check, so the settings can be created and
            // queried while the password manager is disabled; every other URI, including one that
            // matches no action, gets the disabled reply first.
            Matcher matcher = Pattern.compile("/pam/api/cp/v1/(configureCP|isCPConfigured)").matcher(uri);
            if (!matcher.matches()) {
                if (!CredentialProvider.getInstance().isPAMEnabled()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isSuccess", false);
                    jsonObject.put("statusMsg", "Password Manager is not enabled. Operation could not be performed !!!");
                    sendResponse(res, jsonObject.toString());
                    return;
                }
            }
            // Token validation runs after the enabled check, so a disabled system reports that it
            // is disabled before it reports a bad token.
            if (!CredentialProvider.getInstance().validatePAMAuthToken(appToken)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isSuccess", false);
                jsonObject.put("statusMsg", "Authentication Failed. Please validate the auth token.");
                sendResponse(res, jsonObject.toString());
                return;
            }

            // The initial value is always replaced: group 1 is mandatory in the pattern, so a
            // successful match yields one of the six action names, and a failed match returns
            // before action_type is read.
            String action_type = "changePassword";
            Matcher m = Pattern.compile("/pam/api/cp/v1/(configureCP|changePassword|forceSync|isCPConfigured|delete|removeAccount)").matcher(uri);
            if (!m.matches() || (action_type = m.group(1)) == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isSuccess", false);
                jsonObject.put("statusMsg", "UnExpected operation. URL incorrect.");
                sendResponse(res, jsonObject.toString());
                return;
            }
            // Set only after the enabled, token and URL checks pass, so each dispatched handler
            // runs with this attribute holding the fixed value PAMUser.
            req.setAttribute("request.itom.username", "PAMUser");
            // The pattern limits action_type to these six names, so every value reaching the
            // switch has a case.
            switch (action_type) {
                case "configureCP":
                    updateCPSettings(req, res);
                    break;
                case "changePassword":
                    notifyCredentialsUpdate(req, res);
                    break;
                case "forceSync":
                    forceSync(req, res);
                    break;
                case "isCPConfigured":
                    isCPConfigured(req, res);
                    break;
                case "delete":
                    deletePAMSettings(req, res);
                    break;
                case "removeAccount":
                    revokeAccountAccess(req, res);
                    break;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while handling the request", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", false);
            jsonObject.put("statusMsg", "UnExpected error occurred. Please contact the application owner.");
            sendResponse(res, jsonObject.toString());
        }
    }

    /**
     * Reports the result in cp_configured; if the lookup throws, isSuccess turns false while
     * cp_configured stays false, so a caller must read isSuccess before trusting cp_configured.
     */
    private void isCPConfigured(HttpServletRequest req, HttpServletResponse res) {
        LOGGER.severe("#### Is PAM Settings configured check has been called");
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        boolean cp_configured = false;
        String statusMsg = "Credentials Provider sync all process initiated successfully.";
        try {
            cp_configured = CredentialProvider.getInstance().isPAMConfigured();
        } catch (Exception e) {
            isSuccess = false;
            statusMsg = "Credentials Provider sync all process failed to initiate due to, " + e.getMessage();
        }
        jsonObject.put("isSuccess", isSuccess);
        jsonObject.put("cp_configured", cp_configured);
        jsonObject.put("statusMsg", statusMsg);
        sendResponse(res, jsonObject.toString());
    }

    /**
     * A PAMAPIException's message is returned unchanged, while the message of any other exception
     * gets a fixed prefix.
     */
    private void deletePAMSettings(HttpServletRequest req, HttpServletResponse res) {
        LOGGER.severe("#### API to delete PAM Settings is called");
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String statusMsg = "PAM settings deleted successfully.";
        try {
            CredentialProvider.getInstance().deletePAMSettings(false);
        } catch (PAMAPIException e) {
            isSuccess = false;
            statusMsg = e.getMessage();
        } catch (Exception e) {
            isSuccess = false;
            statusMsg = "Unable to delete PAM settings - " + e.getMessage();
        }
        jsonObject.put("isSuccess", isSuccess);
        jsonObject.put("statusMsg", statusMsg);
        sendResponse(res, jsonObject.toString());
    }

    /**
     * account_id is passed to deleteAppAccount exactly as received; if that call throws, its
     * message is appended to the failure text.
     */
    private void revokeAccountAccess(HttpServletRequest req, HttpServletResponse res) {
        LOGGER.severe("#### API to revoke account for a resource is called ###");
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String statusMsg = "Account deleted successfully";
        try {
            // Without account_id nothing is deleted, and the reply reports a failure.
            if(req.getParameter("account_id") != null) {
                String account_id = req.getParameter("account_id");
                CredentialProvider.getInstance().deleteAppAccount(account_id);
            } else {
                isSuccess = false;
                statusMsg = "Problem while deleting account : account_id is missing";
            }
        } catch (Exception e) {
            isSuccess = false;
            statusMsg = "Problem while deleting account : "+e.getMessage();
        }
        jsonObject.put("isSuccess", isSuccess);
        jsonObject.put("statusMsg", statusMsg);
        sendResponse(res, jsonObject.toString());
    }

    /**
     * Success means only that the sync call returned without throwing; three fixed strings are
     * passed, and any exception turns isSuccess false with its message appended.
     */
    private void forceSync(HttpServletRequest req, HttpServletResponse res) {
        LOGGER.severe("#### Force sync operation is initiated from integration PAM application");
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String statusMsg = "Credentials Provider sync all process initiated successfully.";
        try {
            CredentialProvider.getInstance().syncAllResources("System", "FORCE_SYNC_PAM", "Force sync operation is initiated from integration PAM application.");
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            statusMsg = "Credentials Provider sync all process failed to initiate due to, " + e.getMessage();
        }
        jsonObject.put("isSuccess", isSuccess);
        jsonObject.put("statusMsg", statusMsg);
        sendResponse(res, jsonObject.toString());
    }

    @SuppressWarnings("unchecked")
    private void notifyCredentialsUpdate(HttpServletRequest req, HttpServletResponse res) {
        LOGGER.severe("#### Credentials Change notification is received from PAM");
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String statusMsg = "Credentials Change notification processed successfully.";
        try {
            if (!CredentialProvider.getInstance().isPAMEnabled()) {
                statusMsg = "Password Manager Sync is currently disabled.";
            } else {
                HashMap notification_details = new HashMap();
                // Flattens the parameter map to one string per name by keeping only the first
                // value; for a=1&a=2&b=3 the map becomes a=1 and b=3.
                Map paramMap = req.getParameterMap();
                Iterator iterator = paramMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String[]> entry = (Map.Entry) iterator.next();
                    String key = entry.getKey(); // Map key
                    String value = entry.getValue()[0]; // Map value
                    notification_details.put(key, value);
                }
                CredentialProvider.getInstance().notifyPasswordChange(notification_details);
            }
        } catch (Exception e) {
            // The exception is neither logged here nor echoed, so the reply carries only this
            // fixed message.
            isSuccess = false;
            statusMsg = "Credentials Change notification failed to process.";
        }
        jsonObject.put("isSuccess", isSuccess);
        jsonObject.put("statusMsg", statusMsg);
        sendResponse(res, jsonObject.toString());
    }

    @SuppressWarnings("unchecked")
    private void updateCPSettings(HttpServletRequest req, HttpServletResponse res) {
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String statusMsg = "Credentials Provider Settings updated successfully.";
        String protocol = req.getParameter("protocol");
        String server_name = req.getParameter("server_name");
        String service_name = req.getParameter("service_name");
        LOGGER.severe("#### PAM Settings is configured from " + service_name);
        Integer server_port = Integer.parseInt(req.getParameter("server_port"));
        // The -1L identifier and the true flag are fixed for every request; the other constructor
        // arguments come straight from the parameters.
        CPSettings cpProps = new CPSettings(-1L, protocol, server_name, server_port, service_name, true);
        // Service names are compared ignoring case; each extra detail is its own map of key, value
        // and is_secured, added in order, and a name that matches no branch adds no details.
        if (service_name.equalsIgnoreCase("PMP") || service_name.equalsIgnoreCase("PAM360")) {
            // auth_token is added even when the parameter is absent, with a null value, and is
            // marked secured; app_server_name is added only when present and is not secured.
            String auth_token = req.getParameter("auth_token");
            HashMap ca_additional_details = new HashMap();
            ca_additional_details.put("key", "auth_token");
            ca_additional_details.put("value", auth_token);
            ca_additional_details.put("is_secured", true);
            cpProps.addAdditionalDetails(ca_additional_details);
            String app_server_name = req.getParameter("app_server_name");
            if (app_server_name != null) {
                ca_additional_details = new HashMap();
                ca_additional_details.put("key", "app_server_name");
                ca_additional_details.put("value", app_server_name);
                ca_additional_details.put("is_secured", false);
                cpProps.addAdditionalDetails(ca_additional_details);
            }
        } else if (service_name.equalsIgnoreCase("CYBERARK")) {
            // All three details are added whether or not their parameters are present; only
            // password is marked secured.
            String safe_name = req.getParameter("safe_name");
            String username = req.getParameter("username");
            String password = req.getParameter("password");
            HashMap ca_additional_details = new HashMap();
            ca_additional_details.put("key", "safe_name");
            ca_additional_details.put("value", safe_name);
            ca_additional_details.put("is_secured", false);
            cpProps.addAdditionalDetails(ca_additional_details);
            ca_additional_details = new HashMap();
            ca_additional_details.put("key", "username");
            ca_additional_details.put("value", username);
            ca_additional_details.put("is_secured", false);
            cpProps.addAdditionalDetails(ca_additional_details);
            ca_additional_details = new HashMap();
            ca_additional_details.put("key", "password");
            ca_additional_details.put("value", password);
            ca_additional_details.put("is_secured", true);
            cpProps.addAdditionalDetails(ca_additional_details);
        }
        try {
            // Any failure is logged and reported with a fixed message that points to the server
            // logs.
            CredentialProvider.getInstance().configurePAMSettings(cpProps, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while configuring Credentials Provider settings", e);
            isSuccess = false;
            statusMsg = "Credentials Provider Settings failed to update. Please check the server logs.";
        }
        jsonObject.put("isSuccess", isSuccess);
        jsonObject.put("statusMsg", statusMsg);
        sendResponse(res, jsonObject.toString());
    }

    /**
     * Sets the content type before getting the writer and prints the text with a trailing line
     * break; any failure is logged only at FINER and otherwise ignored, so the caller never learns
     * that the reply was not written.
     */
    public void sendResponse(HttpServletResponse response, String ouputData) {
        try {
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(ouputData);
            out.flush();
        } catch (Exception ex) {
            LOGGER.log(Level.FINER, "REST API(sendJsonResponse):: Exception Occured : ", ex);
        }
    }
}
