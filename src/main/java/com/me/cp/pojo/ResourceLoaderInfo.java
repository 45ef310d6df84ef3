package com.me.cp.pojo;

/**
 * A module of the host application and the class that loads its resources.
 */
public class ResourceLoaderInfo
{
    /**
     * Both values are set only by the constructor. Either may be null.
     */
    private String module_name = null;
    private String class_name = null;

    public ResourceLoaderInfo(final String module_name, final String class_name){
        this.module_name = module_name;
        this.class_name = class_name;
    }

    public String getModuleName() {
        return module_name;
    }

    public String getClassName() {
        return class_name;
    }
}
