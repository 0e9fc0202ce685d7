/*
 * "A" marks a bill awaiting filing and "B" marks one whose filing is not switched on; getValue
 * returns the code.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 归档状态
 */
public enum FilingStatusEnum {
    /**
     * 待归档
     */
    UNFILED("A"),
    /**
     * 未启用归档
     */
    INACTIVE("B");

    private final String value;

    FilingStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
