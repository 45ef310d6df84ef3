/*
 * Exercises the provider's calls that work without a reachable password manager: app token
 * generation and validation, storing, masking and updating settings, deleting along with stored
 * resources, computing schedules and marking unfinished sync tasks. Each test starts from the
 * shared singleton with any stored settings deleted. The static helpers pmpSettings and detail
 * build settings and are reused by CPServletTest and PasswordManagerJobsTest.
 */
package com.me.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncTaskInfo;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host's calls that need no password manager, through CredentialProvider.getInstance().
 */
class CredentialProviderTest {

    private CredentialProvider cp;

    @BeforeEach
    void unconfigure() throws Exception {
        // The singleton's settings persist across tests, so they are deleted first, and the check
        // matters because deleting when none are stored throws PAMAPIException.
        cp = CredentialProvider.getInstance();
        if (cp.isPAMConfigured()) {
            cp.deletePAMSettings(false);
        }
    }

    /**
     * Builds settings with id -1 for the https localhost server on the given port, enabled.
     * auth_token is marked secured, so it reads back masked, while app_server_name is not.
     */
    static CPSettings pmpSettings(int port, String auth_token) {
        CPSettings settings = new CPSettings(-1L, "https", "localhost", port, "PMP", true);
        settings.addAdditionalDetails(detail("auth_token", auth_token, true));
        settings.addAdditionalDetails(detail("app_server_name", "example-host", false));
        return settings;
    }

    /**
     * Builds one additional-detail entry as a raw HashMap with key, value and is_secured entries,
     * the shape addAdditionalDetails takes.
     */
    static HashMap detail(String key, String value, boolean is_secured) {
        HashMap detail = new HashMap();
        detail.put("key", key);
        detail.put("value", value);
        detail.put("is_secured", is_secured);
        return detail;
    }

    @Test
    void appTokenIsGeneratedAndValidated() throws Exception {
        GenTokenResponse first = cp.regenerateToken();
        // With no settings configured, regenerateToken reports tokenUpdated as false with an empty
        // status message.
        assertFalse(first.isTokenUpdated());
        assertEquals("", first.getStatusMsg());
        assertTrue(cp.isTokenGenerated());
        assertTrue(cp.validatePAMAuthToken(first.getAppToken()));
        assertFalse(cp.validatePAMAuthToken(first.getAppToken() + "x"));

        GenTokenResponse second = cp.regenerateToken();
        // Regenerating replaces the stored token, so the first token stops validating.
        assertFalse(cp.validatePAMAuthToken(first.getAppToken()));
        assertTrue(cp.validatePAMAuthToken(second.getAppToken()));
        assertEquals(second.getAppToken(), CPLookupUtil.getInstance().getDBHandler().getPAMAuthToken());
    }

    @Test
    void settingsAreMaskedAndAMaskedValueKeepsTheSecret() throws Exception {
        // Reading settings before any are configured throws instead of returning null.
        assertThrows(PAMAPIException.class, () -> cp.getPAMSettings());
        cp.configurePAMSettings(pmpSettings(9443, "token-1"), false);
        assertTrue(cp.isPAMConfigured());
        assertTrue(cp.isPAMEnabled());
        assertFalse(cp.getProxyProps().isProxy_enabled());

        CPSettings shown = cp.getPAMSettings();
        // Secured values come back as not_to_display, and unsecured ones come back as stored.
        assertEquals("not_to_display", shown.getAdditionalDetails().get("auth_token"));
        assertEquals("example-host", shown.getAdditionalDetails().get("app_server_name"));
        assertTrue(shown.getCpSchedule().isEnabled());

        // Reuses the masked detail list from getPAMSettings, and the stored token-1 survives
        // because a not_to_display value keeps the existing secret.
        CPSettings update = new CPSettings(shown.getId(), "https", "localhost", 9444, "PMP", true);
        update.setAdditionalDetailsList(shown.getAdditionalDetailsList());
        cp.updatePAMSettings(update);
        CPSettings stored = CPLookupUtil.getInstance().getDBHandler().getCPSettings(true);
        assertEquals(9444, stored.getServerPort());
        assertEquals("token-1", stored.getAdditionalDetails().get("auth_token"));

        // A real value in place of the mask replaces the stored secret.
        cp.updatePAMSettings(pmpSettings(9444, "token-2"));
        assertEquals("token-2", CPLookupUtil.getInstance().getDBHandler().getCPSettings(true).getAdditionalDetails().get("auth_token"));

        cp.updatePAMStatus(false);
        assertFalse(cp.isPAMEnabled());
        assertFalse(cp.getSchedule().isEnabled());
        // Updates are refused while the provider is disabled, and re-enabling it turns the
        // schedule back on too.
        PAMAPIException refused = assertThrows(PAMAPIException.class, () -> cp.updatePAMSettings(update));
        assertEquals("Password Manager is not enabled.", refused.getMessage());
        cp.updatePAMStatus(true);
        assertTrue(cp.isPAMEnabled());
        assertTrue(cp.getSchedule().isEnabled());
    }

    @Test
    void settingsWithoutDetailsAreConfiguredAndCanBeDisabled() throws Exception {
        cp.configurePAMSettings(new CPSettings(-1L, "https", "localhost", 9443, "PMP", true), false);
        assertTrue(cp.isPAMConfigured());
        cp.updatePAMStatus(false);
        assertFalse(cp.isPAMEnabled());
    }

    @Test
    void deletingSettingsDeletesStoredResources() throws Exception {
        cp.configurePAMSettings(pmpSettings(9443, "token-1"), false);
        CPDBHandler db = CPLookupUtil.getInstance().getDBHandler();
        // Adds resource 101 straight to the store with one account whose password is null, so the
        // deletion has a resource and an account to remove.
        PAMResource resource = new PAMResource(0, "web-server", "", "Linux", 1);
        resource.addPamAccount(new PAMAccount(-1L, "acc-1", "admin", null));
        resource.setMoid(101L);
        db.addNewPAMResource(resource);
        assertNull(db.getPAMAccount(101L, "admin").getPassword());

        cp.deletePAMSettings(false);
        assertFalse(cp.isPAMConfigured());
        assertNull(db.getPAMResource(101L));
        assertNull(db.getPAMAccount("acc-1"));
        assertFalse(db.getSchedule().isEnabled());
        // A second delete throws because nothing is configured any more.
        assertThrows(PAMAPIException.class, () -> cp.deletePAMSettings(false));
    }

    @Test
    void scheduleRunsNextOnItsDayAndTime() throws Exception {
        cp.configurePAMSettings(pmpSettings(9443, "token-1"), false);
        CPSchedule schedule = cp.getSchedule();
        // Sets weekly runs on Wednesday at 14:05, and updateSchedule then computes the next run
        // time.
        schedule.setRepeatFrequency("weekly");
        schedule.setDayOfWeek(Calendar.WEDNESDAY);
        schedule.setTimeInHrs(14L);
        schedule.setTimeInMins(5L);
        cp.updateSchedule(schedule);

        CPSchedule weekly = cp.getSchedule();
        assertEquals("weekly", weekly.getRepeatFrequency());
        assertEquals(Calendar.WEDNESDAY, weekly.getDayOfWeek());
        assertEquals(14L, weekly.getTimeInHrs());
        assertEquals(5L, weekly.getTimeInMins());
        Calendar next_run = Calendar.getInstance();
        next_run.setTime(weekly.getScheduleTime());
        assertEquals(Calendar.WEDNESDAY, next_run.get(Calendar.DAY_OF_WEEK));
        assertEquals(14, next_run.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, next_run.get(Calendar.MINUTE));
        // Dividing by 86400000, the milliseconds in a day, truncates to whole days until the next
        // run, so 3.5 days gives 3. A weekly run must fall 0 to 6 days ahead.
        long days_ahead = (next_run.getTimeInMillis() - System.currentTimeMillis()) / 86400000L;
        assertTrue(days_ahead >= 0 && days_ahead < 7);

        weekly.setRepeatFrequency("monthly");
        weekly.setDayOfMonth(12);
        cp.updateSchedule(weekly);
        CPSchedule monthly = cp.getSchedule();
        assertEquals(12, monthly.getDayOfMonth());
        // Switching to monthly clears the day of week and moves the next run to the 12th.
        assertNull(monthly.getDayOfWeek());
        next_run.setTime(monthly.getScheduleTime());
        assertEquals(12, next_run.get(Calendar.DAY_OF_MONTH));

        cp.disableSchedule();
        assertFalse(cp.getSchedule().isEnabled());
        // Disabling clears the next run time as well as the enabled flag.
        assertNull(cp.getSchedule().getScheduleTime());
    }

    @Test
    void unfinishedSyncTasksBecomeInterrupted() throws Exception {
        cp.configurePAMSettings(pmpSettings(9443, "token-1"), false);
        // A task added straight to the store and never finished is marked INTERRUPTED by
        // updateInterrupedTasks, and it is found again by the id returned here.
        Long task_id = CPLookupUtil.getInstance().getDBHandler().addPAMSyncTask("SYNC_NOW_UI", "admin", "left running");
        cp.updateInterrupedTasks();
        PAMSyncTaskInfo task = cp.getSyncTasks().stream().filter(info -> info.getTaskId().equals(task_id)).findFirst().get();
        assertEquals("INTERRUPTED", task.getStatus());
    }
}
