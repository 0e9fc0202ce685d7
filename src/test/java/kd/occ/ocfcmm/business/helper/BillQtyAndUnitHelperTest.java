/*
 * Checks BillQtyAndUnitHelper and PrecisionAccountHelper on material 500, whose saved conversions
 * are box to piece at 12/1 and pack to piece at 1/3. The rate tests call getUnitRateConv and
 * getDesQtyConv directly. The model tests put one entry in a BillDataModel and call
 * setAuxBizQtyAndUnit with the edited field's name, to see which of auxqty and qty follows. The
 * material's unitconvertdir decides which directions run, and each unit's precision and
 * precisionaccount decide the rounding.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.assertAmount;
import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BillQtyAndUnitHelperTest {
    /**
     * A piece keeps no decimals and rounds half up ("1"), which turns fractional results such as
     * half a piece into whole numbers.
     */
    private static final DynamicObject PIECE = unit(600L, 0, "1");
    private static final DynamicObject BOX = unit(601L, 2, "1");
    private static final DynamicObject PACK = unit(602L, 2, "1");

    /**
     * Only box to piece and pack to piece are stored, so the reverse direction finds no conversion
     * row.
     */
    @BeforeAll
    static void conversions() {
        // A box holds 12 pieces; a pack is a third of a piece.
        BusinessDataServiceHelper.save(
                row("bd_muconv", 610L, "material", 500L, "srcunit", 601L, "desunit", 600L, "numerator", 12, "denominator", 1),
                row("bd_muconv", 611L, "material", 500L, "srcunit", 602L, "desunit", 600L, "numerator", 1, "denominator", 3));
    }

    private static DynamicObject unit(long id, int precision, String precisionAccount) {
        return row("bd_measureunits", id, "precision", precision, "precisionaccount", precisionAccount);
    }

    /**
     * The id 500 matches the material on the saved conversion rows. "C" converts in both
     * directions, "A" only from base to aux, "B" only from aux to base and "D" in neither.
     */
    private static DynamicObject material(String unitConvertDir) {
        return row("bd_material", 500L, "unitconvertdir", unitConvertDir);
    }

    /**
     * Base unit and unit are both PIECE. qty starts at 0, so a test can tell whether the helper
     * wrote it.
     */
    private static BillDataModel model(String unitConvertDir, DynamicObject auxUnit, String baseQty, String auxQty) {
        DynamicObject bill = row("ocfcmm_contract", 1L);
        bill.getDynamicObjectCollection("billentry").add(row("billentry", 1L, "material", material(unitConvertDir),
                "auxunit", auxUnit, "baseunit", PIECE, "unit", PIECE,
                "baseqty", new BigDecimal(baseQty), "auxqty", new BigDecimal(auxQty), "qty", BigDecimal.ZERO));
        return new BillDataModel(bill, "billentry");
    }

    @Test
    void unitRateAndConvertedQuantity() {
        assertAmount("12", BillQtyAndUnitHelper.getUnitRateConv(500L, 601L, 600L));
        // 1 / 3 is carried to ten decimals.
        assertAmount("0.3333333333", BillQtyAndUnitHelper.getUnitRateConv(500L, 602L, 600L));
        // Equal units give 1 without any conversion row.
        assertAmount("1", BillQtyAndUnitHelper.getUnitRateConv(500L, 600L, 600L));
        // Piece to box has no stored row and gives 0 rather than 1 / 12.
        assertAmount("0", BillQtyAndUnitHelper.getUnitRateConv(500L, 600L, 601L));
        assertAmount("0", BillQtyAndUnitHelper.getUnitRateConv(null, 601L, 600L));
        assertAmount("60", BillQtyAndUnitHelper.getDesQtyConv(material("C"), BOX, new BigDecimal("5"), PIECE));
        BigDecimal same = new BigDecimal("5");
        // Equal units return the very quantity object that was passed in.
        assertSame(same, BillQtyAndUnitHelper.getDesQtyConv(material("C"), BOX, same, BOX));
        assertAmount("0", BillQtyAndUnitHelper.getDesQtyConv(material("C"), BOX, BigDecimal.ZERO, PIECE));
    }

    @Test
    void precisionAccountChoosesTheRounding() {
        // Two packs are 2/3 of a piece: half up, up and down give 1, 1 and 0.
        BigDecimal twoPacks = new BigDecimal("2");
        // 2 × 1/3 = 0.666… of a piece. With zero decimals, half up gives 1; with two decimals,
        // half up and up ("2") give 0.67 and down ("3") gives 0.66.
        assertAmount("1", BillQtyAndUnitHelper.getDesQtyConv(material("C"), PACK, twoPacks, unit(600L, 0, "1")));
        assertAmount("0.67", BillQtyAndUnitHelper.getDesQtyConv(material("C"), PACK, twoPacks, unit(600L, 2, "1")));
        assertAmount("0.67", BillQtyAndUnitHelper.getDesQtyConv(material("C"), PACK, twoPacks, unit(600L, 2, "2")));
        assertAmount("0.66", BillQtyAndUnitHelper.getDesQtyConv(material("C"), PACK, twoPacks, unit(600L, 2, "3")));
        // An empty precisionaccount names no rounding mode, and the result is expected to be 0.
        assertAmount("0", BillQtyAndUnitHelper.getDesQtyConv(material("C"), PACK, twoPacks, unit(600L, 0, "")));
    }

    @Test
    void auxBaseAndQtyKeptInStep() {
        BillDataModel model = model("C", BOX, "30", "0");
        // Editing baseqty: 30 pieces / 12 = 2.5 boxes, kept at the box's two decimals.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(model, 0, "baseqty");
        assertAmount("2.5", model.getValue("auxqty", 0));
        model.setValue("auxqty", new BigDecimal("3"), 0);
        // Editing auxqty: 3 boxes × 12 = 36 pieces, written to qty because unit is PIECE.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(model, 0, "auxqty");
        assertAmount("36", model.getValue("qty", 0));
        // An aux quantity whose base quantity needs rounding: 1.5 packs are half a piece.
        BillDataModel packs = model("C", PACK, "0", "1.5");
        // 1.5 packs are half a piece, which the piece's half-up rounding with zero decimals turns
        // into 1.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(packs, 0, "auxqty");
        assertAmount("1", packs.getValue("qty", 0));
        // With no unit there is no rate to the base unit, so qty is left as it was.
        packs.setValue("unit", null, 0);
        // With unit cleared, qty keeps its earlier value of 1.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(packs, 0, "auxqty");
        assertAmount("1", packs.getValue("qty", 0));
    }

    @Test
    void unitConvertDirDecidesWhichSideFollows() {
        // "A": base to aux only; "B": aux to base only; "D": neither.
        BillDataModel baseToAux = model("A", BOX, "24", "0");
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(baseToAux, 0, "baseqty");
        // Under "A" the baseqty edit gives 24 / 12 = 2 boxes, but the auxqty edit leaves qty at 0.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(baseToAux, 0, "auxqty");
        assertAmount("2", baseToAux.getValue("auxqty", 0));
        assertAmount("0", baseToAux.getValue("qty", 0));
        BillDataModel auxToBase = model("B", BOX, "24", "1");
        // Under "B" the baseqty edit leaves auxqty at 1, while the auxqty edit gives 1 × 12 = 12
        // pieces.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(auxToBase, 0, "baseqty");
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(auxToBase, 0, "auxqty");
        assertAmount("1", auxToBase.getValue("auxqty", 0));
        assertAmount("12", auxToBase.getValue("qty", 0));
        BillDataModel none = model("D", BOX, "24", "1");
        // Under "D" nothing follows, so auxqty stays 1.
        BillQtyAndUnitHelper.setAuxBizQtyAndUnit(none, 0, "baseqty");
        assertAmount("1", none.getValue("auxqty", 0));
    }

    @Test
    void auxQtyFromBaseQty() {
        // 30 pieces / 12 = 2.5 boxes. A null quantity gives 0, while a "B" material or a missing
        // base unit gives null.
        assertAmount("2.5", BillQtyAndUnitHelper.getAuxQty(material("C"), BOX, PIECE, new BigDecimal("30")));
        assertAmount("0", BillQtyAndUnitHelper.getAuxQty(material("C"), BOX, PIECE, null));
        assertNull(BillQtyAndUnitHelper.getAuxQty(material("B"), BOX, PIECE, new BigDecimal("30")));
        assertNull(BillQtyAndUnitHelper.getAuxQty(material("C"), BOX, null, new BigDecimal("30")));
    }

    @Test
    void quantityRoundedToItsUnit() {
        // The head unit keeps two decimals and rounds down ("3"); the entry unit keeps one decimal
        // and rounds up ("2").
        DynamicObject bill = row("ocfcmm_contract", 1L, "unit", unit(600L, 2, "3"));
        bill.getDynamicObjectCollection("billentry").add(row("billentry", 1L, "unit", unit(600L, 1, "2")));
        BillDataModel model = new BillDataModel(bill, "billentry");
        // Row −1 reads the head field: 1.2399 rounded down to two decimals gives 1.23.
        assertAmount("1.23", PrecisionAccountHelper.dealWithprecision(model, "unit", -1, new BigDecimal("1.2399")));
        // Row 0 reads the entry's unit: 1.2101 rounded up to one decimal gives 1.3.
        assertAmount("1.3", PrecisionAccountHelper.dealWithprecision(model, "unit", 0, new BigDecimal("1.2101")));
        // Passing the unit directly uses its half-up rounding: 1.235 becomes 1.24.
        assertAmount("1.24", PrecisionAccountHelper.dealWithprecision(unit(600L, 2, "1"), new BigDecimal("1.235")));
    }
}
