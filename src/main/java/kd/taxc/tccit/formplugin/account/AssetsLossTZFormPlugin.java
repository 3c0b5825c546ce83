/*
 * Builds and shows the yearly asset-loss adjustment summary as a tree grid, and recomputes that
 * summary from asset-loss detail amounts. On a new form it may first recalculate and save summary
 * rows for the org and period in the custom parameters. It then reads those rows back from
 * tccit_assets_loss_summary, groups them under fixed parent item codes and appends a total row.
 * Recalculation clears the period, turns each matching rule into one summary record and derives
 * the income, base, loss and tax-adjustment amounts from seven detail entry types. Clicking an
 * amount cell opens a modal detail dialog with the row's rule and the column's entry type, and the
 * Observer methods let the engine trigger recalculation or deletion.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Acts both as the form plugin and as an Observer called by the calculation engine, so
 * getCalSumResult is shared by form load and the engine hooks.
 */
public class AssetsLossTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {


    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String RULEID = "ruleid";
    public static final String NAME = "name";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ZZJE = "zzje";
    public static final String RESERVEVERIFY = "reserveverify";
    public static final String INCOME_SUM = "incomesum";
    public static final String DISPOSAL_INCOME = "disposalincome";
    public static final String DAMAGES_INCOME = "damagesincome";
    public static final String ASSETS_BASE = "assetsbase";
    public static final String ORIGINAL = "original";
    public static final String SUM_DEPRECIATE = "sumdepreciate";
    public static final String ABNORMAL_INCOME = "abnormalincome";
    public static final String ASSETS_LOSS_AMOUNT = "assetslossamount";
    public static final String NSTZJE = "nstzje";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    /**
     * 父项目编码 -> 其下明细项目编码
     */
    private static final LinkedHashMap<String, List<String>> LINKED_HASH_MAP = new LinkedHashMap<String, List<String>>() {
        {
            // Map order fixes the order of parent rows in the grid; a code mapped to itself, such
            // as this one, is both the parent and its only detail code.
            put("7010301", Lists.newArrayList("7010301"));

            put("7010302", Lists.newArrayList("701030201", "701030202", "701030203"));

            put("7010303", Lists.newArrayList("701030301", "701030302"));

            put("7010304", Lists.newArrayList("701030401", "701030402"));

            put("7010305", Lists.newArrayList("701030501", "701030502", "701030503"));

            put("7010306", Lists.newArrayList("701030601", "701030602"));

            put("7010307", Lists.newArrayList("701030701", "701030702"));

            // This parent groups detail codes of two lengths; fiterItems sorts them as strings, so
            // 70103080101 comes before 701030802 because '1' is less than '2' at the ninth
            // character.
            put("7010308", Lists.newArrayList("70103080101", "70103080102", "70103080103", "70103080104", "70103080105", "701030802"));

            put("7010309", Lists.newArrayList("701030901", "701030902"));

            put("7010310", Lists.newArrayList("7010310"));

            put("7010311", Lists.newArrayList("7010311"));

            put("7010312", Lists.newArrayList("7010312"));
        }
    };

    /**
     * Amount columns in display order; initData sums and formats exactly these for parent, detail
     * and total rows, and getCalSumResult fills each of them.
     */
    private List<String> columns = Lists.newArrayList(ZZJE, RESERVEVERIFY, INCOME_SUM, DISPOSAL_INCOME, DAMAGES_INCOME, ASSETS_BASE, ORIGINAL, SUM_DEPRECIATE, ABNORMAL_INCOME, ASSETS_LOSS_AMOUNT, NSTZJE);
    /**
     * Maps a clickable grid column to the detail entry type shown in the dialog; incomesum,
     * assetsbase, assetslossamount and nstzje have no entry, so projects.get returns null for
     * them.
     */
    private Map<String, String> projects = new HashMap<String, String>() {
        {
            put(ZZJE, "assetsloss");
            put(RESERVEVERIFY, "assetsreserveverify");
            put(DISPOSAL_INCOME, "assetsdisposalincome");
            put(DAMAGES_INCOME, "assetsdamagesincome");
            put(ORIGINAL, "assetsoriginal");
            put(SUM_DEPRECIATE, "assetssumdepreciate");
            put(ABNORMAL_INCOME, "assetsabnormalincome");
        }
    };
    /**
     * 资产损失分录明细对应的所有项目编码
     */
    private Set<String> itemtypes = YearAccEngine.getEntityItemMapping().get("tccit_assets_loss_detail").stream().collect(Collectors.toSet());
    /**
     * Hooks this plugin to hyperlink clicks on the tree grid so that hyperLinkClick receives them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        // Recalculation runs before initData so that its query reads the freshly saved summary
        // rows; when canReCalc refuses, the form shows whatever is already stored.
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams));
        }
        // 初始化单据数据
        initData();
    }

    /**
     * Rebuilds the grid from the stored summary rows for the orgid, skssqq and skssqz string
     * parameters: one parent row per LINKED_HASH_MAP key that has data, its detail rows beneath
     * it, then a total row. With no stored rows it returns before touching existing entries.
     */
    private void initData() {
        // Parent names come from the ZCSSBC2020 mapping, keyed by parent code; a parent without a
        // mapped name gets a null name.
        Map<String, String> nameMaps = getNames("ZCSSBC2020", LINKED_HASH_MAP.keySet());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "itemno,ruleid,name,itemtype,zzje,reserveverify,incomesum,disposalincome,damagesincome,assetsbase,original,sumdepreciate,abnormalincome,assetslossamount,nstzje";
        // Results are ordered by itemno, but the detail rows are regrouped and re-sorted by item
        // code below, so this order does not decide the layout.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_assets_loss_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
        IDataModel model = this.getModel();
        // Every grid row is dropped and rebuilt, so earlier rows are replaced rather than merged.
        model.deleteEntryData("treeentryentity");
        model.beginInit();
        int itemno = 1;
        int parentItemno = 1;
        for (Map.Entry<String, List<String>> entry : LINKED_HASH_MAP.entrySet()) {
            String itemType = entry.getKey();
            List<String> value = entry.getValue();
            // Parents without stored detail are skipped and parentItemno does not advance, so
            // numbers stay consecutive: if only 7010302 and 7010305 have data, they become 1 and
            // 2.
            if (!isContain(LINKED_HASH_MAP.get(itemType), query)) {
                continue;
            }
            // Parent rows use their own code as tree id and 0 as pid, which makes them top-level
            // nodes.
            int index = getIndex(dynamicObjectType, itemType, "0");
            model.setValue(ITEM_NO, parentItemno, index);
            model.setValue(NAME, nameMaps.get(itemType), index);
            // An asterisk in itemtype marks a parent row; detail rows carry their real code and
            // the total row an empty string.
            model.setValue(ITEM_TYPE, "*" ,index);
            for (String columnType : columns) {
                // Sums this column over stored rows whose code belongs to the parent; for example,
                // details 120.50 and 79.504 give 200.004, which is rounded half up to 200.00.
                BigDecimal sum = query.stream().filter(s -> value.contains(s.getString(ITEM_TYPE))).map(s -> s.getBigDecimal(columnType)).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Parent rows pass rule id 0, so formatData treats them like the total row.
                model.setValue(columnType, formatData(0L, columnType, sum), index);
            }
            // Detail numbering restarts for each parent, giving labels such as 2-1 and 2-2 under
            // parent 2.
            itemno = 1;
            List<DynamicObject> objects = fiterItems(value, query);
            for (DynamicObject dynamicObject : objects) {
                // Detail rows use the item code plus 01 as id and the parent code as pid, so a
                // self-mapped code such as 7010310 yields id 701031001 beneath parent 7010310.
                int index2 = getIndex(dynamicObjectType, dynamicObject.getString(ITEM_TYPE) + "01", itemType);
                long ruleId = dynamicObject.getLong(RULEID);
                model.setValue(ITEM_NO, parentItemno + "-" + itemno, index2);
                model.setValue(RULEID, dynamicObject.getLong(RULEID), index2);
                model.setValue(NAME, dynamicObject.getString(NAME), index2);
                model.setValue(ITEM_TYPE, dynamicObject.getString(ITEM_TYPE), index2);
                for (String columnType : columns) {
                    model.setValue(columnType, formatData(ruleId, columnType, dynamicObject.getBigDecimal(columnType)), index2);
                }
                itemno++;
            }
            parentItemno++;
        }
        model.endInit();
        // The total row is created after endInit and takes the number after the last parent, for
        // example 13 when all twelve parents have data.
        int row = model.createNewEntryRow("treeentryentity");
        appendCountRow(query, model, row, parentItemno);
        this.getView().updateView("treeentryentity");
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // The tree starts collapsed, showing only the parent rows and the total row.
        treeEntryGrid.setCollapse(true);
    }

    /**
     * Returns a map from parent code to display name for the given mapping number;
     * Collectors.toMap throws IllegalStateException if the query returns the same pnumber twice.
     */
    private Map<String, String> getNames(String number, Set<String> pnumbers) {
        QFilter q1 = new QFilter("number", "=", number);
        QFilter q2 = new QFilter("treeentryentity.pnumber", "in", pnumbers);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_assetlossmap", "treeentryentity.pnumber,treeentryentity.pname", new QFilter[]{q1, q2});
        Map<String, String> collect = collection.stream().collect(Collectors.toMap(s -> s.getString("treeentryentity.pnumber"), s -> s.getString("treeentryentity.pname")));
        return collect;
    }

    /**
     * Appends a row to the tree grid, sets the tree id and parent id on the object passed to
     * createNewEntryRow, and returns the new row index for the setValue calls that follow.
     */
    private int getIndex(DynamicObjectType dynamicObjectType, String itemType, String pid) {
        DynamicObject keyObject = new DynamicObject(dynamicObjectType);
        int index = this.getModel().createNewEntryRow("treeentryentity", keyObject);
        keyObject.set("id",itemType);
        keyObject.set("pid",pid);
        return index;
    }

    private DynamicObjectCollection fiterItems(List<String> value, DynamicObjectCollection query) {
        // Keeps the rows whose code belongs to the parent and sorts them by code as strings, which
        // fixes the detail order and their n-m numbers.
        return query.stream().filter(s -> value.contains(s.getString(ITEM_TYPE))).sorted(Comparator.comparing(s -> s.getString(ITEM_TYPE))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    private boolean isContain(List<String> value, DynamicObjectCollection query) {
        // True when at least one stored row has a code from the parent's list; an empty query
        // always gives false.
        return query.stream().anyMatch(s -> value.contains(s.getString(ITEM_TYPE)));
    }

    /**
     * Fills the total row with the next item number, rule id 0, the localized total label and an
     * empty item type, plus, for each column, the sum over all stored summary rows.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex, int parentItemno) {
        columns.stream().forEach(column -> {
            model.setValue(ITEM_NO, parentItemno, rowIndex);
            model.setValue(RULEID, 0L, rowIndex);
            model.setValue(NAME, ResManager.loadKDString("合计", "AssetsLossTZFormPlugin_0", "taxc-tccit"), rowIndex);
            model.setValue(ITEM_TYPE, "", rowIndex);
            model.setValue(column, formatData(0L, column, this.getSum(query, column)), rowIndex);
        });
    }

    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // The sum is left unrounded; formatData applies two-decimal rounding when the total is
        // written.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Rounds half up to two decimals and adds thousands separators through formatMicrometer. Only
     * rows with rule id 0 (parent and total rows) get the <nolink> prefix, and even those skip it
     * for the four derived columns; detail rows never get it.
     */
    private String formatData(Long ruleId, String columnType, BigDecimal data) {
        StringBuilder link = new StringBuilder("<nolink>");
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if (ruleId == 0L) {
            if (Arrays.asList(INCOME_SUM, ASSETS_BASE, ASSETS_LOSS_AMOUNT, NSTZJE).contains(columnType)) {
                return DataFormat.formatMicrometer(text);
            }
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
        return DataFormat.formatMicrometer(text);
    }


    /**
     * 重算
     *
     * @param customParams
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        // Records are saved only for a non-empty result; a null result, returned when asset2 is
        // off, still leaves the period cleared by getCalSumResult.
        DynamicObjectCollection sum = getCalSumResult(customParams);
        if (sum != null && sum.size() > 0) {
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }

    /**
     * Builds one unsaved summary record for each asset rule whose item code is in itemtypes. It
     * needs orgid, skssqq, skssqz and orglist, and reads an optional policy. Stored rows for the
     * period are cleared first, so a caller that does not save the result leaves the period empty.
     */
    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Clearing comes before the policy check, so a disabled policy both removes stale rows and
        // skips the summary.
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, "tccit_assets_loss_summary", null);
        Object policy = customParams.get("policy");
        // A missing policy does not block the summary; only a policy whose asset2 flag is false
        // does.
        if (policy != null && !((DynamicObject) policy).getBoolean("asset2")) {
            // 政策未勾选 asset2 时，不做汇总
            return null;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
        // Rules without an item, or whose item code is not mapped to the asset-loss detail entity,
        // are dropped before any amount is read.
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        int index = 0;
        List<String> entryTypeList = Arrays.asList("assetsloss", "assetsreserveverify", "assetsdisposalincome", "assetsdamagesincome", "assetsoriginal", "assetssumdepreciate", "assetsabnormalincome");
        List<Long> ruleList = sellRuleList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Amounts for all kept rules and all seven entry types load in one call; getAmount then
        // splits them by rule and entry type.
        List<DraftAmountDto> amountList = getCellAmountList(customParams, entryTypeList, null, ruleList, "tccit_assets_loss_detail");
        if (!sellRuleList.isEmpty()) {
            String sellRuleTypeName = sellRuleList.get(0).getDataEntityType().getName();
            // Only year rules are re-sorted, by item code with missing codes last; other lists
            // keep the order RuleService returned.
            if ("tccit_year_rule".equals(sellRuleTypeName)) {
                sellRuleList = sellRuleList.stream().sorted(Comparator.comparing(v -> v.getString("item.number"), Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            }
        }
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_assets_loss_summary");
            String itemnumber = rule.getDynamicObject("item").getString("number");
            String ruleId = rule.getString("id");
            // Summary item numbers run 1, 2, 3 in the final rule order.
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME, rule.getString("name"));
            dynamicObject.set(RULEID, rule.getLong("id"));
            dynamicObject.set(ITEM_TYPE, itemnumber);
            BigDecimal loss = getAmount(amountList, "assetsloss", ruleId);
            dynamicObject.set(ZZJE, loss);
            BigDecimal assetsreserveverify = getAmount(amountList, "assetsreserveverify", ruleId);
            dynamicObject.set(RESERVEVERIFY, assetsreserveverify);
            BigDecimal disposalincome = getAmount(amountList, "assetsdisposalincome", ruleId);
            BigDecimal damagesincome = getAmount(amountList, "assetsdamagesincome", ruleId);
            BigDecimal incomeSum = disposalincome.add(damagesincome);
            dynamicObject.set(INCOME_SUM, incomeSum);
            dynamicObject.set(DISPOSAL_INCOME, disposalincome);
            dynamicObject.set(DAMAGES_INCOME, damagesincome);
            BigDecimal original = getAmount(amountList, "assetsoriginal", ruleId);
            dynamicObject.set(ORIGINAL, original);
            BigDecimal sumdepreciate = getAmount(amountList, "assetssumdepreciate", ruleId);
            dynamicObject.set(SUM_DEPRECIATE, sumdepreciate);
            BigDecimal abnormalincome = getAmount(amountList, "assetsabnormalincome", ruleId);
            // Example: original 1000, accumulated depreciation 300 and abnormal income 50 give a
            // base of 750; disposal 100 plus damages 20 gives income 120 and a loss amount of 630;
            // a booked loss of 700 then gives an adjustment of 70.
            BigDecimal assetsBase = original.subtract(sumdepreciate).add(abnormalincome);
            dynamicObject.set(ASSETS_BASE, assetsBase);
            dynamicObject.set(ABNORMAL_INCOME, abnormalincome);
            BigDecimal lossAmount = assetsBase.subtract(incomeSum);
            dynamicObject.set(ASSETS_LOSS_AMOUNT, lossAmount);
            dynamicObject.set(NSTZJE, loss.subtract(lossAmount));
            // For the listed item codes in a special-industry org, the reserve verification is
            // added to the booked loss, so in the example above a reserve of 40 makes the
            // adjustment 110 instead of 70.
            if(isSpecialRule(itemnumber, orgid)){
                // 特殊项目且特殊行业时，需加上 reserveverify 金额
                dynamicObject.set(NSTZJE, loss.add(assetsreserveverify).subtract(lossAmount));
            }
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        return sum;
    }

    /**
     * True only when the item code is one of six fixed codes and the org's tax main record loads
     * successfully and has a listed industry code; a failed or empty lookup counts as not special.
     */
    private boolean isSpecialRule(String itemnumber, Long orgid) {
        boolean specialItem = Arrays.asList("70103080101", "70103080102", "70103080103", "70103080104", "70103080105","7010311").contains(itemnumber);
        if (!specialItem) {
            return false;
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        if (result == null || !result.isSuccess() || result.getData() == null) {
            return false;
        }
        return isSpecialCompany(result.getData());
    }

    private Boolean isSpecialCompany(DynamicObject taxMain) {
        // The industry code is the number of codeandname on the tax main record, compared against
        // a fixed list of six codes.
        String number = taxMain.getString("codeandname.number");
        if (Lists.newArrayList("6621", "6622", "6623", "6631", "6632", "6635").contains(number)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Sums the amounts that match both the rule id, compared as strings, and the entry type; an
     * empty or null list, or no match, returns zero rather than null.
     */
    private BigDecimal getAmount(List<DraftAmountDto> amountList, String entryType, String ruleId) {
        if (CollectionUtils.isEmpty(amountList)) {
            return BigDecimal.ZERO;
        }
        return amountList.stream().filter(e -> e.getRuleId().equals(ruleId) && e.getEntrytype().equals(entryType)).map(s -> s.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Reads a single detail cell amount from tccit_assets_loss_detail by entry type and rule id
     * through getCellAmount; ruleid must parse as a long.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber, String ruleid) {
        return getCellAmount(customParams,
            null,
            entrytype,
            null,
            null,
            Long.valueOf(ruleid),
            "tccit_assets_loss_detail");
    }

    /**
     * 数值超链接点击事件
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The grid is looked up by the clicked control's key, and ruleid and itemtype are read
        // through that grid's model.
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        String itemnumber = String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The dialog receives the detail entry type of the clicked column; for a derived column,
        // projects has no entry and entrytype is null.
        customParams.put("entrytype", projects.get(evt.getFieldName()));
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_assets_loss_detail");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens the given form as a modal dialog in add-new status with these custom parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 框架调用重算，实现Observer接口
     *
     * @param customParams
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine-triggered recalculation; unlike calcSummaryResult it saves the records, through
        // the same calcForTXHandle wrapper used on form load.
        calcForTXHandle(() -> this.calc(customParams));
    }

    /**
     * 框架刪除，实现Observer接口
     *
     * @param model
     */
    @Override
    public void deleteData(EngineModel model) {
        // Removes this org's summary rows for the engine model's period; the org id and dates
        // arrive as strings and are parsed as in the custom parameters.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_assets_loss_summary", null);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // These seven cells are backed by detail amounts and match the keys of projects; the
        // derived columns are not linked.
        return Sets.newHashSet("zzje","reserveverify","disposalincome","damagesincome","original","sumdepreciate","abnormalincome");
    }

    @Override
    public String getEntryName() {
        return "treeentryentity";
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Builds the same dialog parameters as hyperLinkClick, but from a given row and column
        // instead of a click event.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_assets_loss_detail");
        customParams.put("entrytype", projects.get(column));
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns the computed records without saving them, although getCalSumResult has already
        // cleared the stored period.
        return this.getCalSumResult(customParams);
    }
}
