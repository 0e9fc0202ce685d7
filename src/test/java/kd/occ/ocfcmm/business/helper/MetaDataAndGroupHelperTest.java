/*
 * Tests two helpers against data set up in memory. MetaDataParseHelper.getHeadVisField maps a
 * form's visible head fields to their captions. OperatorGroupHelper looks up business groups by
 * user, by org or by both, and filters lists of group ids. Each test registers its form through
 * MetadataDao.putForm or saves its rows through BusinessDataServiceHelper.save, then compares the
 * returned map or list in order.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MetaDataAndGroupHelperTest {

    @Test
    void visibleHeadFieldsOfAForm() {
        MainEntityType contract = new MainEntityType("ocfcmm_metacontract");
        for (String field : new String[]{"billno", "customer", "remark", "org", "toolbar"}) {
            contract.addField(field);
        }
        FormMetadata form = new FormMetadata();
        form.addItem(new FieldAp("customer", "Customer", false, "new,edit,view"));
        form.addItem(new ControlAp<Object>("toolbar", false, "new"));
        form.addItem(new FieldAp("remark", "Remark", true, "new"));
        form.addItem(new FieldAp("org", "Org", false, " "));
        form.addItem(new FieldAp("entryqty", "Qty", false, "new"));
        form.addItem(new FieldAp("billno", "Bill No.", false, "view"));
        MetadataDao.putForm("ocfcmm_metacontract", form);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("customer", "Customer");
        expected.put("billno", "Bill No.");
        // Only customer and billno are kept, in the form's item order. remark (true as third
        // argument), org (blank visibility string), toolbar (a ControlAp, not a FieldAp) and
        // entryqty (not a field of the entity) are all left out.
        assertEquals(expected, MetaDataParseHelper.getHeadVisField(contract));
        // A null entity gives an empty map.
        assertTrue(MetaDataParseHelper.getHeadVisField(null).isEmpty());
    }

    @Test
    void businessGroupsOfUserOrgAndBoth() {
        BusinessDataServiceHelper.save(
                row("bd_operatorgroup", 801L, "useorg", 90L, "operatorgrouptype", "SAL"),
                row("bd_operatorgroup", 802L, "useorg", 90L, "operatorgrouptype", "PUR"),
                row("bd_operatorgroup", 803L, "useorg", 91L, "operatorgrouptype", "SAL"),
                row("bd_operator", 811L, "operatorid", 95L, "opergrptype", "SAL", "operatorgrpid", 801L),
                row("bd_operator", 812L, "operatorid", 95L, "opergrptype", "SAL", "operatorgrpid", 803L),
                row("bd_operator", 813L, "operatorid", 95L, "opergrptype", "PUR", "operatorgrpid", 802L),
                row("bd_operator", 814L, "operatorid", 96L, "opergrptype", "SAL", "operatorgrpid", 801L));
        // User 95's SAL operators are 811 and 812, in groups 801 and 803. Operator 813 is PUR, and
        // 814 belongs to user 96.
        assertEquals(Arrays.asList(801L, 803L), OperatorGroupHelper.getOperatorGroupByUser(95L, "SAL"));
        // Org 90 has SAL group 801 only; 802 is PUR and 803 belongs to org 91.
        assertEquals(Arrays.asList(801L), OperatorGroupHelper.getOperatorGroupByOrg(90L, "SAL"));
        // By org and user together: of user 95's SAL groups 801 and 803, only 801 belongs to org
        // 90.
        assertEquals(Arrays.asList(801L), OperatorGroupHelper.getOperatorGroupByUser(90L, 95L, "SAL"));
        assertEquals(Arrays.asList(802L), OperatorGroupHelper.getOperatorGroupByUser(90L, 95L, "PUR"));
        // Keeps the elements of the first list that are in the second, keeping order and
        // duplicates: [1, 2, 2, 3] against [2, 3] gives [2, 2, 3].
        assertEquals(Arrays.asList(2L, 2L, 3L), OperatorGroupHelper.getValidOperatorGroup(
                new ArrayList<>(Arrays.asList(1L, 2L, 2L, 3L)), new ArrayList<>(Arrays.asList(2L, 3L))));
        // An empty second list leaves nothing.
        assertTrue(OperatorGroupHelper.getValidOperatorGroup(new ArrayList<>(Arrays.asList(1L)), new ArrayList<>()).isEmpty());
    }
}
