/*
 * Stand-in of the kd.bos host platform, not the host itself: the apps, by the app number that a
 * form's config names.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new HashMap<>();

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.get(appNumber);
    }

    public static void putAppInfo(String appNumber, AppInfo appInfo) {
        APPS.put(appNumber, appInfo);
    }
}
