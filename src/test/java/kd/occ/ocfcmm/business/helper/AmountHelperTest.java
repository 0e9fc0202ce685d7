/*
 * Checks AmountHelper's arithmetic on a contract settled in USD with CNY as the local currency,
 * using one saved USD-to-CNY rate of 7.1. Tests build a bill and its billentry rows and wrap them
 * in a BillDataModel. They then call setExChangeRate, or setAmount for each row index, and read
 * the rows back; other tests call getAmount, getHeadAmount, changeTotalAmount and getBalance
 * directly and compare the values returned. The rate row is saved once before all tests and shared
 * by each test that looks it up.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.assertAmount;
import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AmountHelperTest {
    /**
     * amtprecision 2 matches the two-decimal results expected below, such as 200 / 1.13 = 176.99.
     */
    private static final DynamicObject CNY = row("bd_currency", 1L, "amtprecision", 2, "priceprecision", 4);
    private static final DynamicObject USD = row("bd_currency", 2L, "amtprecision", 2, "priceprecision", 4);
    private static final DynamicObject RATE_TABLE = row("bd_exratetable", 10L);

    /**
     * Saved once for the class; srccurrency 2 and tarcurrency 1 are the USD and CNY ids above, and
     * the effective date falls before the rate dates the tests use.
     */
    @BeforeAll
    static void rates() {
        BusinessDataServiceHelper.save(
                row("bd_exrate", 11L, "exratetable", 10L, "srccurrency", 2L, "tarcurrency", 1L,
                        "rate", new BigDecimal("7.1"), "effectdate", java.sql.Date.valueOf("2026-01-01")));
    }

    /**
     * exratetable is left empty, so a test that needs a table lookup sets one on the model. A null
     * exchangeRate leaves the bill's rate empty.
     */
    private static DynamicObject contract(boolean isTax, String exchangeRate) {
        return row("ocfcmm_contract", 1L, "istax", isTax, "currency", CNY, "settlecurrency", USD,
                "exchangerate", exchangeRate == null ? null : new BigDecimal(exchangeRate));
    }

    /**
     * Any numeric argument may be null, so a test can leave price or priceandtax empty for the
     * helper to derive. The values are built from strings so they keep their written scale.
     */
    private static DynamicObject entry(String qty, String price, String priceAndTax, String taxRate, String discountType, String discountRate) {
        return row("billentry", 0L, "qty", new BigDecimal(qty), "price", price == null ? null : new BigDecimal(price),
                "priceandtax", priceAndTax == null ? null : new BigDecimal(priceAndTax),
                "taxrate", taxRate == null ? null : new BigDecimal(taxRate), "discounttype", discountType,
                "discountrate", discountRate == null ? null : new BigDecimal(discountRate));
    }

    @Test
    void exchangeRateFollowsEachInput() {
        DynamicObject bill = contract(true, null);
        BillDataModel model = new BillDataModel(bill, "billentry");
        // The table is set on the model because contract() leaves it empty.
        model.setValue("exratetable", RATE_TABLE);
        // The rate date arrives with the edit; settlement amounts in USD convert into CNY.
        AmountHelper.setExChangeRate(model, "exratedate", java.sql.Date.valueOf("2026-06-01"));
        // USD and CNY differ, so the rate is looked up in the table: 7.1.
        assertAmount("7.1", model.getValue("exchangerate"));
        // Stores the rate date on the bill, because the following calls pass a different field as
        // the edited one.
        model.setValue("exratedate", java.sql.Date.valueOf("2026-06-01"));
        // A CNY settlement currency equals the CNY local currency, which gives a rate of exactly
        // 1.
        AmountHelper.setExChangeRate(model, "settlecurrency", CNY);
        assertAmount("1", model.getValue("exchangerate"));
        // Without the local currency the rate stays; without the rate table it is cleared.
        AmountHelper.setExChangeRate(model, "currency", null);
        assertAmount("1", model.getValue("exchangerate"));
        // Clearing the rate table clears the rate, although the two currencies are still equal.
        AmountHelper.setExChangeRate(model, "exratetable", null);
        assertNull(model.getValue("exchangerate"));
    }

    @Test
    void setAmountWithTaxDerivesPriceAndAmounts() {
        // The rate 7.1 is set directly on the bill, so local amounts need no table lookup.
        DynamicObject bill = contract(true, "7.1");
        // 113 / 1.13 = 100 net price. A 10% discount of 2 × 113 = 226 is 22.6, leaving 203.4 with
        // tax, 180 net and 23.4 tax. At 7.1 these become 1444.14, 1278 and 166.14.
        bill.getDynamicObjectCollection("billentry").add(entry("2", null, "113", "13", "A", "10"));
        // Type "B" takes 13 per unit: 2 × 13 = 26 off 226 leaves 200 with tax.
        bill.getDynamicObjectCollection("billentry").add(entry("2", null, "113", "13", "B", "13"));
        // No discount: 5 × 56.5 = 282.5 with tax and 282.5 / 1.13 = 250 net.
        bill.getDynamicObjectCollection("billentry").add(entry("5", null, "56.5", "13", null, null));
        // With no tax-inclusive price, all amounts of this row are expected to be zero.
        bill.getDynamicObjectCollection("billentry").add(entry("5", null, null, "13", null, null));
        BillDataModel model = new BillDataModel(bill, "billentry");
        // Each row is computed on its own from its index; no row reads another.
        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
            AmountHelper.setAmount(model, rowIndex);
        }
        // The worked figures of AmountHelper's comments, then the local currency at 7.1.
        DynamicObject rate = bill.getDynamicObjectCollection("billentry").get(0);
        assertAmount("100", rate.get("price"));
        assertAmount("22.6", rate.get("discountamount"));
        assertAmount("203.4", rate.get("amountandtax"));
        assertAmount("23.4", rate.get("taxamount"));
        assertAmount("180", rate.get("amount"));
        assertAmount("1444.14", rate.get("curamountandtax"));
        assertAmount("166.14", rate.get("curtaxamount"));
        assertAmount("1278", rate.get("curamount"));
        DynamicObject perUnit = bill.getDynamicObjectCollection("billentry").get(1);
        assertAmount("26", perUnit.get("discountamount"));
        assertAmount("200", perUnit.get("amountandtax"));
        // 200 / 1.13 = 176.991… rounds to 176.99, and the tax is 23.01, so net plus tax still
        // equals 200.
        assertAmount("23.01", perUnit.get("taxamount"));
        assertAmount("176.99", perUnit.get("amount"));
        DynamicObject plain = bill.getDynamicObjectCollection("billentry").get(2);
        assertAmount("282.5", plain.get("amountandtax"));
        assertAmount("250", plain.get("amount"));
        assertAmount("0", plain.get("discountamount"));
        // A row whose tax-inclusive price is still empty gives zero amounts.
        assertAmount("0", bill.getDynamicObjectCollection("billentry").get(3).get("amountandtax"));
    }

    @Test
    void setAmountWithoutTaxDerivesPriceAndTax() {
        // Non-tax mode, with a rate of 1, so local amounts equal the settlement ones.
        DynamicObject bill = contract(false, "1");
        // Net price 100 at 13% gives 113. The 10% discount is taken from 2 × 113 = 226, giving
        // 22.6; net 200 less 10% is 180, and tax on 180 is 23.4.
        bill.getDynamicObjectCollection("billentry").add(entry("2", "100", null, "13", "A", "10"));
        // A unit discount of 5 on 2 units takes 10 off the net 200, leaving 190, and 190 × 1.13 =
        // 214.7. The stored discount, 10 × 1.13, is 11.3.
        bill.getDynamicObjectCollection("billentry").add(entry("2", "100", null, "13", "B", "5"));
        // With no tax rate, the tax-inclusive price equals the net price 10, and 3 × 10 = 30.
        bill.getDynamicObjectCollection("billentry").add(entry("3", "10", null, null, null, null));
        BillDataModel model = new BillDataModel(bill, "billentry");
        for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
            AmountHelper.setAmount(model, rowIndex);
        }
        DynamicObject rate = bill.getDynamicObjectCollection("billentry").get(0);
        assertAmount("113", rate.get("priceandtax"));
        assertAmount("22.6", rate.get("discountamount"));
        assertAmount("180", rate.get("amount"));
        assertAmount("23.4", rate.get("taxamount"));
        assertAmount("203.4", rate.get("amountandtax"));
        // A per-unit discount is grossed up by tax here.
        DynamicObject perUnit = bill.getDynamicObjectCollection("billentry").get(1);
        assertAmount("11.3", perUnit.get("discountamount"));
        assertAmount("190", perUnit.get("amount"));
        assertAmount("214.7", perUnit.get("amountandtax"));
        assertAmount("214.7", perUnit.get("curamountandtax"));
        DynamicObject noTaxRate = bill.getDynamicObjectCollection("billentry").get(2);
        assertAmount("10", noTaxRate.get("priceandtax"));
        assertAmount("30", noTaxRate.get("amountandtax"));
    }

    @Test
    void getAmountForABillRow() {
        // Uses the same row as the first tax-inclusive case, but getAmount returns the figures in
        // a map keyed by field name instead of writing them to the row.
        Map<String, BigDecimal> amounts = AmountHelper.getAmount(contract(true, "7.1"), entry("2", null, "113", "13", "A", "10"));
        assertAmount("100", amounts.get("price"));
        assertAmount("22.6", amounts.get("discountamount"));
        assertAmount("203.4", amounts.get("amountandtax"));
        assertAmount("23.4", amounts.get("taxamount"));
        assertAmount("180", amounts.get("amount"));
        assertAmount("1278", amounts.get("curamount"));
        assertAmount("166.14", amounts.get("curtaxamount"));
        assertAmount("1444.14", amounts.get("curamountandtax"));
    }

    @Test
    void getAmountBranches() {
        // Net price and a per-unit discount that is not grossed up by tax.
        Map<String, BigDecimal> perUnit = AmountHelper.getAmount(contract(false, "1"), entry("2", "100", null, "13", "B", "5"));
        assertAmount("113", perUnit.get("priceandtax"));
        assertAmount("10", perUnit.get("discountamount"));
        assertAmount("190", perUnit.get("amount"));
        assertAmount("214.7", perUnit.get("amountandtax"));
        // The literal type "NULL" means no discount; a zero rate leaves out the local amounts.
        Map<String, BigDecimal> noDiscount = AmountHelper.getAmount(contract(false, "0"), entry("3", "10", null, null, "NULL", "5"));
        assertAmount("30", noDiscount.get("amountandtax"));
        assertAmount("0", noDiscount.get("discountamount"));
        assertFalse(noDiscount.containsKey("curamount"));
        // Quantity 0 gives 0 with tax, even with a tax-inclusive price present.
        Map<String, BigDecimal> zeroQty = AmountHelper.getAmount(contract(true, "1"), entry("0", null, "113", "13", null, null));
        assertAmount("0", zeroQty.get("amountandtax"));
        // A null bill yields null rather than an empty map.
        assertNull(AmountHelper.getAmount(null, entry("1", "1", null, null, null, null)));
    }

    @Test
    void headAmountLessOrPlusRows() {
        // The head totals are the sums of the two rows below: 180 + 250 = 430, 23.4 + 32.5 = 55.9
        // and 203.4 + 282.5 = 485.9.
        DynamicObject bill = row("ocfcmm_contract", 2L, "totalamount", new BigDecimal("430"),
                "totaltaxamount", new BigDecimal("55.9"), "totalallamount", new BigDecimal("485.9"));
        bill.getDynamicObjectCollection("billentry").add(row("billentry", 1L, "amount", new BigDecimal("180"),
                "taxamount", new BigDecimal("23.4"), "amountandtax", new BigDecimal("203.4")));
        bill.getDynamicObjectCollection("billentry").add(row("billentry", 2L, "amount", new BigDecimal("250"),
                "taxamount", new BigDecimal("32.5"), "amountandtax", new BigDecimal("282.5")));
        // Factor 1 subtracts the listed row 1 from each total: 430 − 250 = 180 and 485.9 − 282.5 =
        // 203.4.
        Map<String, BigDecimal> less = AmountHelper.getHeadAmount(bill, new int[]{1}, BigDecimal.ONE);
        assertAmount("180", less.get("totalamount"));
        assertAmount("23.4", less.get("totaltaxamount"));
        assertAmount("203.4", less.get("totalallamount"));
        // Factor −1 adds the listed row 0 instead: 430 + 180 = 610 and 485.9 + 203.4 = 689.3.
        Map<String, BigDecimal> plus = AmountHelper.getHeadAmount(bill, new int[]{0}, BigDecimal.ONE.negate());
        assertAmount("610", plus.get("totalamount"));
        assertAmount("689.3", plus.get("totalallamount"));
    }

    @Test
    void headTotalFollowsAnEditedField() {
        BillDataModel model = new BillDataModel(row("ocfcmm_contract", 3L, "totalamount", new BigDecimal("100")), "billentry");
        // The balance is the first value less the second, 80 − 50 = 30, which is added to the
        // current total 100 to give 130.
        AmountHelper.changeTotalAmount(new ChangeData(new BigDecimal("80"), new BigDecimal("50")), model, "totalamount");
        assertAmount("130", model.getValue("totalamount"));
        // A null first value counts as zero: 0 − 50 = −50.
        assertAmount("-50", AmountHelper.getBalance(new ChangeData(null, new BigDecimal("50"))));
    }
}
