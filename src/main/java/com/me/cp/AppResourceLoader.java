/*
 * Creates one loader per configured module by reflection and then queries them together. On the
 * first getInstance call the constructor reads the loader list from CPConf, instantiates each
 * named class through its no-argument constructor and files it under its module name. That map is
 * the object's only instance state and is not changed after construction. Both getAppResources
 * variants walk the map, ask every loader for its resources and return a new HashMap keyed by
 * module, while getModuleResourceLoader hands out a single loader for per-module calls.
 */
package com.me.cp;

import com.me.cp.pojo.AppResource;
import com.me.cp.pojo.ResourceLoaderInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class is going to load application specific credential stores
 */
class AppResourceLoader {

    private static Logger logger = Logger.getLogger(AppResourceLoader.class.getName());

    private static AppResourceLoader instance = null;

    /**
     * Keyed by module name; if two configured entries share a module name, the later one replaces
     * the earlier.
     */
    private Map<String, ModuleResourceLoaderIntf> module_resource_loaders =
            new HashMap<String, ModuleResourceLoaderIntf>();

    private AppResourceLoader() {
        //get the list of resource loaders and instantiate them
        List<ResourceLoaderInfo> resource_loader_list = CPConf.getInstance().getResourceLoaders();

        for (ResourceLoaderInfo resource_loader : resource_loader_list) {

            ModuleResourceLoaderIntf module_resource_loader = null;

            try {
                // The configured class must implement ModuleResourceLoaderIntf and have an
                // accessible no-argument constructor, otherwise a cast or reflection error ends
                // construction.
                module_resource_loader =
                        (ModuleResourceLoaderIntf) Class.forName(resource_loader.getClassName()).newInstance();

                module_resource_loaders.put(resource_loader.getModuleName(), module_resource_loader);

            } catch (InstantiationException e) {
                // Wrapping in RuntimeException aborts the constructor, so loaders already created
                // are discarded, instance stays null and the next getInstance call starts over.
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static AppResourceLoader getInstance() {

        if (instance == null) {
            instance = new AppResourceLoader();
        }

        return instance;
    }

    /**
     * Makes one call per loader; an exception from any loader propagates and the partly built map
     * is dropped. Example: loaders for modules A and B give a map with exactly the keys A and B.
     */
    public HashMap<String, List<AppResource>> getAppResources(boolean include_usernames) throws Exception {

        HashMap<String, List<AppResource>> app_resources_map = new HashMap<String, List<AppResource>>();

        for (String module : module_resource_loaders.keySet()) {

            ModuleResourceLoaderIntf resource_loader = module_resource_loaders.get(module);

            List<AppResource> app_resources = resource_loader.getAllResources(include_usernames);

            app_resources_map.put(module, app_resources);
        }

        return app_resources_map;
    }

    public HashMap<String, List<AppResource>> getAppResources(List<Long> moids, boolean include_usernames)
            throws Exception {

        HashMap<String, List<AppResource>> app_resources_map = new HashMap<String, List<AppResource>>();

        for (String module : module_resource_loaders.keySet()) {

            ModuleResourceLoaderIntf resource_loader = module_resource_loaders.get(module);

            // The same moid list is passed unchanged to every loader.
            List<AppResource> app_resources = resource_loader.getResources(moids, include_usernames);

            app_resources_map.put(module, app_resources);
        }

        return app_resources_map;
    }

    public ModuleResourceLoaderIntf getModuleResourceLoader(String module) {

        // Returns null for a module that has no configured loader.
        return module_resource_loaders.get(module);
    }
}
