/*
 * A lazily created singleton that owns one store, one Persistence and one Scheduler for the
 * process, all made with the singleton, and hands the same objects to every caller. The PAMHelper
 * is made on first request from the class named by CPConf. getPasswordManager instead builds a new
 * manager from the stored settings on each call, so changed settings apply from the next call. The
 * two static close helpers never throw.
 */
package com.me.cp;

import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;
import com.me.cp.pojo.CPSettings;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the provider's shared services: its store, the password manager that the stored
 * settings name, the host's PAMHelper, and the persistence and scheduler services.
 */
class CPLookupUtil {

    private static Logger logger = Logger.getLogger(CPLookupUtil.class.getName());

    private static CPLookupUtil instance = null;

    private CPDBHandler cp_db_handler = new CPMickeyDBHandler();

    private Persistence persistence = new Persistence();

    private Scheduler scheduler = new Scheduler();

    private PAMHelper pam_helper = null;

    private CPLookupUtil() {
    }

    public static synchronized CPLookupUtil getInstance() {
        if (instance == null) {
            instance = new CPLookupUtil();
        }
        return instance;
    }

    public CPDBHandler getDBHandler() {
        return cp_db_handler;
    }

    /**
     * A new password manager for the stored settings: PMP and PAM360 (the same REST API) or
     * CYBERARK, the service name compared without case. Null while nothing is configured.
     */
    public PasswordManager getPasswordManager() throws Exception {
        CPSettings cp_settings = cp_db_handler.getCPSettings(true);
        if (cp_settings == null || cp_settings.getServiceName() == null) {
            return null;
        }
        String service_name = cp_settings.getServiceName();
        if (service_name.equalsIgnoreCase("PMP") || service_name.equalsIgnoreCase("PAM360")) {
            // A new object on each call; nothing is cached here.
            return new PMPPasswordManager(cp_settings);
        } else if (service_name.equalsIgnoreCase("CYBERARK")) {
            return new CyberArkPasswordManager(cp_settings);
        }
        // Any other name is logged and handled like no configuration, by returning null.
        logger.severe("Unknown password manager service : " + service_name);
        return null;
    }

    public synchronized PAMHelper getPAMHelper() throws Exception {
        if (pam_helper == null) {
            // Synchronized, so only one instance is made. The class needs a no-argument
            // constructor that reflection can call. Any failure propagates and leaves pam_helper
            // null, so the next call tries again.
            pam_helper = (PAMHelper) Class.forName(CPConf.getInstance().getPAMHelperClassName()).getDeclaredConstructor().newInstance();
        }
        return pam_helper;
    }

    public Persistence getPersistence() {
        return persistence;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Null is ignored, and a close failure is logged rather than thrown; closeConnection does the
     * same.
     */
    public static void closeDataSet(DataSet ds) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while closing the data set : ", e);
        }
    }

    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while closing the connection : ", e);
        }
    }
}
