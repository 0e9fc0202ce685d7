/*
 * Stand-in of the kd.bos host platform, not the host itself: app parameters by app, org function
 * and org, and bill-type parameter objects by form, parameter form and bill type, all in memory.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;

/**
 * Parameters exist only after putAppParameters or putBillTypeParameter stores them, and those two
 * methods have no counterpart on the platform's helper; any app, org or bill type never put reads
 * null.
 */
public class SystemParamServiceHelper {
    private static final Map<AppParam, Map<String, Object>> APP_PARAMETERS = new HashMap<>();
    private static final Map<String, DynamicObject> BILL_TYPE_PARAMETERS = new HashMap<>();

    public static Object getAppParameter(String appId, String bizOrgFunctionId, Long orgId, String key) {
        return loadAppParameterFromCache(new AppParam(appId, bizOrgFunctionId, orgId, 0L), key);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Map<String, Object> parameters = APP_PARAMETERS.get(appParam);
        return parameters == null ? null : parameters.get(key);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return APP_PARAMETERS.get(appParam);
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return BILL_TYPE_PARAMETERS.get(billTypeKey(formId, paramFormId, billTypeId));
    }

    public static void putAppParameters(String appId, String bizOrgFunctionId, Long orgId, Map<String, Object> parameters) {
        APP_PARAMETERS.put(new AppParam(appId, bizOrgFunctionId, orgId, 0L), parameters);
    }

    public static void putBillTypeParameter(String formId, String paramFormId, long billTypeId, DynamicObject parameter) {
        BILL_TYPE_PARAMETERS.put(billTypeKey(formId, paramFormId, billTypeId), parameter);
    }

    private static String billTypeKey(String formId, String paramFormId, long billTypeId) {
        return formId + "/" + paramFormId + "/" + billTypeId;
    }
}
