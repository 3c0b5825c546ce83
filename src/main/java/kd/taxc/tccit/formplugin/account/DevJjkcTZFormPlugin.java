/*
 * Queries the year's R&D ledgers twice, once in external for the count and total used in formulas,
 * and again in build. build copies the first ledger's deduction type and method onto row kxssl and
 * stores the plain ledger total as originalamount on row bndyffyjjkcze. Both queries use the same
 * filters, so the two figures agree.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * B105039 研发费用加计扣除 from the year's R&amp;D ledgers (tccit_develop_jjkc, annual filing): kxssl =
 * number of projects (with the deduction type and ratio/method of the first), yqxsyfzjxccpdclbf =
 * material part of products sold (entered), bndyffyjjkcze = the ledgers' super deduction of the
 * year (originalamount) plus adjustments (amount, read by A105000-11 row 4).
 */
public class DevJjkcTZFormPlugin extends YearSheetEngine {

    public DevJjkcTZFormPlugin() {
        super("tccit_dev_jjkc_summary", "tccit_dev_jjkc_detail", "amount");
        // The ledger count plus any entered value.
        row("kxssl", "{$count}+{#}");
        row("yqxsyfzjxccpdclbf");
        row("bndyffyjjkcze", "{$jjkc}+{#}");
    }

    private static DynamicObjectCollection ledgers(Map<String, Object> params) {
        // Matches the run's org, declaretype "2" and a year between the period start and end
        // inclusive. Results are sorted by id, so "first" means the ledger with the lowest id.
        return QueryServiceHelper.query("tccit_develop_jjkc", "deductiontype,jjkcbljjsff,bndyffyjjkcze", new QFilter[]{
                new QFilter("org", QCP.equals, orgid(params)), new QFilter("declaretype", QCP.equals, "2"),
                new QFilter("year", QCP.large_equals, start(params)), new QFilter("year", QCP.less_equals, end(params))}, "id");
    }

    private static BigDecimal deduction(DynamicObjectCollection ledgers) {
        // Null amounts are skipped, and an empty collection sums to zero.
        return ledgers.stream().map(o -> o.getBigDecimal("bndyffyjjkcze")).filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        DynamicObjectCollection ledgers = ledgers(params);
        Map<String, BigDecimal> ext = new HashMap<>(4);
        ext.put("count", BigDecimal.valueOf(ledgers.size()));
        ext.put("jjkc", deduction(ledgers));
        return ext;
    }

    @Override
    protected DynamicObjectCollection build(Map<String, Object> params) {
        DynamicObjectCollection rows = super.build(params);
        DynamicObjectCollection ledgers = ledgers(params);
        for (DynamicObject row : rows) {
            // With no ledgers, deductiontype and jjkcbljjsff are left unset on row kxssl.
            if ("kxssl".equals(row.getString("itemtype")) && !ledgers.isEmpty()) {
                row.set("deductiontype", ledgers.get(0).getString("deductiontype"));
                row.set("jjkcbljjsff", ledgers.get(0).getLong("jjkcbljjsff"));
            } else if ("bndyffyjjkcze".equals(row.getString("itemtype"))) {
                // originalamount leaves out entered adjustments. For example, ledgers of 300,000
                // and 200,000 with 10,000 entered give amount 510,000 and originalamount 500,000.
                row.set("originalamount", deduction(ledgers));
            }
        }
        return rows;
    }
}
