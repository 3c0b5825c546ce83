/*
 * Fills the exempt-income sheet by giving the shared preferential routine a prefix filter on the
 * rule's item number and three field names; fetching, adjustment and accumulation all happen in
 * the base class. It also manages its own middle-result rows: stale ones are removed through extra
 * delete filters, and fresh ones are built from the total field after the draft rows.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 免税收入底稿：优惠项目编码以 MSSR 开头的收入类规则；本期金额 = 规则源数据 + 调整（nontaxincome），累计 = 本期 + 上期累计。
 * 中间结果表写入类型 3 行（每条规则一行，累计金额），序号从 1 起，技术转让的类型 4 行接其后。
 */
@Order(0)
public class NontaxEngine extends AbstractSeasonalDraftEngine {

    /**
     * Type that tags this engine's middle-result rows; the delete filter and the write both use
     * it, so the two must agree.
     */
    private static final String RULE_TYPE = "3";

    public NontaxEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.INCOME, DraftTypeObjectVo::getYjNontax);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        doSetPreferentialData(model, summaryList, summaryAccountingList,
                r -> itemNumber(r).startsWith("MSSR"), "nontaxincome", "nontaxpresent", "nontaxtotal");
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        putNontaxMiddleDelFilters(delMap, model, RULE_TYPE);
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        putNontaxMiddleResult(model, summaryList, RULE_TYPE, "nontaxtotal");
    }
}
