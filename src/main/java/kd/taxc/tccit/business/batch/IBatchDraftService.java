/*
 * Contract between the batch handlers and the draft services. It has two optional pairs of default
 * methods that throw UnsupportedOperationException unless a service overrides them, and only
 * createDraftMain is required of every implementation. A handler must therefore call the pair that
 * matches the service it was given, or the call fails at run time.
 */
package kd.taxc.tccit.business.batch;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * Creates the policy and draft header of a working paper in a batch. The quarterly services use
 * isExistLastData and createPolicyNew, the annual ones draftIsExists and createPolicy; a service
 * does not offer the other pair.
 */
public interface IBatchDraftService {
    default Boolean draftIsExists(Long orgId, String templateType, Date startDate, Date endDate) {
        throw new UnsupportedOperationException("draftIsExists");
    }

    default DynamicObject createPolicy(Long orgId, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        throw new UnsupportedOperationException("createPolicy");
    }

    /** The draft header of the period (created when missing). */
    DynamicObject createDraftMain(Long orgId, String templateType, Date startDate, Date endDate);

    default DataResultVo isExistLastData(Long orgId, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        throw new UnsupportedOperationException("isExistLastData");
    }

    default DataResultVo createPolicyNew(Long orgId, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        throw new UnsupportedOperationException("createPolicyNew");
    }
}
