/*
 * Pairs the not-yet-valid and valid business states with the codes "A" and "B", which getValue
 * returns.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 生效状态
 */
public enum BizValidStatusEnum {
    /**
     * 未生效
     */
    UNVALID("A"),
    /**
     * 已生效
     */
    VALID("B");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
