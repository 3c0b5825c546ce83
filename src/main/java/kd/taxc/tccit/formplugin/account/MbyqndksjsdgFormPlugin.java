/*
 * Builds the loss-carryforward worksheet for one organization and tax period. calc reads loss
 * ledger records still inside their carryforward window and works out how much of the period's
 * taxable income each one absorbs. It then adds a row for the current year's own result and saves
 * the rows to the summary entity unless a convertDyn parameter is present. initData reads the
 * saved rows back, fills the form's entry grid with formatted values and appends a totals row.
 * Both paths take orgid, skssqq and skssqz from the custom parameters; calcSummery,
 * calcSummaryResult and deleteData rerun or clear the same period's rows for the engine.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

 /**
  * 弥补以前年度亏损底稿
  */
public class MbyqndksjsdgFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    //序号
    public static final String ITEM_NO = "itemno";
    /**
     * Summary entity that calc writes, initData reads back and deleteData clears for the period.
     */
    public final static String TCCIT_DG_B105060_SUM = "tccit_dg_b105060_sum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes this plugin the hyperlink listener of the entry grid.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 新建页面数据事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获得view传的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 获取优惠政策信息
        OpenDraftService.getPolicyCustomer(customParams);

        // 判断是否需要重新计算
        if (canReCalc(customParams)) {
            // calc runs before initData, so when no convertDyn parameter is present the rows
            // initData queries are the ones just saved.
            calcForTXHandle(() -> calc(customParams));
        }
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid, skssqq and skssqz are expected as strings; parseLong throws NumberFormatException
        // on a null or non-numeric orgid.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        String selectFields = " * ";
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_DG_B105060_SUM, selectFields, new QFilter[]{orgFilter, dateFilter});
        // With no saved rows for the period the grid is left untouched and no totals row is added.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();



        //查询本期所得额
        DynamicObject queryResult = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum", "lmhjnsd",
                new QFilter[]{orgFilter, dateFilter});
        // The current-period income field is set only when the income summary has a row for the
        // same organization and period; otherwise it keeps its existing value.
        if (queryResult != null) {
            model.setValue("bqjnynssde", queryResult.getBigDecimal("lmhjnsd"));

        }
        //清除分录
        model.deleteEntryData("entryentity");
        //创建分录
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType entryType = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // setValueFast writes into the row objects directly, which is why updateView is called
            // once after the loop to refresh the grid.
            entryType.getProperty("itemno").setValueFast(data, dynamicObject.getString("itemno"));
            entryType.getProperty("billno").setValueFast(data, dynamicObject.getString("billno"));
            // Years and the carryforward term are integers in the summary and are written to the
            // grid as text.
            entryType.getProperty("happenyear").setValueFast(data, String.valueOf(dynamicObject.getInt("happenyear")));
            entryType.getProperty("losstype").setValueFast(data, dynamicObject.getString("losstype"));
            entryType.getProperty("name").setValueFast(data, dynamicObject.getString("name"));
            entryType.getProperty("yjjznx").setValueFast(data, String.valueOf(dynamicObject.getInt("yjjznx")));
            entryType.getProperty("ksdqnd").setValueFast(data, String.valueOf(dynamicObject.getInt("ksdqnd")));
            // Amounts are shown as text from formatData, rounded to two decimals, so the grid
            // cells hold display strings rather than numbers.
            entryType.getProperty("lossmoney").setValueFast(data, formatData(dynamicObject.getBigDecimal("lossmoney")));
            entryType.getProperty("ymbksje").setValueFast(data, formatData(dynamicObject.getBigDecimal("ymbksje")));
            entryType.getProperty("flzcje").setValueFast(data, formatData(dynamicObject.getBigDecimal("flzcje")));
            entryType.getProperty("syjnsdmb").setValueFast(data, formatData(dynamicObject.getBigDecimal("syjnsdmb")));
            entryType.getProperty("bnkmbksje").setValueFast(data, formatData(dynamicObject.getBigDecimal("bnkmbksje")));
            entryType.getProperty("syjwsdmb").setValueFast(data, formatData(dynamicObject.getBigDecimal("syjwsdmb")));
            // 当年可结转以后年度亏损金额
            entryType.getProperty("dnkjzyhndksje").setValueFast(data, formatData(dynamicObject.getBigDecimal("dnkjzyhndksje")));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
        //新增合计行
        appendCountRow(query, model, rowIndex);
    }

    /**
     * Fills the spare last row: item number one past the data rows, the localized total label in
     * the happenyear column, "*" in the descriptive columns, and the column totals. Totals are
     * summed from the raw query values and rounded only once, e.g. -100.005 and -50 give -150.005,
     * shown as -150.01 after HALF_UP rounding.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        //合计行
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue("happenyear", ResManager.loadKDString("合计", "MbyqndksjsdgFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        model.setValue("losstype", "*", rowIndex);
        model.setValue("name", "*", rowIndex);
        model.setValue("yjjznx", "*", rowIndex);
        model.setValue("ksdqnd", "*", rowIndex);
        model.setValue("lossmoney", formatData(getSum(query, "lossmoney")), rowIndex);
        model.setValue("flzcje", formatData(getSum(query, "flzcje")), rowIndex);
        model.setValue("ymbksje", formatData(getSum(query, "ymbksje")), rowIndex);
        model.setValue("bnkmbksje", formatData(getSum(query, "bnkmbksje")), rowIndex);
        model.setValue("syjnsdmb", formatData(getSum(query, "syjnsdmb")), rowIndex);
        model.setValue("syjwsdmb", formatData(getSum(query, "syjwsdmb")), rowIndex);
        model.setValue("dnkjzyhndksje", formatData(getSum(query, "dnkjzyhndksje")), rowIndex);
    }

    /**
     * Starts from zero, so an empty collection yields 0; a null amount in any row makes
     * BigDecimal.add throw NullPointerException.
     */
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private String formatData(BigDecimal data) {
        // HALF_UP to two places, e.g. 1234.565 becomes "1234.57" before DataFormat formats it; a
        // null amount throws here.
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    /**
     * Returns the worksheet rows sorted by happenyear with itemno renumbered from 1, the
     * current-year row included.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The ledger entity is filtered on its org field, while both summary entities use orgid.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter orgIdFilter = new QFilter("orgid", "=", orgid);
        // Keeps ledger entries whose carryforward end date is on or after the period start and
        // whose loss arose before the period start.
        QFilter expireFilter = new QFilter("ksdqnd", ">=", skssqq);
        QFilter happenFilter = new QFilter("happenyear", "<", skssqq);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        // 优惠政策可能为空，为空时弥补亏损类型按100处理
        DynamicObject policy = (DynamicObject) customParams.get("policy");

        //清除本期数据
        clearCurrentPeriod(customParams, orgid, skssqq, skssqz, TCCIT_DG_B105060_SUM, null);
        QFilter[] qfilters = new QFilter[]{orgFilter, expireFilter, happenFilter};
        // 获取弥补亏损台账
        Function<QFilter[], Object[]> idFunction = filters -> {
            return QueryServiceHelper.query("tccit_mbyqks_acc", "id", filters).stream().map(s -> s.get("id")).toArray();
        };
        // Ids are queried first and the full objects then loaded, so each ledger record brings its
        // entryentity sub-collection. The loaded records are ordered by end date, then by loss
        // date, so losses that expire sooner consume income first.
        DynamicObject[] tccitMbyqksAccs = BusinessDataServiceHelper.load(idFunction.apply(qfilters),
                MetadataServiceHelper.getDataEntityType("tccit_mbyqks_acc"));
        // 按照弥补期限和发生年度升序排序
        tccitMbyqksAccs = Arrays.stream(tccitMbyqksAccs)
                .sorted(Comparator.comparing((DynamicObject s) -> s.getDate("ksdqnd"))
                        .thenComparing((DynamicObject b) -> b.getDate("happenyear")))
                .toArray(DynamicObject[]::new);
        //创建分录体
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // The year of the period start decides which ledger sub-entries count as earlier years and
        // whether a loss expires in this period.
        int yearOfskssqq = DateUtils.getYearOfDate(skssqq);
        //本期所得额
        DynamicObject query = QueryServiceHelper.queryOne("tccit_dg_a100000_4_sum", "lmhjnsd",
                new QFilter[]{orgIdFilter, dateFilter});
        // jmhjnsd is the income still available; each ledger row subtracts what it absorbs, so
        // later rows see less.
        BigDecimal jmhjnsd = query == null ? BigDecimal.ZERO : query.getBigDecimal("lmhjnsd");

        // orgJmhjnsd keeps the untouched period income for the current-year row's loss amount.
        BigDecimal orgJmhjnsd = query == null ? BigDecimal.ZERO : query.getBigDecimal("lmhjnsd");
        BigDecimal flzcjesum = BigDecimal.ZERO;
        // 遍历弥补亏损台账
        for (int i = 0; i < tccitMbyqksAccs.length; i++) {

            // Rows are numbered in ledger order here and renumbered after the final sort.
            DynamicObject sourceAcc = tccitMbyqksAccs[i];
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105060_SUM);
            dynamicObject.set(ITEM_NO, i + 1);
            dynamicObject.set("orgid", sourceAcc.get("org.id"));
            dynamicObject.set("billno", sourceAcc.get("billno"));
            //发生年度
            dynamicObject.set("happenyear", DateUtils.getYearOfDate(sourceAcc.getDate("happenyear")));
            dynamicObject.set("losstype", sourceAcc.get("losstype"));
            dynamicObject.set("lossqiyetype", sourceAcc.get("lossqiyetype"));
            // Name and number come from the business definition entry referenced by the ledger's
            // lossqiyetype.
            dynamicObject.set("name", BusinessDataServiceHelper.loadSingle(sourceAcc.get("lossqiyetype.id"), "tpo_tccit_bizdef_entry").getString("projectname"));
            dynamicObject.set("number", BusinessDataServiceHelper.loadSingle(sourceAcc.get("lossqiyetype.id"), "tpo_tccit_bizdef_entry").getString("number"));
            dynamicObject.set("yjjznx", sourceAcc.get("yjjznx"));
            // 可弥补截止年度
            Date ksdqnd = sourceAcc.getDate("ksdqnd");
            dynamicObject.set("ksdqnd", DateUtils.getYearOfDate(ksdqnd));
            // 亏损金额
            dynamicObject.set("lossmoney", sourceAcc.get("lossmoney"));
            // 汇总本年以前的已弥补金额和符合条件转出金额
            DynamicObjectCollection entryentityList = sourceAcc.getDynamicObjectCollection("entryentity");
            BigDecimal flzcje = BigDecimal.ZERO;
            BigDecimal ymbksje = BigDecimal.ZERO;
            for (DynamicObject entryentity : entryentityList) {
                // Sub-entries missing the year, type or amount are ignored.
                if (entryentity.get("mbnd") == null || entryentity.get("mbkslx") == null || entryentity.get("mbzcksje") == null) {
                    continue;
                }
                // Only sub-entries from a year before the period year count. With a 2023 period,
                // an entry dated 2022 is added and an entry dated 2023 is not; "flzc" amounts go
                // to flzcje and "mbks" amounts go to ymbksje.
                if ("flzc".equals(entryentity.getString("mbkslx")) && yearOfskssqq > DateUtils.getYearOfDate(entryentity.getDate("mbnd"))) {
                    flzcje = flzcje.add(entryentity.getBigDecimal("mbzcksje"));
                }
                if ("mbks".equals(entryentity.getString("mbkslx")) && yearOfskssqq > DateUtils.getYearOfDate(entryentity.getDate("mbnd"))) {
                    ymbksje = ymbksje.add(entryentity.getBigDecimal("mbzcksje"));
                }

            }
            flzcjesum = flzcjesum.add(flzcje);
            //符合结转条件的亏损 flzcje
            dynamicObject.set("flzcje", flzcje);
            // 以前年度已弥补亏损额
            dynamicObject.set("ymbksje", ymbksje);
            // 本年度可弥补亏损额合计
            dynamicObject.set("bnkmbksje", ymbksje.add(flzcje).add(sourceAcc.getBigDecimal("lossmoney")));
            //本年度可弥补所得额 ,使用当年所得额与本年可弥补所得额的较小值
            BigDecimal syjnsdmb = dynamicObject.getBigDecimal("bnkmbksje").abs()
                    .compareTo(jmhjnsd) > 0 ? jmhjnsd : dynamicObject.getBigDecimal("bnkmbksje").abs();
            // The available amount is the smaller of the absolute total and the remaining income,
            // floored at zero. Example: lossmoney -100, ymbksje 30, flzcje 0 gives a total of -70,
            // abs 70; with 50 income left syjnsdmb is 50. With income -20 the minimum is -20,
            // which is floored to 0.
            syjnsdmb = BigDecimal.ZERO.compareTo(syjnsdmb) > 0 ? BigDecimal.ZERO : syjnsdmb;
            dynamicObject.set("syjnsdmb", syjnsdmb);
            // The remaining income carries into the next row, e.g. 50 - 50 leaves 0 for every
            // later loss.
            jmhjnsd = jmhjnsd.subtract(syjnsdmb);
            // 该字段不参与计算，固定为0
            dynamicObject.set("syjwsdmb", BigDecimal.ZERO);
            //可弥补截止年度不是本年时，计算可结转以后年度的金额
            BigDecimal dnkjzyhndksje = BigDecimal.ZERO;
            // A loss whose end year is the period year carries nothing forward; otherwise the
            // remainder carries, e.g. 70 - 50 - 0 = 20.
            if (yearOfskssqq != DateUtils.getYearOfDate(ksdqnd)) {
                dnkjzyhndksje = dynamicObject.getBigDecimal("bnkmbksje").abs()
                        .subtract(dynamicObject.getBigDecimal("syjnsdmb"))
                        .subtract(dynamicObject.getBigDecimal("syjwsdmb"));
            }
            dynamicObject.set("dnkjzyhndksje", dnkjzyhndksje);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        //本年度行
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DG_B105060_SUM);
        // 序号
        dynamicObject.set("itemno", tccitMbyqksAccs.length + 1);
        // 纳税人
        dynamicObject.set("orgid", orgid);
        // 发生年度
        dynamicObject.set("happenyear", yearOfskssqq);
        // 亏损类型
        dynamicObject.set("losstype", "jnsd");

        // 弥补亏损类型，默认100
        String mbkstype = "100";
        // Without a policy, or with a blank mbkstype, the current-year row uses type "100".
        if (policy != null && StringUtils.isNotEmpty(policy.getString("mbkstype"))) {
            mbkstype = policy.getString("mbkstype");
        }
        // Both business definition lookups must find a record; a null result throws
        // NullPointerException at the following get call.
        DynamicObject bizdefObj = QueryServiceHelper.queryOne("tpo_tccit_bizdef", "id", new QFilter[]{new QFilter("number", "=", "BKQYLX")});
        QFilter bizdefFilter = new QFilter("bizdef", "=", bizdefObj.get("id"));
        QFilter numberFilter = new QFilter("number", "=", mbkstype);
        DynamicObject bizdefEntryObj = QueryServiceHelper.queryOne("tpo_tccit_bizdef_entry", "id,projectname,number", new QFilter[]{bizdefFilter, numberFilter});
        // 亏损企业类型
        dynamicObject.set("lossqiyetype", bizdefEntryObj.get("id"));
        // 名称
        dynamicObject.set("name", bizdefEntryObj.get("projectname"));
        // 编码
        dynamicObject.set("number", bizdefEntryObj.get("number"));

        // 类型200、300、400可弥补10年，其他默认5年
        int bndkmbnx = 5;
        // The carryforward term is 10 years for types 200, 300 and 400, 8 years for types 500 and
        // 600 when the period year is 2020, and 5 years otherwise. The end year is the period year
        // plus the term, e.g. 2023 with type 100 gives 2028.
        if ("200".equals(mbkstype) || "300".equals(mbkstype) || "400".equals(mbkstype)) {
            bndkmbnx = 10;
        }
        // 类型500、600在2020年可弥补8年
        if (("500".equals(mbkstype) || "600".equals(mbkstype)) && yearOfskssqq == 2020) {
            bndkmbnx = 8;
        }
        // 亏损弥补年限
        dynamicObject.set("yjjznx", bndkmbnx);
        // 可弥补截至年度
        dynamicObject.set("ksdqnd", yearOfskssqq + bndkmbnx);
        // 亏损金额：所得额为负时取该值，否则为0
        dynamicObject.set("lossmoney", orgJmhjnsd.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : orgJmhjnsd);
        // 符合结转条件的亏损
        dynamicObject.set("flzcje", BigDecimal.ZERO);
        // 以前年度已弥补额
        dynamicObject.set("ymbksje", BigDecimal.ZERO);
        // 本年度可弥补亏损额合计
        dynamicObject.set("bnkmbksje", dynamicObject.getBigDecimal("ymbksje")
                .add(dynamicObject.getBigDecimal("flzcje"))
                .add(dynamicObject.getBigDecimal("lossmoney")));
        //本年度可弥补所得额
        BigDecimal syjnsdmb = dynamicObject.getBigDecimal("bnkmbksje").abs()
                .compareTo(jmhjnsd) > 0 ? jmhjnsd : dynamicObject.getBigDecimal("bnkmbksje").abs();
        // The current-year loss is the original period income when it is not positive, else 0.
        // With income -300 no ledger row consumes anything, so jmhjnsd is still -300; the minimum
        // of 300 and -300 is floored to 0 and all 300 carries forward. With positive income the
        // row is all zeros.
        syjnsdmb = BigDecimal.ZERO.compareTo(syjnsdmb) > 0 ? BigDecimal.ZERO : syjnsdmb;
        dynamicObject.set("syjnsdmb", syjnsdmb);
        // 所得额未弥补 ： 这个字段不需要计算
        dynamicObject.set("syjwsdmb", BigDecimal.ZERO);
        //以后年度可结转
        dynamicObject.set("dnkjzyhndksje", dynamicObject.getBigDecimal("bnkmbksje").abs()
                .subtract(dynamicObject.getBigDecimal("syjnsdmb"))
                .subtract(dynamicObject.getBigDecimal("syjwsdmb")));
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        // The current-year row is added last and has the period year, which is not earlier than
        // any ledger year. The sort is stable, so that row stays last after sorting.
        sum.add(dynamicObject);
        //重新排序，更新序号
        List<DynamicObject> sortedList = sum.stream()
                .sorted(Comparator.comparingInt(s -> s.getInt("happenyear")))
                .collect(Collectors.toList());
        DynamicObjectCollection sortedSum = new DynamicObjectCollection();
        sortedSum.addAll(sortedList);
        // Item numbers are reassigned 1..n in year order, replacing the ledger-order numbers.
        for (int i = 0; i < sortedList.size(); i++) {
            DynamicObject sorted = sortedList.get(i);
            sorted.set("itemno", i + 1);
        }
        //未指定convertDyn时保存计算结果
        if (customParams.get("convertDyn") == null) {
            // The period's rows are cleared earlier even when convertDyn is set, but the new rows
            // are saved only when it is absent; they are returned in both cases.
            SaveServiceHelper.save(sortedSum.toArray(new DynamicObject[0]));
        }
        return sortedSum;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Reruns calc for the engine; the returned rows are not used here.
        calcForTXHandle(() -> calc(customParams));
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the rows for the organization and period given by the engine model rather than by
        // form parameters.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        //清除本期数据
        clearCurrentPeriod(null, orgid, skssqq, skssqz, TCCIT_DG_B105060_SUM, null);
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Keyed by simple class name, this node lists GetReduceFormPlugin as its dependency.
        return new HashMap<String, List<String>>() {{
            put(MbyqndksjsdgFormPlugin.class.getSimpleName(),
                    Collections.singletonList(GetReduceFormPlugin.class.getSimpleName()));
        }};
    }

    /**
     * 计算更新结果返回集合
     */
    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {

        // These are the same rows calc saves when convertDyn is absent.
        DynamicObjectCollection dynamicObjects = calc(customParams);
        return dynamicObjects;
    }
}
