/*
 * Annual engine for a branch that files its own return. runEngine passes the model's org and
 * period, as text, to BranchCalcPageService to build the branch rows. deleteData clears only the
 * type "2" rows of tccit_seasonal_calc_det for the same org and exact period. That lets a rerun
 * replace its own rows without touching other types.
 */
package kd.taxc.tccit.business.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.BranchCalcPageService;

/**
 * Annual engine of a branch that files its own annual return (declare type 311): the branch's tax
 * rows (tccit_seasonal_calc_det, type "2") of the period, built by BranchCalcPageService.
 */
public class BranchTaxpayEngine implements IEngine {

    @Override
    public void runEngine(EngineModel model) {
        // The keys "orgid", "skssqq" and "skssqz" hold the model's raw strings, not parsed values.
        Map<String, Object> params = new HashMap<>(4);
        params.put("orgid", model.getOrgId());
        params.put("skssqq", model.getStartDate());
        params.put("skssqz", model.getEndDate());
        new BranchCalcPageService().buildBranchOfficeSummary(params);
    }

    @Override
    public void deleteData(EngineModel model) {
        // The org field here is "org", not "orgid", and it is parsed from the model's text id;
        // restricting to type "2" leaves the period's other row types in place.
        DeleteServiceHelper.delete("tccit_seasonal_calc_det", new QFilter[]{new QFilter("org", "=", Long.parseLong(model.getOrgId())),
                new QFilter("skssqq", "=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("skssqz", "=", DateUtils.stringToDate(model.getEndDate())), new QFilter("type", "=", "2")});
    }
}
