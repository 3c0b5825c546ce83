/*
 * Fills the income reduction draft through the shared preferential routine. It keeps income rules
 * whose item number starts with SD and whose item is not in techIds, and adds incredincome
 * adjustments.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.util.List;

import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 所得减免底稿：优惠项目编码以 SD 开头、技术转让（techIds）以外的收入类规则；本期金额 = 规则源数据 + 调整（incredincome），累计 = 本期 + 上期累计。
 */
@Order(0)
public class IncredEngine extends AbstractSeasonalDraftEngine {

    public IncredEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.INCOME, DraftTypeObjectVo::getYjIncred);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        // itemNumber gives an empty string for a missing item, so the startsWith test fails first.
        // The item id is therefore only read when an item exists.
        doSetPreferentialData(model, summaryList, summaryAccountingList,
                r -> itemNumber(r).startsWith("SD") && !DiscountTypeConstant.techIds.contains(r.getDynamicObject("itemchoicename").getLong("id")), "incredincome", "incredpresent", "incredtotal");
    }
}
