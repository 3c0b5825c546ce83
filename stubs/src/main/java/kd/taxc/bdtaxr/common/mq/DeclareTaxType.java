// Stand-in for the tax base module's DeclareTaxType: tax kinds with the id of their base tax
// category record.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    QYSDS(2L);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
