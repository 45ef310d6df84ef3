/*
 * Shared string constants, plus a helper that copies a list into an org.json JSONArray.
 */
package com.me.cp.util;

import java.util.List;

import org.json.JSONArray;

public class CPUtils
{
    public static final String INPROGRESS="INPROGRESS";
    public static final String COMPLETED="COMPLETED";
    public static final String INTERRUPTED="INTERRUPTED";
    public static final String FAILURE="FAILURE";
    public static final String ADD="ADD";
    public static final String UPDATE="UPDATE";
    public static final String DELETE="DELETE";
    public static final String SYNC_SCHEDULE="SYNC_SCHEDULE";
    public static final String SYNC_NOW_UI="SYNC_NOW_UI";
    public static final String FORCE_SYNC_PAM="FORCE_SYNC_PAM";
    public static final String SYNC_DEVICE_UI="SYNC_DEVICE_UI";
    public static final String SYNC_NEW_DEVICE="SYNC_NEW_DEVICE";
    /**
     * Takes a raw List, so elements of any type are accepted. A null list throws
     * NullPointerException when the loop starts, and an empty list gives an empty array.
     */
    public static JSONArray toJSONArray (final List stringList) {
        final JSONArray jsonArray = new JSONArray();
        for (final Object string : stringList) {
            // Appends at the end, so the array keeps the list's order.
            jsonArray.put(string);
        }
        return jsonArray;
    }

}
