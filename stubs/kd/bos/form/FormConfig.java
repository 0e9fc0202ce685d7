/*
 * Stand-in of the kd.bos host platform, not the host itself: a form's app, named by the app number
 * that AppMetadataCache and BizAppServiceHelp look up.
 */
package kd.bos.form;

public class FormConfig {
    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
