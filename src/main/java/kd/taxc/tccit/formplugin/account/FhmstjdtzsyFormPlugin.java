/*
 * Skips the engine's usual row building and builds rows directly from the holding-income ledger.
 * Each entry within the period that meets both flag checks becomes a numbered row, with its fields
 * copied under the same alias names.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * B105037 符合条件的居民企业之间的股息、红利等权益性投资收益 (A107011): one row per dividend received
 * in the period that is booked as exempt on the holding-income ledger (tccit_invest_cysy): the
 * receiving org (taxpayerid), investee, investment kind, cost, ratio, date, the dividend obtained
 * (qddbtzzc, the confirmed income, read by A105000-11 row 1) and the exempt amount (mssrje; with
 * no adjustment here it is also the preference enjoyed, tzssyhje).
 */
public class FhmstjdtzsyFormPlugin extends YearSheetEngine {

    public FhmstjdtzsyFormPlugin() {
        // There is no detail entity; every row comes from the ledger query in build.
        super("tccit_dg_b105037_sum", null, "mssrje", "incost", "numorrate");
    }

    @Override
    protected DynamicObjectCollection build(Map<String, Object> params) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Date from = start(params);
        Date to = end(params);
        // The query covers every org from orgs(params). Selecting entryentity fields gives one
        // result per ledger entry. mssrje is read under two aliases, so tzssyhje starts equal to
        // the exempt amount.
        DynamicObjectCollection income = QueryServiceHelper.query("tccit_invest_cysy",
                "billno,org.id as taxpayerid,name.name as tzbdname,investtype.projectname as investtype,name.ljtzcbrzje as incost,"
                        + "entryentity.bizdate as bizdate,entryentity.cysytype as cysytype,entryentity.investratio as numorrate,"
                        + "entryentity.sfsjms as sfsjms,entryentity.mssrje as mssrje,entryentity.mssrje as tzssyhje,entryentity.qrsrje as qddbtzzc",
                new QFilter[]{new QFilter("org", QCP.in, orgs(params))}, "billno");
        int i = 0;
        for (DynamicObject o : income) {
            Date date = o.getDate("bizdate");
            // The period check includes both ends. Entries without a date, or with cysytype or
            // sfsjms other than "1", are dropped.
            if (date == null || date.before(from) || date.after(to) || !"1".equals(o.getString("cysytype"))
                    || !"1".equals(o.getString("sfsjms"))) {
                continue;
            }
            // i only increases for rows that are kept, so row numbers have no gaps. investtype is
            // passed as the row's key.
            DynamicObject row = newRow(params, ++i, o.getString("investtype"));
            // Every name in this list must appear as an alias in the select list above, or that
            // field is copied as missing.
            for (String f : new String[]{"billno", "taxpayerid", "tzbdname", "investtype", "cysytype", "bizdate", "qddbtzzc", "mssrje", "tzssyhje", "incost", "numorrate"}) {
                row.set(f, o.get(f));
            }
            result.add(row);
        }
        return result;
    }
}
