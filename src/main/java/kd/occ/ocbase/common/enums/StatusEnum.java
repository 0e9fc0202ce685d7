/*
 * Maps the audited bill status to its stored code "C", which getValue returns.
 */
package kd.occ.ocbase.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /**
     * 已审核
     */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
