/*
 * Maps year-rule item numbers to the detail entities the sheets read, and fetches and clears those
 * details. Static tables, filled once at class load, give three ways to resolve an entity: an
 * exact item list, an item-number prefix, or a rule type. getEntityName checks them in that order.
 * runEngine loads each tax org's year rules sorted by id and blocks on one fetch task per org,
 * which adds row lists to saveDetails. Only the oneKey instance saves those rows itself; other
 * callers read getSaveDetails. deleteData removes the period's rows of every detail entity,
 * filtered by the caller's data status.
 */
package kd.taxc.tccit.business.engine;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.AbstractCalcTask;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * Annual rule-fetch engine. runEngine loads the year rules (tccit_year_rule, private and shared)
 * of every tax org in the model's "orglist" and runs YearAccGetDataTask on them, which fetches each
 * rule's detail rows into the detail entity of its item (getEntityName); the rows of the run are
 * kept (getSaveDetails) for the caller to save, but the one-key engine (oneKey) saves them itself.
 * deleteData clears the period's fetched details of the caller's data status (and, with
 * "remove_adjust_by_hand", the manual adjustments). The mappings
 * come from what the sheets read: each sheet sums its detail entity by rule (getByRules) or by
 * item number.
 */
public class YearAccEngine implements IEngine {

    private static final Log LOGGER = LogFactory.getLog(YearAccEngine.class);

    /** Detail entity -> rule item numbers whose fetched details it holds. */
    private static final Map<String, List<String>> ENTITY_ITEM_MAPPING = new LinkedHashMap<>();
    /** Item-number prefix -> detail entity, for the statement sheets whose rows are item codes. */
    private static final Map<String, String> PREFIX_ENTITY = new LinkedHashMap<>();
    /** Rule type -> detail entity, where every item of the type feeds one sheet. */
    private static final Map<String, String> TYPE_ENTITY = Collections.singletonMap("dsale", "tccit_thinkofsell_detail");
    /** Rule item number -> item number of its fetched details, for fixed-row sheets keyed by row. */
    private static final Map<String, String> ITEM_ROW = new LinkedHashMap<>();
    /** Entry type of a fetched row whose rule line names no project type: the sheet's first column. */
    private static final Map<String, String> DEFAULT_ENTRYTYPE = new LinkedHashMap<>();
    /** Detail entities whose sheets read (and whose dialogs list) the details by rule id. */
    private static final Set<String> BY_RULES = Collections.unmodifiableSet(Sets.newHashSet("tccit_assets_loss_detail",
            "tccit_assets_detail", "tccit_dg_b105019_det", "tccit_dg_b105020_det", "tccit_income_other_det", "tccit_zctz_other_det",
            "tccit_non_insurance_det", "tccit_other_other_det", "tccit_other_spec_det", "tccit_spec_other_det",
            "tccit_period_tz_detail", "tccit_thinkofsell_detail", "tccit_zczjtx_detail", "tccit_dg_b105093_det",
            "tccit_setz_jmyhhz_detail", "tccit_yh_taxcredit_det", "tccit_zctz_expense_det", "tccit_deduct_other_det",
            "tccit_gyjzbdsy_det", "tccit_hhqyhhr_det", "tccit_qyczjdyns_det", "tccit_sale_zkzrth_det"));

    static {
        // 资产损失 (B105047): the leaf items under 7010301..7010312
        ENTITY_ITEM_MAPPING.put("tccit_assets_loss_detail", Collections.unmodifiableList(Lists.newArrayList(
                "7010301", "701030201", "701030202", "701030203", "701030301", "701030302", "701030401", "701030402",
                "701030501", "701030502", "701030503", "701030601", "701030602", "701030701", "701030702",
                "70103080101", "70103080102", "70103080103", "70103080104", "70103080105", "701030802",
                "701030901", "701030902", "7010310", "7010311", "7010312")));
        // 资产减值准备金 (B105026)
        ENTITY_ITEM_MAPPING.put("tccit_assets_detail", Collections.singletonList("70104"));
        // Each item call records an exact list of rule items for an entity and the entry type its
        // rows get when the rule line names none; calling it again for the same entity replaces
        // the list.
        item("tccit_dg_b105019_det", "zzje", "3010403");
        item("tccit_dg_b105020_det", "zzje", "301040201", "301040202", "301040203", "301040204", "301040205");
        item("tccit_non_insurance_det", "zzjeqs", "3010602", "3010603");
        item("tccit_period_tz_detail", "zzje", "3010901");
        item("tccit_beforetax_detail", "zzje", "3010701", "3010702", "3010703", "3010704", "3010705", "3010706", "3010707");
        item("tccit_income_other_det", "zzje", "60107");
        item("tccit_other_other_det", "nstzje", "90102");
        item("tccit_other_spec_det", "nstzje", "90101");
        item("tccit_spec_other_det", "nstzje", "80104");
        item("tccit_dg_b105093_det", "xswsgcpsr", "8010501", "8010502");
        item("tccit_dg_a100000_1_det", "profits-ack", "110");
        item("tccit_zctz_other_det", "zzje", "70105");
        // From here on, entities are matched by prefix: for example, any item starting with 70106,
        // such as 7010601, goes to tccit_zctz_expense_det, but only if no exact list above already
        // holds that item.
        prefix("tccit_zctz_expense_det", "zzje", "70106");
        prefix("tccit_deduct_other_det", "zzje", "30110");
        prefix("tccit_gyjzbdsy_det", "zzje", "60106");
        prefix("tccit_sale_zkzrth_det", "jrdqsyje", "60108");
        prefix("tccit_hhqyhhr_det", "zzje", "80106");
        prefix("tccit_qyczjdyns_det", "ybswclzzje", "80101");
        prefix("tccit_profit_income_det", "general-income", "10101", "10102");
        prefix("tccit_profit_cost_detail", "general-cost", "10201", "10202");
        prefix("tccit_dg_a101020_det", "finance-income", "1030");
        prefix("tccit_dg_a102020_det", "finance-cost", "1040");
        prefix("tccit_dg_a103000_det", "gov-non", "1050");
        prefix("tccit_zczjtx_detail", "bnzjtxzzje", "70102");
        // Fixed-row sheets whose details use row numbers as item numbers (rule item, row): B105021
        // row 1 (账载金额) beside its donation siblings 3010402xx/3010403; 业务招待费 row 001 and
        // 广告费和业务宣传费 rows 001/001_01, whose cells the adjustment dialog treats as rule-fed
        // but for ywzdf_sr/ggxcf_sr. The item numbers of the last two are this module's choice.
        rows("tccit_dg_b105021_det", "money", "3010401", "1");
        // Each row in the entity's detail uses the sheet row as its item number; for example, rule
        // item 3010301 is stored with item number "001".
        rows("tccit_ywzdf_tz_det", "amount", "3010301", "001");
        rows("tccit_advert_script_det", "money", "3010501", "001", "3010502", "001_01");
        // These three entities are registered without item() calls, so their default entry types
        // are set here.
        DEFAULT_ENTRYTYPE.put("tccit_assets_loss_detail", "assetsloss");
        DEFAULT_ENTRYTYPE.put("tccit_assets_detail", "zzje");
        DEFAULT_ENTRYTYPE.put("tccit_thinkofsell_detail", "stxs_sr");
    }

    /**
     * Item lists are wrapped as unmodifiable, so getEntityItemMapping cannot be used to change
     * them.
     */
    private static void item(String entity, String entrytype, String... items) {
        ENTITY_ITEM_MAPPING.put(entity, Collections.unmodifiableList(Lists.newArrayList(items)));
        DEFAULT_ENTRYTYPE.put(entity, entrytype);
    }

    /**
     * itemRows alternates rule item and sheet row and must have an even length; for example,
     * ("3010501","001","3010502","001_01") maps two items to rows, and both items join the
     * entity's exact list.
     */
    private static void rows(String entity, String entrytype, String... itemRows) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < itemRows.length; i += 2) {
            items.add(itemRows[i]);
            ITEM_ROW.put(itemRows[i], itemRows[i + 1]);
        }
        item(entity, entrytype, items.toArray(new String[0]));
    }

    /**
     * Prefixes are kept in the order they are registered, and getEntityName uses the first one
     * that matches.
     */
    private static void prefix(String entity, String entrytype, String... prefixes) {
        for (String p : prefixes) {
            PREFIX_ENTITY.put(p, entity);
        }
        DEFAULT_ENTRYTYPE.put(entity, entrytype);
    }

    /**
     * Null for the no-argument constructor and for oneKey; progress is reported only when it is
     * set.
     */
    private final AbstractCalcTask task;
    /** Whether runEngine saves the rows it fetched (one-key generation has no save step of its own). */
    private final boolean saves;
    /**
     * The fetched row lists of the latest run. The list is handed to each fetch task and cleared
     * at the start of runEngine, so it never mixes two runs.
     */
    private final CopyOnWriteArrayList<List<DynamicObject>> saveDetails = new CopyOnWriteArrayList<>();

    /**
     * This engine neither reports progress nor saves.
     */
    public YearAccEngine() {
        this(null);
    }

    /** An engine that reports its progress through the task running it. */
    public YearAccEngine(AbstractCalcTask task) {
        this(task, false);
    }

    private YearAccEngine(AbstractCalcTask task, boolean saves) {
        this.task = task;
        this.saves = saves;
    }

    /** The engine of one-key generation (QysdsnbHandler), whose framework only calls deleteData and runEngine. */
    public static YearAccEngine oneKey() {
        return new YearAccEngine(null, true);
    }

    /** Detail entity -> rule item numbers whose fetched details it holds. */
    public static Map<String, List<String>> getEntityItemMapping() {
        // Both the map view and every list inside it are unmodifiable.
        return Collections.unmodifiableMap(ENTITY_ITEM_MAPPING);
    }

    /** The detail entities whose rows are looked up by rule id. */
    public static Set<String> getByRules() {
        return BY_RULES;
    }

    /** The entry type of a fetched row of the entity when its rule line names none. */
    public static String getDefaultEntryType(String entityName) {
        return DEFAULT_ENTRYTYPE.get(entityName);
    }

    /** The item number a fetched detail of a rule item gets: the sheet row for fixed-row sheets. */
    public static String getDetailItemNumber(String itemNumber) {
        return ITEM_ROW.getOrDefault(itemNumber, itemNumber);
    }

    /** Every detail entity the engine fills. */
    public static Set<String> getDetailEntities() {
        // Lists exact-list entities first, then prefix entities, then the type entity; the
        // LinkedHashSet drops repeats while keeping that order.
        Set<String> all = new LinkedHashSet<>(ENTITY_ITEM_MAPPING.keySet());
        all.addAll(PREFIX_ENTITY.values());
        all.addAll(TYPE_ENTITY.values());
        return all;
    }

    /** The detail entity of a rule with this item number and type; null when no sheet reads it. */
    public String getEntityName(String itemNumber, String type) {
        // A null item number returns null before the prefix check, which would otherwise throw.
        if (itemNumber == null) {
            return null;
        }
        // Exact lists are checked first, so item 3010401 resolves to tccit_dg_b105021_det.
        for (Map.Entry<String, List<String>> e : ENTITY_ITEM_MAPPING.entrySet()) {
            if (e.getValue().contains(itemNumber)) {
                return e.getKey();
            }
        }
        // If no prefix matches, the rule type decides: "dsale" gives tccit_thinkofsell_detail, and
        // any other type gives null.
        return PREFIX_ENTITY.entrySet().stream().filter(e -> itemNumber.startsWith(e.getKey())).map(Map.Entry::getValue)
                .findFirst().orElse(TYPE_ENTITY.get(type));
    }

    public CopyOnWriteArrayList<List<DynamicObject>> getSaveDetails() {
        return saveDetails;
    }

    @Override
    public void runEngine(EngineModel model) {
        // Clearing here means getSaveDetails only ever holds the current run's rows.
        saveDetails.clear();
        List<Long> orgs = getOrgList(model);
        for (int i = 0; i < orgs.size(); i++) {
            Long taxOrgId = orgs.get(i);
            // If the result has no entry for the rule type, an empty list is used and the org
            // still gets a task and a progress step.
            List<DynamicObject> rules = RuleService.getSharingAndOrgRules(taxOrgId, null, RuleTypeEnum.ALL_HJ_RULES, Boolean.FALSE, "nssb", "czzs")
                    .getOrDefault(RuleTypeEnum.ALL_HJ_RULES, new ArrayList<>());
            // Sorting by id keeps the fetch order, and so the order of the saved rows, the same
            // from run to run.
            rules.sort(Comparator.comparingLong(r -> r.getLong("id")));
            LOGGER.info("YearAccEngine: org {} has {} year rules", taxOrgId, rules.size());
            // The get() call waits for each org's task before the next one starts; any failure
            // stops the remaining orgs.
            try {
                // One org at a time, so the fetched rows keep the rules' order.
                ThreadPoolsService.getInstance().submitReturnFuture(new YearAccGetDataTask(rules, saveDetails, model, taxOrgId, this)).get();
            } catch (Exception e) {
                // The wrapped cause (for example, the task's own exception inside an
                // ExecutionException) is put into the message rather than the wrapper.
                throw new KDBizException("年度规则取数失败：" + (e.getCause() != null ? e.getCause() : e));
            }
            if (task != null) {
                // Progress runs from 10 to 90 in integer steps; with 4 orgs, the second org
                // reports 10+80*2/4=50. The row count covers all orgs so far.
                task.customfeedbackProgress(10 + 80 * (i + 1) / orgs.size(), "年度规则取数：组织 " + taxOrgId + "，规则 " + rules.size()
                        + " 条，明细 " + saveDetails.stream().mapToInt(List::size).sum() + " 行", null);
            }
        }
        // Only the oneKey instance saves, writing each fetched list as one batch.
        if (saves) {
            saveDetails.forEach(s -> SaveServiceHelper.save(s.toArray(new DynamicObject[0])));
        }
    }

    /** The tax orgs of the run ("orglist", ids as text or numbers), else the model's org. */
    private static List<Long> getOrgList(EngineModel model) {
        Object orglist = model.getCustom().get("orglist");
        // A value that is not a List is ignored; ids are parsed from their text and repeats are
        // dropped, keeping the first occurrence, so ["101", 101] gives [101]. Text that is not
        // numeric throws.
        List<Long> orgs = orglist instanceof List ? ((List<?>) orglist).stream().map(o -> Long.parseLong(String.valueOf(o)))
                .distinct().collect(Collectors.toList()) : new ArrayList<>();
        if (orgs.isEmpty()) {
            orgs.add(Long.parseLong(model.getOrgId()));
        }
        return orgs;
    }

    /**
     * Deletes the fetched details of the org and exact period that carry the data status the
     * caller's run saves (custom "datastatus": "0" for the report refresh's working copy, else
     * "1" or blank for the year run), so each run replaces only its own rows; with
     * "remove_adjust_by_hand" also the manual adjustments of the period with that status.
     */
    @Override
    public void deleteData(EngineModel model) {
        // Defaults to status "1" when the caller gives none, matching the status
        // AccountingCaliberService sets.
        String status = String.valueOf(model.getCustom().getOrDefault("datastatus", "1"));
        QFilter statusFilter = new QFilter("datastatus", "=", status);
        QFilter[] period = {new QFilter("org", "=", Long.parseLong(model.getOrgId())),
                new QFilter("skssqq", "=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("skssqz", "=", DateUtils.stringToDate(model.getEndDate())),
                "1".equals(status) ? statusFilter.or(new QFilter("datastatus", "=", " ")) : statusFilter};
        for (String entity : getDetailEntities()) {
            // Entities without a datastatus field are cleared for the whole org and period
            // whatever the status.
            boolean hasStatus = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("datastatus");
            DeleteServiceHelper.delete(entity, hasStatus ? period : new QFilter[]{period[0], period[1], period[2]});
        }
        // Only a Boolean true counts; the text "true" does not. The manual adjustments are deleted
        // with the same status filter.
        if (Boolean.TRUE.equals(model.getCustom().get("remove_adjust_by_hand"))) {
            DeleteServiceHelper.delete("tccit_adjust_detail", period);
        }
    }
}
