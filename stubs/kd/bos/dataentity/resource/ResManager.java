/*
 * Stand-in of the kd.bos host platform, not the host itself: it holds one language, so a text
 * is answered as given.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
