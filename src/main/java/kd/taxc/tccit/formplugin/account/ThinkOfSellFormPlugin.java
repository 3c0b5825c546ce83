/*
 * Builds and shows a per-rule summary for one org and period, taken from the custom params orgid,
 * skssqq and skssqz. getCalSumResult clears that period's tccit_thinkofsell_summary records, then
 * creates one new record per rule that RuleService returns for orglist: income and cost come from
 * getCellAmount, and the adjust amount is their difference. calc saves that list, while
 * calcSummaryResult returns it without saving. afterCreateNewData recalculates when canReCalc
 * allows, then initData loads the stored rows into the entryentity grid and adds a total row.
 * Clicking an amount cell, or the engine calling createParams, fills the custom params map for the
 * detail view.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * @Description: 销售汇总表
 */
public class ThinkOfSellFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {


    /**
     * Form id of the modal detail dialog that hyperLinkClick opens.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * These keys name both the entryentity grid columns and the tccit_thinkofsell_summary fields;
     * ORGID, SKSSQQ and SKSSQZ also key the custom params, so renaming one affects several places.
     */
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String NAME = "name";
    public static final String PRODUCTTYPE = "producttype";
    public static final String INCOME = "income";
    public static final String COST = "cost";
    public static final String ADJUSTAMOUNT = "adjustamount";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";


    @Override
    public void registerListener(EventObject e) {
        // The listener is attached to entryentity so that clicks on its hyperlinked amount cells
        // reach hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }


    /**
     * Loads stored summary rows whose org and both period bounds match exactly, sorted by itemno;
     * Long.parseLong throws if orgid is missing or not numeric.
     */
    private void initData() {
        // 获取视图参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        // 组织ID 、税款所属期起、税款所属期止 查询条件
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // 获取数据
        String selectFields = ITEM_NO + "," + RULEID + "," + NAME + "," + ITEM_TYPE + "," + PRODUCTTYPE + "," + INCOME + "," + COST + "," + ADJUSTAMOUNT;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_thinkofsell_summary", selectFields, new QFilter[]{orgFilter, dateFilter}, ITEM_NO);

        // With no stored rows the grid is left untouched, so it gets neither rows nor a total row.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        // 装载数据
        IDataModel model = this.getModel();
        // Data rows are written between beginInit and endInit, while the total row is written
        // afterwards by appendCountRow.
        model.beginInit();
        // 先删行再加
        model.deleteEntryData("entryentity");
        // One spare row is created for the total. With 3 records, 4 rows are created: data fills
        // rows 0 to 2 and the total goes in row 3.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            // 序号
            model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO), rowIndex);
            // 规则id
            model.setValue(RULEID, dynamicObject.getLong(RULEID), rowIndex);
            // 名称
            model.setValue(NAME, dynamicObject.getString(NAME), rowIndex);
            // 项目编码
            model.setValue(ITEM_TYPE, dynamicObject.getString(ITEM_TYPE), rowIndex);
            // 产品类型
            model.setValue(PRODUCTTYPE, dynamicObject.getString(PRODUCTTYPE), rowIndex);
            // 收入
            model.setValue(INCOME, formatData(dynamicObject.getLong(RULEID), INCOME, dynamicObject.getBigDecimal(INCOME)), rowIndex);
            // 成本
            model.setValue(COST, formatData(dynamicObject.getLong(RULEID), COST, dynamicObject.getBigDecimal(COST)), rowIndex);
            // 调整金额：收入 - 成本
            model.setValue(ADJUSTAMOUNT, formatData(dynamicObject.getLong(RULEID), ADJUSTAMOUNT, dynamicObject.getBigDecimal(ADJUSTAMOUNT)), rowIndex);

            // rowIndex advances with i, so after the loop it equals query.size(), the index of the
            // spare row.
            rowIndex++;

        }

        model.endInit();
        this.getView().updateView("entryentity");

        // 处理合计行
        appendCountRow(query, model, rowIndex);

    }

    /**
     * @Description 合计行
     * @param query
     * @param model
     * @param rowIndex
     * @return void
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {

        // 序号
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        // 规则id
        model.setValue(RULEID, 0L, rowIndex);
        // 名称
        model.setValue(NAME, ResManager.loadKDString("合计", "ThinkOfSellFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        // 项目编码
        model.setValue(ITEM_TYPE, "", rowIndex);
        // 产品类型
        model.setValue(PRODUCTTYPE, "", rowIndex);
        // 收入
        model.setValue(INCOME, formatData(0L, INCOME, getSum(query, INCOME)), rowIndex);
        // 成本
        model.setValue(COST, formatData(0L, COST, getSum(query, COST)), rowIndex);
        // 调整金额：收入 - 成本
        model.setValue(ADJUSTAMOUNT, formatData(0L, ADJUSTAMOUNT, getSum(query, ADJUSTAMOUNT)), rowIndex);

    }

    /**
     * @Description 获取合计值
     * @param query
     * @param name
     * @return java.math.BigDecimal
     */
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Sums the raw, unrounded values, and formatData rounds only the result. So two cells of
        // 0.005 each show 0.01, and the total also shows 0.01.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * @Description 金额数据加工，合计行的收入、成本列不允许超链接
     * @param ruleId
     * @param data
     * @return java.lang.String
     */
    private String formatData(Long ruleId, String columnType, BigDecimal data) {
        StringBuilder link = new StringBuilder("<nolink>");
        // Rounds half-up to two decimals before DataFormat.formatMicrometer, so 1234.565 becomes
        // "1234.57".
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        // A rule id of 0 marks the total row, because appendCountRow passes 0L while data rows
        // pass the stored rule id.
        if (ruleId == 0L) {
            // 合计行，调整金额列不加 <nolink>
            if (ADJUSTAMOUNT.equals(columnType)) {
                return DataFormat.formatMicrometer(text);
            }

            // Only the total row's income and cost text gets the "<nolink>" prefix; every data-row
            // cell returns plain formatted text.
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }

        return DataFormat.formatMicrometer(text);
    }


    /**
     *
     * @param customParams
     * @return DynamicObjectCollection tccit_thinkofsell_summary 汇总结果
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {

        // 计算结果
        DynamicObjectCollection sum = getCalSumResult(customParams);
        // Saves only a non-empty result. A null result (policy unchecked) or an empty one is
        // returned as is, after getCalSumResult has already cleared the period's stored records.
        if (sum == null || sum.size() <= 0) {
            return sum;
        }
        // 保存
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

        return sum;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns freshly built records without saving them, though getCalSumResult still clears
        // the period's stored summary first.
        return getCalSumResult(customParams);
    }

    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        // Org and period come from the custom params as strings; DateUtils converts the two period
        // bounds.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        // 清理本期数据
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, "tccit_thinkofsell_summary", null);

        // 政策存在且未勾选 income1 时不计算
        Object policy = customParams.get("policy");
        // A policy object whose income1 is false stops the work after clearing, leaving the period
        // with no records. If there is no policy key, the calculation proceeds.
        if (policy != null && !((DynamicObject)policy).getBoolean("income1")) {
            // 如果未勾选则返回
            return null;
        }

        DynamicObjectCollection sum = new DynamicObjectCollection();

        // 查询共享及组织的视同销售规则
        List<String> orglist = (List<String>) customParams.get("orglist");
        // orglist holds ids as strings, which are converted to Long before the shared and org
        // rules of type THINKSELL are fetched.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.THINKSELL);

        // 循环出构造数据对象
        int index = 0;
        // itemno counts from 1 in the order RuleService returns rules, and initData sorts by
        // itemno, so that order becomes the display order.
        for (DynamicObject rule : sellRuleList) {

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_thinkofsell_summary");

            // 序号
            index++;
            dynamicObject.set(ITEM_NO, index);

            // name
            dynamicObject.set(NAME, rule.getString("name"));

            // 规则id
            dynamicObject.set(RULEID,rule.getLong("id"));

            // 所属项目编码
            dynamicObject.set(ITEM_TYPE, rule.getDynamicObject("item").getString("number"));

            // 产品类型
            dynamicObject.set(PRODUCTTYPE, rule.getString("spap"));

            String itemNumber = rule.getDynamicObject("item").getString("number");

            // 收入
            BigDecimal income = getAmount(customParams, "stxs_sr", itemNumber, rule.getString("id"));
            dynamicObject.set(INCOME, income);

            // 成本
            BigDecimal cost = getAmount(customParams, "stxs_cb", itemNumber, rule.getString("id"));
            dynamicObject.set(COST, cost);

            // 调整金额：收入 - 成本
            dynamicObject.set(ADJUSTAMOUNT, income.subtract(cost));

            // Org and period are stamped on each record so that initData's filter finds these
            // records again once saved.
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);

            sum.add(dynamicObject);
        }

        return sum;
    }

    /**
     * 取值口径
     *
     * @param customParams
     * @param itemnumber 项目编码
     * @param entrytype
     * @param ruleid
     * @return
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber, String ruleid) {
        // The entrytype ("stxs_sr" for income, "stxs_cb" for cost) and the rule id select the
        // amount from tccit_thinkofsell_detail through getCellAmount.
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_thinkofsell_detail");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 获取视图参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation and saving run inside calcForTXHandle only when canReCalc allows; initData
        // runs in either case and shows whatever is stored.
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams));
        }

        initData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only income and cost clicks put an entrytype; a click on any other linked column puts
        // none.
        if ("income".equals(evt.getFieldName())) {
            customParams.put("entrytype", "stxs_sr");
        } else if ("cost".equals(evt.getFieldName())) {
            customParams.put("entrytype", "stxs_cb");
        }
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_thinkofsell_detail");
        // 将参数传递到弹出框
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }


    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The dialog opens modally in add-new status and receives the filled params map.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * 金额计算入库
     * @param customParams
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine entry point: computes and saves inside calcForTXHandle, the same path
        // afterCreateNewData uses when it recalculates.
        calcForTXHandle(() -> calc(customParams));
    }

    /**
     * 计算前删除数据
     * @param model
     */
    @Override
    public void deleteData(EngineModel model) {
        // Org and period are read from the EngineModel strings rather than custom params, and the
        // method only clears the period's summary, passing null params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());

        // 清理本期数据
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_thinkofsell_summary", null);
    }

    /**
     * 金额超链接列标识
     * @param entryName
     * @return
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only income and cost are linkable, so the adjust amount column gets no detail link.
        return Sets.newHashSet(INCOME, COST);
    }

    /**
     * 金额超链接构造回调参数
     * @param row
     * @return
     */
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_thinkofsell_detail");
        // Any column other than income maps to "stxs_cb". In hyperLinkClick, by contrast,
        // entrytype is put only for the income and cost columns.
        customParams.put("entrytype", INCOME.equals(column) ? "stxs_sr" : "stxs_cb");
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);

        return customParams;
    }
}
