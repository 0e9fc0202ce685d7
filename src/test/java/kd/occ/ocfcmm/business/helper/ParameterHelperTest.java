/*
 * Tests AppParameterHelper, BillTypeParameterHelper, BizAppHelper and TemplateHelper against
 * in-memory caches. FormMetadataCache maps a form id to an app number. AppMetadataCache maps the
 * app number to an org function, and BizAppServiceHelp maps it to an app id.
 * SystemParamServiceHelper holds parameters per app id, org function and org id. The setup
 * registers two such chains: ocfcmm_salcontract → ocfcmm → org function "05" → APP1, and
 * ocfcmm_note → ocnote → no org function → APP2, whose parameters are stored under an empty org
 * function. TaskHelperTest reuses parameters.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;
import kd.occ.ocfcmm.common.enums.FilingStatusEnum;

class ParameterHelperTest {

    @BeforeAll
    static void apps() {
        // A form of an app with an org function, and one of an app without.
        FormMetadataCache.putFormConfig("ocfcmm_salcontract", new FormConfig("ocfcmm"));
        AppMetadataCache.putAppInfo("ocfcmm", new AppInfo("05"));
        BizAppServiceHelp.putApp("ocfcmm", "APP1");
        SystemParamServiceHelper.putAppParameters("APP1", "05", 7L, parameters("autoaudit", true));
        FormMetadataCache.putFormConfig("ocfcmm_note", new FormConfig("ocnote"));
        AppMetadataCache.putAppInfo("ocnote", new AppInfo(null));
        BizAppServiceHelp.putApp("ocnote", "APP2");
        SystemParamServiceHelper.putAppParameters("APP2", "", 7L, parameters("autoaudit", false));
    }

    /**
     * Builds a map from alternating keys and values, so parameters("autoaudit", true) gives
     * {autoaudit=true}. Keys must be Strings, and the argument count must be even or the last key
     * indexes past the array.
     */
    static Map<String, Object> parameters(Object... keysAndValues) {
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    @Test
    void appParameterByFormAppNumberOrAppId() {
        // The same parameter is reached three ways: from the form id through the whole chain, from
        // the app number and org function, and from the app id directly.
        assertEquals(true, AppParameterHelper.getAppParameterByFormId("ocfcmm_salcontract", 7L, "autoaudit"));
        assertEquals(true, AppParameterHelper.getAppParameterByAppNumber("ocfcmm", "05", 7L, "autoaudit"));
        assertEquals(true, AppParameterHelper.getAppParameter("APP1", "05", 7L, "autoaudit"));
        // No org function: looked up with an empty one. No config: null.
        assertEquals(false, AppParameterHelper.getAppParameterByFormId("ocfcmm_note", 7L, "autoaudit"));
        assertNull(AppParameterHelper.getAppParameterByFormId("ocfcmm_unknown", 7L, "autoaudit"));
        // Org 8 has no parameters under APP1 and org function "05".
        assertNull(AppParameterHelper.getAppParameterByFormId("ocfcmm_salcontract", 8L, "autoaudit"));
    }

    @Test
    void contractStatusesFromTheModuleParameters() {
        MainEntityType contract = new MainEntityType("ocfcmm_salcontract");
        // The org property carries org function "05", under which the module parameters below are
        // stored.
        contract.addField(new OrgProp("org", "05"));
        // getConmAppParameter reads the contract module's parameters from this app id, as the next
        // assertion shows.
        SystemParamServiceHelper.putAppParameters("160O537NL6JE", "05", 7L,
                parameters("activereview", true, "activesign", false, "activearchive", true));
        assertEquals(false, AppParameterHelper.getConmAppParameter("05", 7L).get("activesign"));
        // Each active flag maps to a starting status: activereview true gives UNREVIEW, activesign
        // false gives INACTIVE and activearchive true gives UNFILED.
        Map<String, Object> statuses = AppParameterHelper.getContStatus(contract, 7L);
        assertEquals(BizReviewStatusEnum.UNREVIEW.getValue(), statuses.get("reviewstatus"));
        assertEquals(BizSignStatusEnum.INACTIVE.getValue(), statuses.get("signstatus"));
        assertEquals(FilingStatusEnum.UNFILED.getValue(), statuses.get("filingstatus"));
        SystemParamServiceHelper.putAppParameters("160O537NL6JE", "05", 8L,
                parameters("activereview", false, "activesign", true, "activearchive", false));
        // With every flag flipped for org 8, review and filing become INACTIVE and signing becomes
        // UNSIGN.
        Map<String, Object> inactive = AppParameterHelper.getContStatus(contract, 8L);
        assertEquals(BizReviewStatusEnum.INACTIVE.getValue(), inactive.get("reviewstatus"));
        assertEquals(BizSignStatusEnum.UNSIGN.getValue(), inactive.get("signstatus"));
        assertEquals(FilingStatusEnum.INACTIVE.getValue(), inactive.get("filingstatus"));
        // Org 9 has no module parameters, so no statuses are given.
        assertTrue(AppParameterHelper.getContStatus(contract, 9L).isEmpty());
    }

    @Test
    void billTypeParameterAndOneOfItsValues() {
        // A bill entity that names ocfcmm_billtypeparam as its bill-type parameter form.
        BillEntityType bill = new BillEntityType("ocfcmm_salcontract", "ocfcmm_billtypeparam");
        DynamicObject parameter = row("ocfcmm_billtypeparam", 1L, "autoaudit", true, "remark", "");
        SystemParamServiceHelper.putBillTypeParameter("ocfcmm_salcontract", "ocfcmm_billtypeparam", 99L, parameter);
        // The stored object itself is returned, whether looked up through the entity or by form
        // names.
        assertSame(parameter, BillTypeParameterHelper.getBillTypeParameter(bill, 99L));
        assertSame(parameter, BillTypeParameterHelper.getBillTypeParameter("ocfcmm_salcontract", "ocfcmm_billtypeparam", 99L));
        assertEquals(true, BillTypeParameterHelper.getBillTypeParameterValue(bill, 99L, "autoaudit"));
        // A field holding an empty string comes back as null.
        assertNull(BillTypeParameterHelper.getBillTypeParameterValue(bill, 99L, "remark"));
        // Bill type 98 has no stored parameter.
        assertNull(BillTypeParameterHelper.getBillTypeParameterValue(bill, 98L, "autoaudit"));
        // A MainEntityType that is not a BillEntityType gives null.
        assertNull(BillTypeParameterHelper.getBillTypeParameter(new MainEntityType("ocfcmm_salcontract"), 99L));
    }

    @Test
    void bizAppAndOrgFunctionOfAForm() {
        // Follows the chain from the setup: form ocfcmm_salcontract → app ocfcmm → org function
        // "05".
        assertEquals("05", BizAppHelper.getBizAppByFormId("ocfcmm_salcontract").getOrgFunc());
        assertEquals("05", BizAppHelper.getBizAppOrgFuncByFormId("ocfcmm_salcontract"));
        assertNull(BizAppHelper.getBizAppOrgFuncByFormId("ocfcmm_unknown"));
    }

    @Test
    void templateFileSuffix() {
        // The suffix includes its dot: ".doc".
        assertEquals("contract.doc", "contract" + TemplateHelper.getDocFileSuffix());
    }
}
