/*
 * Carries the parameters for reading filed adjustment amounts: the org ids, the exact start and
 * end of the period, and the entry types. These four are fixed at construction.
 */
package kd.taxc.tccit.common.dto;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Which filed adjustments to read: the orgs, the exact period and the entry types, with an
 * optional extra filter.
 */
public class AdjustAmountDto {

    private final List<Long> orgids;
    private final Date skssqq;
    private final Date skssqz;
    private final List<String> entrytype;
    /**
     * This is the only field that is not final. Only a getter is shown for it.
     */
    private QFilter filter;

    /**
     * Keeps the given list references without copying them, so later changes to the caller's lists
     * show through the getters.
     */
    public AdjustAmountDto(List<Long> orgids, Date skssqq, Date skssqz, List<String> entrytype) {
        this.orgids = orgids;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.entrytype = entrytype;
    }

    public List<Long> getOrgids() {
        return orgids;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public List<String> getEntrytype() {
        return entrytype;
    }

    public QFilter getFilter() {
        return filter;
    }
}
