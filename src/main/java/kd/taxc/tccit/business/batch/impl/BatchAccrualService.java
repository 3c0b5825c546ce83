/*
 * Reuses the whole quarterly draft flow and overrides only two hooks. Policies, draft headers and
 * bill numbers therefore land under purpose sjjt with EITACCURE- numbers, apart from the nssb
 * drafts of the same period.
 */
package kd.taxc.tccit.business.batch.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The accrual ("sjjt") version of the quarterly batch draft: the same policy and draft header,
 * with purpose sjjt and accrual bill numbers.
 */
public class BatchAccrualService extends YjBatchDraftService {
    @Override
    protected String getDraftPurpose() {
        return "sjjt";
    }

    @Override
    protected String getNumberPrefix() {
        return "EITACCURE-";
    }

    /** The period's accrual draft header (billno); null when none. */
    public DynamicObject queryDraftBillObject(Long orgId, Date startDate, Date endDate) {
        // Always reads the draft_qysdsjb template, which is the same template createDraftMain
        // falls back to when it is given no template type.
        return StatusUtils.queryOne("draft_qysdsjb", String.valueOf(orgId), DateUtils.format(startDate), DateUtils.format(endDate), getDraftPurpose());
    }
}
