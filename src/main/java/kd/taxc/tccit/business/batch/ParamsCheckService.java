/*
 * Builds a fresh two-link check chain on every call and runs it with an empty TaxableListDto. It
 * returns the first failure, or ok when both links pass.
 */
package kd.taxc.tccit.business.batch;

import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * The checks before a batch runs for an org: the enterprise income tax card, then the licence.
 */
public class ParamsCheckService {
    public DataResultVo check(String orgId, String category, String batchType) {
        // The card check is the head of the chain, so it runs before the licence check, which is
        // reached only when the card check passes.
        AbstractCheckHandler chain = new TaxcCardCheckService();
        chain.setNext(new LicenseCheckService());
        return chain.handle(orgId, category, batchType, new TaxableListDto());
    }
}
