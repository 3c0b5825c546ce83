/*
 * Skips the engine's usual row building and builds rows directly from the disposal ledger. Only
 * in-period entries with a non-zero dividend part are kept, and each row adds the entered
 * adjustment fetched by bill number.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * B105036 清算或撤资中应确认的股息所得: one row per disposal in the period on the investment-disposal
 * ledger (tccit_invest_dispose) that carries a dividend part on liquidation or withdrawal: assets
 * received, the dividend part eligible for exemption, its adjustment (entry type tzmsje on the
 * bill number) and the exemption after adjustment (tzhdmsyhje, read by A105000-11 row 2).
 */
public class QshczzyqrdgxsdtzdgFormPlugin extends YearSheetEngine {

    public QshczzyqrdgxsdtzdgFormPlugin() {
        super("tccit_dg_b105036_sum", "tccit_dg_b105036_det", "incost", "qddbtzzc", "xsmsyhdje", "tzmsje", "tzhdmsyhje");
    }

    @Override
    protected DynamicObjectCollection build(Map<String, Object> params) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Date from = start(params);
        Date to = end(params);
        // The query covers every org from orgs(params). Selecting entry fields gives one result
        // per disposal entry.
        DynamicObjectCollection disposals = QueryServiceHelper.query("tccit_invest_dispose",
                "billno,name.name as tzbdname,investtype.projectname as investtype,ljtzcbrzje as incost,"
                        + "tccit_invest_cz_ent.bussidate as bussidate,tccit_invest_cz_ent.transtype.projectname as transtype,"
                        + "tccit_invest_cz_ent.zcczsr as qddbtzzc,tccit_invest_cz_ent.qshczgxhlsr as xsmsyhdje",
                new QFilter[]{new QFilter("org", QCP.in, orgs(params))}, "billno");
        int i = 0;
        for (DynamicObject o : disposals) {
            Date date = o.getDate("bussidate");
            BigDecimal dividend = o.getBigDecimal("xsmsyhdje");
            // The period check includes both ends. Entries without a date, or with a null or zero
            // dividend part, are skipped.
            if (date == null || date.before(from) || date.after(to) || dividend == null || dividend.signum() == 0) {
                continue;
            }
            // i only increases for kept rows, and billno is the row key.
            DynamicObject row = newRow(params, ++i, o.getString("billno"));
            for (String f : new String[]{"billno", "tzbdname", "investtype", "transtype", "incost", "qddbtzzc", "xsmsyhdje"}) {
                row.set(f, o.get(f));
            }
            BigDecimal adjust = fetch(params, "tzmsje", o.getString("billno"), null);
            row.set("tzmsje", adjust);
            // For example, a dividend of 80,000 with an adjustment of −5,000 gives 75,000.
            row.set("tzhdmsyhje", dividend.add(adjust));
            result.add(row);
        }
        return result;
    }

    @Override
    protected boolean linked(String type, String column) {
        // Only the tzmsje column returns true; every other column returns false, whatever the
        // type.
        return "tzmsje".equals(column);
    }
}
