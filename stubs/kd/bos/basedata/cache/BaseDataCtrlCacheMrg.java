/*
 * Stand-in of the kd.bos host platform, not the host itself: the stand-in's base data filters are
 * not cached, so there is nothing to clear.
 */
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {
    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
    }
}
