/*
 * Builds two asset-total rows for the filing org, one for period start and one for period end, by
 * running the profit-rule fetch once per cell type. getRules narrows the rules to the item number
 * mapped from the cellType in custom, so doSetDraftData sets cellType before each fetch.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 资产总额底稿：季初（qc，项目 021）与季末（qm，项目 022）资产总额各一行，金额 = 利润类规则源数据 +
 * 调整（assets），bjamount 为折合万元数（2 位小数），供从业人数、资产总额季度平均值使用。
 */
@Order(0)
public class AssetsDataEngine extends AbstractSeasonalDraftEngine {

    private static final Map<String, String> CELL_TYPES_MAP = new LinkedHashMap<>();

    static {
        CELL_TYPES_MAP.put("qc", "021");
        CELL_TYPES_MAP.put("qm", "022");
    }

    public AssetsDataEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.PROFITS, DraftTypeObjectVo::getYjAssets);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        // Org and date filters match the exact period start and end.
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // cellType must already be in custom: qc maps to 021 and qm to 022.
        String number = CELL_TYPES_MAP.get((String) model.getCustom().get("cellType"));
        return super.getRules(model).stream().filter(r -> r.getDynamicObject("item") != null
                && number.equals(r.getDynamicObject("item").getString("number"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        DynamicObject[] adjustAmounts = getAdjustAmounts(model, Collections.singletonList("assets"));
        // LinkedHashMap order makes qc run before qm, and cellType remains qm after the loop.
        for (Map.Entry<String, String> cell : CELL_TYPES_MAP.entrySet()) {
            model.addCustom("cellType", cell.getKey());
            // For a head office this walks every org in orglist, so all orgs' amounts merge into
            // one row.
            List<DynamicObject> account = getRuleSourceData(model);
            summaryAccountingList.addAll(account);
            // Adjustments match the item number alone or with a trailing underscore, so both 021
            // and 021_ count for qc.
            BigDecimal adjust = sumAdjustAmount(adjustAmounts, a -> cell.getValue().equals(a.getString("itemnumber"))
                    || (cell.getValue() + "_").equals(a.getString("itemnumber")));
            BigDecimal amount = sumAccountingAmount(account).add(adjust);
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
            summary.set("org", orgId);
            summary.set("type", cell.getKey());
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);
            summary.set("bqamount", amount);
            // Example: 1,234,567 divided by 10,000 and rounded half up to 2 places gives 123.46.
            summary.set("bjamount", amount.divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_UP));
            summaryList.add(summary);
        }
    }
}
