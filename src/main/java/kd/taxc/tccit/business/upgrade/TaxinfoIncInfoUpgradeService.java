/*
 * Before the upgrade SQL runs, this rewrites old qualification-type and company-type codes to new
 * values in t_tccit_apitudeinfo and t_tccit_apitudeinfo_s. update() first walks the qualification
 * rules, each matching an old qualification type together with a set of old company types. It then
 * walks the company rules, which replace each old company type with a new id and set the profit
 * item text. The order matters because the first pass selects rows by the old company codes that
 * the second pass overwrites. Any database error aborts the remaining statements, and
 * beforeExecuteSqlWithResult reports it as a failed result.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class TaxinfoIncInfoUpgradeService implements IUpgradeService {

    /**
     * 资质部分 - 老新资质对应
     */
    private static final Map<String[], String> oldApitude2New = new HashMap<String[], String>() {
        {
            put(new String[]{"1", "1,5,6,7,8,9,11,12,13"}, "1");
            put(new String[]{"1", "14"}, "2");
            put(new String[]{"1", "2,3,4"}, "4");
            put(new String[]{"3", "20,21,22,23,24"}, "5");
            put(new String[]{"4", "16,25,26,27,28,29"}, "5");
        }
    };

    /**
     * 企业类型、所得税优惠享受项目 - 老新对应
     */
    private static final Map<String, String[]> oldCompany2New = new HashMap<String, String[]>() {
        {
            put("1", new String[]{"1072524052335167497", ResManager.loadKDString("两免三减半",
                    "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("2", new String[]{"1073169005721730048", ResManager.loadKDString("资质期内减按15%税率",
                    "TaxinfoIncInfoUpgradeService_1", "taxc-tccit")});
            put("3", new String[]{"1073169005721730048", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tccit")});
            put("4", new String[]{"1073169005721730048", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tccit")});
            put("5", new String[]{"1072524052335167490", ResManager.loadKDString("五免五减半", "TaxinfoIncInfoUpgradeService_2", "taxc-tccit")});
            put("6", new String[]{"1072524052335167492", ResManager.loadKDString("五免五减半", "TaxinfoIncInfoUpgradeService_2", "taxc-tccit")});
            put("7", new String[]{"1072524052335167491", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("8", new String[]{"1072524052335167489", ResManager.loadKDString("五免五减半", "TaxinfoIncInfoUpgradeService_2", "taxc-tccit")});
            put("9", new String[]{"1072524052335167488", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("10", new String[]{"1072524052335167506", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("11", new String[]{"1072524052335167494", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("12", new String[]{"1072524052335167494", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("13", new String[]{"1072524052335167505", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tccit")});
            put("14", new String[]{"1072517372947991552", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tccit")});
            put("16", new String[]{"1074618846347790336", " "});
            put("20", new String[]{"1073258318929116160", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tccit")});
            put("24", new String[]{"1073258318929116160", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tccit")});
            put("21", new String[]{"1073258318929116161", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tccit")});
            put("22", new String[]{"1073258318929116161", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tccit")});
            put("23", new String[]{"1073258318929116161", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tccit")});
            put("25", new String[]{"1073030898875677709", ResManager.loadKDString("非营利收入免税", "TaxinfoIncInfoUpgradeService_4", "taxc-tccit")});
            put("26", new String[]{"1074618846347790336", " "});
            put("27", new String[]{"1074618846347790336", " "});
            put("28", new String[]{"1074618846347790336", " "});
            put("29", new String[]{"1073030898875677698", ResManager.loadKDString("二免三减半", "TaxinfoIncInfoUpgradeService_5", "taxc-tccit")});
        }
    };

    /**
     * The words newValue, oldValue1 and oldValue2 are placeholders that update() fills by plain
     * text substitution; the next template applies the same rule to the _s table.
     */
    private static final String UPDATEAPITUDETYPESQL_1 = "update t_tccit_apitudeinfo set fapitudetype=newValue where " +
            "fapitudetype=oldValue1 and fcompanytype in (oldValue2)";

    private static final String UPDATEAPITUDETYPESQL_2 = "update t_tccit_apitudeinfo_s set fapitudetype=newValue where " +
            "fapitudetype=oldValue1 and fcompanytype in (oldValue2)";

    /**
     * newValue2 sits inside quotes, so the profit text goes in as a string literal while the ids
     * stay numeric.
     */
    private static final String UPDATECOMPANYTYPESQL_1 = "update t_tccit_apitudeinfo set fcompanytype=newValue1,fprofittype='newValue2' where " +
            "fcompanytype=oldValue";

    private static final String UPDATECOMPANYTYPESQL_2 = "update t_tccit_apitudeinfo_s set fcompanytype=newValue1,fprofittype='newValue2' where " +
            "fcompanytype=oldValue";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try {
            // The message returned by update() becomes the log text; an IllegalStateException from
            // it turns success to false and logs its message instead.
            result.setLog(ResManager.loadKDString(update(), "TaxinfoIncInfoUpgradeService_0", "TaxinfoIncInfoUpgradeService_6"));
        } catch (IllegalStateException e) {
            result.setSuccess(false);
            result.setLog(e.getMessage());
        }
        return result;
    }

    private static String update() {
        try {
            for (Map.Entry<String[], String> entry : oldApitude2New.entrySet()) {
                // For the pair {"1","14"} mapped to "2", this yields: update t_tccit_apitudeinfo
                // set fapitudetype=2 where fapitudetype=1 and fcompanytype in (14).
                String sql = UPDATEAPITUDETYPESQL_1.replace("newValue", entry.getValue())
                        .replace("oldValue1", entry.getKey()[0]).replace("oldValue2", entry.getKey()[1]);
                DBUtils.execute(sql);

                String sql2 = UPDATEAPITUDETYPESQL_2.replace("newValue", entry.getValue())
                        .replace("oldValue1", entry.getKey()[0]).replace("oldValue2", entry.getKey()[1]);
                DBUtils.execute(sql2);
            }
            for (Map.Entry<String, String[]> entry : oldCompany2New.entrySet()) {
                // For key "14" this yields: update t_tccit_apitudeinfo set
                // fcompanytype=1072517372947991552,fprofittype='<loaded text>' where
                // fcompanytype=14. No placeholder word contains another, so the order of the
                // replace calls does not change the result.
                String sql = UPDATECOMPANYTYPESQL_1.replace("newValue1", entry.getValue()[0])
                        .replace("newValue2", entry.getValue()[1]).replace("oldValue", entry.getKey());
                DBUtils.execute(sql);

                String sql2 = UPDATECOMPANYTYPESQL_2.replace("newValue1", entry.getValue()[0])
                        .replace("newValue2", entry.getValue()[1]).replace("oldValue", entry.getKey());
                DBUtils.execute(sql2);
            }
            return ResManager.loadKDString("更新资质及企业类型成功。", "TaxinfoIncInfoUpgradeService_7",
                    "taxc-tccit");
        }catch (Exception e){
            // A failing statement skips all remaining updates, and its message is passed on to
            // the caller, which marks the upgrade result as failed.
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        }
    }
}
