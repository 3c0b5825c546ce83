package kd.taxc.tccit.business.batch;

import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * Creates declarations in a batch.
 */
public interface IBatchDeclareService {
    /** Calculates and saves the declaration of the request; returns its cells. */
    Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel declareRequest);

    /** Whether a declaration is generated for the org; data: the orgs to generate for (id to name, blank for the org itself). */
    DataResultVo isGenerateDeclare(long orgid, String templateType, Date startDate, Date endDate);
}
