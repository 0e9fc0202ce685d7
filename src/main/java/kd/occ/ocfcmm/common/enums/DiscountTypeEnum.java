/*
 * Discount by rate is "A" and discount by a per-unit amount is "B"; getValue returns the code
 * stored on entries.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /**
     * 按折扣比例折扣
     */
    DISRATE("A"),
    /**
     * 按单位折扣额折扣
     */
    UNITDIS("B");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
