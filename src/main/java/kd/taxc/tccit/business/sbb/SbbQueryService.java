/*
 * Reads figures from filed corporate income tax declarations. A declaration id is first found for
 * an org, a template type and an exact period through YbnsrService, and then one row of one of its
 * sheets is read by that sbbid. Branch look-ups first ask OrgUtils for the branch's aggregator
 * org, then find the branch's row in the aggregator's annual return by the tax org's
 * unifiedsocialcode. The sheet readers answer zero for a null or "0" id. The writer and the
 * deleter do nothing for a null, empty or "0" id.
 */
package kd.taxc.tccit.business.sbb;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.BastaxTaxOrgService;

/**
 * Figures read from filed declarations (tcvat_nsrxx and their sheets).
 */
public class SbbQueryService {
    /**
     * The branch's row (fpbl, fpse) in the A109010 branch allocation sheet
     * (tccit_qysds_fzjgxx_dyn) of its aggregator's annual return for the period; null when the
     * org has no aggregator, the return is not filed or the branch has no row.
     */
    public static DynamicObject queryQysdsA109010Fz(Date skssqq, Date skssqz, String orgid) {
        // A null aggregator ends the look-up with null. An empty string is not caught here, unlike
        // in aggregatorReturn.
        String aggregator = OrgUtils.queryOrgGroupDetailForAggregator("qysds", "1", orgid, skssqq, skssqz);
        // Long.parseLong throws NumberFormatException for a null or non-numeric orgid before
        // either result is checked.
        DynamicObject taxorg = BastaxTaxOrgService.getBastaxTaxorg(Long.parseLong(orgid));
        // Both values are needed: the aggregator to find the return, and the tax org for the
        // credit code that the branch row is matched on.
        if (aggregator == null || taxorg == null) {
            return null;
        }
        // Finds the aggregator's annual return (template qysdsnb) for exactly skssqq to skssqz.
        // The two dates are formatted to strings by DateUtils.
        DynamicObject sbb = YbnsrService.queryYbnsr(aggregator, "qysdsnb", DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        // The return id is passed as a long here, while queryBranchObjects filters a different
        // sheet with the string id.
        return sbb == null ? null : QueryServiceHelper.queryOne("tccit_qysds_fzjgxx_dyn", "fpbl,fpse", new QFilter[]{
                new QFilter("sbbid", "=", sbb.getLong("id")), new QFilter("fzjgnsrsbh", "=", taxorg.getString("unifiedsocialcode"))});
    }

    /**
     * A field of the quarterly return's main sheet (tccit_qysds_zb) of a filed return; 0 when
     * there is none.
     */
    public static BigDecimal getQysdsZb(String sbbid, String field) {
        return getSheetValue("tccit_qysds_zb", sbbid, field);
    }

    /**
     * A field of the fixed-rate (hdzs) quarterly return's sheet (tccit_hsqjsbb_b_2018); 0 when
     * there is none.
     */
    public static BigDecimal getHdzs2018Zb(String sbbid, String field) {
        return getSheetValue("tccit_hsqjsbb_b_2018", sbbid, field);
    }

    /**
     * A field of the head-office info sheet (tccit_qysds_zjgxx) of a filed quarterly return; 0
     * when there is none.
     */
    public static BigDecimal getQysdsZjgxx(String sbbid, String field) {
        return getSheetValue("tccit_qysds_zjgxx", sbbid, field);
    }

    private static BigDecimal getSheetValue(String sheet, String sbbid, String field) {
        // Only null and "0" are short-circuited. Any other id, including "", goes to
        // Long.parseLong and throws if it is not numeric.
        if (sbbid == null || field == null || "0".equals(sbbid)) {
            return BigDecimal.ZERO;
        }
        // Only the requested field is selected. If several rows share the sbbid, queryOne hands
        // back one of them.
        DynamicObject row = QueryServiceHelper.queryOne(sheet, field, new QFilter[]{new QFilter("sbbid", "=", Long.parseLong(sbbid))});
        BigDecimal value = row == null ? null : row.getBigDecimal(field);
        // A missing row and a null column both become zero, so callers can add the results without
        // null checks.
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The 2015-template quarterly main sheet row (tccit_qysds_zb2015) of a return; null when none. */
    public static DynamicObject getQysdsZb2015(String sbbid) {
        // Unlike getSheetValue, the id is filtered as a string and only null is short-circuited,
        // so "0" is still queried.
        return sbbid == null ? null : QueryServiceHelper.queryOne("tccit_qysds_zb2015",
                "byswjgqdyjsde,bysjynsdse,bysjybsdse,zjgstsdse,czjzfpsdse,zjgdlscjybmyftsdse,jgfpsdse", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }

    /** A field of row 1 of the annual return's A100000 sheet (tccit_qysds_a100000); 0 when none. */
    public static BigDecimal getQysdsA100000(String sbbid, String column) {
        // Follows the same zero rules as the other sheet readers, through getSheetValue.
        return getSheetValue("tccit_qysds_a100000", sbbid, column);
    }

    /** The id of the org's declaration of the template type for exactly the period; "" when none. */
    public static String getSbbidStr(Date skssqq, Date skssqz, String orgid, String templateType) {
        // A null orgid skips the query. The "" returned for no declaration is the marker that
        // queryBranchObjects, queryZjgObjects and queryZbObjects test with isEmpty.
        DynamicObject sbb = orgid == null ? null : YbnsrService.queryYbnsr(orgid, templateType, DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        return sbb == null ? "" : sbb.getString("id");
    }

    /** The id of the org's annual return (qysdsnb) of the period moved by offset months; "0" when none. */
    public static String getCurrentSbbid(String orgid, Date skssqq, Date skssqz, int offset) {
        // The offset and the result are passed through unchanged to and from
        // YbnsrService.queryYbnsrPre.
        return YbnsrService.queryYbnsrPre(orgid, "qysdsnb", DateUtils.format(skssqq), DateUtils.format(skssqz), offset);
    }

    /** Writes the amount due (bqybtse) onto the declaration main record; nothing without an id. */
    public static void updateTaxDeclareMainBySbbid(String sbbid, BigDecimal bqybtse) {
        // Null, empty and "0" all count as no declaration. loadSingle reads the whole
        // tccit_query_report record, so the save below writes it back with only bqybtse changed.
        DynamicObject main = sbbid == null || sbbid.isEmpty() || "0".equals(sbbid) ? null
                : BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tccit_query_report");
        // A record that cannot be loaded is skipped silently, so nothing is saved.
        if (main != null) {
            main.set("bqybtse", bqybtse);
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
    }

    /** The same for the org's annual return (qysdsnb) of the period. */
    public static void updateTaxDeclareMain(String orgid, Date skssqq, Date skssqz, BigDecimal bqybtse) {
        // An org with no filed annual return gets "" from getSbbidStr, so nothing is written.
        updateTaxDeclareMainBySbbid(getSbbidStr(skssqq, skssqz, orgid, "qysdsnb"), bqybtse);
    }

    /**
     * The branch's row (fpbl, fpse) in the A109010 allocation sheet (tccit_qysds_a109010_dyn, by
     * its credit code fzjgnsrsbh) of its aggregator's annual return; null when there is none.
     */
    public static DynamicObject queryBranchObjects(Date skssqq, Date skssqz, String orgid) {
        // parseLong throws for a non-numeric orgid before the aggregator is looked up.
        DynamicObject taxorg = BastaxTaxOrgService.getBastaxTaxorg(Long.parseLong(orgid));
        // The result is "" when there is no aggregator or it has not filed the annual return.
        String sbbid = aggregatorReturn(skssqq, skssqz, orgid);
        // This reads tccit_qysds_a109010_dyn, whereas queryQysdsA109010Fz reads
        // tccit_qysds_fzjgxx_dyn for the same kind of branch row.
        return sbbid.isEmpty() || taxorg == null ? null : QueryServiceHelper.queryOne("tccit_qysds_a109010_dyn", "fpbl,fpse", new QFilter[]{
                new QFilter("sbbid", "=", sbbid), new QFilter("fzjgnsrsbh", "=", taxorg.getString("unifiedsocialcode"))});
    }

    /** The aggregator's row (ynsdse) of the A109010 sheet (tccit_qysds_a109010_zjg); null when none. */
    public static DynamicObject queryZjgObjects(Date skssqq, Date skssqz, String orgid) {
        // No tax org is needed, because the aggregator's row is keyed only by the return id.
        String sbbid = aggregatorReturn(skssqq, skssqz, orgid);
        return sbbid.isEmpty() ? null : QueryServiceHelper.queryOne("tccit_qysds_a109010_zjg", "ynsdse", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }

    /** The main sheet row (fzjgbqftybtsdse, fsjybsdse) of the branch's own annual return (qysdsnb_fzjg); null when none. */
    public static DynamicObject queryZbObjects(Date skssqq, Date skssqz, String orgid) {
        // Uses the branch's own return (template qysdsnb_fzjg), not the aggregator's.
        String sbbid = getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_fzjg");
        return sbbid.isEmpty() ? null : QueryServiceHelper.queryOne("tccit_qysds_zb", "fzjgbqftybtsdse,fsjybsdse", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }

    /** Drops the report's recorded cell edits (tpo_declare_cell_history) before it is recalculated. */
    public static void deleteDeclareHistoryByCell(String sbbid) {
        // Uses the same no-id rules as updateTaxDeclareMainBySbbid. Every history row of that
        // sbbid is deleted.
        if (sbbid != null && !sbbid.isEmpty() && !"0".equals(sbbid)) {
            DeleteServiceHelper.delete("tpo_declare_cell_history", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        }
    }

    private static String aggregatorReturn(Date skssqq, Date skssqz, String orgid) {
        String aggregator = OrgUtils.queryOrgGroupDetailForAggregator("qysds", "1", orgid, skssqq, skssqz);
        // Both a null and an empty aggregator give "", so callers need only the isEmpty test.
        return aggregator == null || aggregator.isEmpty() ? "" : getSbbidStr(skssqq, skssqz, aggregator, "qysdsnb");
    }
}
