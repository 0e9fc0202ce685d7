/*
 * Stand-in of the kd.bos host platform, not the host itself: app ids by app number.
 */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

public class BizAppServiceHelp {
    private static final Map<String, String> APP_IDS = new HashMap<>();

    public static String getAppIdByAppNumber(String appNumber) {
        return APP_IDS.get(appNumber);
    }

    public static void putApp(String appNumber, String appId) {
        APP_IDS.put(appNumber, appId);
    }
}
