/*
 * Read-only lookups for summary working papers: the branch share scheme for the year of a date, a
 * tax organisation's unified social credit code, and one named field from a branch summary. Each
 * method makes a single queryOne call and returns its match, or null, an empty string or zero when
 * nothing matches.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class HznsqySeftSummaryService {
    /**
     * 是否有方案
     *
     * @param orgid
     * @param skssqq
     */
    public static DynamicObject getGroupScheme(Long orgid, Date skssqq) {
        // The date is widened to its calendar year, so any share bill with declaration "2" dated
        // in that year counts as a scheme.
        Date startyear = DateUtils.getFirstDateOfYear(skssqq);
        Date endyear = DateUtils.getLastDateOfYear(skssqq);
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", orgid, startyear, endyear, "2");
        DynamicObject object = QueryServiceHelper.queryOne("tccit_branch_share_bill", "participation", new QFilter[]{filter});
        return object;
    }

    /**
     * 获取统一社会信用代码
     *
     * @param orgid
     */
    public static String getUnifiedSocialCreditCode(Long orgid) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        DynamicObject object = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode", new QFilter[]{orgFilter});
        // Returns an empty string when the organisation has no tax org record.
        return object == null ? "" : object.getString("unifiedsocialcode");
    }

    /**
     * 获取字段数据
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param tyshxydm
     * @param fieldName
     */
    public static BigDecimal getAmountByField(Long orgid, Date skssqq, Date skssqz, String tyshxydm, String fieldName) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // Matches on entry rows whose credit code equals tyshxydm, excluding rows named with the
        // localised headquarters-department label.
        QFilter tyshxydmFilter = new QFilter("entryentity.tyshxydm", "=", tyshxydm);
        String fzjgmc = ResManager.loadKDString("总机构独立生产经营部门", "HznsqySeftSummaryService_0", "taxc-tccit");
        QFilter fzjgmcFilters = new QFilter("entryentity.fzjgmc", "!=", fzjgmc);
        // fieldName is both the selected column and the key read back. The result is zero when no
        // summary matches.
        DynamicObject summary = QueryServiceHelper.queryOne("tccit_seft_fzjg_summary", fieldName, new QFilter[]{orgFilter, dateFilter, tyshxydmFilter,fzjgmcFilters});
        return summary == null ? BigDecimal.ZERO : summary.getBigDecimal(fieldName);
    }

}
