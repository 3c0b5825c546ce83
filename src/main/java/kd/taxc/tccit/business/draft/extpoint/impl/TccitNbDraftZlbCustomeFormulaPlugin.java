/*
 * Builds formulas for summary-table cells from the rows of three known dynamic-row blocks.
 * queryByDeclareRequestModel passes the dynamic rows to getTaxDetailFormula. For each recognised
 * block, that method reads each row's item name or type by key suffix and appends a reference to
 * that row's adjustment cell onto the formula of the matching summary cell. Each block fills its
 * own formula map, numbering rows from 1 in list order. Every entry is then wrapped as a FormulaVo
 * and put into one shared result map keyed by cell key.
 */
package kd.taxc.tccit.business.draft.extpoint.impl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * Only the rows handed in decide the result; nothing is kept between calls except the logger and
 * the constant block numbers.
 */
public class TccitNbDraftZlbCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    private static Log logger = LogFactory.getLog(TccitNbDraftZlbCustomeFormulaPlugin.class);

    /**
     * Compared with getDynRowNo() to pick the block handler; a model whose number matches none of
     * these three contributes no formulas.
     */
    private static final String ZLZC_DYNROW_NO = "tccit_zctz_expense_sum_1#1";
    private static final String ZCZJTX_DYNROW_NO = "tccit_zczjtx_summary_1#1";
    private static final String TZSYDG_DYNROW_NO = "tccit_dg_b105037_sum_1#1";

    /**
     * The request model is ignored, so two calls with the same dynList give the same formulas.
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        return getTaxDetailFormula(dynList);
    }

    /**
     * A null or empty dynList gives an empty map. The three blocks write disjoint cell keys, but a
     * second model with the same block number overwrites the first one's entries for shared keys.
     */
    private  Map<String, FormulaVo> getTaxDetailFormula( List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaVoMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return formulaVoMap;
        }
        for (DynamicRowModel dyn : dynList) {
            if (ZLZC_DYNROW_NO.equals(dyn.getDynRowNo())) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (CollectionUtils.isEmpty(rowList)) {
                    // An empty row list skips only this block; later dynamic rows in dynList are
                    // still processed.
                    continue;
                }
                // Seeded below with the 3k entry, so this map is never empty and cell 3k always
                // gets the income-adjustment reference even when no row matches.
                Map<String, String> formulaMap = new HashMap<>(16);
                String formulaKeyQtsrtz = "tccit_calc_summary_detail_3k#tccit_calc_summary_detail_curyearamount";
                String formulaQtsrtz = "{Q[tccit_dg_income_adjust_10#tccit_dg_income_adjust_amount]}";
                // The row value is matched against these loaded labels by exact equals, so the
                // row's item name must be the same text as the loaded resource.
                String zcczsytz = ResManager.loadKDString("资产处置收益调整", "TccitNbDraftZlbCustomeFormulaPlugin_0", "taxc-tccit", new Object[0]);
                String formulaKeycwfy = "tccit_calc_summary_detail_4c(5)#tccit_calc_summary_detail_curyearamount";
                String wqrrzfy = ResManager.loadKDString("未确认融资费用", "TccitNbDraftZlbCustomeFormulaPlugin_1", "taxc-tccit", new Object[0]);
                String formulaKeyCytz = "tccit_calc_summary_detail_4c(6)#tccit_calc_summary_detail_curyearamount";
                String zjzc = ResManager.loadKDString("租金支出", "TccitNbDraftZlbCustomeFormulaPlugin_2", "taxc-tccit", new Object[0]);
                // Rows named with zcczsytz append to this seed. For example, matches at rows 2 and
                // 5 give the seed + {Q[tccit_zctz_expense_sum_1#2#tccit_zctz_expense_sum_nstzje]}
                // + the same reference with #5#.
                formulaMap.put(formulaKeyQtsrtz, formulaQtsrtz);
                // Index counts every row, matched or not, so it equals the row's 1-based position
                // in rowList.
                int index = 1;
                for (Map<String, String> row : rowList) {
                    // tzlx is null when no key of the row ends with this suffix; equals then fails
                    // and the row adds nothing.
                    String tzlx = getDataBySuffixKey(row, "#tccit_zctz_expense_sum_itemname");
                    getFormulaByItemIndex(tzlx, index, formulaMap, zcczsytz, formulaKeyQtsrtz);
                    getFormulaByItemIndex(tzlx, index, formulaMap, wqrrzfy, formulaKeycwfy);
                    getFormulaByItemIndex(tzlx, index, formulaMap, zjzc, formulaKeyCytz);
                    index++;
                }
                if (!CollectionUtils.isEmpty(formulaMap)) {
                    for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
                        formulaVoMap.put(entry.getKey(), getFormulaVo(entry.getKey(), entry.getValue()));
                    }
                }
            }
            if (ZCZJTX_DYNROW_NO.equals(dyn.getDynRowNo())) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (CollectionUtils.isEmpty(rowList)) {
                    // Same as above: an empty row list here skips only this block.
                    continue;
                }
                Map<String, String> formulaMap = new HashMap<>(16);
                String formulaKeyGdzczj= "tccit_calc_summary_detail_5a(1)#tccit_calc_summary_detail_curyearamount";
                // The three code lists share no entries, so a row's type adds to at most one of
                // the 5a cells.
                List<String> gdzczj = Arrays.asList("701020101", "701020102", "701020103", "701020104", "701020105", "701020106");
                String formulaKeyWxzcx= "tccit_calc_summary_detail_5a(3)#tccit_calc_summary_detail_curyearamount";
                List<String> wxzctx = Arrays.asList("701020301", "701020302", "701020303", "701020304", "701020305", "701020306", "701020307", "701020308");
                String formulaKeyCqdtfytx= "tccit_calc_summary_detail_5a(4)#tccit_calc_summary_detail_curyearamount";
                List<String> cqdtfytx = Arrays.asList("701020401", "701020402", "701020403", "701020404", "701020405");
                int index = 1;
                // Combined with the row index through DynamicRowService.getNewKey to address that
                // row's cell in this block.
                String targetFormulaKey = "tccit_zczjtx_summary_1#1#tccit_zczjtx_summary_nstz";
                for (Map<String, String> row : rowList) {
                    // A null zclx adds nothing, because none of the lists contains null.
                    String zclx = getDataBySuffixKey(row, "#tccit_zczjtx_summary_itemtype");
                    getFormulaByItemListIndex(zclx, index, formulaMap, gdzczj, formulaKeyGdzczj, targetFormulaKey);
                    getFormulaByItemListIndex(zclx, index, formulaMap, wxzctx, formulaKeyWxzcx, targetFormulaKey);
                    getFormulaByItemListIndex(zclx, index, formulaMap, cqdtfytx, formulaKeyCqdtfytx, targetFormulaKey);
                    index++;
                }
                // This block's map is not seeded, so when no row's type is in any list it stays
                // empty and the block adds no formulas.
                if (!CollectionUtils.isEmpty(formulaMap)) {
                    for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
                        formulaVoMap.put(entry.getKey(), getFormulaVo(entry.getKey(), entry.getValue()));
                    }
                }
            }
            if (TZSYDG_DYNROW_NO.equals(dyn.getDynRowNo())) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (CollectionUtils.isEmpty(rowList)) {
                    // Same as above: an empty row list here skips only this block.
                    continue;
                }
                Map<String, String> formulaMap = new HashMap<>(16);
                String formulaKeyGzlxmssr = "tccit_calc_summary_detail_7a#tccit_calc_summary_detail_curyearamount";
                // Labels come from the YearCalcSummaryPageService resource keys and are compared
                // by List.contains, so rows must hold the same loaded text.
                List<String> gzlxmss = Lists.newArrayList(ResManager.loadKDString("国债", "YearCalcSummaryPageService_0", "taxc-tccit"));
                String formulaKeyGxTzsy = "tccit_calc_summary_detail_7b#tccit_calc_summary_detail_curyearamount";
                // Cell 7b starts from a fixed reference; rows whose investment type is in gxTzsy
                // append to it with " + ".
                formulaMap.put(formulaKeyGxTzsy, "{Q[tccit_hzdg_msjj_sum_2#tccit_hzdg_msjj_sum_amount]}");
                List<String> gxTzsy = Lists.newArrayList(ResManager.loadKDString("直接投资居民企业", "YearCalcSummaryPageService_1", "taxc-tccit"),
                        ResManager.loadKDString("股票投资 (不含H股)", "YearCalcSummaryPageService_2", "taxc-tccit"),
                        ResManager.loadKDString("股票投资 (沪港通H股投资)", "YearCalcSummaryPageService_3", "taxc-tccit"),
                        ResManager.loadKDString("股票投资 (深港通H股投资)", "YearCalcSummaryPageService_4", "taxc-tccit"),
                        ResManager.loadKDString("创新企业CDR", "YearCalcSummaryPageService_5", "taxc-tccit"),
                        ResManager.loadKDString("永续债 (权益性)", "YearCalcSummaryPageService_6", "taxc-tccit")
                );
                String formulaKeyZqtzjjfpsds = "tccit_calc_summary_detail_7c#tccit_calc_summary_detail_curyearamount";
                List<String> zqtzjjfpsds = Lists.newArrayList(ResManager.loadKDString("证券投资基金", "YearCalcSummaryPageService_7","taxc-tccit"));
                int index = 1;
                // The same key is used for all three cells here, so each matched row contributes
                // its own mssrje cell to exactly one of 7a, 7b or 7c.
                String targetFormulaKey =TZSYDG_DYNROW_NO + "#tccit_dg_b105037_sum_mssrje";
                for (Map<String, String> row : rowList) {
                    String tzxz = getDataBySuffixKey(row, "#tccit_dg_b105037_sum_investtype");
                    getFormulaByItemListIndex(tzxz, index, formulaMap, gzlxmss, formulaKeyGzlxmssr, targetFormulaKey);
                    getFormulaByItemListIndex(tzxz, index, formulaMap, gxTzsy, formulaKeyGxTzsy, targetFormulaKey);
                    getFormulaByItemListIndex(tzxz, index, formulaMap, zqtzjjfpsds, formulaKeyZqtzjjfpsds, targetFormulaKey);
                    index++;
                }
                if (!CollectionUtils.isEmpty(formulaMap)) {
                    for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
                        formulaVoMap.put(entry.getKey(), getFormulaVo(entry.getKey(), entry.getValue()));
                    }
                }
            }
        }
        return formulaVoMap;

    }

    /**
     * Returns the value of the first entry met in the map's iteration whose key ends with
     * matchKey. It returns null for a null or empty map or when no key matches.
     */
    private String getDataBySuffixKey (Map<String, String> data,String matchKey){
        if (data == null || data.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().endsWith(matchKey)) {
                String value =  entry.getValue();
                return value;
            }
        }
        return null;
    }

    /**
     * Unlike the list variant, the referenced key is spelled out directly with the index. For
     * index 3 the reference is {Q[tccit_zctz_expense_sum_1#3#tccit_zctz_expense_sum_nstzje]}.
     */
    private void getFormulaByItemIndex(String item, int index, Map<String, String> formulaMap, String currentItemName, String currentCellKey) {
        if (currentItemName.equals(item)) {
            String formula = formulaMap.get(currentCellKey);
            // A blank or absent formula starts the cell fresh; otherwise the reference is joined
            // with " + " so the cell sums every matching row.
            if (StringUtil.isBlank(formula)) {
                formula = "{Q[tccit_zctz_expense_sum_1#" + index + "#tccit_zctz_expense_sum_nstzje]}";
            } else {
                formula = formula + " + {Q[tccit_zctz_expense_sum_1#" + index + "#tccit_zctz_expense_sum_nstzje]}";
            }
            formulaMap.put(currentCellKey, formula);
            // Logs after each append, so a cell with n matching rows is logged n times with its
            // growing formula.
            logger.info("总览表公式：cellKey-{},formula-{}", currentCellKey, formula);
        }
    }

    /**
     * Same append rule as getFormulaByItemIndex, but the item is matched by membership in a list
     * and the cell reference comes from getNewKey on targetFormulaKey.
     */
    private void getFormulaByItemListIndex(String item, int index, Map<String, String> formulaMap, List<String> currentItemName, String currentCellKey, String targetFormulaKey) {
        if (currentItemName.contains(item)) {
            String formula = formulaMap.get(currentCellKey);
            if (StringUtil.isBlank(formula)) {
                formula = "{Q[" + DynamicRowService.getNewKey(targetFormulaKey, index) + "]}";
            } else {
                formula = formula + " + {Q[" + DynamicRowService.getNewKey(targetFormulaKey, index) + "]}";
            }
            formulaMap.put(currentCellKey, formula);
            logger.info("总览表公式：cellKey-{},formula-{}", currentCellKey, formula);
        }
    }

    /**
     * Every formula built here gets formula type "1"; the key is used both as the map key and as
     * the formula key.
     */
    private static FormulaVo getFormulaVo(String key, String formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(key);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        return formulaVo;
    }
}
