/*
 * Tests TaskHelper, which runs operations on task bills, reports the results to bill creators
 * through the message center, builds the filters and field list of signing tasks, and filters
 * bills by an app parameter of each bill's org. bill() builds DynamicObjects of ocfcmm_taskbill.
 * Operations are registered on OperationServiceHelper with a per-pk predicate that decides
 * success. Sent messages collect in MessageCenterServiceHelper's list, which noMessages clears
 * before each test so that index 0 is the first message of that test.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.changemodel.BizValidStatusEnum;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;

class TaskHelperTest {
    /**
     * Its caption "Task bill" starts every message title, as in "Task bill任务失败".
     */
    private static final MainEntityType TASK_BILL = new MainEntityType("ocfcmm_taskbill", "Task bill");

    @BeforeEach
    void noMessages() {
        MessageCenterServiceHelper.getSentMessages().clear();
    }

    /**
     * Sets id, billno "B-<id>" and creator (a bos_user row, or null), then alternating field names
     * and values, so bill(921L, 11L, "billstatus", "C") also sets billstatus to "C".
     */
    private static DynamicObject bill(long id, Long creatorId, Object... fieldsAndValues) {
        DynamicObject bill = new DynamicObject(TASK_BILL);
        bill.set("id", id);
        bill.set("billno", "B-" + id);
        bill.set("creator", creatorId == null ? null : row("bos_user", creatorId));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            bill.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return bill;
    }

    @Test
    void operationFailuresAreSentToEachCreator() {
        // The predicate fails only pk 902.
        OperationServiceHelper.register("ocfcmm_taskbill", "valid", pk -> !Long.valueOf(902L).equals(pk));
        List<DynamicObject> bills = Arrays.asList(bill(901L, 11L), bill(902L, 12L), bill(903L, 12L));
        TaskHelper.execOpAndSendErrorMsg("ocfcmm_taskbill", "valid", bills);
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        // Only bill 902 failed, so only its creator 12 is told. Bill 903 has the same creator but
        // succeeded and is left out of the message.
        assertEquals(Collections.singletonList(12L), sent.get(0).getUserIds());
        assertEquals("Task bill任务失败", sent.get(0).getTitle());
        assertEquals("[B-902] 自动任务失败：执行操作 valid, valid failed on [902]", sent.get(0).getContent());
        assertEquals("ocfcmm_taskbill", sent.get(0).getEntityNumber());
        // An operation that throws: every creator hears of every bill.
        OperationServiceHelper.register("ocfcmm_taskbill", "sign", pk -> {
            throw new IllegalStateException("no signer");
        });
        TaskHelper.execOpAndSendErrorMsg("ocfcmm_taskbill", "sign", Arrays.asList(bill(904L, 11L), bill(905L, 13L), bill(906L, null)));
        // Bills 904 and 905 each give one message (indexes 1 and 2), and creatorless 906 gives
        // none. The contents are sorted because the order of the two messages is not fixed.
        assertEquals(Arrays.asList("[B-904] 自动任务失败：执行操作 sign, no signer", "[B-905] 自动任务失败：执行操作 sign, no signer"),
                sent.subList(1, 3).stream().map(MessageInfo::getContent).sorted().collect(Collectors.toList()));
        TaskHelper.execOpAndSendErrorMsg("ocfcmm_taskbill", "valid", Arrays.asList(bill(907L, 11L)));
        // Bill 907 passes "valid", so no message is added and the count stays 3.
        assertEquals(3, sent.size());
    }

    @Test
    void operationIgnoringTipsBySomePks() {
        OperationServiceHelper.register("ocfcmm_taskbill", "audit", pk -> true);
        // Successful pks come back in the order given.
        OperationResult result = TaskHelper.executeOpIgnoreTip("audit", "ocfcmm_taskbill", new Object[]{908L, 909L});
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList(908L, 909L), result.getSuccessPkIds());
        // An empty pk array or an empty bill array gives null instead of a result.
        assertNull(TaskHelper.executeOpIgnoreTip("audit", "ocfcmm_taskbill", new Object[0]));
        assertNull(TaskHelper.executeOpIgnoreTip("audit", "ocfcmm_taskbill", new DynamicObject[0]));
        // Both bills have creator 14, so they are reported in one message. success true switches
        // the title to "任务成功", and the bill numbers are listed before the text.
        TaskHelper.sendSysMsg(Arrays.asList(bill(910L, 14L), bill(911L, 14L)), "done", true);
        assertEquals("Task bill任务成功", MessageCenterServiceHelper.getSentMessages().get(0).getTitle());
        assertEquals("[B-910, B-911] done", MessageCenterServiceHelper.getSentMessages().get(0).getContent());
    }

    @Test
    void signingTaskFiltersAndFields() {
        String audited = StatusEnum.AUDIT.getValue();
        String unvalid = BizValidStatusEnum.UNVALID.getValue();
        String signed = BizSignStatusEnum.SIGN.getValue();
        String passed = BizReviewStatusEnum.PASS.getValue();
        BusinessDataServiceHelper.save(
                bill(921L, 11L, "billstatus", audited, "validstatus", unvalid, "signstatus", signed, "reviewstatus", passed),
                bill(922L, 11L, "billstatus", audited, "validstatus", unvalid, "signstatus", BizSignStatusEnum.INACTIVE.getValue(),
                        "reviewstatus", BizReviewStatusEnum.INACTIVE.getValue()),
                bill(923L, 11L, "billstatus", audited, "validstatus", unvalid, "signstatus", BizSignStatusEnum.UNSIGN.getValue(), "reviewstatus", passed),
                bill(924L, 11L, "billstatus", "A", "validstatus", unvalid, "signstatus", signed, "reviewstatus", passed),
                bill(925L, 11L, "billstatus", audited, "validstatus", BizValidStatusEnum.VALID.getValue(), "signstatus", signed,
                        "reviewstatus", BizReviewStatusEnum.UNREVIEW.getValue()),
                bill(926L, 11L, "billstatus", audited, "validstatus", BizValidStatusEnum.VALID.getValue(), "signstatus", signed, "reviewstatus", passed));
        // Of the six saved bills, 921 (audited, not valid, signed, review passed) and 922 (sign
        // and review both inactive) match. 923 is unsigned, 924 has billstatus "A", and 925 and
        // 926 are already valid.
        assertEquals(Arrays.asList(921L, 922L), pks(TaskHelper.getValidQFilter()));
        // Only 926 is valid, signed and review passed; 925's review is still UNREVIEW.
        assertEquals(Arrays.asList(926L), pks(TaskHelper.getUnValidQFilter()));
        List<String> fields = TaskHelper.selectFields();
        assertEquals(14, fields.size());
        assertTrue(fields.containsAll(Arrays.asList("creator", "billno", "signstatus", "validstatus", "iselecsignature")));
    }

    /**
     * Loads task bills with the selected fields under the filters and returns their pks in load
     * order.
     */
    private static List<Object> pks(List<QFilter> filters) {
        return Arrays.stream(BusinessDataServiceHelper.load("ocfcmm_taskbill", String.join(",", TaskHelper.selectFields()),
                filters.toArray(new QFilter[0]))).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void billsFilteredByTheirOrgsParameter() {
        // The chain ocfcmm_taskbill → octask → org function "05" → APP3, with autosign true for
        // org 71 and false for org 72.
        FormMetadataCache.putFormConfig("ocfcmm_taskbill", new FormConfig("octask"));
        AppMetadataCache.putAppInfo("octask", new AppInfo("05"));
        BizAppServiceHelp.putApp("octask", "APP3");
        SystemParamServiceHelper.putAppParameters("APP3", "05", 71L, ParameterHelperTest.parameters("autosign", true));
        SystemParamServiceHelper.putAppParameters("APP3", "05", 72L, ParameterHelperTest.parameters("autosign", false));
        DynamicObject first = bill(931L, 11L, "org", row("bos_org", 71L));
        DynamicObject second = bill(932L, 11L, "org", row("bos_org", 72L));
        DynamicObject third = bill(933L, 11L, "org", row("bos_org", 71L));
        // Bill 934 has no org, and the list also holds a null bill.
        List<DynamicObject> bills = Arrays.asList(first, second, bill(934L, 11L), third, null);
        // Keeps bills whose org's value equals the one given, in list order: 931 and 933. Bill 934
        // and the null element are dropped.
        assertEquals(Arrays.asList(first, third), TaskHelper.filterBillBySysParm(bills, "autosign", true));
        assertEquals(Arrays.asList(second), TaskHelper.filterBillBySysParm(bills, "autosign", false));
        // A null value returns the same list object, unfiltered.
        assertSame(bills, TaskHelper.filterBillBySysParm(bills, "autosign", null));
        // APP3 has no autoaudit parameter, so no org matches true.
        assertFalse(TaskHelper.filterBillBySysParm(bills, "autoaudit", true).contains(first));
    }
}
