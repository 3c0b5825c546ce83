/*
 * Backfills the small and micro enterprise flag fisxxwlqy on t_tccit_seasonal_dg_bill, using
 * seasonal calculation detail rows. update() first checks that all four tables exist. It then
 * reads two pairs of sources: drafts from t_tctb_draft_main with t_tccit_seasonal_calc_det, and
 * declarations from t_tpo_declare_main_tsd with t_tccit_calc_det_sjjt. getParamsList pairs each
 * draft with the first detail row of the same org and period, and update() writes every pair in
 * one batch. beforeExecuteSqlWithResult always reports success and passes on the log text from
 * update().
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 小微
 */
public class DraftSmallEnterprsesUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * Handed to the base class through getLogger and used here only when a query fails.
     */
    private static final Log LOGGER = LogFactory.getLog(JtynseUpgradeService.class);

    /**
     * Detail rows have no filter, so every org and period is read; FORGID, FSKSSQQ and FSKSSQZ are
     * the match key in getParamsList.
     */
    private static final String QURY_DRAFT_SMALL_DATA =
            "select fsmalltype, fissmall, forgid, fskssqq, fskssqz from t_tccit_seasonal_calc_det where 1 = 1";

    /**
     * Only drafts of type qysdsjb are read; fisxxwlqy is selected so that bills that already hold
     * a value can be skipped.
     */
    private static final String QURY_DRAFT_DATA =
            "select a.fid, a.forgid, a.fstartdate, a.fenddate, a.ftype, b.fisxxwlqy from t_tctb_draft_main a inner join t_tccit_seasonal_dg_bill b on a.fid = b.fid  where a.fdrafttype = 'qysdsjb'";

    private static final String QURY_DRAFT_SMALL_DATA_SJJT =
            "select fsmalltype, fissmall, forgid, fskssqq, fskssqz from t_tccit_calc_det_sjjt where 1 = 1";

    /**
     * The period columns are renamed to fstartdate and fenddate so getParamsList can read both
     * draft lists with the same keys.
     */
    private static final String QURY_DRAFT_DATA_SJJT =
            "select a.fid, a.forgid, a.fskssqq as fstartdate, a.fskssqz as fenddate, a.ftype, b.fisxxwlqy from t_tpo_declare_main_tsd a inner join t_tccit_seasonal_dg_bill b on a.fid = b.fid  where a.ftemplatetype = 'draft_qysdsjb'";

    /**
     * Parameters are the new flag first and the bill fid second, the order getParamsList builds.
     */
    private static final String UPDATE_SMALL_VALUE =
            "update t_tccit_seasonal_dg_bill set fisxxwlqy = ? where fid  = ?;";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success is set to true before update() runs, so a failed query is only logged and never
        // reported as a failure here.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    public String update() {
        StringBuilder log = new StringBuilder();
        log.append("start SmallEnterprsesUpgradeService");

        // If any of the four tables is missing, nothing is queried and only the start text is
        // returned.
        boolean exits1 = DB.exitsTable(DBRoute.of("taxc"), "t_tccit_seasonal_calc_det");
        boolean exits2 = DB.exitsTable(DBRoute.of("taxc"), "t_tctb_draft_main");
        boolean exits3 = DB.exitsTable(DBRoute.of("taxc"), "t_tccit_calc_det_sjjt");
        boolean exits4 = DB.exitsTable(DBRoute.of("taxc"), "t_tccit_seasonal_dg_bill");
        if (exits1 && exits2 && exits3 && exits4) {

            List<Map<String, Object>> draftSmallData = new ArrayList<>();
            List<Map<String, Object>> draftData = new ArrayList<>();

            List<Map<String, Object>> draftSmallDataSjjt = new ArrayList<>();
            List<Map<String, Object>> draftDataSjjt = new ArrayList<>();
            // All four queries share one try block, so an exception leaves the lists after it as
            // empty ArrayLists rather than null.
            try {
                draftSmallData = DBUtils.query(QURY_DRAFT_SMALL_DATA);
                draftData = DBUtils.query(QURY_DRAFT_DATA);
                draftSmallDataSjjt = DBUtils.query(QURY_DRAFT_SMALL_DATA_SJJT);
                draftDataSjjt = DBUtils.query(QURY_DRAFT_DATA_SJJT);
            } catch (Exception e) {
                LOGGER.error("update data fail for query!", e);
            }

            // If neither the main-draft lists nor the sjjt lists are both filled, the method
            // returns at once.
            if ((CollectionUtils.isEmpty(draftSmallData) || CollectionUtils.isEmpty(draftData))
                    && (CollectionUtils.isEmpty(draftSmallDataSjjt) || CollectionUtils.isEmpty(draftDataSjjt))) {
                // An empty string replaces the start log when there is nothing to process.
                return "";
            }

            List<Object[]> paramsList = new ArrayList<>(draftData.size());
            // Each source pair is matched only against its own detail list; the two results are
            // then combined into one batch.
            List<Object[]> paramsListDraft = getParamsList(draftSmallData, draftData);
            if (!CollectionUtils.isEmpty(paramsListDraft)) {
                paramsList.addAll(paramsListDraft);
            }
            List<Object[]> paramsListDraftSjjt = getParamsList(draftSmallDataSjjt, draftDataSjjt);
            if (!CollectionUtils.isEmpty(paramsListDraftSjjt)) {
                paramsList.addAll(paramsListDraftSjjt);
            }

            if (CollectionUtils.isEmpty(paramsList)) {
                return "";
            }

            // A single batch covers both sources; no exception is caught here, so a failure leaves
            // update() and the upgrade call.
            DBUtils.executeBatch(UPDATE_SMALL_VALUE, paramsList);
        }
        return log.toString();
    }

    /**
     * Returns [new value, fid] pairs for drafts whose flag is blank and that have a detail row
     * with the same org, start and end. If either list is empty, the result is empty.
     */
    private List<Object[]> getParamsList(List<Map<String, Object>> draftSmallData, List<Map<String, Object>> draftData) {
        if (CollectionUtils.isEmpty(draftSmallData) || CollectionUtils.isEmpty(draftData)) {
            return new ArrayList<Object[]>(0);
        }
        List<Object[]> paramsList = new ArrayList<>(draftData.size());
        for (Map<String,Object> payMap : draftData) {
            // id, orgId, fstartdate, fenddate, ftype, fisxxwlqy
            long id = Long.parseLong(String.valueOf(payMap.get("FID")));
            String orgId = String.valueOf(payMap.get("FORGID"));
            String fstartdate = String.valueOf(payMap.get("FSTARTDATE"));
            String fenddate = String.valueOf(payMap.get("FENDDATE"));
            String ftype = String.valueOf(payMap.get("FTYPE"));
            String fisxxwlqy = String.valueOf(payMap.get("FISXXWLQY"));
            // A draft whose flag text is not blank is left unchanged.
            if (StringUtil.isNotBlank(fisxxwlqy)) {
                continue;
            }
            // Scans the details linearly for each draft and compares values as strings, so work
            // grows with drafts times details; with duplicate detail rows only the first is used.
            Map<String, Object> draftSmallMap = draftSmallData.stream().filter((Map<String,Object> draftSmall) -> (
                    String.valueOf(draftSmall.get("FORGID")).equals(orgId) &&
                            fstartdate.equals(String.valueOf(draftSmall.get("FSKSSQQ"))) &&
                            fenddate.equals(String.valueOf(draftSmall.get("FSKSSQZ")))
            )).findFirst().orElse(null);
            if (null != draftSmallMap) {
                boolean fissmall = false;
                String fissmallStr = String.valueOf(draftSmallMap.getOrDefault("FISSMALL",""));
                // Any value other than blank, "false" or "0" counts as small; for example "1" or
                // "true" gives true.
                if (!StringUtil.isBlank(fissmallStr) && !"false".equals(fissmallStr) && !"0".equals(fissmallStr)) {
                    fissmall = true;
                }
                // The default " " applies only when the key is absent.
                String fsmalltype = String.valueOf(draftSmallMap.getOrDefault("FSMALLTYPE", " "));
                String updateSmallValue = fsmalltype;
                // Only WP11 drafts ending on or after the cutoff in the code keep fsmalltype. For
                // example, a WP13 draft whose detail has fissmall "1" gets "1", and one with "0"
                // gets "2".
                boolean isNewDraftDate = "WP11".equals(ftype) && (DateUtils.stringToDate2("2025-09-30").compareTo(DateUtils.stringToDate2(fenddate)) <= 0);
                        /*
                            当ftype=WP11，且结束日期不早于2025-09-30时，使用原有的字段fsmalltype的值。
                         */
                if (!isNewDraftDate) {
                    //否则按小微企业标识fissmall取值。
                    if (fissmall) {

                        updateSmallValue = "1";
                    } else {
                        updateSmallValue = "2";
                    }
                }

                paramsList.add(new Object[] {
                        updateSmallValue,
                        id
                });
            }
        }
        return paramsList;
    }


    /**
     * getService and getLogger give the base class this instance and LOGGER.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
