/*
 * Rounds a quantity to the precision of a unit record. The unit's "precision" gives the scale, and
 * its "precisionaccount" code is parsed as an int and mapped through PrecisionAccountEnum to the
 * rounding mode. One overload reads the unit from a data model field, either on the header or on
 * an entry row. The other takes the unit directly.
 */
package kd.occ.ocfcmm.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.occ.ocfcmm.common.enums.PrecisionAccountEnum;

/**
 * 精度处理
 *
 */
public class PrecisionAccountHelper {

    /**
     * 根据唯一区分，处理base是mu字段的精度
     *
     * @param fieldName 单位字段名
     * @param rowIndex  单据体索引,单据头输入-1
     * @param srcmuCount 待作精度处理的數值
     */
    public static BigDecimal dealWithprecision(IDataModel model, String fieldName, int rowIndex,
                                               BigDecimal srcmuCount) {
        DynamicObject unit = null;
        // -1 reads the header field. Any other index reads that entry row.
        if (rowIndex == -1) {
            unit = (DynamicObject) model.getValue(fieldName);
        } else {
            unit = (DynamicObject) model.getValue(fieldName, rowIndex);
        }
        // A null unit, or a non-numeric "precisionaccount", throws here. With precision 2, a value
        // such as 10.456 comes back with two decimals, rounded by the mapped mode.
        return srcmuCount.setScale(unit.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(Integer.parseInt(unit.getString("precisionaccount"))));
    }

    /**
     * 根據唯一GETValue，處理精度
     */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal srcmuCount) {
        // Same rounding rule, applied to a unit the caller has already loaded.
        return srcmuCount.setScale(unit.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(Integer.parseInt(unit.getString("precisionaccount"))));
    }
}
