/*
 * Holds the review status codes: "A" for awaiting review, "B" for passed and "C" when review is
 * not switched on. getValue returns the code.
 */
package kd.occ.ocfcmm.common.enums;

/**
 * 审核状态
 */
public enum BizReviewStatusEnum {
    /**
     * 待审核
     */
    UNREVIEW("A"),
    /**
     * 审核通过
     */
    PASS("B"),
    /**
     * 未启用审核
     */
    INACTIVE("C");

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
