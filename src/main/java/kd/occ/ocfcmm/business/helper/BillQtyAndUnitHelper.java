/*
 * Converts quantities between a material's units on bill rows, using the conversion records that
 * BaseDataServiceHelper.getMUConv returns as a numerator and a denominator. getUnitRateConv turns
 * such a record into a decimal rate. setAuxBizQtyAndUnit and getAuxQty use that rate to keep the
 * auxiliary quantity in step with the base and main quantities, while getDesQtyConv converts one
 * quantity straight into a target unit at that unit's precision. The material's unitconvertdir
 * code decides which way a conversion may run. The methods share no state beyond the constant
 * field names.
 */
package kd.occ.ocfcmm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocfcmm.common.enums.PrecisionAccountEnum;

/**
 * @category 核心数量和辅助数量联动计算
 */
public class BillQtyAndUnitHelper {
    private static final String UNIT_PRECISION = "precision"; // 精度(所要保留的小数点后的位数)
    private static final String UNIT_PRECISIONTYPE = "precisionaccount"; // 精度类型(四舍五入、向上或向下舍入)
    /**
     * setAuxBizQtyAndUnit and getAuxQty compare unitconvertdir with these same letters, but write
     * them as literals instead of using these constants.
     */
    private static final String UnitConvertDir_UINV_U2ND = "A";//库存单位->第二单位
    private static final String UnitConvertDir_U2ND_UINV = "B";//第二单位->库存单位
    private static final String UnitConvertDir_UINVANDU2ND = "C";//库存单位和第二单位互转
    private static final String UnitConvertDir_NONE  = "D";//两个单位不能互转

    /**
     * 计算单位比率
     * @param materialId 物料ID
     * @param srcUnitId 源单位
     * @param desUnitId 目标单位
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        // Null ids give ZERO and equal unit ids give ONE, with no lookup.
        BigDecimal unitRate = null;
        if (materialId == null || srcUnitId == null || desUnitId == null) {
            unitRate = BigDecimal.ZERO;
        } else if (srcUnitId.longValue() == desUnitId.longValue()) {
            unitRate = BigDecimal.ONE;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
            if (muConv != null && muConv.getInt("numerator") != 0) {
                // For example, numerator 1 and denominator 3 give 0.3333333333 at scale 10.
                unitRate = new BigDecimal(muConv.getInt("numerator")).divide(new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP);
            }
        }
        // Null here means no conversion record was found or its numerator is zero, so callers can
        // test a single ZERO value for every no-rate case.
        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }
        return unitRate;
    }

    /**
     * Returns srcQty times numerator divided by denominator, rounded to desUnit's precision with
     * its precisionaccount mode, or srcQty unchanged when both units share a pk. A null argument,
     * a zero quantity, a missing conversion or an empty precisionaccount gives ZERO. Example: 10
     * with numerator 1, denominator 3 and precision 2 gives 3.33 when rounding half up or down,
     * and 3.34 when rounding up.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (!(material == null || srcUnit == null || desUnit == null || srcQty == null || srcQty.compareTo(BigDecimal.ZERO) == 0)) {
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) return srcQty;
            DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
                    (Long) srcUnit.getPkValue(),
                    (Long) desUnit.getPkValue());
            if (muConv != null && muConv.getInt("numerator") != 0) {
                int precision = desUnit.getInt(UNIT_PRECISION);
                String precisionAccount = desUnit.getString(UNIT_PRECISIONTYPE);
                if (StringUtils.isNotEmpty(precisionAccount)) {
                    return srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Recomputes row quantities after fieldName changed on row rowIndex: a baseqty edit derives
     * auxqty, and an auxqty edit derives qty through the base quantity; any other field name does
     * nothing. It returns without writing anything when the material, the auxiliary unit or the
     * auxiliary-to-base rate is missing, or when the direction code forbids the change.
     */
    public static void setAuxBizQtyAndUnit(IDataModel bill, int rowIndex, String fieldName) {
        DynamicObject materialInfo = (DynamicObject) bill.getValue("material", rowIndex);
        if (materialInfo == null) return;

        // 1.获取第二单位
        DynamicObject auxptyUnit = (DynamicObject) bill.getValue("auxunit", rowIndex);
        if (auxptyUnit == null) return;

        // 2.获取当前辅助主数量和基本数量
        BigDecimal baseQty = (BigDecimal) bill.getValue("baseqty", rowIndex);
        BigDecimal auxQty  = (BigDecimal) bill.getValue("auxqty", rowIndex);
        DynamicObject unit    = (DynamicObject) bill.getValue("unit", rowIndex);
        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);

        // 2.获取当前物料单位转换率
        BigDecimal auxRate =
                getUnitRateConv((Long) materialInfo.getPkValue(),
                (Long) auxptyUnit.getPkValue(),
                baseUnit == null ? null : (Long) baseUnit.getPkValue());
        // A ZERO rate means no conversion, and dividing by zero below would throw
        // ArithmeticException, so nothing is written.
        if (auxRate  == null || BigDecimal.ZERO.compareTo(auxRate) == 0) return;
        // getUnitRateConv returns at most 10 decimal places, so setScale(10) with no rounding mode
        // only pads and cannot throw.
        auxRate = auxRate.setScale(10);
        String unitConvertDir = materialInfo.getString("unitconvertdir");
        if ("D".equals(unitConvertDir)) return;

        switch (fieldName) {
            case "baseqty":
                // Only directions A and C allow deriving the auxiliary quantity from the base
                // quantity.
                if(!"A".equals(unitConvertDir) && !"C".equals(unitConvertDir)) {
                    return;
                }
                // The auxqty write is bracketed by beginInit and endInit; the qty write in the
                // auxqty branch is not.
                bill.beginInit();
                //3.计算辅助数量
                auxQty = baseQty.divide(auxRate, 10, RoundingMode.HALF_UP);
                //4.处理辅助数量精度
                auxQty = PrecisionAccountHelper.dealWithprecision(bill, "auxunit", rowIndex, auxQty);
                bill.setValue("auxqty", auxQty, rowIndex);
                bill.endInit();
                break;
            case "auxqty":
            {
                // Only directions B and C allow the auxiliary-to-base direction.
                if (!"B".equals(unitConvertDir) && !"C".equals(unitConvertDir)) return;
                //4.计算基本数量
                baseQty = auxQty.multiply(auxRate).setScale(10, RoundingMode.HALF_UP);
                //4.处理基本数量精度
                baseQty = PrecisionAccountHelper.dealWithprecision(bill, "baseunit", rowIndex, baseQty);
                //5.处理主数量
                BigDecimal unitRate =
                        getUnitRateConv((Long) materialInfo.getPkValue(),
                                unit == null ? null : (Long) unit.getPkValue(),
                                baseUnit == null ? null : (Long) baseUnit.getPkValue());
                // A missing unit or no conversion gives a zero unitRate, and then qty is not changed.
                if (BigDecimal.ZERO.compareTo(unitRate) == 0) return;
                BigDecimal qty = baseQty.divide(unitRate, 10, RoundingMode.HALF_UP);
                qty = PrecisionAccountHelper.dealWithprecision(bill, "unit", rowIndex, qty);
                bill.setValue("qty", qty, rowIndex);
                break;
            }
            default:
        }
    }

    /**
     * 计算辅助数量
     */
    public static BigDecimal getAuxQty(DynamicObject materialInfo, DynamicObject auxptyUnit, DynamicObject baseUnit, BigDecimal baseQty) {
        // Follows the same base-to-auxiliary path as the baseqty branch above, but without a data
        // model. A missing material or unit, or a rate or direction that forbids the conversion,
        // gives null, while a null baseQty gives ZERO. Precision comes straight from the auxiliary
        // unit's precision and precisionaccount fields, so precisionaccount must hold an integer
        // string.
        if (materialInfo == null || auxptyUnit == null || baseUnit == null) return null;
        if (baseQty == null) return BigDecimal.ZERO;
        // 2.获取当前物料单位转换率
        BigDecimal auxRate =
                getUnitRateConv(materialInfo.getLong("id"),
                        (Long) auxptyUnit.getPkValue(),
                        (Long) baseUnit.getPkValue());
        if (auxRate  == null || BigDecimal.ZERO.compareTo(auxRate) == 0) return null;
        auxRate = auxRate.setScale(10);
        String unitConvertDir = materialInfo.getString("unitconvertdir");
        if ("D".equals(unitConvertDir)) return null;
        if(!"A".equals(unitConvertDir) && !"C".equals(unitConvertDir)) {
            return null;
        }
        BigDecimal auxQty = baseQty.divide(auxRate, 10, RoundingMode.HALF_UP);
        //4.处理辅助数量精度
        return auxQty.setScale(auxptyUnit.getInt(UNIT_PRECISION), PrecisionAccountEnum.getEnumByVal(Integer.parseInt(auxptyUnit.getString(UNIT_PRECISIONTYPE))));
    }
}
