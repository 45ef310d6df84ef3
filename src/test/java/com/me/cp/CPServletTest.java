/*
 * Drives the provider's HTTP servlet end to end: a Jetty host from ExampleHost serves it on a free
 * port, and PasswordManagerStandIn from PasswordManagerJobsTest answers the password manager calls
 * behind it. The static setup starts that server before the host and stops it after the host, and
 * both live for the whole class. Before each test the shared provider is reset and a fresh app
 * token is generated, which the requests then send as the apiKey header. Each test posts
 * form-encoded actions and checks both the JSON reply and the provider's stored state.
 */
package com.me.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.cp.pojo.CPSettings;
import com.me.cp.util.CPUtils;
import com.me.example.ExampleHost;
import com.me.example.ExampleResourceLoader;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The password manager's calls to CPServlet over HTTP, served by Jetty as the example host serves
 * it, with the password manager stand-in behind the provider.
 */
class CPServletTest {

    private static Server host;
    private static String base_url;
    private CredentialProvider cp;
    private String app_token;

    @BeforeAll
    static void startHost() throws Exception {
        // Started first, so PasswordManagerJobsTest.port is set before any settings built from it
        // are posted.
        PasswordManagerJobsTest.startStandIn();
        host = ExampleHost.start(0);
        // Port 0 lets the server choose a free port, and the bound port is read back from the
        // first connector to build the servlet's base URL.
        base_url = "http://localhost:" + ((ServerConnector) host.getConnectors()[0]).getLocalPort() + "/pam/api/cp/v1/";
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.stop();
        // Cleared so the property does not carry over into later test classes in the same JVM.
        System.clearProperty("cp.example.port");
        PasswordManagerJobsTest.stopStandIn();
    }

    @BeforeEach
    void reset() throws Exception {
        // The token is generated after the reset, so each test starts unconfigured and holds the
        // current token.
        cp = PasswordManagerJobsTest.resetProvider();
        app_token = cp.regenerateToken().getAppToken();
    }

    /**
     * Posts the form to the action with the app token in the apiKey header, or none for null.
     */
    private static JSONObject post(String action, String api_key, String... form) throws Exception {
        // Pairs the form entries as key then value, so ("account_id", "2001", "new_password",
        // "Changed-1") gives account_id=2001&new_password=Changed-1. Only values are URL-encoded,
        // and a form of odd length throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder();
        for (int index = 0; index < form.length; index += 2) {
            body.append(index > 0 ? "&" : "").append(form[index]).append("=").append(URLEncoder.encode(form[index + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base_url + action))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // A null key sends no apiKey header, which lets a test pass the key as a form field
        // instead.
        if (api_key != null) {
            request.header("apiKey", api_key);
        }
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private void configurePMP() throws Exception {
        // Passes update_pam as false, so no app details are sent to the password manager while
        // configuring.
        cp.configurePAMSettings(CredentialProviderTest.pmpSettings(PasswordManagerJobsTest.port, "pmp-auth-token"), false);
    }

    @Test
    void configureCPStoresTheSettingsAndEnablesTheProvider() throws Exception {
        String port = String.valueOf(PasswordManagerJobsTest.port);
        JSONObject reply = post("configureCP", app_token, "protocol", "https", "server_name", "localhost", "server_port", port,
                "service_name", "PMP", "auth_token", "pmp-auth-token", "app_server_name", "example-host");
        assertTrue(reply.getBoolean("isSuccess"));
        assertTrue(cp.isPAMEnabled());
        assertTrue(cp.getSchedule().isEnabled());
        // getCPSettings(true) returns the secrets as stored, unlike getPAMSettings, which masks
        // them.
        CPSettings stored = CPLookupUtil.getInstance().getDBHandler().getCPSettings(true);
        assertEquals("pmp-auth-token", stored.getAdditionalDetails().get("auth_token"));
        assertEquals("example-host", stored.getAdditionalDetails().get("app_server_name"));
        assertTrue(cp.testPAMConnection().isConnected());

        // Deletes the first settings so that the second configureCP stores a fresh configuration
        // for the username-and-password service.
        cp.deletePAMSettings(false);
        reply = post("configureCP", app_token, "protocol", "https", "server_name", "localhost", "server_port", port,
                "service_name", "CYBERARK", "safe_name", "AppSafe", "username", "vault-user", "password", "vault-pass");
        assertTrue(reply.getBoolean("isSuccess"));
        // The password reads back masked as not_to_display through getPAMSettings, yet the
        // connection test still succeeds with the stored secret.
        assertEquals("not_to_display", cp.getPAMSettings().getAdditionalDetails().get("password"));
        assertTrue(cp.testPAMConnection().isConnected());
    }

    @Test
    void isCPConfiguredTellsWhetherSettingsAreStored() throws Exception {
        // cp_configured is false here because the reset removed any stored settings.
        assertFalse(post("isCPConfigured", app_token).getBoolean("cp_configured"));
        configurePMP();
        assertTrue(post("isCPConfigured", app_token).getBoolean("cp_configured"));
    }

    @Test
    void changePasswordUpdatesTheStoreAndTheModules() throws Exception {
        configurePMP();
        // Syncs resource 101 first so that account 2001, which the awaited credential shows is
        // admin on 101, is stored before changePassword acts on it.
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "before a change");
        assertTrue(post("changePassword", app_token, "account_id", "2001", "new_password", "Changed-1").getBoolean("isSuccess"));
        // The module update can arrive after the reply, so the test polls the updated list for up
        // to ten seconds.
        PasswordManagerJobsTest.awaitCredential(ExampleResourceLoader.getUpdatedCredentials(), 101, "admin", "Changed-1");
        assertEquals("Changed-1", cp.getPassword(101L, "admin", "Inventory"));
    }

    @Test
    void forceSyncSyncsAllResources() throws Exception {
        configurePMP();
        // Only the call's success is checked at once, and the sync's effects are polled for, since
        // they may arrive later.
        assertTrue(post("forceSync", app_token).getBoolean("isSuccess"));
        PasswordManagerJobsTest.awaitCredential(ExampleResourceLoader.getAddedCredentials(), 101, "admin", "Web-Admin-1");
        PasswordManagerJobsTest.awaitCredential(ExampleResourceLoader.getAddedCredentials(), 102, "dbadmin", "Db-Admin-1");
        PasswordManagerJobsTest.await(() -> cp.getSyncTasks().stream().anyMatch(task -> task.getTaskType().equals(CPUtils.FORCE_SYNC_PAM)
                && task.getStatus().equals(CPUtils.COMPLETED)));
    }

    @Test
    void deleteRemovesTheSettingsAndStoredResources() throws Exception {
        configurePMP();
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "before a delete");
        assertTrue(post("delete", app_token).getBoolean("isSuccess"));
        assertFalse(cp.isPAMConfigured());
        CPDBHandler db = CPLookupUtil.getInstance().getDBHandler();
        assertNull(db.getPAMResource(101L));
        assertFalse(db.getSchedule().isEnabled());
    }

    @Test
    void removeAccountDeletesTheAccount() throws Exception {
        configurePMP();
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "before a removal");
        // Removing account 2002 drops deploy from resource 101 while admin stays.
        assertTrue(post("removeAccount", app_token, "account_id", "2002").getBoolean("isSuccess"));
        assertFalse(cp.getUserNames(101L).contains("deploy"));
        assertTrue(cp.getUserNames(101L).contains("admin"));
    }

    @Test
    void callsAreRefusedWithTheServletsMessages() throws Exception {
        configurePMP();
        // Appending one character makes the token invalid, which yields the authentication failure
        // message.
        JSONObject reply = post("isCPConfigured", app_token + "x");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals("Authentication Failed. Please validate the auth token.", reply.getString("statusMsg"));
        // With no header, the servlet still accepts the token when it is sent as an apiKey form
        // field.
        assertTrue(post("isCPConfigured", null, "apiKey", app_token).getBoolean("cp_configured"));
        assertEquals("UnExpected operation. URL incorrect.", post("unknownAction", app_token).getString("statusMsg"));
        // Leaving out server_port and auth_token makes configureCP fail with the generic error
        // message.
        reply = post("configureCP", app_token, "protocol", "https", "server_name", "localhost", "service_name", "PMP");
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals("UnExpected error occurred. Please contact the application owner.", reply.getString("statusMsg"));

        // Disabling the provider while it stays configured makes forceSync refuse with the
        // not-enabled message.
        cp.updatePAMStatus(false);
        reply = post("forceSync", app_token);
        assertFalse(reply.getBoolean("isSuccess"));
        assertEquals("Password Manager is not enabled. Operation could not be performed !!!", reply.getString("statusMsg"));
    }
}
