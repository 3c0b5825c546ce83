// Stand-in for the tax base module's TaxcMainConstant: the tax registration (tax main) entity.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {
    public static final String ENTITYNAME = "tctb_tax_main";
}
