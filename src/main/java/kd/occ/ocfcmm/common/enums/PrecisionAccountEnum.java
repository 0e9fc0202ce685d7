package kd.occ.ocfcmm.common.enums;

import java.math.RoundingMode;

/**
 * 精度类型：计量单位的 precisionaccount 对应的舍入方式
 */
public enum PrecisionAccountEnum {
    /**
     * 四舍五入
     */
    HALF_UP(1, RoundingMode.HALF_UP),
    /**
     * 向上舍入
     */
    UP(2, RoundingMode.UP),
    /**
     * 向下舍入
     */
    DOWN(3, RoundingMode.DOWN);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * The rounding mode of a precisionaccount value; null for a value that names none.
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum precisionAccount : values()) {
            if (precisionAccount.value == value) {
                return precisionAccount.roundingMode;
            }
        }
        return null;
    }
}
