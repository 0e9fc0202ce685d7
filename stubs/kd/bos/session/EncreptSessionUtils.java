/*
 * Stand-in of the kd.bos host platform, not the host itself: there is no session to put into the
 * url, so the url is answered as it is.
 */
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
