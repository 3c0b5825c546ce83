/*
 * Builds one apportionment row per branch for a head-office filing, copying income, salary, assets
 * and share rate from that branch's latest usable share bill of the year. Branch and standalone
 * filers get no rows, and no account table is used.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 税款分摊底稿：汇总纳税的总机构（申报类型 210、220、230）按本年有效的分支机构分摊台账
 * （tccit_branch_share_bill，所属期止前最近一期）为 orglist 中每个分支机构生成一行：营业收入、职工薪酬、
 * 资产总额及分摊比例。
 */
@Order(0)
public class ApportionEngine extends AbstractSeasonalDraftEngine {

    public ApportionEngine(DraftEngineContext context) {
        super(context, null, DraftTypeObjectVo::getApportion);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return null;
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        // Only declare types 210, 220 and 230 continue past this point.
        if (isBranch(model.getDeclareType())) {
            return;
        }
        Long orgId = Long.parseLong(model.getOrgId());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        // Rows are sorted by period ascending and put by org, so a later bill replaces an earlier
        // one while the org keeps its first position. The head org itself is excluded.
        QueryServiceHelper.query("tccit_branch_share_bill", "org,orgname,period,income,salary,asset,sharerate",
                new QFilter[]{new QFilter("org", "in", getOrgList(model)), new QFilter("org", "!=", orgId), new QFilter("usable", "=", "1"),
                        new QFilter("period", ">=", DateUtils.getFirstDateOfYear(endDate)), new QFilter("period", "<=", DateUtils.getDayLast(endDate))},
                "period").forEach(b -> bills.put(b.getLong("org"), b));
        // Row numbers run from 1 in that order, so they stay contiguous even when orglist names
        // orgs without bills.
        int rowno = 1;
        for (DynamicObject bill : bills.values()) {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
            summary.set("org", orgId);
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", endDate);
            summary.set("year", 0);
            summary.set("rowno", rowno++);
            summary.set("taxorg", bill.getLong("org"));
            summary.set("taxorgname", bill.getString("orgname"));
            summary.set("income", bill.getBigDecimal("income"));
            summary.set("emolument", bill.getBigDecimal("salary"));
            summary.set("totalassets", bill.getBigDecimal("asset"));
            summary.set("rate", bill.getBigDecimal("sharerate"));
            summaryList.add(summary);
        }
    }
}
