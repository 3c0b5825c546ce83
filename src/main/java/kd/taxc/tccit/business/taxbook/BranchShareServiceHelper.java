/*
 * Computes and stores yearly share rates for the member organizations of a summary scheme, and
 * writes operation logs for opening data collection, viewing a scheme and computing shares.
 * doCalcShare is the entry point: it loads the scheme, picks the first row with declaration "2" as
 * the org for the permission check and the log, checks rights and enablement, then splits the
 * member rows into bills to recalculate and bills whose rates are cleared. updateEntry weighs each
 * bill's income, salary and asset against the set's totals, using yearly weights from getRate and
 * getCalcRate, puts the rounding gap on the largest rate, and saves. All members are static and
 * share no mutable state.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class BranchShareServiceHelper {
    /**
     * Form key passed as the second argument of every operation log written by this helper.
     */
    private static final String TCCIT_BRANCH_SHARE = "tccit_branch_share";

    private static final String PERIOD = "period";
    /**
     * 组织树的根节点ID
     */
    private static final String ROOT_NODE_ID = "0";


    /**
     * Writes one log entry per bill, each against that bill's org.id, so N bills yield N entries
     * and an empty list writes nothing.
     */
    public static void addDataCollectLog(List<DynamicObject> showBillList) {
        // 打开数据采集弹窗后写入操作日志“数据采集[操作描述：打开数据采集弹窗]”
        for (DynamicObject object : showBillList) {
            String opName = getDataCollectOpName();
            String opDescription = getDataCollectOpDescription();
            OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, object.getLong("org.id"));
        }
    }

    /**
     * currentNode must be a numeric scheme id, since Long.parseLong throws on anything else. The
     * log is written against the first member row whose declaration is "2"; if the scheme isn't
     * found or has no such row, nothing is logged.
     */
    public static void addViewSumSchemeLog(String currentNode) {
        // 查看汇总方案时写入操作日志：
        // 操作名称：查看汇总方案
        // 操作描述：查看“XXXXXXX”汇总方案。
        // XXXXXXX代表汇总方案名称。
        TaxResult<List<DynamicObject>> result = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIds(Collections.singletonList(Long.parseLong(currentNode)), "2");
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject orgGroup = result.getData().get(0);
            DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
            Optional<Long> optional = orgrow.stream().filter(d -> "2".equals(d.getString("declaration"))).map(d -> d.getLong("orgid.id")).findFirst();
            if (optional.isPresent()) {
                String opName = getViewSumSchemeOpName();
                String opDescription = getViewSumSchemeOpDescription(orgGroup);
                OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName,
                        opDescription, optional.get());
            }
        }
    }

    /**
     * Called only at the end of doCalcShare, after both the recalculation and the clearing steps
     * have finished without throwing.
     */
    private static void addCalcShareLog(Long orgId, String orgGroupName) {
        String opName = getCalcShareOpName();
        String opDescription = getCalcShareOpDescription(orgGroupName);
        OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, orgId);
    }

    /**
     * Each label is loaded by resource key within the taxc-tccit project, with the Chinese literal
     * as its default text.
     */
    private static String getDataCollectOpName() {
        return ResManager.loadKDString("数据采集", "BranchShareServiceHelper_0", "taxc-tccit", new Object[0]);
    }

    private static String getDataCollectOpDescription() {
        return ResManager.loadKDString("打开数据采集弹窗", "BranchShareServiceHelper_1", "taxc-tccit", new Object[0]);
    }

    private static String getViewSumSchemeOpName() {
        return ResManager.loadKDString("查看汇总方案", "BranchShareServiceHelper_2", "taxc-tccit", new Object[0]);
    }

    private static String getViewSumSchemeOpDescription(DynamicObject orgGroup) {
        // The scheme's name fills the single %s slot in the localized description.
        return String.format(ResManager.loadKDString("查看“%s”汇总方案。", "BranchShareServiceHelper_3", "taxc-tccit", new Object[0]), orgGroup.getString("name"));
    }

    private static String getCalcShareOpName() {
        return ResManager.loadKDString("计算分配比例", "BranchShareServiceHelper_4", "taxc-tccit", new Object[0]);
    }

    private static String getCalcShareOpDescription(String orgGroupName) {
        return String.format(ResManager.loadKDString("计算“%s”汇总方案的分配比例。", "BranchShareServiceHelper_5", "taxc-tccit", new Object[0]), orgGroupName);
    }

    /**
     * Precondition: nodeId is a numeric scheme id other than the root. Empty or "0" is rejected
     * with a message, and an id with no matching scheme returns quietly with no log written.
     */
    public static void doCalcShare(IFormView view, String nodeId, Date period) {
        if (EmptyCheckUtils.isEmpty(nodeId) || ROOT_NODE_ID.equals(nodeId)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择需要计算分配比例的具体汇总方案。",
                            "BranchSharePlugin_5", "taxc-tccit", new Object[0]));
        }
        TaxResult<List<DynamicObject>> result = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIds(Collections.singletonList(Long.parseLong(nodeId)), "2");
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            // 没查到汇总方案
            return;
        }
        // 获取汇总方案
        DynamicObject orgGroup = result.getData().get(0);

        DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
        // The first row with declaration "2" supplies hzOrgId, which is used for the permission
        // and enablement checks and as the org of the final log. Without such a row it stays 0.
        Optional<Long> optional = orgrows.stream().filter(d -> "2".equals(d.getString("declaration"))).map(d -> d.getLong("orgid.id")).findFirst();
        Long hzOrgId = 0L;
        if (optional.isPresent()) {
            hzOrgId = optional.get();
        }
        // 校验用户是否有权限
        DynamicObjectCollection org = TreeUtils
                .queryOrgListByCondition(TreeUtils.convertParam("id", hzOrgId));
        // A true result from orgAuth aborts with the no-permission error before any bill is loaded
        // or changed.
        if (OrgCheckUtil.orgAuth(String.valueOf(hzOrgId), view, org, false)) {
            throw new KDBizException(
                    ResManager.loadKDString("当前用户无计算分配比例权限，无法完成计算。",
                            "BranchSharePlugin_7", "taxc-tccit", new Object[0]));
        }
        // A true result from orgEnable ends the call quietly: nothing is recalculated, cleared or
        // logged.
        if (OrgCheckUtil.orgEnable(view, hzOrgId, true)) {
            return;
        }

        // 参与分配
        boolean participation = orgGroup.getBoolean("participation");

        List<Long> orgIdList = new ArrayList<>(orgrows.size());
        List<Long> updateOrgList = new ArrayList<>(orgrows.size());

        // Rows with declaration "3", or every row when the scheme's participation flag is set, go
        // to orgIdList if shareid is the string "true" and to updateOrgList otherwise. With
        // participation off, rows with any other declaration enter neither list.
        for (DynamicObject orgrow : orgrows) {
            long orgId = orgrow.getLong("orgid.id");
            String dc = orgrow.getString("declaration");
            String shareid = orgrow.getString("shareid");
            if ("3".equals(dc) || participation) {
                if ("true".equals(shareid)) {
                    orgIdList.add(orgId);
                } else {
                    updateOrgList.add(orgId);
                }
            }
        }
        QFilter usableFilter = new QFilter("usable", "=", "1");

        // 重新计算本年分配比例
        if (orgIdList.size() > 0) {

            // Besides the listed members, bills of hzOrgId are included only when their hbfnszt is
            // "0", so that org joins the totals only in that case.
            QFilter orgFilter = new QFilter("org", "in", orgIdList)
                    .or(new QFilter("org", "=", hzOrgId).and(
                            new QFilter("hbfnszt", "=", "0")));
            //获取选择所属期开始日期
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            //获取选择所属期结束日期
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);

            QFilter groupFilter = new QFilter("sumscheme", "=", Long.parseLong(nodeId));
            // Both bounds span the year containing period as computed by DateUtils, so a period in
            // any month selects every bill of that year.
            QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);

            // Ordering by id fixes the loop order in updateEntry, so on equal rates the rounding
            // correction goes to the lowest id.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tccit_branch_share_bill",
                    "id,org,income,salary,asset,sharerate,initsharerate,operator,operatetime",
                    new QFilter[]{orgFilter, periodFilter, usableFilter, groupFilter}, "id");
            // 更新分配比例
            updateEntry(dynamicObjects, period, view);
        }

        //清空分配比例
        if (updateOrgList.size() > 0) {
            // Members whose shareid is not "true" get sharerate and initsharerate set to null for
            // the year; this query filters by org, year and usable only.
            QFilter orgFilter = new QFilter("org", "in", updateOrgList);
            //获取选择所属期开始日期
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            //获取选择所属期结束日期
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
            QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tccit_branch_share_bill",
                    "id,sharerate,initsharerate",
                    new QFilter[]{orgFilter, periodFilter, usableFilter});
            Arrays.stream(dynamicObjects).forEach(bill -> {
                bill.set("sharerate", null);
                bill.set("initsharerate", null);
            });
            SaveServiceHelper.update(dynamicObjects);
        }
        // 执行成功后写入操作日志：
        // 操作名称：计算分配比例
        // 操作描述：计算“XXXXXXXX”汇总方案的分配比例。
        addCalcShareLog(hzOrgId, orgGroup.getString("name"));
    }

    /**
     * 计算分配比例
     *
     * @param amount
     * @param total
     * @param rate
     * @param hundred
     */
    private static BigDecimal getCalcRate(BigDecimal amount, BigDecimal total, BigDecimal rate, BigDecimal hundred) {
        // Returns amount × weight ÷ (total × 100) at 15 decimals, so the weight acts as a
        // percentage. Example: amount 30, total 100, weight 35 gives 30×35 ÷ 10000 = 0.105. A zero
        // or null total yields 0 instead of dividing by zero.
        if (total == null || total.compareTo(BigDecimal.ZERO) == 0) {
            //如果是0或者空，则返回0
            return BigDecimal.ZERO;
        } else {
            return amount.multiply(rate).divide(total.multiply(hundred), 15, RoundingMode.HALF_UP);
        }
    }

    /**
     * 按收入、工资、资产三项指标及其权重计算各组织的分配比例，
     * 并将合计与1的误差计入分配比例最大的组织。
     *
     * @param entryentity
     * @param period
     */
    private static void updateEntry(DynamicObject[] entryentity, Date period, IFormView view) {

        // Totals cover exactly the bills loaded for this recalculation, so each share is relative
        // to this set; an empty array gives zero totals and no loop passes.
        BigDecimal totalIncome =
                Arrays.stream(entryentity).map(e -> e.getBigDecimal("income")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalSalary =
                Arrays.stream(entryentity).map(e -> e.getBigDecimal("salary")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalAsset =
                Arrays.stream(entryentity).map(e -> e.getBigDecimal("asset")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal totalRate = BigDecimal.ZERO;

        DynamicObject maxRateDyo = null;

        // One timestamp is taken before the loop, so every bill saved in this run carries the same
        // operatetime.
        String date = DateUtils.formatHMS(new Date());
        for (DynamicObject bill : entryentity) {
            String orgId = bill.getString("org.id");
            BigDecimal income = bill.getBigDecimal("income");
            BigDecimal salary = bill.getBigDecimal("salary");
            BigDecimal asset = bill.getBigDecimal("asset");
            // Weights are looked up per org and per year for each bill, costing three queries per
            // bill.
            BigDecimal rateA = getRate(period, "FZJGYYSR", orgId);
            BigDecimal rateB = getRate(period, "FZJGZGXC", orgId);
            BigDecimal rateC = getRate(period, "FZJGZCZE", orgId);

            BigDecimal a = getCalcRate(income, totalIncome, rateA, hundred);
            BigDecimal b = getCalcRate(salary, totalSalary, rateB, hundred);
            BigDecimal c = getCalcRate(asset, totalAsset, rateC, hundred);

            // Sums the three weighted parts and rounds to 10 decimals. With weights 35, 35 and 30
            // and an org holding a third of every total, 0.11666… + 0.11666… + 0.1 gives
            // 0.3333333333.
            BigDecimal rate = a.add(b).add(c).setScale(10, RoundingMode.HALF_UP);

            // A rate below 0 or above 1 aborts the whole run with the org name; save is never
            // reached, so no bill from this call is stored.
            if (BigDecimal.ZERO.compareTo(rate) > 0 || BigDecimal.ONE.compareTo(rate) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("税务组织（%s）当前分配比例超出数值范围[0，1]，请检查并修改分配比例明细数据。",
							"BranchShareServiceHelper_6", "taxc-tccit", new Object[0]),
						bill.getString("org.name")));
            }

            // maxRateDyo tracks the bill with the largest rate so far. Its sharerate was set in an
            // earlier pass of this loop, and only a strictly larger rate replaces it, so ties keep
            // the earlier bill.
            if (maxRateDyo == null) {
                maxRateDyo = bill;
            } else {
                String sharerate = maxRateDyo.getString("sharerate");
                if (StringUtils.isNotBlank(sharerate)) {
                    if (rate.compareTo(new BigDecimal(sharerate)) > 0) {
                        maxRateDyo = bill;
                    }
                }
            }

            totalRate = totalRate.add(rate);

            // 更新操作人及操作时间
            RequestContext context = RequestContext.get();
            // Both fields get the same plain string, which avoids exponent notation for small
            // rates.
            bill.set("sharerate", rate.toPlainString());
            bill.set("initsharerate", rate.toPlainString());
            bill.set("operator", context.getUserName());
            bill.set("operatetime", date);

        }
        //将误差放入最大的分配比例里
        if (maxRateDyo != null && totalRate.compareTo(BigDecimal.ONE) != 0) {
            String sharerateStr = maxRateDyo.getString("sharerate");
            if (StringUtils.isNotBlank(sharerateStr)) {
                BigDecimal sharerate = new BigDecimal(sharerateStr);
                sharerate = sharerate.add(BigDecimal.ONE).subtract(totalRate);
                maxRateDyo.set("sharerate", sharerate.toPlainString());
                maxRateDyo.set("initsharerate", sharerate.toPlainString());
            }
        }
        // A single save call stores every bill of the set, including the corrected maximum.
        SaveServiceHelper.save(entryentity);
    }

    /**
     * Reads the first assist parameter value for this code and org over the year containing
     * period, passed as formatted start and end dates. No value means weight 0, so that indicator
     * adds nothing to the org's rate.
     */
    private static BigDecimal getRate(Date period, String number, String orgId) {
        Date startDate = DateUtils.getFirstDateOfYear(period);
        Date endDate = DateUtils.getLastDateOfYear(period);
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        List<String> deductionRateList = AssistService.queryAssistParams(number, orgId, skssqq, skssqz);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

}
