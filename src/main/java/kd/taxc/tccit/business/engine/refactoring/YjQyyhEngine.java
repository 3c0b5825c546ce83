/*
 * Builds one regional-preference row for each branch entry of the reloaded policy, from three
 * inputs. The profit total comes from the taxpay engine's summary data, with a query of the profit
 * sheet passed as supplier. Each branch's share rate comes from the branch share bills of the
 * year. The preferential rate is parsed from the company type's project name. An entry without a
 * branch or company type is skipped and uses no item number.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 区域优惠底稿：本期政策（tccit_seasonal_policy）中分支机构资质（branchapitudeentryentity）每行一行。分摊比例取该分支机构本年分摊台账，
 * 分摊所得 = 利润总额（本期累计）× 分摊比例；减免比例 = (25% − 优惠税率) / 25%，优惠税率取优惠类型名称中的
 * 百分数；减免税额 = 分摊所得 × (25% − 优惠税率)。需读利润底稿，故排在利润底稿之后执行。
 */
@Order(2)
public class YjQyyhEngine extends AbstractSeasonalDraftEngine {

    /**
     * The base rate is in percent units, so a rate parsed from text such as 15% can be compared
     * with it directly.
     */
    private static final BigDecimal BASE_RATE = new BigDecimal("25");
    /**
     * Captures the first percentage number in the text, whole or decimal; for example 12.5 from
     * text containing 12.5%.
     */
    private static final Pattern RATE = Pattern.compile("(\\d+(?:\\.\\d+)?)%");

    public YjQyyhEngine(DraftEngineContext context) {
        super(context, null, DraftTypeObjectVo::getQyyh);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        // Filters on orgid rather than org, and the end bound is the end of the last day, so rows
        // whose period ends on the end date still match.
        return new QFilter[]{new QFilter("orgid", "=", Long.parseLong(model.getOrgId())),
                new QFilter("skssqq", ">=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(model.getEndDate())))};
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        // No detail table: this sheet writes only summary rows.
        return null;
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        DynamicObject policyRow = (DynamicObject) model.getCustom().get("policy");
        // Reloads the policy from tccit_seasonal_policy by its id, and the branch entries are read
        // from the reloaded object.
        DynamicObject policy = policyRow == null ? null : BusinessDataServiceHelper.loadSingle(policyRow.getLong("id"), "tccit_seasonal_policy");
        // No policy, or a policy without branch entries, yields no rows.
        if (policy == null || policy.getDynamicObjectCollection("branchapitudeentryentity").isEmpty()) {
            return;
        }
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter startFilter = new QFilter("skssqq", "=", startDate);
        QFilter endFilter = new QFilter("skssqz", "=", endDate);
        // Only rows of type profit are summed; if there are none, profit is zero and every share
        // income and relief amount is zero.
        BigDecimal profit = getSummaryDataByEngineKey(TaxpayEngine.class.getSimpleName() + "_summary",
                () -> QueryServiceHelper.query(getDraftTypeObjectVo(model.getCustom()).getYjProfits().getNumber(), "type,bqlje",
                        new QFilter[]{orgFilter, startFilter, endFilter}))
                .stream().filter(s -> "profit".equals(s.getString("type"))).map(s -> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<Long, BigDecimal> shareRates = new HashMap<>();
        // Only usable bills from the first day of the end date's year to the end of the end date
        // are read. They are sorted by period and put overwrites, so a branch with several bills
        // keeps the rate of the latest period.
        QueryServiceHelper.query("tccit_branch_share_bill", "org,period,sharerate", new QFilter[]{new QFilter("usable", "=", "1"),
                        new QFilter("period", ">=", DateUtils.getFirstDateOfYear(endDate)), new QFilter("period", "<=", DateUtils.getDayLast(endDate))},
                "period").forEach(b -> shareRates.put(b.getLong("org"), b.getBigDecimal("sharerate")));
        int itemno = 1;
        for (DynamicObject aptitude : policy.getDynamicObjectCollection("branchapitudeentryentity")) {
            DynamicObject branch = aptitude.getDynamicObject("branchorgid");
            DynamicObject companyType = aptitude.getDynamicObject("branchcompanytype");
            if (branch == null || companyType == null) {
                continue;
            }
            // A branch with no bill gets a share rate of zero.
            BigDecimal ftrate = shareRates.getOrDefault(branch.getLong("id"), BigDecimal.ZERO);
            Matcher m = RATE.matcher(String.valueOf(companyType.getString("projectname")));
            // Relief points are 25 minus the parsed rate, never below zero; 15% gives 10. A name
            // with no percentage, or a null name (read as the text null), gives zero relief.
            BigDecimal reduced = m.find() ? BASE_RATE.subtract(new BigDecimal(m.group(1))).max(BigDecimal.ZERO) : BigDecimal.ZERO;
            // For example, profit 1,000,000 times a share rate of 0.3 gives 300000.00.
            BigDecimal ftsde = profit.multiply(ftrate).setScale(2, RoundingMode.HALF_UP);
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
            summary.set("orgid", orgId);
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);
            // The number counts only the rows actually written.
            summary.set("itemno", itemno++);
            summary.set("companytype", companyType);
            summary.set("taxorg", branch.getLong("id"));
            summary.set("taxorgname", branch.getString("name"));
            summary.set("ftrate", ftrate);
            summary.set("ftsde", ftsde);
            // 10 relief points give 10 / 25 = 0.4000, to four places.
            summary.set("jmrate", reduced.divide(BASE_RATE, 4, RoundingMode.HALF_UP));
            // The relief points are percent, hence the division by 100: 300000.00 × 10 / 100 =
            // 30000.00.
            summary.set("jmse", ftsde.multiply(reduced).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
            summaryList.add(summary);
        }
    }
}
