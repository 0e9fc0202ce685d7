/*
 * Stand-in of the kd.bos host platform, not the host itself: base data read from the rows held by
 * BusinessDataServiceHelper. Unit conversions are "bd_muconv" rows (material, srcunit, desunit,
 * numerator, denominator); exchange rates are "bd_exrate" rows (exratetable, srccurrency,
 * tarcurrency, rate, effectdate); a base data row may be used by the org in its "useorg".
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_muconv", new QFilter[]{
                new QFilter("material", "=", materialId), new QFilter("srcunit", "=", srcUnitId),
                new QFilter("desunit", "=", desUnitId)});
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }

    /**
     * The rate of the table's latest row for the two currencies that is in effect on the date; null
     * when there is none.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "rate,effectdate", new QFilter[]{
                new QFilter("exratetable", "=", exRateTableId), new QFilter("srccurrency", "=", srcCurrencyId),
                new QFilter("tarcurrency", "=", tarCurrencyId)});
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            Date effectDate = (Date) rate.get("effectdate");
            if (!effectDate.after(date) && (latest == null || effectDate.after((Date) latest.get("effectdate")))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }
}
