/*
 * Sums the project reductions from two entities for the run's org and period. The single row then
 * derives the reduction, limited by the adjusted income, and the income left after it.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A100000-4 所得减免: income after tax adjustments (A100000-2 row 9), the income reductions of the
 * B105050/B105051 projects (limited to that income, none when it is not positive) and what is left
 * for loss recovery (lmhjnsd, read by B105060).
 */
public class GetReduceFormPlugin extends YearSheetEngine {

    public GetReduceFormPlugin() {
        super("tccit_dg_a100000_4_sum", "tccit_dg_a100000_4_det", "nstzhsd", "sdjm", "lmhjnsd");
        // For example, 800,000 of adjusted income with 900,000 of reductions gives sdjm 800,000
        // and lmhjnsd 0. Adjusted income of −50,000 gives sdjm 0 and lmhjnsd −50,000.
        row("1", "{$nstzhsd}+{#}", "if({@nstzhsd}<=0,0,min({$sdjm}+{#},{@nstzhsd}))", "{@nstzhsd}-{@sdjm}");
        after(DomesticAdjustFormPlugin.class, SonGetReduceFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(4);
        ext.put("nstzhsd", sumOf(params, "tccit_domestic_adjust", "amount", "9"));
        BigDecimal sdjm = BigDecimal.ZERO;
        // The project rows belong to the group's member orgs; parentorgid is the org of the run.
        for (String entity : new String[]{"tccit_getredu_sum", "tccit_getredu_sum01"}) {
            QFilter[] filters = {new QFilter("parentorgid", QCP.equals, orgid(params)),
                    new QFilter("skssqq", QCP.equals, start(params)), new QFilter("skssqz", QCP.equals, end(params))};
            // The reduce starts from the running sdjm, so the second entity adds to the first.
            // Null jmsde values are skipped.
            sdjm = QueryServiceHelper.query(entity, "jmsde", filters).stream().map(o -> o.getBigDecimal("jmsde"))
                    .filter(v -> v != null).reduce(sdjm, BigDecimal::add);
        }
        ext.put("sdjm", sdjm);
        return ext;
    }
}
