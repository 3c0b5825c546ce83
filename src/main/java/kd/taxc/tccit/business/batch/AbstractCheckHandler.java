/*
 * Base of a chain of pre-batch checks. Each subclass's handle runs its own check and, when that
 * check passes, calls next to defer to the following link. The first failing link therefore
 * decides the result.
 */
package kd.taxc.tccit.business.batch;

import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * A link of the batch check chain: handle checks and either fails or passes on with next.
 */
public abstract class AbstractCheckHandler {
    /**
     * Null on the last link; it is set while the chain is wired.
     */
    private AbstractCheckHandler next;

    /** Sets the link after this one; returns that link, so a chain reads a.setNext(b).setNext(c). */
    public AbstractCheckHandler setNext(AbstractCheckHandler next) {
        this.next = next;
        return next;
    }

    public abstract DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableListDto);

    /** The next link's answer; at the end of the chain every check has passed. */
    protected DataResultVo next(String orgid, String category, String batchType, TaxableListDto taxableListDto) {
        // A missing next link means every earlier link passed, so the chain ends in an ok result.
        // The same arguments travel unchanged down the chain.
        return next == null ? DataResultVo.ok() : next.handle(orgid, category, batchType, taxableListDto);
    }
}
