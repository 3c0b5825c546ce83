/*
 * Shared base for the seasonal draft engines: it resolves the rule list for one organisation and
 * walks every organisation and rule of a run. During that walk it stamps the current organisation
 * and a fresh serial number into the model's custom map, then sums source rows and adjustment rows
 * into summary lines. getRules reads currentOrg and ruleTypeEnum from that map, so forEachOrgRule
 * must set currentOrg before each getRules call. Subclasses fill doSetDraftData, building rows
 * through newRuleSummary or newPreferentialSummary and taking prior-period totals from
 * getLastTotalMap. runEngine runs this engine alone through a one-engine handler, and deleteData
 * clears what the shared context holds for this engine.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.handler.AbstractDraftEngineHandler;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.engine.refactoring.service.SeasonalDraftEngineCalService;
import kd.taxc.tccit.business.engine.refactoring.service.SeasonalDraftEngineDelService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.pojo.DraftTypeVo;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 季度底稿引擎基类：取规则、取规则源数据、汇总金额，并作为 IEngine 单独运行或清除本底稿。
 */
public abstract class AbstractSeasonalDraftEngine extends DraftEngine
        implements IEngine, SeasonalDraftEngineCalService<EngineModel>, SeasonalDraftEngineDelService<EngineModel> {

    protected static final Log LOGGER = LogFactory.getLog(AbstractSeasonalDraftEngine.class);

    /** 本底稿取数的规则类型，为空时取 custom ruleTypeEnum */
    private final RuleTypeEnum ruleType;
    /** 本底稿的底稿类型：汇总表取其 number，科目表取其 detail */
    private final Function<DraftTypeObjectVo, DraftTypeVo> draftType;

    /**
     * Leaves ruleType and draftType null, so getRules depends on a ruleTypeEnum already in custom.
     * The entity-type getters call draftType.apply, so a subclass using this constructor overrides
     * them.
     */
    protected AbstractSeasonalDraftEngine(DraftEngineContext draftEngineContext) {
        this(draftEngineContext, null, null);
    }

    protected AbstractSeasonalDraftEngine(DraftEngineContext draftEngineContext, RuleTypeEnum ruleType,
                                          Function<DraftTypeObjectVo, DraftTypeVo> draftType) {
        super(draftEngineContext);
        this.ruleType = ruleType;
        this.draftType = draftType;
    }

    /**
     * Both entity getters fetch the draft type object from custom and let draftType pick the
     * entry; only the field read differs.
     */
    @Override
    public String getAccountEntityType(EngineModel model) {
        return draftType.apply(getDraftTypeObjectVo(model.getCustom())).getDetail();
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return draftType.apply(getDraftTypeObjectVo(model.getCustom())).getNumber();
    }

    /**
     * 规则类型取本底稿的 ruleType（未设时取 custom ruleTypeEnum），组织取 currentOrg（缺省为模型组织）
     */
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Writing ruleTypeEnum into custom is a lasting side effect. Every later reader of this
        // model's custom map sees this engine's type.
        if (ruleType != null) {
            model.addCustom("ruleTypeEnum", ruleType);
        }
        Map<String, Object> custom = model.getCustom();
        Object currentOrg = custom.get("currentOrg");
        // forEachOrgRule sets currentOrg, and it stays at the last organisation after the loop, so
        // calls made outside a loop may still use it. When it is absent, the model's own org is
        // used.
        Long orgId = currentOrg == null ? Long.valueOf(model.getOrgId()) : Long.valueOf(currentOrg.toString());
        List<DynamicObject> rules = RuleService.getSharingAndOrgRuleList(orgId, (RuleTypeEnum) custom.get("ruleTypeEnum"),
                (String) custom.getOrDefault("draftpurpose", "nssb"), (String) custom.getOrDefault("levytype", "czzs"));
        // A null result from the service becomes an empty list, so callers iterate without a
        // check.
        return rules == null ? new ArrayList<>() : rules;
    }

    /**
     * 取本底稿各组织全部规则的源数据：总机构（isBranch 为否）取 orglist 各组织，否则只取本组织
     */
    public List<DynamicObject> getRuleSourceData(EngineModel model) {
        List<DynamicObject> result = new ArrayList<>();
        // Every rule is accepted, and rows from all organisations and rules are appended in loop
        // order.
        forEachOrgRule(model, getFetchOrgs(model), rule -> true, (taxOrgId, rule, serialNo) -> result.addAll(getRuleSourceData(model, rule)));
        return result;
    }

    /** 对一个组织的一条规则的处理：税务组织、规则及其流水号 */
    interface OrgRuleAction {
        void accept(Long taxOrgId, DynamicObject rule, String serialNo);
    }

    /**
     * orgs 中每个组织的每条 useRule 规则：custom 记下当前组织（currentOrg）和新流水号（serialNo）后执行 action
     */
    void forEachOrgRule(EngineModel model, List<Long> orgs, Predicate<DynamicObject> useRule, OrgRuleAction action) {
        // Orgs are handled in list order. getRules runs again for each org because it reads the
        // currentOrg written just before it.
        for (Long taxOrgId : orgs) {
            model.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                if (!useRule.test(rule)) {
                    continue;
                }
                // A new random serial is made for each org and rule and also stored in custom, so
                // work done inside action can see it. For example, 2 orgs with 3 rules each give 6
                // distinct serials.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                action.accept(taxOrgId, rule, serialNo);
            }
        }
    }

    List<Long> getFetchOrgs(EngineModel model) {
        // Branch and standalone filers fetch only their own org even if orglist names others; head
        // offices fetch every org from getOrgList.
        return isBranch(model.getDeclareType()) ? Collections.singletonList(Long.valueOf(model.getOrgId())) : getOrgList(model);
    }

    /**
     * 独立纳税（100）及分支机构（311、312）只取本组织数据；汇总纳税的总机构（210、220、230）取全部组织
     */
    boolean isBranch(String declareType) {
        // Any other value, null included, counts as a branch, because the constant sits on the
        // left of equals.
        return !("210".equals(declareType) || "220".equals(declareType) || "230".equals(declareType));
    }

    public BigDecimal sumAccountingAmount(List<DynamicObject> accountingList) {
        // An empty list sums to BigDecimal.ZERO.
        return accountingList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * These are exact-match filters: only rows of the model's org whose period start and end equal
     * the model's dates.
     */
    public QFilter[] getOrgAndDateEqualsFilters(EngineModel model) {
        return new QFilter[]{new QFilter("org", "=", Long.parseLong(model.getOrgId())),
                new QFilter("skssqq", "=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("skssqz", "=", DateUtils.stringToDate(model.getEndDate()))};
    }

    /**
     * 本次运行已发布到上下文的底稿数据，未发布时取 fallback（通常查询已保存数据）
     */
    public List<DynamicObject> getSummaryDataByEngineKey(String key, Supplier<List<DynamicObject>> fallback) {
        // A null entry means the key was never published in this run. A published empty list is
        // returned as is, and fallback is not called.
        List<DynamicObject> list = getDraftEngineContext().getSummaryDataMap().get(key);
        return list != null ? list : fallback.get();
    }

    @Override
    public String[] getDelDraftTables(EngineModel model) {
        // Summary table first, then account table.
        return new String[]{getSummaryEntityType(model), getAccountEntityType(model)};
    }

    @Override
    public void runEngine(EngineModel model) {
        // The handler is given only this engine, and its init(model) and sort do nothing.
        AbstractSeasonalDraftEngine engine = this;
        new AbstractDraftEngineHandler() {
            @Override
            public void init() {
                setDraftEngines(Collections.singletonList(engine));
            }

            @Override
            public void init(EngineModel engineModel) {
            }

            @Override
            public void sort() {
            }

            @Override
            public void work(EngineModel engineModel, RequestContext mainRc) {
                // The engine is wired to the handler's request context and model before call()
                // does the work.
                engine.setCtx(mainRc);
                engine.setEngineModel(engineModel);
                engine.call();
            }
        }.run(model);
    }

    @Override
    public void deleteData(EngineModel model) {
        // The pre-work runs before the lookup. remove takes this engine's entry out of the shared
        // map, so it is not left behind in the context.
        preWorkBeforeDelDraft(model);
        Map<String, QFilter[]> delMap = getDraftEngineContext().getDelDataMap().remove(getDelDataMapKey());
        if (delMap != null) {
            // Each key is an entity name, deleted with its own filter array.
            delMap.forEach(DeleteServiceHelper::delete);
        }
    }

    // ---------- 优惠类底稿的公共取数 ----------

    /**
     * 取数组织：custom orglist，缺省为模型组织
     */
    List<Long> getOrgList(EngineModel model) {
        Object orglist = model.getCustom().get("orglist");
        // A missing value, a non-list or an empty list all fall back to the model's own org.
        if (!(orglist instanceof List) || ((List<?>) orglist).isEmpty()) {
            return Collections.singletonList(Long.valueOf(model.getOrgId()));
        }
        // Entries may be numbers or strings, because toString followed by Long.valueOf accepts
        // both. distinct keeps the first occurrence, so [5, "5", 7] gives [5, 7].
        return ((List<?>) orglist).stream().map(o -> Long.valueOf(o.toString())).distinct().collect(Collectors.toList());
    }

    /**
     * 优惠项目底稿：orglist 中每个组织的每条适用规则一行，本期金额 = 规则源数据 + 调整金额（adjustType），
     * 累计金额 = 本期金额 + 上期累计。行上记录流水号、组织、规则、优惠项目及其优惠类型。
     */
    void doSetPreferentialData(EngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList,
                               Predicate<DynamicObject> useRule, String adjustType, String presentField, String totalField) {
        // Loaded once before the loop. Keys have the form taxorg#rule id, so org 101 and rule 7
        // give 101#7.
        Map<String, BigDecimal> lastTotalMap = getLastTotalMap(model, getSummaryEntityType(model), "rule", totalField);
        DynamicObject[] adjustAmounts = getAdjustAmounts(model, Collections.singletonList(adjustType));
        forEachOrgRule(model, getOrgList(model), useRule, (taxOrgId, rule, serialNo) -> {
            List<DynamicObject> accountingList = getRuleSourceData(model, rule);
            summaryAccountingList.addAll(accountingList);
            // Example: source rows summing to 1,000 plus an adjustment of 200 give present 1,200.
            // With a last total of 3,000 under 101#7 the total is 4,200; with no entry it is
            // 1,200.
            BigDecimal present = sumAccountingAmount(accountingList).add(getRuleAdjustAmount(adjustAmounts, rule, taxOrgId));
            summaryList.add(newPreferentialSummary(model, taxOrgId, rule, serialNo, presentField, present,
                    totalField, present.add(lastTotalMap.getOrDefault(taxOrgId + "#" + rule.getLong("id"), BigDecimal.ZERO))));
        });
    }

    /**
     * 优惠项目底稿行：规则底稿行加优惠项目及其优惠类型、本期金额（presentField）和累计金额（totalField）
     */
    DynamicObject newPreferentialSummary(EngineModel model, Long taxOrgId, DynamicObject rule, String serialNo,
                                         String presentField, BigDecimal present, String totalField, BigDecimal total) {
        DynamicObject item = rule.getDynamicObject("itemchoicename");
        DynamicObject summary = newRuleSummary(model, taxOrgId, rule, serialNo);
        summary.set("itemtype", item);
        // Without a preferential item, both itemtype and discounttype are null.
        summary.set("discounttype", item == null ? null : item.getString("projtype"));
        summary.set(presentField, present);
        summary.set(totalField, total);
        return summary;
    }

    /**
     * 规则底稿行（getSummaryEntityType）：流水号、组织、税务组织、规则及所属期
     */
    DynamicObject newRuleSummary(EngineModel model, Long taxOrgId, DynamicObject rule, String serialNo) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
        summary.set("serialno", serialNo);
        // org is the filing org from the model, while taxorg is the org whose data fed the row.
        // For head offices the two differ.
        summary.set("org", Long.parseLong(model.getOrgId()));
        summary.set("taxorg", taxOrgId);
        summary.set("rule", rule);
        summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
        summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
        return summary;
    }

    /**
     * 规则的优惠项目编码
     */
    static String itemNumber(DynamicObject rule) {
        DynamicObject item = rule.getDynamicObject("itemchoicename");
        String number = item == null ? null : item.getString("number");
        // Never null: a missing item or number gives an empty string, so callers can use
        // startsWith directly.
        return number == null ? "" : number;
    }

    /**
     * 按组织、规则累计的上期金额（key: taxorg#rule），一年中的首期为空
     */
    Map<String, BigDecimal> getLastTotalMap(EngineModel model, String entityName, String ruleField, String totalField) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Map<String, BigDecimal> map = new HashMap<>();
        DynamicObjectCollection rows = queryLastPeriod(model, entityName, "taxorg," + ruleField + "," + totalField);
        // The query runs first, but its result is dropped when the period starts in January, so no
        // running total carries into a new year. Duplicate keys are summed: rows of 300 and 200
        // for 101#7 give 500.
        if (rows == null || DateUtils.getMonthOfDate(startDate) == 1) {
            return map;
        }
        for (DynamicObject row : rows) {
            map.merge(row.getLong("taxorg") + "#" + row.getLong(ruleField), row.getBigDecimal(totalField), BigDecimal::add);
        }
        return map;
    }

    /**
     * 上一期（按季申报为前 3 个月，否则前 1 个月）同组织的底稿行；跨年时返回 null
     */
    DynamicObjectCollection queryLastPeriod(EngineModel model, String entityName, String fields) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Quarterly periods step back 3 months; all others step back 1.
        int months = "season".equals(DateUtils.getTaxLimit(startDate, endDate)) ? 3 : 1;
        Date lastStart = DateUtils.addMonth(startDate, -months);
        // Example: a quarter starting in April looks back to January and runs the query. A quarter
        // starting in January would look at October of the prior year, so null is returned.
        if (DateUtils.getYearOfDate(lastStart) != DateUtils.getYearOfDate(startDate)) {
            return null;
        }
        // The prior end is the truncated last day of the month lying the same number of months
        // before the current end.
        Date lastEnd = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.addMonth(endDate, -months)));
        return QueryServiceHelper.query(entityName, fields, new QFilter[]{new QFilter("org", "=", Long.parseLong(model.getOrgId())),
                new QFilter("skssqq", "=", lastStart), new QFilter("skssqz", "=", lastEnd)});
    }

    /**
     * 本组织本期 adjustTypes 类的调整金额
     */
    DynamicObject[] getAdjustAmounts(EngineModel model, List<String> adjustTypes) {
        // Adjustments are read for the filing org only. Callers then split them by each row's own
        // taxorg field.
        return AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(Long.parseLong(model.getOrgId())),
                DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()), adjustTypes), getDraftTypeObjectVo(model.getCustom()));
    }

    /**
     * 调整金额：按规则、税务组织匹配的 adjustamount 之和
     */
    BigDecimal getRuleAdjustAmount(DynamicObject[] adjustAmounts, DynamicObject rule, Long taxOrgId) {
        // Both ids are compared as long values, and an adjustment counts only when rule and tax
        // org both match.
        return sumAdjustAmount(adjustAmounts, s -> s.getLong("ruleid") == rule.getLong("id") && s.getLong("taxorg") == taxOrgId);
    }

    /**
     * 满足 filter 的调整金额（adjustamount）之和
     */
    static BigDecimal sumAdjustAmount(DynamicObject[] adjustAmounts, Predicate<DynamicObject> filter) {
        // No matching row gives zero.
        return Arrays.stream(adjustAmounts).filter(filter).map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 免税收入中间结果表（NontaxSummaryM）中本组织本期 type 类的行随本底稿清除
     */
    void putNontaxMiddleDelFilters(Map delMap, EngineModel model, String type) {
        // Starts from this engine's org and date filters, which subclasses may override, then adds
        // the type filter.
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=", type));
        // The key is the middle table's entity number, the same kind of key deleteData passes to
        // DeleteServiceHelper.
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    /**
     * 免税收入中间结果表的 type 类行（每条汇总行一行，取其 totalField，序号从 1 起）发布到上下文
     */
    void putNontaxMiddleResult(EngineModel model, List summaryList, String type, String totalField) {
        String entity = getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber();
        // Published into the same summaryDataMap that getSummaryDataByEngineKey reads.
        getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(),
                NontaxService.getHandleSummaryMiddleResult(summaryList, type, totalField, 2, 1, entity));
    }
}
