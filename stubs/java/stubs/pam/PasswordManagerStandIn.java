/*
 * Stand-in for the password managers the credential provider talks to, which cannot be had here:
 * one small HTTPS server (a self-signed certificate for localhost, pam-localhost.p12) that answers
 * the PMP/PAM360 integration API (/restapi/json/v1/integrations/...) and the CYBERARK vault API
 * (/PasswordVault/...) from a JSON data file of resources, accounts and passwords:
 *
 *   {"auth_token": "...", "cyberark": {"username": "...", "password": "..."},
 *    "resources": [{"id": 1001, "name": "...", "dns_name": "...", "type": "...", "description": "...",
 *                   "domain": "...", "safe": "...", "accounts": [{"id": "2001", "name": "...", "password": "..."}]}]}
 *
 * The file is read again whenever it changes, and a password updated through the vault API is
 * written back to it. The app details and credential mappings the integration API is given are
 * held in memory. Start: PasswordManagerStandIn <port> <data file>.
 */
package stubs.pam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request runs under the object's lock. The body is read as URL-encoded form fields, the data
 * file is reread only when its text differs from the last text read or written, and the path
 * prefix picks the handler, with the vault prefix matched without regard to case. Integration
 * calls need the file's auth_token in the APP_AUTHTOKEN header and take their arguments from the
 * operation.Details object inside the INPUT_DATA field. Vault calls other than logon need a
 * session token from logon in the Authorization header. Sessions, like the app details and
 * mappings, are kept only in memory, and any exception gives status 500 with its message.
 */
public class PasswordManagerStandIn
{
    private static final Logger LOGGER = Logger.getLogger(PasswordManagerStandIn.class.getName());

    private static final String INTEGRATION_PATH = "/restapi/json/v1/integrations/";
    private static final String VAULT_PATH = "/passwordvault/";

    private final Path data_file;
    private String data_text = null;
    private JSONObject data = null;
    private final JSONObject app_details = new JSONObject();
    private final Map<String, Long> mapped_accounts = new HashMap<String, Long>();
    private final Set<String> sessions = new HashSet<String>();
    private HttpsServer server = null;

    public PasswordManagerStandIn(Path data_file)
    {
        this.data_file = data_file;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.err.println("Usage: PasswordManagerStandIn <port> <data file>");
            System.exit(2);
        }
        PasswordManagerStandIn stand_in = new PasswordManagerStandIn(Paths.get(args[1]));
        System.out.println("Password manager stand-in listening on https://localhost:" + stand_in.start(Integer.parseInt(args[0])));
    }

    /**
     * Serves on localhost at the port, a free one for 0, and gives the port.
     */
    public int start(int port) throws Exception
    {
        KeyStore key_store = KeyStore.getInstance("PKCS12");
        try (InputStream key_stream = PasswordManagerStandIn.class.getClassLoader().getResourceAsStream("pam-localhost.p12"))
        {
            key_store.load(key_stream, "changeit".toCharArray());
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(key_store, "changeit".toCharArray());
        SSLContext ssl_context = SSLContext.getInstance("TLS");
        ssl_context.init(key_managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl_context));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * What updateAppDetails was given: PORT, HOSTNAME, SERVERNAME and AUTHKEY.
     */
    public synchronized JSONObject getAppDetails()
    {
        return new JSONObject(app_details.toMap());
    }

    /**
     * The accounts whose passwords were handed out and whose mapping is not deleted.
     */
    public synchronized Set<String> getMappedAccounts()
    {
        return new HashSet<String>(mapped_accounts.keySet());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            loadData();
            LOGGER.info(exchange.getRequestMethod() + " " + path);
            if (path.startsWith(INTEGRATION_PATH))
            {
                JSONObject operation = integration(path.substring(INTEGRATION_PATH.length()), exchange, form);
                reply(exchange, 200, "application/json", new JSONObject().put("operation", operation).toString());
            }
            else if (path.toLowerCase().startsWith(VAULT_PATH))
            {
                vault(path.substring(VAULT_PATH.length()).toLowerCase(), exchange, form);
            }
            else
            {
                reply(exchange, 404, "text/plain", "Not found");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Failed to answer " + path, e);
            reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private JSONObject integration(String action, HttpExchange exchange, Map<String, String> form)
    {
        if (!data.getString("auth_token").equals(exchange.getRequestHeaders().getFirst("APP_AUTHTOKEN")))
        {
            return operation("Failed", "Invalid auth token.");
        }
        JSONObject details = form.containsKey("INPUT_DATA") ? new JSONObject(form.get("INPUT_DATA")).getJSONObject("operation")
                .getJSONObject("Details") : new JSONObject();
        switch (action)
        {
            case "getAccountList":
                if (details.optBoolean("TESTCONNECTION"))
                {
                    return operation("Success", "Connection successful.");
                }
                JSONArray names = details.has("DNSNAMES") ? details.getJSONArray("DNSNAMES") : details.getJSONArray("SEARCHVALUES");
                JSONArray resource_details = new JSONArray();
                for (JSONObject resource : resources())
                {
                    if (names.toList().contains(resource.getString("dns_name")) || names.toList().contains(resource.getString("name")))
                    {
                        resource_details.put(resourceDetails(resource));
                    }
                }
                return operation("Success", resource_details.length() + " resources found.").put("totalRows", resource_details.length())
                        .put("ResourceDetails", resource_details);
            case "getPassword":
                JSONArray password_details = new JSONArray();
                for (Object account_id : details.getJSONArray("ACCOUNTIDS"))
                {
                    for (JSONObject resource : resources())
                    {
                        for (Object account : resource.getJSONArray("accounts"))
                        {
                            if (((JSONObject) account).getString("id").equals(String.valueOf(account_id)))
                            {
                                password_details.put(new JSONObject().put("RESOURCEID", resource.getLong("id"))
                                        .put("ACCOUNTID", Long.parseLong(String.valueOf(account_id)))
                                        .put("PASSWORD", ((JSONObject) account).getString("password")));
                                mapped_accounts.put(String.valueOf(account_id), resource.getLong("id"));
                            }
                        }
                    }
                }
                return operation("Success", password_details.length() + " passwords found.").put("totalRows", password_details.length())
                        .put("PasswordDetails", password_details);
            case "updateAppDetails":
                for (String key : details.keySet())
                {
                    app_details.put(key, details.get(key));
                }
                return operation("Success", "App details updated.");
            case "deleteIntegration":
                app_details.clear();
                mapped_accounts.clear();
                return operation("Success", "Integration deleted.");
            case "deleteCredentialMapping":
                for (Object account_id : details.optJSONArray("ACCOUNTIDS", new JSONArray()))
                {
                    mapped_accounts.remove(String.valueOf(account_id));
                }
                for (Object resource_id : details.optJSONArray("RESOURCEIDS", new JSONArray()))
                {
                    mapped_accounts.values().removeIf(mapped_resource_id -> String.valueOf(mapped_resource_id).equals(String.valueOf(resource_id)));
                }
                return operation("Success", "Credential mapping deleted.");
            default:
                return operation("Failed", "Unknown operation " + action);
        }
    }

    private void vault(String action, HttpExchange exchange, Map<String, String> form) throws IOException
    {
        if (action.equals("api/auth/cyberark/logon/") || action.equals("api/auth/cyberark/logon"))
        {
            JSONObject user = data.getJSONObject("cyberark");
            if (!user.getString("username").equals(form.get("username")) || !user.getString("password").equals(form.get("password")))
            {
                reply(exchange, 401, "text/plain", "Authentication failure.");
                return;
            }
            String session_token = UUID.randomUUID().toString();
            sessions.add(session_token);
            reply(exchange, 200, "text/plain", session_token);
            return;
        }
        String session_token = exchange.getRequestHeaders().getFirst("Authorization");
        if (session_token == null || !sessions.contains(session_token))
        {
            reply(exchange, 401, "text/plain", "Session is not valid.");
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (action.equals("api/auth/logoff"))
        {
            sessions.remove(session_token);
            reply(exchange, 200, "text/plain", "");
        }
        else if (action.equals("api/safes"))
        {
            Set<String> safe_names = new LinkedHashSet<String>();
            for (JSONObject resource : resources())
            {
                safe_names.add(resource.getString("safe"));
            }
            JSONArray safes = new JSONArray();
            for (String safe_name : safe_names)
            {
                safes.put(new JSONObject().put("safeName", safe_name));
            }
            reply(exchange, 200, "application/json", new JSONObject().put("value", safes).put("count", safes.length()).toString());
        }
        else if (action.equals("api/accounts"))
        {
            String safe_name = query.getOrDefault("filter", "").replaceFirst("^safeName eq ", "");
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
            JSONArray accounts = new JSONArray();
            for (JSONObject resource : resources())
            {
                for (Object account : resource.getJSONArray("accounts"))
                {
                    if (resource.getString("safe").equals(safe_name))
                    {
                        accounts.put(new JSONObject().put("id", ((JSONObject) account).getString("id"))
                                .put("address", resource.getString("dns_name")).put("userName", ((JSONObject) account).getString("name"))
                                .put("safeName", safe_name).put("platformId", resource.getString("type")));
                    }
                }
            }
            JSONArray page = new JSONArray();
            for (int index = offset; index < Math.min(accounts.length(), offset + limit); index++)
            {
                page.put(accounts.get(index));
            }
            reply(exchange, 200, "application/json", new JSONObject().put("value", page).put("count", accounts.length()).toString());
        }
        else if (action.matches("api/accounts/[^/]+/password/(retrieve|update)"))
        {
            String account_id = action.split("/")[2];
            for (JSONObject resource : resources())
            {
                for (Object account : resource.getJSONArray("accounts"))
                {
                    JSONObject account_json = (JSONObject) account;
                    if (account_json.getString("id").equals(account_id))
                    {
                        if (action.endsWith("update"))
                        {
                            account_json.put("password", form.get("NewCredentials"));
                            data_text = data.toString(2);
                            Files.writeString(data_file, data_text);
                            reply(exchange, 200, "text/plain", "");
                        }
                        else
                        {
                            reply(exchange, 200, "text/plain", account_json.getString("password"));
                        }
                        return;
                    }
                }
            }
            reply(exchange, 404, "text/plain", "No account " + account_id);
        }
        else
        {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private void loadData() throws IOException
    {
        String text = Files.readString(data_file);
        if (!text.equals(data_text))
        {
            data = new JSONObject(text);
            data_text = text;
        }
    }

    private List<JSONObject> resources()
    {
        List<JSONObject> resources = new ArrayList<JSONObject>();
        for (Object resource : data.getJSONArray("resources"))
        {
            resources.add((JSONObject) resource);
        }
        return resources;
    }

    private static JSONObject resourceDetails(JSONObject resource)
    {
        JSONArray accounts = new JSONArray();
        for (Object account : resource.getJSONArray("accounts"))
        {
            accounts.put(new JSONObject().put("ACCOUNTID", ((JSONObject) account).getString("id"))
                    .put("ACCOUNTNAME", ((JSONObject) account).getString("name")));
        }
        JSONObject details = new JSONObject().put("RESOURCEID", resource.getLong("id")).put("RESOURCENAME", resource.getString("name"))
                .put("DNSNAME", resource.getString("dns_name")).put("RESOURCETYPE", resource.getString("type"))
                .put("DESCRIPTION", resource.optString("description")).put("NOOFACCOUNTS", accounts.length()).put("ACCOUNTS", accounts);
        if (resource.has("domain"))
        {
            details.put("DOMAINNAME", resource.getString("domain"));
        }
        return details;
    }

    private static JSONObject operation(String status, String message)
    {
        return new JSONObject().put("result", new JSONObject().put("status", status).put("message", message));
    }

    private static Map<String, String> parseForm(String text)
    {
        Map<String, String> form = new HashMap<String, String>();
        if (text != null && !text.isEmpty())
        {
            for (String pair : text.split("&"))
            {
                String[] key_value = pair.split("=", 2);
                form.put(URLDecoder.decode(key_value[0], StandardCharsets.UTF_8),
                        key_value.length > 1 ? URLDecoder.decode(key_value[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String content_type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", content_type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
