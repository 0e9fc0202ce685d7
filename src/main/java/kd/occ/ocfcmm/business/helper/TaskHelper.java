/*
 * Helpers for scheduled tasks that run bill operations in bulk and notify bill creators.
 * executeOpIgnoreTip runs an operation with a fixed set of option variables. execOpAndSendErrorMsg
 * calls it and, on an exception or a partial failure, passes the failed bills to sendSysMsg.
 * sendSysMsg groups bill numbers by creator through getUserBillInfo and sends one message-center
 * notice per creator. getValidQFilter and getUnValidQFilter build conditions for audited bills
 * that are not yet, or already, effective. selectFields lists fields those queries load, including
 * the creator needed for notices. filterBillBySysParm keeps bills whose organization's app
 * parameter equals a given value.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.changemodel.BizValidStatusEnum;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;

/**
 * 调度任务工具类
 *
 */
public class TaskHelper {

    private static Log log = LogFactory.getLog(TaskHelper.class);

    /**
     * 执行操作，转发失败系统消息通知单据创建的操作人
     *
     * @param entityName --操作实体
     * @param opKey      --操作
     * @param bills      --单据数组
     */
    public static void execOpAndSendErrorMsg(String entityName, String opKey, List<DynamicObject> bills) {
        // A null or empty list returns without running the operation or sending anything.
        if (bills == null || bills.size() == 0) {
            return;
        }
        OperationResult res = null;
        try {
            res = executeOpIgnoreTip(opKey, entityName,
                    bills.toArray(new DynamicObject[bills.size()]));
        }catch (Exception e){
            log.error("执行操作异常" + e.getMessage());
            sendSysMsg(bills,
                    ResManager.loadKDString("自动任务失败：执行操作 ", "TaskHelper_0",
                            "occ-ocfcmm-business") + opKey + ", " + e.getMessage(),
                    false);
        }
        // Only bills whose primary key is missing from the success ids are reported. For example,
        // bills A, B and C with success ids [A] notify the creators of B and C.
        if (res != null && !res.isSuccess()) {
            List<Object> sucessPKIds = res.getSuccessPkIds();
            List<DynamicObject> errorBills =
                    bills.stream().filter(dym -> !sucessPKIds.contains(dym.getPkValue())).collect(Collectors.toList());
            sendSysMsg(errorBills,
                    ResManager.loadKDString("自动任务失败：执行操作 ", "TaskHelper_0",
                            "occ-ocfcmm-business") + opKey + ", " + res.getMessage(),
                    false);
        }
    }

    /**
     * 获取签约有效单据的查询条件
     */
    public static List<QFilter> getValidQFilter() {
        // 单据状态：已审核；
        QFilter qfilter1 = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        // 生效状态：未生效；
        QFilter qfilter2 = new QFilter("validstatus", "=", BizValidStatusEnum.UNVALID.getValue());
        // 签约状态：已签约；* 不签约的跳过当前条件
        QFilter qfilter4 = new QFilter("signstatus", "=", BizSignStatusEnum.SIGN.getValue());
        // The or joins only inside this condition, so bills with sign status INACTIVE also match.
        // Each of the four conditions is a separate list element.
        qfilter4.or(new QFilter("signstatus", "=", BizSignStatusEnum.INACTIVE.getValue()));
        // 审核状态：审核通过；* 不审核的跳过当前条件
        QFilter qfilter5 = new QFilter("reviewstatus", "=", BizReviewStatusEnum.PASS.getValue());
        qfilter5.or(new QFilter("reviewstatus", "=", BizReviewStatusEnum.INACTIVE.getValue()));

        // Wrapping in a new ArrayList lets callers add conditions, which the fixed-size
        // Arrays.asList list would reject.
        return new ArrayList<>(Arrays.asList(qfilter1, qfilter2, qfilter4, qfilter5));
    }

    /**
     * 获取签约失效单据的查询条件
     */
    public static List<QFilter> getUnValidQFilter() {
        // 单据状态：已审核；
        QFilter qfilter1 = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        // 生效状态：已生效；
        QFilter qfilter2 = new QFilter("validstatus", "=", BizValidStatusEnum.VALID.getValue());
        // 签约状态：已签约；* 不签约的跳过当前条件
        QFilter qfilter4 = new QFilter("signstatus", "=", BizSignStatusEnum.SIGN.getValue());
        qfilter4.or(new QFilter("signstatus", "=", BizSignStatusEnum.INACTIVE.getValue()));
        // 审核状态：审核通过；* 不审核的跳过当前条件
        QFilter qfilter5 = new QFilter("reviewstatus", "=", BizReviewStatusEnum.PASS.getValue());
        qfilter5.or(new QFilter("reviewstatus", "=", BizReviewStatusEnum.INACTIVE.getValue()));

        // Differs from getValidQFilter only in requiring validstatus VALID instead of UNVALID.
        return new ArrayList<>(Arrays.asList(qfilter1, qfilter2, qfilter4, qfilter5));
    }

    /**
     * 执行操作忽略前端提示
     *
     * @param opKey      --操作
     * @param entityName --操作实体
     * @param validBills --操作单据
     */
    public static OperationResult executeOpIgnoreTip(String opKey,
                                                     String entityName, DynamicObject[] validBills) {

        // Returns null for a null or empty array instead of calling the service, so callers must
        // check for null.
        if (validBills != null && validBills.length != 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("isshowmessage", "false");
            option.setVariableValue("ignoreinteraction", "true");
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("WF", String.valueOf(false));
            return OperationServiceHelper.executeOperate(opKey, entityName, validBills, option);
        }
        return null;
    }

    /**
     * 执行操作忽略前端提示
     *
     * @param opKey      --操作
     * @param entityName --操作实体
     * @param ids        --操作单据内码
     */
    public static OperationResult executeOpIgnoreTip(String opKey,
                                                     String entityName, Object[] ids) {

        // Sets the same option variables as the array overload. Keep the two overloads in step so
        // both paths behave alike.
        if (ids != null && ids.length != 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("isshowmessage", "false");
            option.setVariableValue("ignoreinteraction", "true");
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("WF", String.valueOf(false));
            return OperationServiceHelper.executeOperate(opKey, entityName, ids, option);
        }
        return null;
    }

    /**
     * 发送系统消息
     *
     * @param bills   --操作单据
     * @param message --消息
     * @param isSuccess --是否成功状态的消息
     */
    public static void sendSysMsg(List<DynamicObject> bills, String message, boolean isSuccess) {
        if (bills == null || bills.size() == 0) {
            return;
        }
        String sucStr = isSuccess ?
                ResManager.loadKDString("任务成功", "TaskHelper_1", "occ-ocfcmm-business") :
                ResManager.loadKDString("任务失败", "TaskHelper_2", "occ-ocfcmm-business");
        MessageInfo msgInfo = new MessageInfo();
        //消息通道类型，必须
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // The title and entity number come from the first bill, so the list should hold bills of
        // one entity type. Otherwise all of them are labeled as the first one's type.
        LocaleString title = bills.get(0).getDataEntityType().getDisplayName();
        msgInfo.setEntityNumber(bills.get(0).getDataEntityType().getName());

        // msgInfo is reused. Its user ids, title and content are overwritten before each send. The
        // content is the list's toString followed by the message, for example "[SO-001, SO-002]
        // text".
        Map<Long, List<String>> map = getUserBillInfo(bills);
        // 发送消息
        for (Map.Entry<Long, List<String>> e : map.entrySet()) {
            //接收消息的身份，userId先收就行
            msgInfo.setUserIds(Collections.singletonList(e.getKey()));

            //消息标题
            msgInfo.setTitle(title.getLocaleValue() + sucStr);

            //消息内容
            msgInfo.setContent(e.getValue() + " " + message);

            //发送消息
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }


    /**
     * 根据系统参数过滤单据
     */
    public static List<DynamicObject> filterBillBySysParm(List<DynamicObject> allBills, String sysParmKey,
                                                          Object sysParmValue) {
        // Returns the very list passed in, including null, when there is nothing to filter or no
        // value to compare.
        if (allBills == null || allBills.size() == 0 || sysParmValue == null) {
            return allBills;
        }
        Map<Long, Object> map = new HashMap<>();
        // Bills that are null or have no org are dropped.
        return allBills.stream().filter(dym -> dym != null && dym.getDynamicObject("org") != null)
                .filter(dym -> {
                    Long orgId = (Long) dym.getDynamicObject("org").getPkValue();
                    Object value = null;
                    // The map caches the parameter per organization id. A null parameter value
                    // looks like a miss, so it is fetched again for each bill of that
                    // organization.
                    if ((value = map.get(orgId)) == null) {
                        value = AppParameterHelper.getAppParameterByFormId(dym.getDataEntityType().getName(),
                                orgId, sysParmKey);
                        map.put(orgId, value);
                    }
                    // Uses equals on the caller's value, so the types must match. For example,
                    // Boolean.TRUE does not equal the string "true".
                    return sysParmValue.equals(value);
                }).collect(Collectors.toList());
    }


    /**
     * 返回有效、已签约、已审核单据的签约状态数据所需的字段
     */
    public static List<String> selectFields() {
        // Capacity 15 holds the 14 field names added below.
        ArrayList<String> selectList = new ArrayList<>(15);
        //单据所属组织
        selectList.add("org");

        // 单据编号
        selectList.add("billno");
        // 签约到期日期
        selectList.add("biztimeend");

        // 单据状态
        selectList.add("billstatus");

        // 创建人---用来收集发起消息到创建人时用到
        selectList.add("creator");
        // 审核人
        selectList.add("auditor");

        // 生效状态
        selectList.add("validstatus");
        // 生效人
        selectList.add("valider");
        // 生效日期
        selectList.add("validdate");

        // 签约状态
        selectList.add("signstatus");
        // 是否电子签约
        selectList.add("iselecsignature");

        // 审核状态
        selectList.add("reviewstatus");
        // 归档状态
        selectList.add("filingstatus");

        // 作废状态
        selectList.add("cancelstatus");

        return selectList;
    }

    /**
     * 获取单据创建用户以及对应的单据编号集合
     */
    private static Map<Long, List<String>> getUserBillInfo(List<DynamicObject> bills) {
        Map<Long, List<String>> map = new HashMap<>(16);
        if (bills == null || bills.size() == 0) {
            return map;
        }
        // Groups bill numbers by creator id in bill order. For example, bills 1 and 2 by user 10
        // and bill 3 by user 20 give {10: [1, 2], 20: [3]}. Bills without a creator are skipped,
        // so no one is notified about them.
        for (DynamicObject bill : bills) {
            DynamicObject creator = bill.getDynamicObject("creator");
            if (creator == null) {
                continue;
            }
            Long userId = (Long) creator.getPkValue();
            String billNo = bill.getString("billno");
            List<String> billNos = map.get(userId);
            if (billNos == null) {
                billNos = new ArrayList<>();
                billNos.add(billNo);
            } else {
                billNos.add(billNo);
            }
            map.put(userId, billNos);
        }
        return map;
    }
}
