/*
 * Exercises the provider's work that talks to a password manager, served by PasswordManagerStandIn
 * on a free port from a temporary copy of stubs/pam-data.json. Tests edit that copy with plain
 * text replacement to change passwords, rename resources or remove fields. resetProvider restores
 * the copy, deletes the provider's settings and clears the credential lists that
 * ExampleResourceLoader records. Because sync results may arrive later, await polls a condition
 * every 50 ms for up to ten seconds, and awaitCredential and awaitTask build on it. CPServletTest
 * reuses the static start, stop, reset and await helpers.
 */
package com.me.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.cp.connector.HTTPConnector;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.Credential;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMSyncTaskInfo;
import com.me.cp.pojo.PAMTestConnectionResult;
import com.me.cp.util.CPUtils;
import com.me.example.ExampleResourceLoader;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.pam.PasswordManagerStandIn;

/**
 * The host's calls that reach the password manager, against the stand-in started on a free port
 * from a copy of stubs/pam-data.json, with the example host's PAMHelper and module loader.
 */
class PasswordManagerJobsTest {

    /**
     * Static, so CPServletTest can start and reach the same server, data file and port.
     */
    static PasswordManagerStandIn stand_in;
    static Path data_file;
    static int port;
    private CredentialProvider cp;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Tests edit a temporary copy and never the checked-in stubs/pam-data.json, so copying the
        // file again undoes their changes.
        data_file = Files.createTempFile("pam-data", ".json");
        Files.copy(Paths.get("stubs/pam-data.json"), data_file, StandardCopyOption.REPLACE_EXISTING);
        stand_in = new PasswordManagerStandIn(data_file);
        port = stand_in.start(0);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        stand_in.stop();
        Files.delete(data_file);
    }

    @BeforeEach
    void reset() throws Exception {
        cp = resetProvider();
    }

    /**
     * Restores the stand-in's data, unconfigures the provider and forgets the credentials the
     * example module received.
     */
    static CredentialProvider resetProvider() throws Exception {
        // Restoring the data first keeps edits that replaceInData made in an earlier test from
        // leaking into the next one.
        Files.copy(Paths.get("stubs/pam-data.json"), data_file, StandardCopyOption.REPLACE_EXISTING);
        CredentialProvider cp = CredentialProvider.getInstance();
        // Deletes with false, so nothing is sent to the password manager during cleanup.
        if (cp.isPAMConfigured()) {
            cp.deletePAMSettings(false);
        }
        // These lists are reached statically and keep their entries across tests, so they are
        // cleared and the next test's awaits see only new credentials.
        ExampleResourceLoader.getAddedCredentials().clear();
        ExampleResourceLoader.getUpdatedCredentials().clear();
        return cp;
    }

    private void configurePMP(String auth_token, boolean update_pam) throws Exception {
        cp.configurePAMSettings(CredentialProviderTest.pmpSettings(port, auth_token), update_pam);
    }

    private void configureCyberArk() throws Exception {
        // Settings for the username-and-password service: an unsecured safe name and username and
        // a secured password, stored without sending app details.
        CPSettings settings = new CPSettings(-1L, "https", "localhost", port, "CYBERARK", true);
        settings.addAdditionalDetails(CredentialProviderTest.detail("safe_name", "AppSafe", false));
        settings.addAdditionalDetails(CredentialProviderTest.detail("username", "vault-user", false));
        settings.addAdditionalDetails(CredentialProviderTest.detail("password", "vault-pass", true));
        cp.configurePAMSettings(settings, false);
    }

    private static void replaceInData(String text, String replacement) throws Exception {
        // Replaces text across the whole JSON file, so every occurrence changes, and the text must
        // be unique wherever only one value should change.
        Files.writeString(data_file, Files.readString(data_file).replace(text, replacement));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails with "timed out" once ten seconds pass with the condition
        // still false. A condition that throws ends the wait with that exception.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    static void awaitCredential(List<Credential> received, long moid, String user_name, String password) throws Exception {
        // Matches on moid, user name and password together, so an older entry for the same account
        // with a previous password does not satisfy it.
        await(() -> received.stream().anyMatch(credential -> credential.getMoid() == moid
                && credential.getUser_name().equals(user_name) && credential.getPassword().equals(password)));
    }

    private PAMSyncTaskInfo awaitTask(String description) throws Exception {
        // Waits for a task with this description to leave INPROGRESS, then returns the first task
        // with that description, so callers pass descriptions that are used only once.
        await(() -> cp.getSyncTasks().stream().anyMatch(task -> task.getDescription().equals(description)
                && !task.getStatus().equals(CPUtils.INPROGRESS)));
        return cp.getSyncTasks().stream().filter(task -> task.getDescription().equals(description)).findFirst().get();
    }

    private static Set<String> mappings(List<PAMAccountMapping> account_mappings) {
        // Flattens the mappings into sorted module/user strings such as Reports/deploy, so
        // comparisons ignore order and duplicates.
        return account_mappings.stream().map(mapping -> mapping.getModue() + "/" + mapping.getAccount().getUserName())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private static HashMap connectionParams(String auth_token, String password) {
        // A raw map of the connection fields that testConnection and fetchSafeNames read. Both
        // auth_token and password are set, so one map serves either service.
        HashMap params = new HashMap();
        params.put("serverName", "localhost");
        params.put("serverPort", port);
        params.put("auth_token", auth_token);
        params.put("username", "vault-user");
        params.put("password", password);
        return params;
    }

    @Test
    void regeneratedTokenGoesToThePasswordManager() throws Exception {
        configurePMP("pmp-auth-token", false);
        // With settings configured, regenerateToken sends the new token to the password manager,
        // which holds it as AUTHKEY.
        GenTokenResponse response = cp.regenerateToken();
        assertTrue(response.isTokenUpdated());
        assertEquals(response.getAppToken(), stand_in.getAppDetails().getString("AUTHKEY"));

        cp.updatePAMSettings(CredentialProviderTest.pmpSettings(port, "wrong-token"));
        // After the switch to a wrong auth token, the password manager refuses the new token, so
        // tokenUpdated is false.
        assertFalse(cp.regenerateToken().isTokenUpdated());
    }

    @Test
    void appDetailsGoToThePasswordManagerAndTheirStatusIsRecorded() throws Exception {
        // update_pam true sends the host name, port, server name and app token as app details
        // during configuration.
        configurePMP("pmp-auth-token", true);
        JSONObject details = stand_in.getAppDetails();
        assertEquals("localhost", details.getString("HOSTNAME"));
        assertEquals(CPLookupUtil.getInstance().getPAMHelper().getServerSettings().getPort(), details.getInt("PORT"));
        assertEquals("example-host", details.getString("SERVERNAME"));
        assertTrue(cp.validatePAMAuthToken(details.getString("AUTHKEY")));
        PAMTestConnectionResult status = cp.getLastConnectionStatus();
        assertTrue(status.getAppConnectionStatus());
        assertEquals("App details updated successfully", status.getAppConnectionMessage());

        // Reconfiguring with a wrong token records a failed app-details update, with the password
        // manager's message, in the last connection status.
        configurePMP("wrong-token", true);
        status = cp.getLastConnectionStatus();
        assertFalse(status.getAppConnectionStatus());
        assertEquals("Invalid auth token.", status.getAppConnectionMessage());
    }

    @Test
    void deletingWithTheAppSettingsDeletesTheIntegration() throws Exception {
        configurePMP("pmp-auth-token", true);
        assertTrue(stand_in.getAppDetails().has("HOSTNAME"));
        // true also removes the app details held by the password manager, which leaves an empty
        // object.
        cp.deletePAMSettings(true);
        assertFalse(cp.isPAMConfigured());
        assertTrue(stand_in.getAppDetails().isEmpty());
    }

    @Test
    void connectionTestsUseTheStoredSecretOnlyForAMaskedValue() throws Exception {
        configurePMP("pmp-auth-token", false);
        PAMTestConnectionResult result = cp.testPAMConnection();
        assertTrue(result.isConnected());
        assertEquals("Connection successful.", result.getMessage());

        // A not_to_display auth token makes testConnection use the stored secret, so the same map
        // passes for each service name tried.
        HashMap params = connectionParams("not_to_display", "vault-pass");
        assertTrue(cp.testConnection("PMP", params).isConnected());
        assertTrue(cp.testConnection("PAM360", params).isConnected());
        assertTrue(cp.testConnection("CYBERARK", params).isConnected());
        assertEquals(List.of("AppSafe", "OtherSafe"), cp.fetchSafeNames(params));
        // A wrong token is used as given and fails, and a masked password also fails while the
        // stored settings hold no password.
        assertFalse(cp.testConnection("PMP", connectionParams("wrong-token", "vault-pass")).isConnected());
        assertFalse(cp.testConnection("CYBERARK", connectionParams("not_to_display", "not_to_display")).isConnected());

        cp.updatePAMSettings(CredentialProviderTest.pmpSettings(port, "wrong-token"));
        result = cp.testPAMConnection();
        assertFalse(result.isConnected());
        assertEquals("Invalid auth token.", result.getMessage());

        cp.deletePAMSettings(false);
        configureCyberArk();
        assertTrue(cp.testPAMConnection().isConnected());
        // Once the username-and-password settings are stored, the masked password resolves to the
        // stored one, even with an empty auth token.
        assertTrue(cp.testConnection("CYBERARK", connectionParams("", "not_to_display")).isConnected());
    }

    @Test
    void pmpSyncAddsUpdatesAndDropsCredentialsAndKeepsTheHistory() throws Exception {
        configurePMP("pmp-auth-token", false);
        // Syncs all resources without blocking, so the credentials reaching the added list and the
        // task ending COMPLETED are polled for.
        cp.syncAllResources("admin", CPUtils.SYNC_NOW_UI, "first sync");
        awaitCredential(ExampleResourceLoader.getAddedCredentials(), 101, "admin", "Web-Admin-1");
        awaitCredential(ExampleResourceLoader.getAddedCredentials(), 101, "deploy", "Web-Deploy-1");
        awaitCredential(ExampleResourceLoader.getAddedCredentials(), 102, "dbadmin", "Db-Admin-1");
        PAMSyncTaskInfo first = awaitTask("first sync");
        assertEquals(CPUtils.COMPLETED, first.getStatus());
        assertTrue(first.getEndTime().after(first.getStartTime()));
        assertTrue(cp.getLastConnectionStatus().isConnected());

        replaceInData("Web-Admin-1", "Web-Admin-2");
        // After one password changes in the data, resyncing resource 101 updates that credential
        // and records just one account, as UPDATE, for the task.
        cp.syncResources(List.of(101L), "admin", CPUtils.SYNC_DEVICE_UI, "after a change");
        awaitCredential(ExampleResourceLoader.getUpdatedCredentials(), 101, "admin", "Web-Admin-2");
        List<PAMSyncAccount> changed = cp.getSyncAccounts(awaitTask("after a change").getTaskId());
        assertEquals(1, changed.size());
        assertEquals("admin", changed.get(0).getAccountName());
        assertEquals(CPUtils.UPDATE, changed.get(0).getActionType());

        // After the resource is renamed and its address changed in the data, a synchronous resync
        // of 101 leaves it with no local user names and unmaps account 2001 in the password
        // manager.
        replaceInData("\"name\": \"web-server\"", "\"name\": \"retired\"");
        replaceInData("192.0.2.10", "192.0.2.99");
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "after a removal");
        assertTrue(cp.getUserNames(101L).isEmpty());
        assertFalse(stand_in.getMappedAccounts().contains("2001"));

        Files.copy(Paths.get("stubs/pam-data.json"), data_file, StandardCopyOption.REPLACE_EXISTING);
        ExampleResourceLoader.getAddedCredentials().clear();
        // Restores the original data and queues 101 as newly added. The queued sync runs as
        // System, with task type SYNC_NEW_DEVICE and a fixed description.
        cp.addToSyncResourceQueue(List.of(101L));
        awaitCredential(ExampleResourceLoader.getAddedCredentials(), 101, "admin", "Web-Admin-1");
        PAMSyncTaskInfo queued = awaitTask("Sync of the resources added to the application.");
        assertEquals(CPUtils.SYNC_NEW_DEVICE, queued.getTaskType());
        assertEquals("System", queued.getUserName());
    }

    @Test
    void syncWhoseAccountListingFailsIsRecordedAsFailure() throws Exception {
        configurePMP("pmp-auth-token", false);
        // After a dns_name entry is removed from the data, the sync adds no credentials and its
        // task ends FAILURE, while the connection still counts as up.
        replaceInData("\"dns_name\": \"db-server.corp.example\", ", "");
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "failing sync");
        assertTrue(cp.getLastConnectionStatus().isConnected());
        assertTrue(ExampleResourceLoader.getAddedCredentials().isEmpty());
        assertEquals(CPUtils.FAILURE, awaitTask("failing sync").getStatus());
    }

    @Test
    void cyberArkSyncAddsThenUpdatesCredentials() throws Exception {
        configureCyberArk();
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "cyberark sync");
        awaitCredential(ExampleResourceLoader.getAddedCredentials(), 101, "admin", "Web-Admin-1");
        awaitCredential(ExampleResourceLoader.getAddedCredentials(), 101, "deploy", "Web-Deploy-1");

        replaceInData("Web-Deploy-1", "Web-Deploy-2");
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "cyberark resync");
        // Only the changed deploy password produces an update, and the unchanged admin is not sent
        // again, so the updated list holds one entry.
        awaitCredential(ExampleResourceLoader.getUpdatedCredentials(), 101, "deploy", "Web-Deploy-2");
        assertEquals(1, ExampleResourceLoader.getUpdatedCredentials().size());

        // Once admin is renamed in the data, asking getResources for admin and deploy on that
        // address returns one resource whose first account is deploy, so names not found are left
        // out.
        replaceInData("\"name\": \"admin\"", "\"name\": \"backup\"");
        HashMap<String, List<String>> wanted = new HashMap<String, List<String>>();
        wanted.put("192.0.2.10", List.of("admin", "deploy"));
        List<PAMResource> resources = CPLookupUtil.getInstance().getPasswordManager().getResources(wanted);
        assertEquals(1, resources.size());
        assertEquals("deploy", resources.get(0).getPamAccounts().get(0).getUserName());
    }

    @Test
    void getWithParametersSendsThemInTheQueryOfAGet() throws Exception {
        // A one-off HTTP server on a free port that echoes the request method and the raw query
        // string as JSON.
        HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] reply = new JSONObject().put("method", exchange.getRequestMethod()).put("query", exchange.getRequestURI().getQuery()).toString().getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        echo.start();
        try {
            // The parameters passed to get are appended to the URL's existing query after an
            // ampersand: safe=AppSafe plus limit 10 gives safe=AppSafe&limit=10, and the request
            // stays a GET.
            JSONObject reply = HTTPConnector.getInstance().get("http://localhost:" + echo.getAddress().getPort() + "/accounts?safe=AppSafe", null,
                    new JSONObject().put("limit", 10));
            assertEquals("GET", reply.getString("method"));
            assertEquals("safe=AppSafe&limit=10", reply.getString("query"));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    void lookupsReadStoredPasswordsAndAskThePasswordManagerForTheRest() throws Exception {
        configurePMP("pmp-auth-token", false);
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "lookups");
        cp.syncResourceSynchronously(102L, "admin", CPUtils.SYNC_DEVICE_UI, "lookups");
        // Both resources are synced before the data changes, so stored values can be told apart
        // from values fetched afresh.
        replaceInData("Web-Admin-1", "Web-Admin-2");
        replaceInData("Web-Operator-1", "Web-Operator-2");

        // The stored admin password comes back unchanged, while operator's lookup returns the
        // edited value from the password manager, and afterwards operator counts as used by
        // Reports.
        assertEquals("Web-Admin-1", cp.getPassword(101L, "admin", "Reports"));
        assertEquals("Web-Operator-2", cp.getPassword(101L, "operator", "Reports"));
        assertTrue(cp.isCredentialUsed(101L, "Reports", "operator"));
        assertEquals(Set.of("admin", "deploy", "operator"), Set.copyOf(cp.getUserNames(101L)));
        assertEquals("corp.example", cp.getDomainName(102L));
        assertEquals("Mail-Root-1", cp.getPassword("mail-server", "root"));
        assertEquals(List.of("root"), cp.getUserNames("mail-server"));
    }

    @Test
    void sharedAccountsAreTheAccountsMappedToModules() throws Exception {
        configurePMP("pmp-auth-token", false);
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "sharing");
        // This lookup maps deploy to Reports, in addition to the two Inventory mappings present
        // after the sync.
        cp.getPassword(101L, "deploy", "Reports");

        List<PAMResource> resources = cp.getSharedResources();
        assertEquals(1, resources.size());
        // Resource 101 appears with password manager id 1001, and lookups by moid and by that id
        // give the same mappings.
        assertEquals(1001L, resources.get(0).getId());
        Set<String> expected = Set.of("Inventory/admin", "Inventory/deploy", "Reports/deploy");
        assertEquals(expected, mappings(cp.getSharedAccountsForMO(101L)));
        assertEquals(expected, mappings(cp.getSharedAccounts(1001L)));
        assertTrue(cp.isCredentialUsed(101L, "Reports", "deploy"));
        assertFalse(cp.isCredentialUsed(101L, "Reports", "admin"));
    }

    @Test
    void removalsDeleteMappingsAccountsAndResources() throws Exception {
        configurePMP("pmp-auth-token", false);
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "removals");
        cp.syncResourceSynchronously(102L, "admin", CPUtils.SYNC_DEVICE_UI, "removals");
        cp.getPassword(101L, "deploy", "Reports");

        // Removals go from narrowest to widest: one mapping, then one module's accounts on a
        // resource, a list of resources, an account by its password manager id, and finally whole
        // resources.
        cp.deleteAccountMapping(101L, "Reports", "deploy");
        assertEquals(Set.of("Inventory/admin", "Inventory/deploy"), mappings(cp.getSharedAccountsForMO(101L)));
        cp.deleteAppAccount(101L, "Inventory");
        assertTrue(cp.getSharedAccountsForMO(101L).isEmpty());
        cp.deleteAppAccounts(List.of(102L), "Inventory");
        assertTrue(cp.getSharedAccountsForMO(102L).isEmpty());

        cp.deleteAppAccount("2001");
        assertEquals(Set.of("deploy", "operator"), Set.copyOf(cp.getUserNames(101L)));
        cp.deleteAppResource(101L);
        assertTrue(cp.getUserNames(101L).isEmpty());
        cp.deleteAppResources(List.of(102L));
        assertTrue(cp.getSharedResources().isEmpty());
    }

    @Test
    void updatedPasswordGoesToTheVaultAndTheStore() throws Exception {
        configureCyberArk();
        cp.syncResourceSynchronously(101L, "admin", CPUtils.SYNC_DEVICE_UI, "update password");
        // Sends the new password to the password manager, which the test confirms by reading the
        // first resource's second account straight from the data file.
        cp.updatePassword(101L, "deploy", "Deploy-New-1");

        JSONObject account = new JSONObject(Files.readString(data_file)).getJSONArray("resources").getJSONObject(0)
                .getJSONArray("accounts").getJSONObject(1);
        assertEquals("deploy", account.getString("name"));
        assertEquals("Deploy-New-1", account.getString("password"));
        // The Inventory lookup returns the new password as well, so the local store was updated
        // too.
        assertEquals("Deploy-New-1", cp.getPassword(101L, "deploy", "Inventory"));
    }
}
