/*
 * Stand-in of the kd.bos host platform, not the host itself: form metadata in memory. A form and
 * its entity share one id, which here is their number.
 */
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new HashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        return FORMS.containsKey(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return FORMS.get(id);
    }

    public static void putForm(String number, FormMetadata form) {
        FORMS.put(number, form);
    }
}
