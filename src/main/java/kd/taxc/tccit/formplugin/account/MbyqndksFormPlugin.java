package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 弥补以前年度亏损 (A100000 row 21): row 1 the income left for loss recovery (A100000-4), row 2 the
 * losses recovered this year (B105060), limited to row 1 and none when row 1 is not positive.
 */
public class MbyqndksFormPlugin extends YearSheetEngine {

    public MbyqndksFormPlugin() {
        super("tccit_mbyqndks_sum", "tccit_mbyqndks_det", "amount");
        row("1", "{$lmhjnsd}");
        row("2", "if({1}<=0,0,min({1},{$mbks}+{#}))");
        after(GetReduceFormPlugin.class, MbyqndksjsdgFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(4);
        ext.put("lmhjnsd", sum(params, "tccit_dg_a100000_4_sum", "lmhjnsd"));
        ext.put("mbks", sum(params, "tccit_dg_b105060_sum", "syjnsdmb"));
        return ext;
    }
}
