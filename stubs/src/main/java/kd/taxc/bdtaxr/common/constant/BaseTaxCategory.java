// Stand-in for the tax base module's BaseTaxCategory: ids of the tax categories (the same ids as
// DeclareTaxType's base tax ids).
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {
    /** Enterprise income tax. */
    public static final Long QYSDS = 2L;
}
