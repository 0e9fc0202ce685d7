/*
 * Stand-in of the kd.bos host platform, not the host itself: the form configs, by form id.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new HashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.get(formId);
    }

    public static void putFormConfig(String formId, FormConfig formConfig) {
        CONFIGS.put(formId, formConfig);
    }
}
