package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 资产加速折旧、摊销（扣除）底稿：每个组织每条折旧规则一行。规则的四组取数行分别给出本期账载折旧
 * （entryentity）、资产原值（originentryentity）、按税收一般规定计算的折旧（normalentryentity）和享受加速
 * 折旧优惠计算的折旧（quickentryentity），各加对应调整（depreciate/origin/normal/quick）。折旧额为本年
 * 累计（上期累计 + 本期），纳税调减额 = 加速折旧 − 账载折旧；带 1 后缀的字段为本期数。
 */
@Order(0)
public class AssertAcceDepreEngine extends AbstractSeasonalDraftEngine {

    /** 取数行前缀 -> 调整类型 */
    private static final String[][] PARTS = {{"", "depreciate"}, {"origin", "origin"}, {"normal", "normal"}, {"quick", "quick"}};

    public AssertAcceDepreEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.DEPRECIATE);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getAssertAcce().getDetail();
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getAssertAcce().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String entity = getSummaryEntityType(model);
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(orgId),
                startDate, endDate, Arrays.asList("depreciate", "origin", "normal", "quick")), getDraftTypeObjectVo(model.getCustom()));
        Map<String, DynamicObject> lastMap = new HashMap<>();
        DynamicObjectCollection lastRows = queryLastPeriod(model, entity, "taxorg,rule,zzzjje,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount");
        if (lastRows != null) {
            lastRows.forEach(r -> lastMap.put(r.getLong("taxorg") + "#" + r.getLong("rule"), r));
        }
        for (Long taxOrgId : getOrgList(model)) {
            model.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                Map<String, BigDecimal> amounts = new HashMap<>();
                for (String[] part : PARTS) {
                    model.addCustom("entryEntityTypePrefix", part[0]);
                    List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                    accountingList.forEach(a -> a.set("entrytype", part[1]));
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal adjust = Arrays.stream(adjustAmounts).filter(a -> part[1].equals(a.getString("entrytype")))
                            .filter(a -> a.getLong("ruleid") == rule.getLong("id") && a.getLong("taxorg") == taxOrgId)
                            .map(a -> a.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    amounts.put(part[1], sumAccountingAmount(accountingList).add(adjust));
                }
                model.addCustom("entryEntityTypePrefix", "");
                DynamicObject last = lastMap.get(taxOrgId + "#" + rule.getLong("id"));
                BigDecimal zzzjje = amounts.get("depreciate").add(last == null ? BigDecimal.ZERO : last.getBigDecimal("zzzjje"));
                BigDecimal normal = amounts.get("normal").add(last == null ? BigDecimal.ZERO : last.getBigDecimal("azssybgdjsdzjje"));
                BigDecimal quick = amounts.get("quick").add(last == null ? BigDecimal.ZERO : last.getBigDecimal("xsjszjyhjsdzjje"));
                DynamicObject type = rule.getDynamicObject("depreciatetype");
                DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(entity);
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", startDate);
                summary.set("skssqz", endDate);
                summary.set("ewblxh", type == null ? null : type.getString("number"));
                summary.set("ewblname", type == null ? rule.getString("name") : type.getString("name"));
                summary.set("zcyz", amounts.get("origin"));
                summary.set("zzzjje", zzzjje);
                summary.set("azssybgdjsdzjje", normal);
                summary.set("xsjszjyhjsdzjje", quick);
                summary.set("currentadjustamount", quick.subtract(zzzjje));
                summary.set("preadjustamount", last == null ? BigDecimal.ZERO : last.getBigDecimal("currentadjustamount"));
                summary.set("zzzjje1", amounts.get("depreciate"));
                summary.set("xsjszjyhjsdzjje1", amounts.get("quick"));
                summary.set("currentadjustamount1", amounts.get("quick").subtract(amounts.get("depreciate")));
                summary.set("ispredata", false);
                summaryList.add(summary);
            }
        }
    }
}
