package kd.taxc.tccit.common.enums;

/**
 * 研发费用加计扣除在预缴期的适用场景。
 */
public enum AddDeductionScene {
    /** 不展示、不计算（上半年之前的期间） */
    nodisplay_noclac,
    /** 展示并按本期数据计算（截至 6 月、9 月的期间） */
    display_clac,
    /** 展示，沿用上期已享受的数据（其后的期间） */
    display_last_rule
}
