/*
 * Holds the signing status codes: "A" for awaiting signing, "B" for signed and "C" when signing is
 * switched off. getValue returns them.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 签约状态
 */
public enum BizSignStatusEnum {
    /**
     * 待签约
     */
    UNSIGN("A"),
    /**
     * 已签约
     */
    SIGN("B"),
    /**
     * 未启用签约
     */
    INACTIVE("C");

    private final String value;

    BizSignStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
