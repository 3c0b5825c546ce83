// Stand-in for the tax base module's AccrualListEnum: the accrual (provision) sources, with the
// draft entity whose bills a provision is made from.
package kd.taxc.bdtaxr.common.enums;

public enum AccrualListEnum {
    QYSDSJB("tccit_sjjt_list", "qysds");

    private final String entity;
    private final String taxType;

    AccrualListEnum(String entity, String taxType) {
        this.entity = entity;
        this.taxType = taxType;
    }

    public String getEntity() { return entity; }

    public String getTaxType() { return taxType; }
}
