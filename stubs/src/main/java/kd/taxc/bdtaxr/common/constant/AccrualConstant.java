// Stand-in for the tax base module's AccrualConstant: ids used by tax accrual (provision).
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {
    /** The id of the Chinese tax system record that provision plans and bills carry. */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
