/*
 * Provides currency lookups for bills. getExChangeRate returns 1 for equal currency ids and
 * otherwise asks BaseDataServiceHelper for the table's rate on the given date. get4P copies a
 * bill's settlement currency, local currency and exchange rate into a new map without further
 * checks.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 币别与汇率相关帮助类
 */
public class CurrencyHelper {

    /**
     * 获取汇率
     * @param srcCurrencyId 源币别
     * @param tarCurrencyId 目标币别
     * @param exRateTableId 汇率表
     * @param date 汇率日期
     * @return 同一币别为1，否则为汇率表在该日期的汇率；汇率表中没有时为null
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date) {
        // A null source id is never treated as equal, so it always goes to the table lookup.
        if (srcCurrencyId != null && srcCurrencyId.equals(tarCurrencyId)) {
            return BigDecimal.ONE;
        }
        return BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
    }

    /**
     * 获取单据的结算币、本位币及汇率
     * @param bill 单据
     * @return settlecurrency、currency、exchangerate
     */
    public static Map<String, Object> get4P(DynamicObject bill) {
        Map<String, Object> map = new HashMap<>();
        map.put("settlecurrency", bill.getDynamicObject("settlecurrency"));
        map.put("currency", bill.getDynamicObject("currency"));
        map.put("exchangerate", bill.getBigDecimal("exchangerate"));
        return map;
    }
}
