/*
 * Resolves the business application that owns a form: the form id gives a FormConfig, its app id
 * gives an AppInfo from the metadata cache, and that app gives its org function. Each step returns
 * null when the lookup before it finds nothing.
 */
package kd.occ.ocfcmm.business.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/**
 * 业务应用相关帮助类
 */
public class BizAppHelper {

    /**
     * 根据formId获取所属的业务应用
     */
    public static AppInfo getBizAppByFormId(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (formConfig == null || formConfig.getAppId() == null) {
            return null;
        }
        return AppMetadataCache.getAppInfo(formConfig.getAppId());
    }

    public static String getBizAppOrgFuncByFormId(String formId){
        AppInfo appInfo = getBizAppByFormId(formId);
        if(appInfo == null){
            return null;
        }
        return appInfo.getOrgFunc();
    }

}
