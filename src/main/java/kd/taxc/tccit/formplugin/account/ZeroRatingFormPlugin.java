/*
 * Builds and shows the zero-rating summary for an organization and tax period. calcSummery deletes
 * the period's existing summaries, then rebuilds one summary per enabled business number from the
 * org group's middle-table rows and saves them. calcSummaryResult builds the same figures as flat,
 * numbered rows without saving, and deleteData removes the period's summaries. On the form,
 * initialize filters the bill list and afterCreateNewData fills three totals from the saved
 * summaries. Every path reads orgid, skssqq and skssqz from the custom params as strings, so those
 * params must be present and parseable.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * 汇总
 **/
public class ZeroRatingFormPlugin extends AbstractEngine implements Observer {

    public static final String BIZNO = "bizno";
    public static final String INCOME_DATE = "incomedate";
    public static final String TYPE = "type";
    public static final String FISCAL_AMOUNT = "fiscalamount";
    public static final String ZERO_RATING_AMOUNT = "zeroratingamount";
    public static final String YEAR = "year";
    public static final String INCOME_DATE_YEAR = "incomedateyear";
    public static final String INCOME_AMOUNT = "incomeamount";
    public static final String PAYAMOUNT = "payamount";
    public static final String EXPENSING_AMOUNT = "expensingamount";
    public static final String BALANCE_AMOUNT = "balanceamount";
    public static final String FINANCIAL_AMOUNT = "financialamount";
    public static final String INCLUDED_TAX_AMOUNT = "includedtaxamount";
    public static final String ORGID = "orgid";
    public static final String PARENT_ORGID = "parentorgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    /**
     * Summary header entity that calc writes and clearCurrentPeriod deletes per period;
     * SUMMARY_ENTRY_NAME is the row entity used only for the flat result of calcSummaryResult,
     * which is never saved.
     */
    private static final String SUMMARY_ENTITY_NAME = "tccit_zero_rating_summary";
    private static final String SUMMARY_ENTRY_NAME = "tccit_zero_rating_sum_ent";

    /**
     * Form fields holding the current-year totals filled in setValue.
     */
    private static final String SUM_INCOME_AMOUNT = "sumincomeamount";
    private static final String SUM_PAYAMOUNT = "sumpayamount";
    private static final String SUM_INCLUDED_AMOUNT = "sumincludedamount";
    private static final String BILLLISTAP = "billlistap";

    /**
     * Adds three custom filters to the bill list: parentorgid equal to the requested org, skssqq
     * and skssqz both equal to the requested period, and entry year at or before the year of
     * skssqq.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        OpenDraftService.getPolicyCustomer(customParams);

        BillList billList = this.getControl(BILLLISTAP);
        // A missing or non-numeric orgid makes parseLong throw before the listener is added, and a
        // non-String value fails the cast.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgFilter = new QFilter(PARENT_ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,QCP.equals,skssqq).and(new QFilter(SKSSQZ,QCP.equals,skssqz));
        //这里只过滤 当前期间之前的期间的数据
        int currentYear = DateUtils.getYearOfDate(skssqq);
        QFilter yearFilter = new QFilter("entryentity.year",QCP.less_equals,currentYear);
        // The filters are built once here and reapplied on every list query, so later changes to
        // the custom params do not change what the list shows.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                setFilterEvent.addCustomQFilter(orgFilter);
                setFilterEvent.addCustomQFilter(dateFilter);
                setFilterEvent.addCustomQFilter(yearFilter);
            }
        });
    }

    /**
     * Reads back what calc saved for this org and exact period; if no calculation has run, the
     * list is empty and all three totals become zero.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgidFilter = new QFilter(PARENT_ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,QCP.equals,skssqq).and(new QFilter(SKSSQZ,QCP.equals,skssqz));

        int currentYear = DateUtils.getYearOfDate(skssqq);
        // Looks up summaries by parentorgid for the exact period, as the list does.
        List<DynamicObject> list = querySummeryData(SUMMARY_ENTITY_NAME, orgidFilter, dateFilter);
        setValue(list, currentYear);
    }

    /**
     * Works in two steps: a light query for the matching ids, then a full load so that each
     * summary's entryentity rows are available to getCurretYearSum. No match yields an empty list.
     */
    private List<DynamicObject> querySummeryData(String entityName, QFilter orgidFilter, QFilter dateFilter) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", new QFilter[]{dateFilter,orgidFilter});
        if (!CollectionUtils.isEmpty(ids)){
            DynamicObject[] levelData =
                    BusinessDataServiceHelper.load(ids.stream().map(e -> (e.getLong("id"))).toArray(),
                            EntityMetadataCache.getDataEntityType(entityName));
            return Arrays.asList(levelData);
        }
        return new ArrayList<>();
    }

    /**
     *  汇总表不用考虑之前期间数据，因为合计列只要含有 【年度】字段，都只取 当前期间的年度数据
     */
    private void setValue(List<DynamicObject> list, int currentYear) {
        // Income is shown negated: current-year entries with incomeamount 100 and 50 give -150.
        // The pay total is summed from expensingamount, not payamount.
        getModel().setValue(SUM_INCOME_AMOUNT, getCurretYearSum(list, INCOME_AMOUNT, currentYear).multiply(new BigDecimal("-1")));
        getModel().setValue(SUM_PAYAMOUNT, getCurretYearSum(list, EXPENSING_AMOUNT, currentYear));
        getModel().setValue(SUM_INCLUDED_AMOUNT, getCurretYearSum(list, INCLUDED_TAX_AMOUNT, currentYear));
    }

    /**
     * @Param list    汇总表数据
     * @Param field    实体字段
     * @Param year     当前计算期间年份
     * @return 计算期间的年度数据
     * @description    获取当前计算期间年度数据（汇总列是按年汇总，故汇总期间永远只取当前期间的数据）
     */
    private BigDecimal getCurretYearSum(List<DynamicObject> list, String field, int year) {
        if (CollectionUtils.isEmpty(list)){
            return BigDecimal.ZERO;
        }
        // Flattens the entries of every summary, keeps only those whose year equals the given
        // year, and adds up the field. With no matching entry the result is zero.
        return list.stream()
                .flatMap(s -> s.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getInt(YEAR) == year))
                .map(s -> s.getBigDecimal(field))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Saves only a non-empty result. A null result (no middle rows) or an empty one (income9 off)
     * saves nothing, but getCalSumResult has already deleted the period's old summaries by then.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        DynamicObjectCollection sum = getCalSumResult(customParams);
        if (sum != null && sum.size()>0){
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }

    /**
     * Deletion runs before the policy and data checks, so a rerun that produces nothing leaves the
     * period with no summaries rather than stale ones.
     */
    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // 清除同一期间的数据
        clearCurrentPeriod(orgid, skssqq, skssqz);

        Object policy = customParams.get("policy");
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // A policy whose income9 flag is false yields an empty collection; when no policy param is
        // given, the calculation proceeds.
        if (policy != null&&!((DynamicObject)policy).getBoolean("income9")){
            return sum;
        }
        List<DynamicObject> middList = queryZeroRatingMidd(customParams);
        if (CollectionUtils.isEmpty(middList)){
            // With no middle rows this returns null rather than an empty collection, so callers
            // must handle both.
            return null;
        }
        // Keeps only rows whose business number belongs to an in/out bill with status 1, then
        // groups them so that each business number becomes one summary.
        List<DynamicObject> filterList = middList.stream().filter(s -> getEnableBizNos(middList).contains(s.getString(BIZNO))).collect(Collectors.toList());
        Map<String, List<DynamicObject>> groupMap = filterList.stream().collect(Collectors.groupingBy(s -> s.getString(BIZNO)));
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            // Header fields come from the first row of the group, so all rows of one business
            // number are treated as sharing income date, type and amounts.
            DynamicObject first = values.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_ENTITY_NAME);
            dynamicObject.set(INCOME_DATE, first.getDate(INCOME_DATE));
            dynamicObject.set(TYPE, first.getString(TYPE));
            dynamicObject.set(FISCAL_AMOUNT, first.getBigDecimal(FISCAL_AMOUNT));
            BigDecimal zeroRatingAmount = first.getBigDecimal(ZERO_RATING_AMOUNT);
            dynamicObject.set(ZERO_RATING_AMOUNT, zeroRatingAmount);
            dynamicObject.set(ORGID, first.getLong(ORGID));
            // parentorgid stores the requested org, while orgid keeps the row's own member org.
            // Both the list filter and clearCurrentPeriod select by parentorgid.
            dynamicObject.set(PARENT_ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            dynamicObject.set(INCOME_DATE_YEAR,DateUtils.getYearOfDate(first.getDate(INCOME_DATE)));
            // Adds one entry per middle row of the business number, including years after the
            // period year. The list filter and getCurretYearSum narrow by year later.
            for (DynamicObject middle : values) {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                DynamicObject row = entryEntity.addNew();
                int year = middle.getInt(YEAR);
                String bizNo = middle.getString(BIZNO);
                row.set(YEAR, year);
                row.set(INCOME_AMOUNT, middle.getBigDecimal(INCOME_AMOUNT));
                row.set(PAYAMOUNT, middle.getBigDecimal(PAYAMOUNT));
                row.set(EXPENSING_AMOUNT, middle.getBigDecimal(EXPENSING_AMOUNT));
                // Passing the whole filterList lets the balance include payments of every year of
                // this business number, not only this row's year.
                row.set(BALANCE_AMOUNT, getBalanceamount(zeroRatingAmount, year, bizNo, filterList));
                row.set(FINANCIAL_AMOUNT, middle.getBigDecimal(FINANCIAL_AMOUNT));
                row.set(INCLUDED_TAX_AMOUNT, middle.getBigDecimal(INCLUDED_TAX_AMOUNT));
            }
            sum.add(dynamicObject);
        }
        return sum;
    }

    /**
     * 查询多期间界面
     */
    private DynamicObjectCollection getDynCalSumResult(Map<String, Object> customParams) {
        // Applies the same selection and policy rules as getCalSumResult, but neither clears nor
        // saves. It emits one flat row per middle row, with itemno counting across all groups.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        int currYear = DateUtils.getYearOfDate(skssqq);

        Object policy = customParams.get("policy");
        DynamicObjectCollection sum = new DynamicObjectCollection();
        if (policy != null&&!((DynamicObject) policy).getBoolean("income9")){
            return sum;
        }
        List<DynamicObject> middList = queryZeroRatingMidd(customParams);
        if (CollectionUtils.isEmpty(middList)){
            return null;
        }
        List<DynamicObject> filterList = middList.stream()
                .filter(s -> getEnableBizNos(middList)
                .contains(s.getString(BIZNO)))
                .collect(Collectors.toList());
        Map<String, List<DynamicObject>> groupMap = filterList.stream().collect(Collectors.groupingBy(s -> s.getString(BIZNO)));
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            for (DynamicObject middle : values) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SUMMARY_ENTRY_NAME);
                // index grows before the year check, so a skipped later-year row still uses up a
                // number. For example, rows of 2022, 2024 and 2023 with period year 2023 get
                // itemno 1 and 3.
                index++;
                dynamicObject.set("itemno", index);
                dynamicObject.set(INCOME_DATE, middle.getDate(INCOME_DATE));
                dynamicObject.set(TYPE, middle.getString(TYPE));
                dynamicObject.set(FISCAL_AMOUNT, middle.getBigDecimal(FISCAL_AMOUNT));
                BigDecimal zeroRatingAmount = middle.getBigDecimal(ZERO_RATING_AMOUNT);
                dynamicObject.set(ZERO_RATING_AMOUNT, zeroRatingAmount);
                dynamicObject.set(ORGID, middle.getLong(ORGID));
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set(INCOME_DATE, middle.getDate(INCOME_DATE));
                int year = middle.getInt(YEAR);
                // 对年份大于【主表】（即计算的期间所在的年份）的 明细 进行过滤处理 (这些数据非本期间应该存在的数据，需要前端展示，后端不能保存这些数据）
                if (year > currYear) {
                    // The partly filled object is dropped here and never added to the result.
                    continue;
                }
                String bizNo = middle.getString(BIZNO);
                dynamicObject.set(YEAR, year);
                dynamicObject.set(INCOME_AMOUNT, middle.getBigDecimal(INCOME_AMOUNT));
                dynamicObject.set(PAYAMOUNT, middle.getBigDecimal(PAYAMOUNT));
                dynamicObject.set(EXPENSING_AMOUNT, middle.getBigDecimal(EXPENSING_AMOUNT));
                dynamicObject.set(BALANCE_AMOUNT, getBalanceamount(zeroRatingAmount, year, bizNo, filterList));
                dynamicObject.set(FINANCIAL_AMOUNT, middle.getBigDecimal(FINANCIAL_AMOUNT));
                dynamicObject.set(INCLUDED_TAX_AMOUNT, middle.getBigDecimal(INCLUDED_TAX_AMOUNT));
                sum.add(dynamicObject);
            }
        }
        return sum;
    }

    /**
     * 只取单据状态为 1 的业务单号
     */
    private Set<String> getEnableBizNos(List<DynamicObject> middList) {
        // Duplicate business numbers in the input collapse in the returned set. When no bill
        // matches, the empty set filters out every middle row.
        List<String> biznos = middList.stream().map(s -> s.getString(BIZNO)).collect(Collectors.toList());
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_zero_rating_inout", "billstatus,billno",
                new QFilter[]{new QFilter("billno", QCP.in, biznos), new QFilter("billstatus", QCP.in, "1")});

        if (CollectionUtils.isEmpty(query)){
            return Sets.newHashSet();
        }
        return query.stream().map(s -> s.getString("billno")).collect(Collectors.toSet());
    }

    /**
     * 差异余额（余额）= 零税率金额 - 截至该年度的累计支付金额
     */
    private Object getBalanceamount(BigDecimal zeroRatingAmount, int year, String number, List<DynamicObject> list) {
        // 同一业务单号、年度小于等于本年的支付金额合计
        BigDecimal sumPayAmount = list.stream()
                .filter(s -> s.getString(BIZNO).equals(number)&&
                        s.getInt(YEAR) <= year)
                .map(s -> s.getBigDecimal(PAYAMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // With zeroratingamount 1000 and payments of 200 in 2021 and 300 in 2022 for the same
        // number, year 2021 gives 800 and year 2022 gives 500.
        BigDecimal bigDecimal = zeroRatingAmount.subtract(sumPayAmount);
        return bigDecimal;
    }

    /**
     * 查询最近5年所有零税率应税服务收入信息
     */
    private List<DynamicObject> queryZeroRatingMidd(Map<String,Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // The org group of orgid for the period supplies the org ids, so middle rows of the member
        // orgs are included.
        List<Long> orgIds = OrgGroupService.getOrgIds(orgid, skssqq, skssqz);
        QFilter orgFilter = new QFilter(ORGID,QCP.in,orgIds);
        String selectFields = "orgid,"+ BIZNO+","+ INCOME_DATE+","+ TYPE+","+ FISCAL_AMOUNT+","+ ZERO_RATING_AMOUNT+","+ YEAR+","
                + INCOME_AMOUNT+","+ PAYAMOUNT+","+ EXPENSING_AMOUNT+","+ BALANCE_AMOUNT+","+ FINANCIAL_AMOUNT+","+ INCLUDED_TAX_AMOUNT;

        // The query filters only by org; the year window is applied in memory afterwards.
        DynamicObjectCollection middList = QueryServiceHelper.query("tccit_zero_rating_middle", selectFields, new QFilter[]{orgFilter});
        // 取最近五年的零税转入数据
        int currentYear = DateUtils.getYearOfDate(skssqq);
        // Both ends of the window are inclusive, so a 2023 period keeps income dates from 2018
        // through 2023, six calendar years.
        int beforeFiveYear = currentYear - 5;
        return middList.stream().filter(s -> {
            int incomeDate = DateUtils.getYearOfDate(s.getDate(INCOME_DATE));
            return  incomeDate <= currentYear && incomeDate >= beforeFiveYear;
        }).collect(Collectors.toList());
    }

    /**
     * 清除同一期间的数据
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        // Matches on parentorgid and the exact period, the same keys getCalSumResult writes, so
        // only summaries of that calculation are removed.
        QFilter orgFilter = new QFilter(PARENT_ORGID,QCP.equals,orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,QCP.equals,skssqq).and(new QFilter(SKSSQZ,QCP.equals,skssqz));
        //清除数据
        DeleteServiceHelper.delete(SUMMARY_ENTITY_NAME,new QFilter[]{orgFilter,dateFilter});
    }


    /**
     * 汇总数据
     *
     * @param customParams
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The saved collection is discarded; only the persisted summaries matter to the caller.
        calc(customParams);
    }

    /**
     * 删除本期汇总数据
     *
     * @param model
     */
    @Override
    public void deleteData(EngineModel model) {
        // Takes the org and period from the engine model instead of the custom params, and passes
        // them to the six-argument clearCurrentPeriod together with the summary entity name.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null,orgid,skssqq,skssqz,SUMMARY_ENTITY_NAME,null);
    }

    /**
     * 查询汇总结果
     */
    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns unsaved flat rows, an empty collection when income9 is off, or null when there
        // are no middle rows.
        return getDynCalSumResult(customParams);
    }
}
