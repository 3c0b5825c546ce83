/*
 * Copies the small low-profit enterprise flag and the tax payable or refundable amount from tax
 * return tables onto two declaration main tables during an upgrade. update reads four source
 * tables, keeping only rows whose fewblxh is '1', and builds one {flag, amount, id} triple per
 * usable row. It then runs the same triples as batch updates against t_tctb_declare_main and
 * t_tpo_declare_main_tsc. A000000 rows take their amount from the A100000 row with the same
 * FSBBID, verified-collection rows have their flag converted, and summary-table rows get a blank
 * flag.
 */
package kd.taxc.tccit.business.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 小型微利
 */
public class ReportSmallEnterprsesUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(ReportSmallEnterprsesUpgradeService.class);

    /**
     * Each query returns FSBBID, which becomes the fid matched by the update statements; the other
     * columns are read back from the row maps under upper-case keys.
     */
    private static final String QURY_TABLE_SMALL_DATA = "select fsbbid,fxxwlqy from t_tccit_qysds_a000000 where fewblxh = '1'";
    private static final String QURY_TABLE_YBTSDSE_DATA = "select fsbbid,fbnybtsdse from t_tccit_qysds_a100000 where fewblxh = '1'";
    private static final String QURY_TABLE_HDHS = "select fsbbid,fxxwlqy,fbqybsdse from t_tccit_hsqjsbb_b_2018 where fewblxh = '1'";
    private static final String QURY_TABLE_FZJG = "select fsbbid,ffzjgbqftybtsdse from t_tccit_qysds_zb where fewblxh = '1'";
    /**
     * Placeholders bind in the order flag, amount, id, which is the order every Object[] in the
     * parameter list uses.
     */
    private static final String UPDATE_SMALL_VALUE = "update t_tctb_declare_main set fisxxwlqy = ?, fybtsdse = ? where fid  = ?";
    private static final String UPDATE_SMALL_VALUE_THIRD = "update t_tpo_declare_main_tsc set fisxxwlqy = ?, fybtsdse = ? where fid  = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String versionNumber, String sectionName, String schemeFileName,
                                                    String type) {
        // Success is set whatever happens; the log is the text returned by update, which is empty
        // when nothing was written.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }


    public String update() {
        StringBuilder log = new StringBuilder();
        log.append("start SmallEnterprsesUpgradeService");

        //申报表
        boolean exits1 = DB.exitsTable(DBRoute.of("taxc"), "t_tccit_qysds_a000000");
        //申报主表
        boolean exits2 = DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main");
        //中间表
        boolean exits3 = DB.exitsTable(DBRoute.of("taxc"), "t_tpo_declare_main_tsc");
        //核定征收申报表
        boolean exits4 = DB.exitsTable(DBRoute.of("taxc"), "t_tccit_hsqjsbb_b_2018");
        //a100000
        boolean exits5 = DB.exitsTable(DBRoute.of("taxc"), "t_tccit_qysds_a100000");
        //总表
        DB.exitsTable(DBRoute.of("taxc"), "t_tccit_qysds_zb");

        List<Map<String, Object>> smallData = new ArrayList<>(16);
        List<Map<String, Object>> ybtsdseData = new ArrayList<>(16);
        List<Map<String, Object>> hdhsData = new ArrayList<>(16);
        List<Map<String, Object>> fzjgData = new ArrayList<>(16);

        // Queries run only when all five checked tables exist; otherwise every list stays empty
        // and the method returns an empty string. If one query throws, lists assigned before it
        // keep their rows and processing continues with them.
        if (exits1 && exits2 && exits3 && exits4 && exits5) {
            try {
                smallData = DBUtils.query(QURY_TABLE_SMALL_DATA);
                ybtsdseData = DBUtils.query(QURY_TABLE_YBTSDSE_DATA);
                hdhsData = DBUtils.query(QURY_TABLE_HDHS);
                fzjgData = DBUtils.query(QURY_TABLE_FZJG);
            } catch (Exception e) {
                LOGGER.error("update data fail for query!", e);
            }
        }

        // When all four lists are empty, nothing is written.
        if (CollectionUtils.isEmpty(smallData) && CollectionUtils.isEmpty(ybtsdseData)
                && CollectionUtils.isEmpty(hdhsData) && CollectionUtils.isEmpty(fzjgData)) {
            return "";
        }
        //查到数据 开始更新
        List<Object[]> paramsList = getParamsList(smallData, ybtsdseData);
        if (paramsList == null) {
            paramsList = new ArrayList<>(16);
        }

        if (!CollectionUtils.isEmpty(hdhsData)) {
            for (Map<String, Object> map : hdhsData) {
                // A missing FSBBID falls back to "0", so such rows are skipped like blank or zero
                // ids; a non-numeric id makes Long.parseLong throw, and nothing here catches it.
                String sbbid = String.valueOf(map.getOrDefault("FSBBID", "0"));
                if (StringUtil.isBlank(sbbid) || "0".equals(sbbid)) {
                    continue;
                }
                long id = Long.parseLong(sbbid);
                Object fybtsdse = map.getOrDefault("FBQYBSDSE", BigDecimal.ZERO);
                Object fisxxwlqy = map.getOrDefault("FXXWLQY", " ");

                String yes = ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit");
                String not = ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit");
                String fisxxwlqyStr = String.valueOf(fisxxwlqy);
                // The yes test runs first. A value containing the localized yes label or equal to
                // "1" becomes "1", and one containing the no label or equal to "0" becomes "0".
                // Anything else, including a missing value, becomes a single blank.
                if (fisxxwlqyStr.contains(yes) || fisxxwlqyStr.equals("1")) {
                    fisxxwlqy = "1";
                } else if (fisxxwlqyStr.contains(not) || fisxxwlqyStr.equals("0")) {
                    fisxxwlqy = "0";
                } else {
                    fisxxwlqy = " ";
                }
                paramsList.add(new Object[]{fisxxwlqy, fybtsdse, id});
            }
        }

        if (!CollectionUtils.isEmpty(fzjgData)) {
            for (Map<String, Object> map : fzjgData) {
                String sbbid = String.valueOf(map.getOrDefault("FSBBID", "0"));
                if (StringUtil.isBlank(sbbid) || "0".equals(sbbid)) {
                    continue;
                }
                long id = Long.parseLong(sbbid);
                Object fybtsdse = map.getOrDefault("FFZJGBQFTYBTSDSE", BigDecimal.ZERO);
                // Summary-table rows carry no flag, so a blank is written alongside the branch
                // share amount.
                Object fisxxwlqy = " ";
                paramsList.add(new Object[]{fisxxwlqy, fybtsdse, id});
            }
        }

        // Reached with an empty list when every source row was skipped for a blank or zero id.
        if (CollectionUtils.isEmpty(paramsList)) {
            return "";
        }
        //更新两个表
        DBUtils.executeBatch(UPDATE_SMALL_VALUE, paramsList);
        // Both tables receive the same triples, so a fid absent from one table matches no row
        // there. The same id can appear more than once when several source tables hold that
        // FSBBID.
        DBUtils.executeBatch(UPDATE_SMALL_VALUE_THIRD, paramsList);
        return log.toString();
    }


    /**
     * 匹配数据
     *
     * @param smallData    申报表数据
     * @param ybtsdseData  应补退所得税额数据
     * @return 数据参数
     */
    private List<Object[]> getParamsList(List<Map<String, Object>> smallData,
                                         List<Map<String, Object>> ybtsdseData) {
        if (CollectionUtils.isEmpty(smallData) && CollectionUtils.isEmpty(ybtsdseData)) {
            return new ArrayList<>(0);
        }
        // When A000000 rows are absent there is nothing to drive the loop, so any A100000 rows are
        // ignored and the result is empty.
        List<Object[]> paramsList = new ArrayList<>(smallData.size());
        for (Map<String, Object> map : smallData) {
            String sbbid = String.valueOf(map.getOrDefault("FSBBID", "0"));
            if (StringUtil.isBlank(sbbid) || "0".equals(sbbid)) {
                continue;
            }
            long id = Long.parseLong(sbbid);
            // Linear scan of the A100000 rows comparing ids as strings and taking the first match.
            // For example, FSBBID 1001 with no A100000 row yields {FXXWLQY value, 0, 1001}; the
            // flag passes through unconverted.
            Map<String, Object> ybtsdseMap = ybtsdseData.stream().filter(m -> String.valueOf(
                    m.getOrDefault("FSBBID", 0)).equals(String.valueOf(id))).findFirst().orElse(null);
            //以前一般企业不需要填写，有可能为空，先存入一个默认0
            Object fybtsdse = ybtsdseMap == null ? BigDecimal.ZERO : ybtsdseMap.get("FBNYBTSDSE");
            Object fisxxwlqy = map.getOrDefault("FXXWLQY", " ");
            paramsList.add(new Object[]{fisxxwlqy, fybtsdse, id});
        }
        return paramsList;
    }
}
