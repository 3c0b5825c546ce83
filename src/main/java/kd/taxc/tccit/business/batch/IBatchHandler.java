/*
 * Lifecycle of one batch handler per org. Each step returns a DataResultVo, so the host can stop
 * at the first failed step before anything later runs.
 */
package kd.taxc.tccit.business.batch;

import java.util.Date;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * A batch handler of one category and batch type (see BatchServiceFactory). The host runs it per
 * org: checkBeforeRun, then initDateAndType (the period and template; data a TaxableListDto), then
 * initData (checks again and writes the policy and draft or declaration header; data the map the
 * task runs with), then runTask on an EngineModel of the org and period whose custom map is that
 * data.
 */
public interface IBatchHandler {
    DataResultVo checkBeforeRun(String orgId, String category, String batchType);

    DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime);

    DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime);

    /**
     * This step returns nothing, so its failures are not reported through a DataResultVo like the
     * earlier steps.
     */
    void runTask(EngineModel engineModel);
}
