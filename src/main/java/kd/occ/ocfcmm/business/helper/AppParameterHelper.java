/*
 * Reads application parameters from the system parameter service, keyed by an app, an org function
 * and an org id. getAppParameterByFormId resolves a form's app and org function and then goes
 * through getAppParameterByAppNumber. getConmAppParameter loads the whole parameter map for one
 * fixed app id. getContStatus turns three of those flags into the starting review, sign and filing
 * statuses.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;
import kd.occ.ocfcmm.common.enums.FilingStatusEnum;

/**
 * 从单据ID获取BOS参数
 *
 */
public class AppParameterHelper {
	
	  /**
	   * 通过单据FormId获取BOS参数
	   * @param formId 单据FormId
	   * @param orgId 组织ID
	   * @param parameterKey 参数key
	   * @return BOS参数
	   */
	  public static Object getAppParameterByFormId(String formId, Long orgId, String parameterKey)
	  {
	    FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
	    // A form with no config or no app id gives null before any service is called.
	    if ((formConfig == null) || (formConfig.getAppId() == null)) {
	      return null;
	    }
	    String bizOrgFuncId = BizAppHelper.getBizAppOrgFuncByFormId(formId);
	    // A form with no org function is looked up with an empty function id rather than null.
	    if (bizOrgFuncId == null) {
	      bizOrgFuncId = "";
	    }     
	    // The form's app id is handed over as an app number, and getAppParameterByAppNumber
	    // converts it to an app id.
	    return AppParameterHelper.getAppParameterByAppNumber(formConfig.getAppId(), bizOrgFuncId, orgId, parameterKey);
	  }
	  /**
	   * 通过应用编码获取BOS参数
	   * @param appNumber 应用编码
	   * @param bizOrgFunctionId 组织视图ID
	   * @param orgId 关联组织ID
	   * @param parameterKey 参数key
	   * @return 
	   */
	  public static Object getAppParameterByAppNumber(String appNumber, String bizOrgFunctionId, Long orgId, String parameterKey)
	  {
	    String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
	    return SystemParamServiceHelper.getAppParameter(appId, bizOrgFunctionId, orgId, parameterKey);
	  }
	  /**
	   * 获取BOS参数
	   * @param appId 应用id
	   * @param bizOrgFunctionId 业务组织视图 
	   * @param orgId 关联组织ID
	   * @param parameterKey 参数key
	   * @return
	   */
	  public static Object getAppParameter(String appId, String bizOrgFunctionId, Long orgId, String parameterKey)
	  {
	    // The fourth AppParam argument is 0L here and in getConmAppParameter. The value is read
	    // through the parameter cache.
	    AppParam appParam = new AppParam(appId, bizOrgFunctionId, orgId, 0L);
	    return SystemParamServiceHelper.loadAppParameterFromCache(appParam, parameterKey);
	  }	  
	  /**
	   * 获取OCFCMM参数
	   * @param bizOrgFunctionId
	   * @param orgId
	   * @return
	   */
	  public static Map<String, Object> getConmAppParameter(String bizOrgFunctionId, Long orgId) {
	      // This loads the whole parameter map for the app rather than a single key.
	      AppParam appParam = new AppParam("160O537NL6JE", bizOrgFunctionId, orgId, 0L);
	      return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	      
	  }
	  
  /**
   * 根据应用参数获取审核、签约、归档的初始状态
   * @param purContractEntityType
   * @param orgID
   * @return
   */
  public static Map<String, Object> getContStatus(MainEntityType purContractEntityType, Long orgID) {
      // The org function comes from the entity's "org" property, which is cast to OrgProp.
      String bizOrgFunctionId = ((OrgProp)purContractEntityType.getProperty("org")).getOrgFunc();
      Map<String, Object> sysParam = getConmAppParameter(bizOrgFunctionId, orgID);
      Map<String, Object> statusMap = new HashMap<String, Object>();
      // Null or empty parameters give an empty map, so no status keys are set.
      if (!(sysParam != null && !sysParam.isEmpty())) {
          return statusMap;
      }
      Boolean activereview = (Boolean)sysParam.get("activereview");
      // A true activereview sets reviewstatus to UNREVIEW and a false one to INACTIVE. The sign
      // and filing flags follow the same rule with their own enums.
      String reviewstatus = activereview ? BizReviewStatusEnum.UNREVIEW.getValue() : BizReviewStatusEnum.INACTIVE.getValue();
      statusMap.put("reviewstatus", reviewstatus);
      Boolean activesign = (Boolean)sysParam.get("activesign");
      String signstatus = activesign ? BizSignStatusEnum.UNSIGN.getValue() : BizSignStatusEnum.INACTIVE.getValue();
      statusMap.put("signstatus", signstatus);
      Boolean activearchive = (Boolean)sysParam.get("activearchive");
      String filingstatus = activearchive ? FilingStatusEnum.UNFILED.getValue() : FilingStatusEnum.INACTIVE.getValue();
      statusMap.put("filingstatus", filingstatus);
      return statusMap;
  }
}
