/*
 * Stand-in of the kd.bos host platform, not the host itself: a business app's org function.
 */
package kd.bos.entity;

public class AppInfo {
    private final String orgFunc;

    public AppInfo(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
