/*
 * Loaded by the first getInstance call and kept for the process, so later edits to the file are
 * not seen. Every lookup answers from the loaded Properties, with values trimmed.
 */
package com.me.cp;

import com.me.cp.pojo.ResourceLoaderInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Reads the host application's configuration, the properties file cp_conf.properties on the
 * class path: "pam_helper" names the class of the host's PAMHelper, and each
 * "resource_loader.&lt;module&gt;" the class that loads that module's resources.
 */
class CPConf {

    private static Logger logger = Logger.getLogger(CPConf.class.getName());

    private static final String CONF_FILE = "cp_conf.properties";

    private static final String RESOURCE_LOADER_PREFIX = "resource_loader.";

    private static CPConf instance = null;

    private Properties properties = new Properties();

    /**
     * A missing or unreadable file throws IllegalStateException out of getInstance and leaves
     * instance null, so the next call tries to load again.
     */
    private CPConf() {
        try (InputStream conf_stream = CPConf.class.getClassLoader().getResourceAsStream(CONF_FILE)) {
            if (conf_stream == null) {
                throw new IllegalStateException(CONF_FILE + " is not found on the class path");
            }
            properties.load(conf_stream);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + CONF_FILE, e);
        }
        logger.info("Credential provider configuration is read from " + CONF_FILE);
    }

    public static synchronized CPConf getInstance() {
        if (instance == null) {
            instance = new CPConf();
        }
        return instance;
    }

    public List<ResourceLoaderInfo> getResourceLoaders() {
        List<ResourceLoaderInfo> resource_loaders = new ArrayList<ResourceLoaderInfo>();
        // Properties is hash based, so the loaders come back in no particular order, not in file
        // order.
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(RESOURCE_LOADER_PREFIX)) {
                // The module is the text after the prefix:
                // resource_loader.Inventory=com.me.example.ExampleResourceLoader gives module
                // Inventory.
                resource_loaders.add(new ResourceLoaderInfo(key.substring(RESOURCE_LOADER_PREFIX.length()), properties.getProperty(key).trim()));
            }
        }
        return resource_loaders;
    }

    public String getPAMHelperClassName() {
        // With no pam_helper entry, getProperty gives null and trim throws NullPointerException.
        return properties.getProperty("pam_helper").trim();
    }
}
