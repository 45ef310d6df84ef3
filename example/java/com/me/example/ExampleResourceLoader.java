/*
 * Serves the Inventory module's devices to the credential provider by re-reading the CSV resource
 * on every call. getResources reads everything and then filters, so it costs as much as
 * getAllResources. Credentials pushed by the provider are appended to two static lists, which last
 * for the life of the JVM and are read back through the static getters.
 */
package com.me.example;

import com.me.cp.ModuleResourceLoaderIntf;
import com.me.cp.pojo.AppResource;
import com.me.cp.pojo.Credential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * The example host's one module, "Inventory". Its devices are read from app_resources.csv on the
 * class path, one a line: moid, name, IP address, domain (may be empty) and user names separated
 * by spaces. The credentials that the provider hands it are kept and logged.
 */
public class ExampleResourceLoader implements ModuleResourceLoaderIntf
{
    private static final Logger LOGGER = Logger.getLogger(ExampleResourceLoader.class.getName());

    public static final String MODULE = "Inventory";

    /**
     * Static and synchronized, so every instance and thread appends to the same list. Iterating it
     * still needs a synchronized block on the list.
     */
    private static final List<Credential> added_credentials = Collections.synchronizedList(new ArrayList<Credential>());

    private static final List<Credential> updated_credentials = Collections.synchronizedList(new ArrayList<Credential>());

    @Override
    public List<AppResource> getAllResources(boolean include_usernames) throws IOException
    {
        List<AppResource> app_resources = new ArrayList<AppResource>();
        try (InputStream data = ExampleResourceLoader.class.getClassLoader().getResourceAsStream("app_resources.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.isBlank() || line.startsWith("#"))
                {
                    continue;
                }
                String[] fields = line.split(",", -1);
                AppResource app_resource = new AppResource(Long.valueOf(fields[0].trim()), fields[1].trim(), fields[2].trim(), "Device",
                        MODULE, fields[3].isBlank() ? null : fields[3].trim());
                if (include_usernames && !fields[4].isBlank())
                {
                    // Trimmed, then split on runs of whitespace, so " admin  root " gives admin
                    // and root.
                    app_resource.getUserNames().addAll(Arrays.asList(fields[4].trim().split("\\s+")));
                }
                app_resources.add(app_resource);
            }
        }
        return app_resources;
    }

    @Override
    public List<AppResource> getResources(List<Long> moids, boolean include_usernames) throws IOException
    {
        List<AppResource> app_resources = getAllResources(include_usernames);
        // Each device's moid is matched with Long.equals against the list. Moids that are not in
        // the file are ignored, and a moid repeated in the list still returns its device once.
        app_resources.removeIf(app_resource -> !moids.contains(app_resource.getMoid()));
        return app_resources;
    }

    @Override
    public void addPassword(Credential credential)
    {
        LOGGER.info("Credential added for device " + credential.getMoid() + " user " + credential.getUser_name());
        added_credentials.add(credential);
    }

    @Override
    public void updatePassword(Credential credential)
    {
        LOGGER.info("Credential updated for device " + credential.getMoid() + " user " + credential.getUser_name());
        updated_credentials.add(credential);
    }

    /**
     * The credentials received as added, oldest first.
     */
    public static List<Credential> getAddedCredentials()
    {
        // Returns the live list itself, not a copy, so credentials received later also show up in
        // it.
        return added_credentials;
    }

    /**
     * The credentials received as updated, oldest first.
     */
    public static List<Credential> getUpdatedCredentials()
    {
        // Returns the live list, like getAddedCredentials.
        return updated_credentials;
    }
}
