/*
 * Computes, stores and shows the summary rows "1" to "7" of tccit_seft_hznsqy_summary for one
 * organisation and tax period, which the customParams give as strings. calc walks the fixed
 * itemtypes order and gets each amount from calcAmount. It caches every result in dataMap, so
 * later rows such as 2, 3, 3a–3d, 5, 6 and 7 read the values of earlier rows, and it saves all
 * rows only if no amount has more than 13 integer digits. buildForm copies the saved rows into the
 * entry grid, and beforeBindData may recalculate first. Editing an amount cell recomputes rows 2,
 * 3, 3a–3d, 5 and 7 on the loaded records, saves them and reloads the grid, while saved adjustment
 * records override the calculated rows.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.draft.HznsqySeftSummaryService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 汇总纳税企业合计
 */
public class HznsqySeftSummaryPlugin extends AbstractEngine implements HyperLinkClickListener,Observer{
    private static Log logger = LogFactory.getLog(HznsqySeftSummaryPlugin.class);
    private static final String ENTRYENTITY = "entryentity";
    private static final String ITEMNO = "itemno";
    public static final String ITEMTYPE = "itemtype";
    private static final String AMOUNT = "amount";
    /**
     * Entity that calc writes, buildForm and getOne read, and propertyChanged loads, edits and
     * saves again.
     */
    private static final String TCCIT_SEFT_HZNSQY_SUMMARY = "tccit_seft_hznsqy_summary";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Row codes added into row 2, both in calcAmount through DraftService.getSum and in
     * propertyChanged. Row 2e is not among them.
     */
    private static final ArrayList<String> TOW_LIST = Lists.newArrayList("2a", "2b", "2c", "2d");
    private static final String TCCIT_QYSDS_ZB = "tccit_qysds_zb";
    private static final String TCCIT_POLICY_CONFIRM = "tccit_policy_confirm";
    /**
     * Serves both as the entrytype filter value and as the suffix of an adjustment itemnumber, for
     * example "2b_fzjgsummary".
     */
    private static final String ENTRYTYPE = "fzjgsummary";
    // 行次顺序
    private static final ArrayList<String> itemtypes = Lists.newArrayList("1", "1a", "1b", "1c", "1d", "1e", "2a", "2b",
            "2c", "2d", "2e", "2", "3", "3a", "3b", "3c", "3d", "4", "5", "6", "7");
    // 可以手动修改金额的行次
    private static final ArrayList<String> canAlterItemtypes = Lists.newArrayList("1a", "1b", "1c", "1d", "1e", "2b",
            "2c", "2d", "2e");

    /**
     * Per-instance cache keyed by DraftService.getKey(row, column). calc clears it at the start of
     * each run. The getAmount1 to getAmount1e helpers return a cached entry before doing any work,
     * so each is computed once per run, and later rows read earlier rows only through this map.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>(128);

    /**
     * Sends hyperlink clicks on the entry grid to hyperLinkClick and its package-data events to
     * packageData, which formats the cells.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addPackageDataListener(event -> packageData(event));
    }

    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 渲染不可修改行次的金额单元格
     * 
     * @param e
     */
    private void packageData(PackageDataEvent e) {
        // Formats only the amount cells of rows outside canAlterItemtypes; editable rows keep the
        // grid's default rendering. The amount is rounded half-up to two places, for example
        // 1234.565 becomes 1234.57, then passed to DataFormat.formatMicrometer and prefixed with
        // "<nolink>".
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject d = e.getRowData();
        StringBuilder link = new StringBuilder("<nolink>");
        if (columnDesc.getEntryKey().equals(ENTRYENTITY) && !(canAlterItemtypes.contains(d.getString(ITEMTYPE)))) {
            if (AMOUNT.equals(columnDesc.getKey())) {
                BigDecimal amount = d.getBigDecimal(AMOUNT).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(link.append(DataFormat.formatMicrometer(amount.toString())).toString());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        // The organisation id and the period start and end dates are read from these parameters as
        // strings by calc and buildForm.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Recalculation runs only when canReCalc allows it, and calc is passed to calcForTXHandle
        // as a callback. buildForm runs either way, so the grid always reflects whatever is saved
        // for the period.
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams));
        }

        buildForm();

    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates this table first, then runs calcSummery on a new FzjgSeftSummaryPlugin
        // instance with the same parameters.
        calcForTXHandle(() -> calc(customParams));
        FzjgSeftSummaryPlugin fzjgSeftSummaryPlugin = new FzjgSeftSummaryPlugin();
        fzjgSeftSummaryPlugin.calcSummery(customParams);
    }

    /**
     * 构造界面数据
     */
    private void buildForm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Long.parseLong throws if orgid is missing or not numeric.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter itemtypeFilter = new QFilter(ITEMTYPE, QCP.in, itemtypes);
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        // Rows are sorted by itemtype as text, so the grid order is 1, 1a…1e, 2, 2a…2e, 3, 3a…3d,
        // 4…7. In the itemtypes list, by contrast, row 2 comes after 2e.
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, " * ",
                new QFilter[] { itemtypeFilter, orgFilter, dateFilter }, "itemtype asc");
        // With no saved rows for the period, the grid is left unchanged.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
        // An empty grid gets one new row per record. Otherwise the existing rows are overwritten
        // by position, so grid row i receives the i-th record in sorted order.
        boolean isNew = entryentity.size() <= 0;
        int rowIndex = 0;
        for (DynamicObject object : query) {
            DynamicObject row;
            if (isNew) {
                row = entryentity.addNew();
            } else {
                row = entryentity.get(rowIndex);
            }

            String itemType = object.getString(ITEMTYPE);
            // Item number and item type both hold the row code.
            row.set(ITEMNO, itemType);
            row.set(ITEMTYPE, itemType);
            row.set(AMOUNT, object.getBigDecimal(AMOUNT));
            rowIndex++;
        }

        // 更新视图
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 计算数据,保存
     * 
     * @param customParams
     */
    private void calc(Map<String, Object> customParams) {
        // Clearing the cache stops amounts from a previous run from being reused for this period.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        // 清除本期的所有数据
        DraftService.clearCurrentPeriod(TCCIT_SEFT_HZNSQY_SUMMARY, orgid, skssqq, skssqz);

        // Rows are built in itemtypes order because calcAmount for rows 2a, 3, 3a–3d, 5, 6 and 7
        // reads dataMap entries written by earlier rows. Row 3, for instance, needs rows 1 and 2
        // to be cached already.
        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (String itemType : itemtypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_SEFT_HZNSQY_SUMMARY);
            dynamicObject.set(ITEMNO, itemType);
            dynamicObject.set(ITEMTYPE, itemType);
            // calcAmount returns the amount as Object. Every branch yields a BigDecimal, taken
            // from dataMap, an adjustment or a computed value.
            dynamicObject.set(AMOUNT, calcAmount(itemType, AMOUNT, customParams));
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }

        // Checks all amounts before any save, so either every row is saved or none is.
        Map<String, Object> result = checkAmountValue(sum, AMOUNT, ITEMNO);
        boolean success = (boolean) result.get("success");
        // If the check fails, nothing is saved and the error names the first row whose integer
        // part is too long, together with its amount.
        if (success)
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        else {
            // The localised text has %1$s and %2$s placeholders, which String.format fills with
            // the row number and the amount.
            String msg = ResManager.loadKDString("数据保存失败：第%1$s行数据计合计结果为%2$s，金额整数位长度不能超过13位。","HznsqySeftSummaryPlugin_1","taxc-tccit",new Object[0]);
            getView().showErrorNotification(String.format(msg, result.get(ITEMNO), result.get(AMOUNT)));
        }
    }
    
    /**
     * 
     * @param sum 保存的数据
     * @param field 需要检验的金额字段
     * @param itemField 行次字段
     * @return
     */
    private Map<String, Object> checkAmountValue(List<DynamicObject> sum, String field, String itemField) {  
        // The result always holds "success". On failure it also holds, under the field and
        // itemField keys, the amount and row code of the first offending row.
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        for (DynamicObject object : sum) {
            BigDecimal bigDecimal = object.getBigDecimal(field);
            // A null amount becomes the text "null", whose four characters pass the check.
            String amountStr = String.valueOf(bigDecimal);// 获取金额
            // The sign is removed so that only digits are counted. For example, -12345678901234.00
            // counts 14 digits.
            amountStr = amountStr.replace("-", ""); // 剔除负号
            String[] split = amountStr.split("\\.");
            // The limit is 13 integer digits: 1234567890123.99 passes, and 12345678901234.56 fails
            // and ends the loop.
            if(split[0].length() > 13) {
                result.put("success", false);
                result.put(field, object.getBigDecimal(field));
                result.put(itemField, object.getString(itemField));
                return result;
            }
        }
        return result;
    }

    /**
     * 值发生改变，自动更新
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the amount field are handled; changes to any other property do nothing.
        String name = e.getProperty().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get(ORGID);
        String skssqz = (String) customParams.get(SKSSQZ);
        if (name.equals(AMOUNT)) {
            // Only the first change in the change set is used, together with the row it belongs
            // to.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject rowDataObject = changeData.getDataEntity();

            // The saved summary records that match the filters DraftService builds from the form
            // parameters are loaded in full, so they can be changed and saved again.
            ArrayList<QFilter> qfilters = DraftService.getQfilters(this.getView().getFormShowParameter().getCustomParams());
            // Queries only the ids, which BusinessDataServiceHelper.load then turns into editable
            // full records.
            Function<ArrayList<QFilter>, Object[]> idFunction = (filters) ->
                QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, "id",
                    filters.toArray(new QFilter[filters.size()])).stream().map(s -> s.get("id")).toArray();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idFunction.apply(qfilters),
                    MetadataServiceHelper.getDataEntityType(TCCIT_SEFT_HZNSQY_SUMMARY));
            // If nothing is saved for the period, the edit stays in the grid only and no dependent
            // row is recomputed.
            if (dynamicObjects == null || dynamicObjects.length <= 0) {
                return;
            } else {

                // 被修改的值及类型
                Object o = changeData.getNewValue() == null ? BigDecimal.ZERO : changeData.getNewValue();
                // A null new value counts as zero, and a String value is parsed into a BigDecimal.
                BigDecimal o1 = o instanceof String ? new BigDecimal(String.valueOf(o)) : (BigDecimal) o;
                // 查询数据，放入一个map
                Map<String, DynamicObject> collect = Arrays.stream(dynamicObjects)
                        .collect(Collectors.toMap(a -> a.getString(ITEMTYPE), b -> b, (m, n) -> n));

                // 赋值给修改的行次
                DynamicObject dynamicObject = collect
                        .get(rowDataObject.getString(ITEMTYPE));
                // If the edited row code has no saved record, no record is changed, but the
                // dependent rows below are still recomputed from the saved values.
                if (dynamicObject != null) {
                    // A negative entry is clamped to zero in both the saved record and the grid
                    // cell. For example, -50 is stored and shown as 0.
                    if (o1.compareTo(BigDecimal.ZERO) < 0) {
                        o1 = BigDecimal.ZERO;
                        this.getModel().setValue(AMOUNT, BigDecimal.ZERO, changeData.getRowIndex());
                    }
                    dynamicObject.set(AMOUNT, o1);
                }

                // Row 2 is rebuilt as 2a + 2b + 2c + 2d from the records, including the value just
                // edited, and a missing row counts as zero. For example, 100 + 30 + 20 with 2d
                // absent gives 150.
                DynamicObject dynamicObject2 = collect.get("2");
                BigDecimal amount2 = BigDecimal.ZERO;
                for (String string : TOW_LIST) {
                    DynamicObject obj = collect.get(string);
                    amount2 = amount2.add(obj == null ? BigDecimal.ZERO : obj.getBigDecimal(AMOUNT));
                }
                dynamicObject2.set(AMOUNT, amount2);

                // Row 3 is row 1 minus the new row 2, and a missing row 1 counts as zero. For
                // example, 500 - 150 gives 350.
                DynamicObject dynamicObject3 = collect.get("3");
                DynamicObject dynamicObject1 = collect.get("1");
                BigDecimal amount1 = dynamicObject1 == null ? BigDecimal.ZERO : dynamicObject1.getBigDecimal(AMOUNT);
                BigDecimal amount3 = amount1.subtract(amount2);
                dynamicObject3.set(AMOUNT, amount3);

                DynamicObject dynamicObject3a = collect.get("3a");
                DynamicObject dynamicObject3b = collect.get("3b");
                DynamicObject dynamicObject3c = collect.get("3c");
                DynamicObject dynamicObject3d = collect.get("3d");
                DynamicObject dynamicObject4 = collect.get("4");

                // Rows 3a to 3d are recomputed as the calculation gives them: 1b - 2b, 1c - 2c,
                // 1d - 2d and 1e - 2e.
                BigDecimal amount3a = collect.get("1b").getBigDecimal(AMOUNT).subtract(collect.get("2b").getBigDecimal(AMOUNT));
                BigDecimal amount3b = collect.get("1c").getBigDecimal(AMOUNT).subtract(collect.get("2c").getBigDecimal(AMOUNT));
                BigDecimal amount3c = collect.get("1d").getBigDecimal(AMOUNT).subtract(collect.get("2d").getBigDecimal(AMOUNT));
                BigDecimal amount3d = collect.get("1e").getBigDecimal(AMOUNT).subtract(collect.get("2e").getBigDecimal(AMOUNT));
                dynamicObject3a.set(AMOUNT, amount3a);
                dynamicObject3b.set(AMOUNT, amount3b);
                dynamicObject3c.set(AMOUNT, amount3c);
                dynamicObject3d.set(AMOUNT, amount3d);

                // Row 5 uses the recomputed 3a, 3b and 3d together with the saved 4. Row 6 is not
                // recomputed on an edit; row 7 is row 5 minus the saved row 6.
                BigDecimal amount5 = amount3a
                    .add(amount3b).add(amount3d)
                    .add(dynamicObject4.getBigDecimal(AMOUNT));
                // 赋值5
                DynamicObject dynamicObject5 = collect.get("5");
                dynamicObject5.set(AMOUNT, amount5);
                // Worked example: 3a = 10, 3b = 5, 3d = 2 and a saved row 4 of 0 give row 5 = 17,
                // and with a saved row 6 of 3, row 7 becomes 14.
                collect.get("7").set(AMOUNT, amount5.subtract(collect.get("6").getBigDecimal(AMOUNT)));
                
                // 保存
                SaveServiceHelper.save(dynamicObjects);
                // Reloads the grid from the saved records so that the recomputed rows show their
                // new amounts.
                buildForm();
            }
        }
    }

    /**
     * 填入金额
     * 
     * @param rowType
     * @param columnType
     * @param customParams
     */
    private Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Stays zero for any row code not handled below. This includes row "4", whose branch is
        // empty.
        BigDecimal amount = BigDecimal.ZERO;
        String skssqq = (String) customParams.get(SKSSQQ);
        String skssqz = (String) customParams.get(SKSSQZ);
        String orgid = (String) customParams.get(ORGID);

        // Rows 1 and 1a return before the group scheme and credit code lookups, which only rows 1b
        // and later use.
        if ("1".equals(rowType)) { // 上年实际应分摊的所得税额
            return getAmount1(orgid, skssqq, skssqz);

        } else if ("1a".equals(rowType)) { // 其中：其他所得应分摊的所得税额
            return getAmount1a(orgid, skssqz, customParams);

        }
        // 集团方案
        DynamicObject groupScheme = HznsqySeftSummaryService
                .getGroupScheme(Long.parseLong((String) customParams.get(ORGID)),
                        DateUtils.stringToDate((String) customParams.get(SKSSQQ)));
        // 统一社会信用代码
        String unifiedSocialCreditCode = HznsqySeftSummaryService
                .getUnifiedSocialCreditCode(Long.parseLong((String) customParams.get(ORGID)));

        DraftService.getKey("1", columnType);
        DraftService.getKey("1a", columnType);

        // 上年实际应分摊的所得税额（L1）-其中：其他所得应分摊的所得税额（L1a）
        BigDecimal amount1 = getAmount1(orgid, skssqq, skssqz);
        // Rows 1b to 1e use as their base row 1 minus row 1a. Both values come from the cache
        // after their first computation.
        BigDecimal amount1a = getAmount1a(orgid, skssqz, customParams);
        // Example: row 1 = 1000 and row 1a = 200 give a base of 800 for rows 1b–1e.
        amount1a = amount1.subtract(amount1a);

        if ("1b".equals(rowType)) { // 中央财政集中分配的总机构企业所得税税源地方留成部分（L1b）
            return getAmount1b(orgid, skssqq, skssqz, groupScheme, unifiedSocialCreditCode, amount1a, customParams);

        } else if ("1c".equals(rowType)) { // 地方财政集中分配的跨省市总机构汇总纳税企业所得税预缴税款（L1c）
            return getAmount1c(orgid, skssqz, amount1a, customParams);

        } else if ("1d".equals(rowType)) { // 本级企业所得税应分摊的所得税额（L1d）
            // Row 1d needs rows 1b and 1c. When these are already cached, the helper calls return
            // their stored values without querying again.
            BigDecimal amount1b = getAmount1b(orgid, skssqq, skssqz, groupScheme, unifiedSocialCreditCode, amount1a,
                    customParams);
            BigDecimal amount1c = getAmount1c(orgid, skssqz, amount1a, customParams);
            return getAmount1d(amount1a, amount1b, amount1c, customParams);

        } else if ("1e".equals(rowType)) { // 其中：独立生产经营部门应分摊的所得税额（L1e）
            BigDecimal amount1b = getAmount1b(orgid, skssqq, skssqz, groupScheme, unifiedSocialCreditCode, amount1a,
                    customParams);
            BigDecimal amount1c = getAmount1c(orgid, skssqz, amount1a, customParams);
            BigDecimal amount1d = getAmount1d(amount1a, amount1b, amount1c, customParams);
            return getAmount1e(amount1d, customParams);

        } else if ("2".equals(rowType)) { // 上年实际已分摊的企业所得税性优惠（扣除）额（L2=L2a+L2b+L2c+L2d）
            // Sums rows 2a, 2b, 2c and 2d from the cache, so those rows must already be computed.
            // Row 2 follows 2e in itemtypes.
            amount = DraftService.getSum(TOW_LIST, columnType, dataMap);

        } else if ("2a".equals(rowType)) { // 其中：其他所得已享受的企业所得税性优惠（扣除）额（L2a）
            // Row 2a takes the cached row 1a amount.
            amount = dataMap.get(DraftService.getKey("1a", columnType));

        } else if ("2b".equals(rowType)) { // 中央财政集中分配的跨省市总机构汇总纳税企业调整后所得税预缴税款（L2b）

            // Rows 2b to 2e share this order of precedence: a saved adjustment total, then the
            // amount already saved for this row in the period (getOne), then a sum taken from the
            // prepayment declarations, clamped at zero. An adjusted value returns early but is
            // still cached here, because the cache write at the end of the method is skipped.
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                // 调整了数据后
                return adjustAmount;
            }
            //已有数据，直接返回第一次的值
            BigDecimal one = getOne(customParams, rowType);
            if (one != null) {
                amount = one;
            } else {
                // 预缴申报表主表中 zjgftybtsdse 的合计
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ),
                        (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {
                    // Adds zjgftybtsdse over the monthly and quarterly declaration main-table rows
                    // of the period.
                    amount = yjSbb.stream().map(a -> a.getBigDecimal("zjgftybtsdse")).reduce(BigDecimal.ZERO,
                        BigDecimal::add);
                }
                // A negative total is treated as zero. For example, -30 becomes 0.
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        } else if ("2c".equals(rowType)) { // 地方财政集中分配的跨省市总机构汇总纳税企业调整后所得税预缴税款（L2c）
            // Follows the same order as row 2b, but sums czjzfpybtsdse.
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                // 调整了数据后
                return adjustAmount;
            }
            //已有数据，直接返回第一次的值
            BigDecimal one = getOne(customParams, rowType);
            if (one != null) {
                amount = one;
            } else {
                // 预缴申报表主表中 czjzfpybtsdse 的合计
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ),
                        (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {
                    amount = yjSbb.stream().map(a -> a.getBigDecimal("czjzfpybtsdse")).reduce(BigDecimal.ZERO,
                            BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        } else if ("2d".equals(rowType)) { // 跨省市总机构汇总纳税企业独立生产经营批准的分支机构调整后所得税预缴税款（L2d）
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                // 调整了数据后
                return adjustAmount;
            }
            //已有数据，直接返回第一次的值
            BigDecimal one = getOne(customParams, rowType);
            if (one != null) {
                amount = one;
            } else {
                // 各预缴申报表总机构信息中 fzjgftdsdse 的和
                List<Object> yjSbbids = getYjSbbids((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ),
                        (String) customParams.get(SKSSQZ));
                if (yjSbbids != null && yjSbbids.size() > 0) {
                    // Unlike rows 2b, 2c and 2e, this sum adds one fzjgftdsdse value per
                    // declaration id through SbbQueryService.getQysdsZjgxx.
                    amount = yjSbbids.stream()
                        .map(sbbid -> SbbQueryService.getQysdsZjgxx(sbbid.toString(), "fzjgftdsdse"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        } else if ("2e".equals(rowType)) { // 其中：跨省市总机构汇总纳税企业独立生产经营批准的分支机构其中交通、电力、邮电部门调整后所得税预缴额（L2e）
            // Follows the same order as row 2b, but sums zjgztscjybmftsdse.
            BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
            if (adjustAmount != null) {
                dataMap.put(DraftService.getKey(rowType, columnType), adjustAmount);
                // 调整了数据后
                return adjustAmount;
            }
            //已有数据，直接返回第一次的值
            BigDecimal one = getOne(customParams, rowType);
            if (one != null) {
                amount = one;
            } else {
                // 预缴申报表主表中 zjgztscjybmftsdse 的合计
                DynamicObjectCollection yjSbb = getYjSbb((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ),
                        (String) customParams.get(SKSSQZ));
                if (EmptyCheckUtils.isNotEmpty(yjSbb)) {
                    amount = yjSbb.stream().map(a -> a.getBigDecimal("zjgztscjybmftsdse")).reduce(BigDecimal.ZERO,
                            BigDecimal::add);
                }
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                }
            }
        } else if ("3".equals(rowType)) { // 上年实际应分摊的所得税额与上年实际已分摊的所得税性优惠（扣除）合计的差额（L3=L1-L2）
            // Row 3 = row 1 - row 2, both read from the cache. This relies on row 2 being computed
            // earlier in the run.
            amount = dataMap.get(DraftService.getKey("1", columnType))
                    .subtract(dataMap.get(DraftService.getKey("2", columnType)));

        } else if ("3a".equals(rowType)) { // 其中：中央财政集中分配的跨省市总机构汇总纳税企业应退（应补）的企业所得税款（L3a）
            // Rows 3a to 3d each subtract the cached "2" counterpart from the matching "1" row,
            // for example 1b - 2b.
            BigDecimal amount1b = dataMap.get(DraftService.getKey("1b", columnType));
            BigDecimal amount2b = dataMap.get(DraftService.getKey("2b", columnType));
            amount = amount1b.subtract(amount2b);

        } else if ("3b".equals(rowType)) { // 地方财政集中分配的跨省市总机构汇总纳税企业应退（应补）的企业所得税款（L3b）
            BigDecimal amount1c = dataMap.get(DraftService.getKey("1c", columnType));
            BigDecimal amount2c = dataMap.get(DraftService.getKey("2c", columnType));
            amount = amount1c.subtract(amount2c);

        } else if ("3c".equals(rowType)) { // 本级企业所得税应退（应补）的所得税款（L3c）
            BigDecimal amount1d = dataMap.get(DraftService.getKey("1d", columnType));
            BigDecimal amount2d = dataMap.get(DraftService.getKey("2d", columnType));
            amount = amount1d.subtract(amount2d);

        } else if ("3d".equals(rowType)) { // 其中：独立生产经营部门应退（应补）的所得税款（L3d）
            BigDecimal amount1e = dataMap.get(DraftService.getKey("1e", columnType));
            BigDecimal amount2e = dataMap.get(DraftService.getKey("2e", columnType));
            amount = amount1e.subtract(amount2e);

        } else if ("4".equals(rowType)) { // 境外已扣缴的企业所得税额（L4）

        } else if ("5".equals(rowType)) { // 汇总纳税企业实际应补（退）企业所得税额合计(L5=L3a+L3b+L3d+L4)
            // Because row 4 always stays zero in this method, row 5 here is effectively 3a + 3b +
            // 3d.
            amount = DraftService.getSum(Lists.newArrayList("3a", "3b", "3d", "4"), columnType, dataMap);

        } else if ("6".equals(rowType)) { // 减免税合计（L6）
            // Row 6 depends on the declare type and on the rate from getJzfd. If no rate is found,
            // getJzfd returns zero and row 6 becomes 0.
            String declareType = getDeclareType(orgid, skssqz);
            BigDecimal jzfd = getJzfd(orgid, skssqq, skssqz);
            // For declare type "230", row 6 is (3a + 3b + 3d + 4) × rate. For any other type,
            // including the empty string, it is (0.2 × (3a + 3b) + 0.4 × (3d + 4)) × rate. Example
            // for the second case: 100 and 50 with a rate of 0.5 give (20 + 20) × 0.5 = 20.
            if ("230".equals(declareType)) {
                amount = DraftService.getSum(Lists.newArrayList("3a", "3b", "3d", "4"), columnType, dataMap);
                amount = amount.multiply(jzfd);
            } else {
                BigDecimal amount11 = DraftService.getSum(Lists.newArrayList("3a", "3b"), columnType, dataMap);
                BigDecimal amount12 = DraftService.getSum(Lists.newArrayList("3d", "4"), columnType, dataMap);
                amount = amount11.multiply(new BigDecimal("0.2"))
                    .add(amount12.multiply(new BigDecimal("0.4")));
                amount = amount.multiply(jzfd);
            }
        } else if ("7".equals(rowType)) { // 实际应补（退）的企业所得税款合计（L7=L5-L6）
            // Row 7 = row 5 - row 6, and both must already be cached.
            BigDecimal amount5 = dataMap.get(DraftService.getKey("5", columnType));
            BigDecimal amount6 = dataMap.get(DraftService.getKey("6", columnType));
            amount = amount5.subtract(amount6);
        }

        // Caches every row that did not return early, so the rows that follow can read it.
        dataMap.put(DraftService.getKey(rowType, columnType), amount);
        return amount;
    }

    /**
     * 获取其他扣除中指定项目的减免比例
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private BigDecimal getJzfd(String orgid, String skssqq, String skssqz) {
        // Looks up tccit_other_deductions records for the organisation whose year falls between
        // the period start and the last day of the period end, restricted to one fixed project id.
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        QFilter filter = new QFilter("org", QCP.equals, Long.parseLong(orgid));
        filter.and(new QFilter("year", QCP.large_equals, startDate));
        filter.and(new QFilter("year", QCP.less_equals, DateUtils.getDayLast(endDate)));
        filter.and(new QFilter("entryentity.project", QCP.equals, 1117362391177236484L));
        DynamicObjectCollection collection = QueryServiceHelper.query("tccit_other_deductions",
            "org,year,entryentity.project.number,entryentity.type,entryentity.jmbl,entryentity.jmse", new QFilter[] { filter });
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            // Only the jmbl of the first returned row is used. If there are several matches, the
            // result depends on the query order.
            return collection.get(0).getBigDecimal("entryentity.jmbl");
        }
        return BigDecimal.ZERO;
    }

    /**
     * * 上年实际应分摊的所得税额（L1）
     * 
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private BigDecimal getAmount1(String orgid, String skssqq, String skssqz) {
        // Returns the cached row 1 amount if present, so the query runs at most once per calc run.
        String s = DraftService.getKey("1", AMOUNT);
        if (dataMap.containsKey(s)) {
            return dataMap.get(s);
        }
        BigDecimal amount = BigDecimal.ZERO;
        // 按年度、组织和所属期查询
        int yearOfDate = DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate2(skssqq))
                .and(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate2(skssqz)));
        QFilter qFilter = new QFilter("nd", QCP.equals, String.valueOf(yearOfDate)).and("orgid", QCP.equals, Long.valueOf(orgid)).and(dateFilter);
        DynamicObject object = QueryServiceHelper.queryOne("tccit_yh_taxcredit_data", "ynamount", qFilter.toArray());
        amount = object == null ? amount : object.getBigDecimal("ynamount");
        dataMap.put(s, amount);
        return amount;
    }

    /**
     * 其中：其他所得应分摊的所得税额（L1a）
     * 
     * @param orgid
     * @param skssqz
     * @param customParams
     * @return
     */
    private BigDecimal getAmount1a(String orgid, String skssqz, Map<String, Object> customParams) {
        // Takes precedence in this order: the saved adjustment total, the amount already saved for
        // row 1a in this period, then the sum of tdywyjzsdse. Every path ends in the cache.
        String rowType = "1a";
        String s = DraftService.getKey(rowType, AMOUNT);
        if (dataMap.containsKey(s))
            return dataMap.get(s);

        BigDecimal amount = BigDecimal.ZERO;

        // 如果本页面有手动调整了表体，则用调整后的数据替换已分摊的金额
        BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
        if (adjustAmount != null) {
            dataMap.put(DraftService.getKey(rowType, AMOUNT), adjustAmount);
            // 调整了数据后
            return adjustAmount;
        }
        //已有数据，直接返回第一次的值
        BigDecimal one = getOne(customParams, rowType);
        if (one != null) {
            amount = one;
        } else {

            // Unlike getYjSbb, this matches declarations by period end date only, through
            // tcvat_nsrxx records of type qysdsjb with a month or season limit.
            List<Object> yjSbbids = getYjSbbidsByssqz(Long.parseLong(orgid), skssqz);

            DynamicObjectCollection yjSbb = getYjSbbByIds(yjSbbids);

            if (yjSbb != null && EmptyCheckUtils.isNotEmpty(yjSbb)) {
                amount = yjSbb.stream().map(a -> a.getBigDecimal("tdywyjzsdse")).reduce(BigDecimal.ZERO,
                        BigDecimal::add);
            }
            // A negative sum is treated as zero.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }
        }
        dataMap.put(s, amount);
        return amount;
    }

    /**
     * 中央财政集中分配的总机构企业所得税税源地方留成部分（L1b）
     * 
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param groupScheme
     * @param unifiedSocialCreditCode
     * @param amount1a
     * @param customParams
     * @return
     */
    private BigDecimal getAmount1b(String orgid, String skssqq, String skssqz, DynamicObject groupScheme,
            String unifiedSocialCreditCode, BigDecimal amount1a, Map<String, Object> customParams) {
        // The cache and then a saved adjustment take precedence over the calculation below.
        String rowType = "1b";
        String s = DraftService.getKey(rowType, AMOUNT);
        if (dataMap.containsKey(s))
            return dataMap.get(s);
        // 首先取调整后的金额 如果有的话
        BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
        if (adjustAmount != null) {
            dataMap.put(DraftService.getKey(rowType, AMOUNT), adjustAmount);
            return adjustAmount;
        }
        BigDecimal amount;

        // With a participating group scheme, the base is multiplied by the fpbl value from
        // HznsqySeftSummaryService without rounding. Otherwise it is multiplied by the zjgftbl
        // rate and rounded half-up to two places, for example 800 × 0.5 = 400.00. If getRate
        // returns zero, row 1b becomes 0.
        if (null != groupScheme && groupScheme.getBoolean("participation")) {
            amount = HznsqySeftSummaryService.getAmountByField(Long.parseLong(orgid), DateUtils.stringToDate(skssqq),
                    DateUtils.stringToDate(skssqz), unifiedSocialCreditCode, "entryentity.fpbl");
            amount = amount1a.multiply(amount);
        } else {
            // 中央分配比例
            amount = amount1a.multiply(getRate(orgid, skssqz, "zjgftbl")).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        dataMap.put(s, amount);
        return amount;
    }

    /**
     * 地方财政集中分配的跨省市总机构汇总纳税企业所得税预缴税款（L1c）
     * 
     * @param orgid
     * @param skssqz
     * @param amount1a
     * @param customParams
     * @return
     */
    private BigDecimal getAmount1c(String orgid, String skssqz, BigDecimal amount1a, Map<String, Object> customParams) {

        // Like row 1b, but always uses the czjzfpbl rate. For example, 800 × 0.25 = 200.00,
        // rounded half-up to two places.
        String rowType = "1c";
        String s = DraftService.getKey(rowType, AMOUNT);
        if (dataMap.containsKey(s))
            return dataMap.get(s);
        // 首先取调整后的金额 如果有的话
        BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
        if (adjustAmount != null) {
            dataMap.put(DraftService.getKey(rowType, AMOUNT), adjustAmount);
            return adjustAmount;
        }
        // 地方财政分配比例
        BigDecimal amount = amount1a.multiply(getRate(orgid, skssqz, "czjzfpbl")).setScale(2, BigDecimal.ROUND_HALF_UP);
        dataMap.put(s, amount);
        return amount;
    }

    /**
     * 本级企业所得税应分摊的所得税（L1d）
     * 
     * @param amount1a
     * @param amount1b
     * @param amount1c
     * @param customParams
     * @return
     */
    private BigDecimal getAmount1d(BigDecimal amount1a, BigDecimal amount1b, BigDecimal amount1c,
            Map<String, Object> customParams) {

        // Unless cached or adjusted, row 1d = base - 1b - 1c. For example, 800 - 400 - 200 = 200.
        String rowType = "1d";
        String s = DraftService.getKey(rowType, AMOUNT);
        if (dataMap.containsKey(s))
            return dataMap.get(s);
        // 首先取调整后的金额 如果有的话
        BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
        if (adjustAmount != null) {
            dataMap.put(DraftService.getKey(rowType, AMOUNT), adjustAmount);
            return adjustAmount;
        }
        BigDecimal amount = (amount1a.subtract(amount1b)).subtract(amount1c);
        dataMap.put(s, amount);
        return amount;

    }

    /**
     * 其中：独立生产经营部门应分摊的所得税额（L1e）
     * 
     * @param amount1d
     * @param customParams
     * @return
     */
    private BigDecimal getAmount1e(BigDecimal amount1d, Map<String, Object> customParams) {

        // Unless cached or adjusted, row 1e = the fpbl of the first tccit_seft_fzjg_summary entry
        // whose branch name contains the localised marker text, times row 1d. For example, 0.1 ×
        // 200 = 20.
        String rowType = "1e";
        String s = DraftService.getKey(rowType, AMOUNT);
        if (dataMap.containsKey(s))
            return dataMap.get(s);
        // 首先取调整后的金额 如果有的话
        BigDecimal adjustAmount = getAdjustAmount(customParams, rowType);
        if (adjustAmount != null) {
            dataMap.put(DraftService.getKey(rowType, AMOUNT), adjustAmount);
            return adjustAmount;
        }
        BigDecimal amount = BigDecimal.ZERO;
        ArrayList<QFilter> qfilters = DraftService.getQfilters(customParams);

        // 取独立生产经营部门的分配比例
        String fzjgmc = ResManager.loadKDString("（独立生产经营部门）", "HznsqySeftSummaryPlugin_0", "taxc-tccit", new Object[0]);
        // Matches the marker text anywhere in the entry's branch name.
        qfilters.add(new QFilter("entryentity.fzjgmc", QCP.like, "%" + fzjgmc + "%"));

        DynamicObjectCollection fzjg_summary = QueryServiceHelper.query("tccit_seft_fzjg_summary",
                " id,orgid,entryentity.fpbl ", qfilters.toArray(new QFilter[qfilters.size()]));

        // With no matching entry, or a null fpbl, the ratio stays zero and row 1e becomes 0.
        if (EmptyCheckUtils.isNotEmpty(fzjg_summary)
                && fzjg_summary.get(0).get("entryentity.fpbl") != null) {
            amount = fzjg_summary.get(0).getBigDecimal("entryentity.fpbl");
        }

        amount = amount.multiply(amount1d);

        dataMap.put(s, amount);
        return amount;

    }

    /**
     * 获取调整后的金额
     * 
     * @param customParams
     * @param rowType
     * @return
     */
    private BigDecimal getAdjustAmount(Map<String, Object> customParams, String rowType) {
        // Returns the adjustment's totalamount, or null when the row has no adjustment. Callers
        // use null to fall through to their own calculation.
        DynamicObject dynamicObject = getAdjust(customParams, rowType);
        if (dynamicObject != null) {
            return dynamicObject.getBigDecimal("totalamount");
        }
        return null;
    }

    /**
     * 获取调整前的金额
     * 
     * @param customParams
     * @param rowType
     * @return
     */
    private BigDecimal getAdjustOriginalAmount(Map<String, Object> customParams, String rowType) {
        // Gives the amount before adjustment as totalamount minus adjustamount. For example, 120 -
        // 20 = 100. Returns null when there is no adjustment.
        DynamicObject dynamicObject = getAdjust(customParams, rowType);
        if (dynamicObject != null) {
            BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
            BigDecimal adjustamount = dynamicObject.getBigDecimal("adjustamount");
            return totalamount.subtract(adjustamount);
        }

        return null;
    }

    /**
     * 取调整数据
     * 
     * @param customParams
     * @param rowType 行次
     * @return
     */
    private DynamicObject getAdjust(Map<String, Object> customParams, String rowType) {
        // The adjustment is matched by organisation, the exact period start and end, the entry
        // type, and an itemnumber such as "1b_fzjgsummary" or the same text followed by an extra
        // underscore.
        String itemnumber = rowType + "_" + ENTRYTYPE;
        Object orgid = customParams.get(ORGID);
        // 所属组织
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        // 开始时间
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        // 结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        // 表单区域编码
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, itemnumber)
                .or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"));
        // 处理类型
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, ENTRYTYPE);

        QFilter[] filters = { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter };

        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain";
        // queryOne yields at most one record for these filters.
        DynamicObject queryOne = QueryServiceHelper.queryOne("tccit_adjust_detail", selectPrope, filters);
        return queryOne;
    }

    /**
     * 取申报表信息
     * 
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private DynamicObjectCollection getYjSbb(String orgid, String skssqq, String skssqz) {

        // 按开始日期、结束日期取得月报和季报的申报表id
        List<Object> yjSbbids = getYjSbbids(orgid, skssqq, skssqz);

        // Returns null when no declaration ids are found. Callers guard against this with
        // EmptyCheckUtils.isNotEmpty before summing.
        return getYjSbbByIds(yjSbbids);
    }

    /**
     * Reads only the main-table rows with ewblxh "1" for the given declaration ids, and returns
     * null instead of querying when the id list is empty.
     */
    private DynamicObjectCollection getYjSbbByIds(List<Object> yjSbbids) {
        // 预缴申报表主表中的相关金额字段
        String selectFields = "id,tdywyjzsdse,zjgftybtsdse,czjzfpybtsdse,fzjgbqftybtsdse,zjgztscjybmftsdse";

        if (EmptyCheckUtils.isNotEmpty(yjSbbids)) {
            QFilter qFilter = new QFilter("ewblxh", QCP.equals, "1");
            // 表id
            QFilter qFilter1 = new QFilter("sbbid", QCP.in, yjSbbids);
            return QueryServiceHelper.query(TCCIT_QYSDS_ZB, selectFields,
                    new QFilter[] { qFilter, qFilter1 });
        } else {
            return null;
        }
    }

    /**
     * 根据起始日期，结束日期，查询申报表id
     * 
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private List<Object> getYjSbbids(String orgid, String skssqq, String skssqz) {

        // Collects the declaration ids returned by YbnsrService.querySbbs for the monthly and then
        // the quarterly limit over the same period, with the monthly ids first.
        ArrayList<Object> arrayList = new ArrayList<>(16);

        // 月报的申报表
        DynamicObjectCollection dynamicObjectCollection = YbnsrService
                .querySbbs(Lists.newArrayList(orgid), "qysdsjb", "month", skssqq, skssqz);

        // 将 数据切换为 id的list
        arrayList.addAll(dynamicObjectCollection.stream().map(a -> a.getString("id")).collect(Collectors.toList()));

        // 季报的申报表
        dynamicObjectCollection = YbnsrService.querySbbs(Lists.newArrayList(orgid), "qysdsjb", "season",
                skssqq, skssqz);

        // 将 数据切换为 id的list
        arrayList.addAll(dynamicObjectCollection.stream().map(a -> a.getString("id")).collect(Collectors.toList()));

        return arrayList;

    }

    /**
     * 根据结束日期查询月报和季报的申报表id
     * 
     * @param orgid
     * @param skssqz
     * @return
     */
    private List<Object> getYjSbbidsByssqz(Long orgid, String skssqz) {

        // Returns an empty list, not null, when no declaration ends on that date.
        List<Object> arrayList = new ArrayList<>(16);

        QFilter orgidFilter = new QFilter("org", QCP.equals, orgid);
        QFilter stypeFilter = new QFilter("type", QCP.equals, "qysdsjb");
        QFilter limitFilter = new QFilter("taxlimit", QCP.in, Arrays.asList("month", "season"));
        QFilter endDataFilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz));

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvat_nsrxx",
                "declarestatus,org,id", new QFilter[] { orgidFilter, stypeFilter, limitFilter, endDataFilter });

        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            arrayList = dynamicObjectCollection.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        }
        return arrayList;
    }

    /**
     * 查询首次合计的数据
     * 
     * @param customParams
     * @param itemtype
     * @return
     */
    public BigDecimal getOne(Map<String, Object> customParams,String itemtype) {
        // Returns the amount saved in this table for one row code in the period, or null when no
        // row is saved, which callers keep apart from a saved zero.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter itemtypeFilter = new QFilter(ITEMTYPE, QCP.equals, itemtype);
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        DynamicObject one = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY, AMOUNT,
            new QFilter[] { itemtypeFilter, orgFilter, dateFilter });
        return one != null ? one.getBigDecimal(AMOUNT) : null;
    }
    
    /**
     * 刷新重算，清除本期数据
     */
    @Override
    public void deleteData(EngineModel model) {
        // Converts the EngineModel's string organisation id and dates, then passes them with this
        // table name to the inherited clearCurrentPeriod.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null,orgid,skssqq,skssqz,"tccit_seft_hznsqy_summary",null);
    }

    /**
     * 分配比例
     * 
     * @param orgid 组织
     * @param endDate 申报期间
     * @param type 比例类型
     * @return
     */
    public BigDecimal getRate(String orgid, String endDate, String type) {
        // Reads one tccit_policy_confirm record for the organisation and period end date.
        QFilter qFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter qFilter1 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        DynamicObject dyo = QueryServiceHelper.queryOne(TCCIT_POLICY_CONFIRM,
                "declaretype,zjgftbl,czjzfpbl,fzjgftbl",
                new QFilter[] { qFilter, qFilter1 });
        BigDecimal rate = new BigDecimal(0);
        if (null != dyo) {
            // Rates are used only for declare type "210"; for any other type, or when no record
            // exists, the rate is zero. A missing stored rate defaults to 0.5 for zjgftbl and to
            // 0.25 for czjzfpbl and for any other requested type.
            if ("210".equals(dyo.getString("declaretype"))) {
                if ("zjgftbl".equals(type)) {
                    if (dyo.getString("zjgftbl") != null) {
                        rate = new BigDecimal(dyo.getString("zjgftbl"));
                    } else {
                        rate = new BigDecimal("0.5");
                    }
                } else if ("czjzfpbl".equals(type)) {
                    if (dyo.getString("czjzfpbl") != null) {
                        rate = new BigDecimal(dyo.getString("czjzfpbl"));
                    } else {
                        rate = new BigDecimal("0.25");
                    }
                } else {
                    if (dyo.getString("fzjgftbl") != null) {
                        rate = new BigDecimal(dyo.getString("fzjgftbl"));
                    } else {
                        rate = new BigDecimal("0.25");
                    }
                }
            }
        }
        return rate;
    }

    /**
     * 申报类型
     * 
     * @param orgid 组织
     * @param endDate 申报期间
     * @return
     */
    public String getDeclareType(String orgid, String endDate) {
        // Returns an empty string when no policy record exists, which makes calcAmount take the
        // non-"230" branch for row 6.
        QFilter qFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter qFilter1 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        DynamicObject dyo = QueryServiceHelper.queryOne(TCCIT_POLICY_CONFIRM, "declaretype",
                new QFilter[] { qFilter, qFilter1 });
        if (null == dyo) {
            return "";
        }
        return dyo.getString("declaretype");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row code is read through the clicked grid's model with no row index, and the clicked
        // field name becomes the dialog's columnType.
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity= this.getControl(key);
        String rowType = (String) itemsEntity.getModel().getValue(ITEMTYPE);
        String columnType = evt.getFieldName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The dialog is given the pre-adjustment amount when an adjustment exists, and otherwise
        // the amount saved for that row.
        BigDecimal originalamount = getOne(customParams, rowType);
        // 取调整前的原始金额,如果有的话
        BigDecimal adjustOriginalAmount = getAdjustOriginalAmount(customParams, rowType);
        customParams.put("columnType", columnType);
        customParams.put("entrytype", ENTRYTYPE);
        customParams.put("itemnumber", rowType + "_" + ENTRYTYPE);
        customParams.put("originalamount", adjustOriginalAmount == null ? originalamount : adjustOriginalAmount);
        customParams.put("existsRules",false);

        // Opens tccit_detail_tz_dialog as a modal form in add-new status, with the parameters
        // above.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is reported as a linked amount cell.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Adds the same entrytype, columnType and itemnumber entries as hyperLinkClick, but not
        // originalamount or existsRules.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        customParams.put("entrytype", ENTRYTYPE);
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemtype + "_" + ENTRYTYPE);
        return customParams;
    }

    /**
     * 依赖的节点
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Declares, by simple class name, that this node depends on YhTaxCreditFormPlugin and
        // FzjgSeftSummaryPlugin. The map is an anonymous HashMap subclass filled in its
        // initializer.
        return new HashMap<String, List<String>>() {
            {
                put(HznsqySeftSummaryPlugin.class.getSimpleName(),
                        Lists.newArrayList(YhTaxCreditFormPlugin.class.getSimpleName(),
                                FzjgSeftSummaryPlugin.class.getSimpleName()));
            }
        };
    }
    
    /**
     * 保存/提交 时交换的数据
     */
    @Override
    public List<DraftProperties> getDraftProperties() {
        // Produces one DraftProperties per row code in itemtypes order, passing the code itself
        // for all three arguments.
        List<DraftProperties> list = new ArrayList<>(16);
        for (String itemType : itemtypes) {
            list.add(new DraftProperties(itemType, itemType,itemType));
        }
        return list;
    }
    
}
