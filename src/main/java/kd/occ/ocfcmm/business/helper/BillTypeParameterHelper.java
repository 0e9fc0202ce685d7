/*
 * Reads bill-type parameter objects through SystemParamServiceHelper, keyed by the entity name,
 * the parameter form id and a bill-type id. The MainEntityType overloads take the parameter form
 * id from the entity, which only a BillEntityType supplies, so any other entity type yields null.
 */
package kd.occ.ocfcmm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

public class BillTypeParameterHelper {
    /**
     *  获取单据参数
     * @param entity  实体
     * @param billTypeId  单据类型
     */
    public static DynamicObject getBillTypeParameter(MainEntityType entity,long billTypeId){
        DynamicObject billTypeParam = null;
        if(entity instanceof BillEntityType){
            String paramFormId = ((BillEntityType) entity).getBillTypePara();
            billTypeParam = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(entity.getName(), paramFormId, billTypeId);
        }
        return billTypeParam;
    }


    /**
     *  获取单据参数
     * @param formId   实体标识
     * @param paramFormId   单据参数表单标识
     * @param billTypeId   单据类型
     */
    public static DynamicObject getBillTypeParameter(String formId,String paramFormId,long billTypeId){
        // The caller supplies the parameter form id directly, so no entity type check applies
        // here.
        return (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
    }


    /**
     *  获取单据参数字段的值
     * @param entity   实体
     * @param billTypeId  单据类型
     * @param propertyName  字段名称
     */
    public static Object getBillTypeParameterValue(MainEntityType entity,long billTypeId,String propertyName){
        // Returns the named property of the parameter object. It returns null when the entity is
        // not a bill entity, or when FcmmCommonUtils.isNull reports the parameter object or the
        // value as null.
        if(entity instanceof BillEntityType){
            String paramFormId = ((BillEntityType) entity).getBillTypePara();
            DynamicObject billTypeParam = getBillTypeParameter(entity.getName(), paramFormId, billTypeId);
            if(!FcmmCommonUtils.isNull(billTypeParam) && !FcmmCommonUtils.isNull(billTypeParam.get(propertyName))){
                return billTypeParam.get(propertyName);
            }
        }
        return null;
    }

}
