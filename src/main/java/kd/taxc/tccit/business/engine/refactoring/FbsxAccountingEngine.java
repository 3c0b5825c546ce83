/*
 * Produces exactly three summary rows per run, one for each cell key in CELL_TYPES_MAP. Each row
 * holds the cell's accounting total plus the adjustments whose item number matches the cell's
 * mapped code. doSetDraftData writes each cell key into the model's custom map as cellType before
 * calling getRuleSourceData. getRules reads that key to keep only rules whose item number equals
 * the mapped code, so cellType must be set before getRules is called. Org and date filters come
 * from the equality variant instead of the inherited ones.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class FbsxAccountingEngine extends AbstractSeasonalDraftEngine {

    /**
     * Cell和Type的映射关系
     */
    private static final Map<String,String> CELL_TYPES_MAP = new LinkedHashMap<>();
    static {
        CELL_TYPES_MAP.put("item1", "1401");
        CELL_TYPES_MAP.put("item2", "1402");
        CELL_TYPES_MAP.put("item3", "K01002");
    }
    public FbsxAccountingEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        // The inherited org/date filters are replaced with getOrgAndDateEqualsFilters.
        return this.getOrgAndDateEqualsFilters(model);
    }
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // The cellType key must already be in the custom map; doSetDraftData sets it before
        // fetching source data.
        String cellType = (String) model.getCustom().get("cellType");
        model.addCustom("ruleTypeEnum",RuleTypeEnum.FBSX);
        List<DynamicObject> ruleList = super.getRules(model);
        // For example, when cellType is item2, only rules whose item number is 1402 are kept. The
        // result is returned as a DynamicObjectCollection.
        return ruleList.stream().filter(s -> CELL_TYPES_MAP.get(cellType).equals(s.getDynamicObject("item").getString("number"))).
                collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public String getAccountEntityType(EngineModel model) {

        return getDraftTypeObjectVo(model.getCustom()).getFbsxAccounting().getDetail();
    }


    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_FBSX;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getFbsxAccounting().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate( model.getEndDate());
        DateUtils.getMonthOfDate(startDate);
        // 获取当前取数政策
        DynamicObject policy = (DynamicObject) model.getCustom().get("policy");
        // 申报用途，默认 nssb
        String  draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        DeadlineService.getDeadline(orgId, draftPurpose);
        // 征收方式，默认 czzs
        String levytype = (String) model.getCustom().getOrDefault("levytype", "czzs");
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Adjustments are loaded once for the org, period and FBSX rule name, then split per item
        // code in getAmount.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model,new AdjustAmountDto(Collections.singletonList(Long.valueOf(Long.parseLong(orgId))), startDate, endDate,
                Collections.singletonList(RuleTypeEnum.FBSX.getName())), draftTypeVoObject);
        for (Map.Entry<String, String> entry : CELL_TYPES_MAP.entrySet()) {
            String cellType = entry.getKey();
            String type = entry.getValue();
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            // cellType is overwritten on every pass, so once the loop finishes the model still
            // holds item3.
            model.addCustom("cellType", cellType);
            List<DynamicObject> account = this.getRuleSourceData(model);
            // 账目金额 + 调整金额
            BigDecimal amount=  getAmount(adjustAmounts, type, account);
            summary.set("org", model.getOrgId());
            summary.set("item", cellType);
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            // The amount is the accounting total plus matched adjustments, with no ratio applied,
            // unlike the row for each rule in the other engine.
            summary.set("amount", amount);

            summaryList.add(summary);
            summaryAccountingList.addAll(account);
        }

    }

    /**
     * 计算FBSX表中得金额
     * @param adjustAmounts 调整金额
     * @param type 项目编码
     * @param account 会计凭证
     * @return 账目总额加调整金额
     */
    private BigDecimal getAmount(DynamicObject[] adjustAmounts, String type, List<DynamicObject> account) {
        // An adjustment matches on itemnumber equal to type or type followed by an underscore, so
        // 1401 and 1401_ both count, but 14010 does not. No org or rule filter is applied here.
        DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(type) || s.getString("itemnumber").equals(type+"_")).collect(Collectors.toCollection(DynamicObjectCollection::new));
        // If no adjustment matches, the reduce returns ZERO and the amount equals the accounting
        // total alone.
        BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 账目总额 + 调整金额
        BigDecimal amount = sumAccountingAmount(account).add(adjustAmount);
        return amount;
    }
}
