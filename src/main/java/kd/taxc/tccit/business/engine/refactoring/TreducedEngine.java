/*
 * Fills the reduced-income sheet by giving the shared preferential routine a prefix filter on the
 * rule's item number and the income, present and total field names. Fetching, adjustment and
 * last-period accumulation all happen in the base class, and this engine overrides no
 * middle-result hooks.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.util.List;

import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 减计收入底稿：优惠项目编码以 JJSR 开头的收入类规则；本期金额 = 规则源数据 + 调整（treducedincome），累计 = 本期 + 上期累计。
 */
@Order(0)
public class TreducedEngine extends AbstractSeasonalDraftEngine {

    public TreducedEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.INCOME, DraftTypeObjectVo::getYjTreduced);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        doSetPreferentialData(model, summaryList, summaryAccountingList,
                r -> itemNumber(r).startsWith("JJSR"), "treducedincome", "treducedpresent", "treducedtotal");
    }
}
