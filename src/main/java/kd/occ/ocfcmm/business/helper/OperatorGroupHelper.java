/*
 * Looks up operator group ids from base data. One lookup works by user: the group id of each
 * bd_operator row that matches the operator and group type. One works by organization: the primary
 * keys of bd_operatorgroup rows allowed for the organization under base data control and matching
 * the type. One works by user and organization together. The combined lookup runs the organization
 * lookup first and turns its ids into an "in" condition on the user query. getValidOperatorGroup
 * intersects two id lists in memory. All lookups go through loadFromCache, and the organization
 * lookup first clears a base data control cache entry.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

public class OperatorGroupHelper {
    //基础数据的字段
    private static final String OPERATORID = "operatorid";
    /**
     * Field on bd_operator rows that holds the group id. Both user lookups read it with getLong,
     * and the combined lookup also filters on it.
     */
    private static final String OPERATORGRPID = "operatorgrpid";

    /**
     * 获取有效的业务组(两个业务组的交集)
     *
     * @param opGrpList --业务组1
     * @param arList    --业务组2
     * @return 有效的业务组
     */
    public static ArrayList<Long> getValidOperatorGroup(ArrayList<Long> opGrpList, ArrayList<Long> arList) {
        ArrayList<Long> validList = new ArrayList<>();

        // If FcmmCommonUtils.isNull reports either list, the empty result is returned at once.
        if (FcmmCommonUtils.isNull(opGrpList)) {
            return validList;
        }

        if (FcmmCommonUtils.isNull(arList)) {
            return validList;
        }

        // Keeps the order and duplicates of opGrpList. For example, [5, 7, 7, 9] with [7, 9] gives
        // [7, 7, 9]. Each contains call scans arList, so the cost grows with the product of both
        // sizes.
        for (Long opGrp : opGrpList) {
            if (arList.contains(opGrp)) {
                validList.add(opGrp);
            }
        }
        return validList;

    }

    /**
     * 根据员工获取业务组
     *
     * @param userID  --用户内码
     * @param grpType --业务组类型
     * @return 业务组列表
     */
    public static ArrayList<Long> getOperatorGroupByUser(long userID, String grpType) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();

        /** 过滤条件设置 */
        QFilter qFilter1 = new QFilter(OPERATORID, "=", userID);
        // bd_operator is filtered on "opergrptype", while the organization lookup filters
        // bd_operatorgroup on "operatorgrouptype".
        QFilter qFilter2 = new QFilter("opergrptype", "=", grpType);

        /** 查询 */
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{
                qFilter1, qFilter2});

        // Each loaded row adds its group id, so several rows pointing to the same group add that
        // id more than once.
        if (!FcmmCommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add(list.get(i).getLong(OPERATORGRPID));
            }
        }


        return operatorGroupList;
    }

    /**
     * 根据组织获取业务组
     *
     * @param orgID   --组织内码
     * @param grpType --业务组类型
     * @return 业务组列表
     */
    public static ArrayList<Long> getOperatorGroupByOrg(long orgID, String grpType) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();

        /** 过滤条件设置 */
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgID);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", grpType);

        /** 查询 */
        // BD_OperatorGroup
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        // Clears the control cache entry keyed by "bd_operatorgroup" plus the organization id,
        // under the current filter type, before the load below.
        BaseDataCtrlCacheMrg.clearCache(type, "bd_operatorgroup" + orgID);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{
                qFilter1, qFilter2});
        if (!FcmmCommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
            for (int i = 0; i < list.size(); i++) {
                // The primary key of a group row is the group id. The cast requires it to be a
                // Long.
                operatorGroupList.add((Long) list.get(i).getPkValue());
            }
        }
        return operatorGroupList;
    }

    /**
     * 根据员工与组织获取业务组(两个业务组的交集)
     *
     * @param orgId   --组织内码
     * @param userID  --用户内码
     * @param grpType --业务组类型
     * @return 业务组列表
     */
    public static ArrayList<Long> getOperatorGroupByUser(long orgId, long userID, String grpType) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();

        /** 过滤条件设置 */
        QFilter qFilter1 = new QFilter(OPERATORID, "=", userID);
        QFilter qFilter2 = new QFilter("opergrptype", "=", grpType);
        // The organization's groups become an "in" list, so only the user's groups that the
        // organization may use come back. This is an intersection done in the query instead of
        // through getValidOperatorGroup.
        QFilter qFilter3 = new QFilter(OPERATORGRPID, "in", getOperatorGroupByOrg(orgId, grpType));

        /** 查询 */
        // BD_Operator
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{
                qFilter1, qFilter2, qFilter3});

        if (!FcmmCommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add(list.get(i).getLong(OPERATORGRPID));
            }
        }
        return operatorGroupList;
    }

}
