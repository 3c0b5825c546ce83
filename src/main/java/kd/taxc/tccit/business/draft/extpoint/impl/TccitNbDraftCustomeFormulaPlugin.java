/*
 * Builds cell formulas for a reduction-and-exemption summary draft from the rows of one dynamic
 * row block. queryByDeclareRequestModel passes the dynamic rows to getTaxDetailFormula. That
 * method finds the block whose row number equals QYYH_DYNROW_NO and reads each row's item id
 * through getDataBySuffixKey. It then lets getFormulaByItemIndex add formula text to a map keyed
 * by target cell. The map is shared across all rows of the block, so later rows extend formulas
 * started by earlier ones. Each finished string is then wrapped by getFormulaVo into a FormulaVo.
 */
package kd.taxc.tccit.business.draft.extpoint.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * @description: 减免优惠汇总底稿的区域优惠部分自定义公式
 */
public class TccitNbDraftCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    /**
     * Used only to log each formula as it is set or extended.
     */
    private static Log logger = LogFactory.getLog(TccitNbDraftCustomeFormulaPlugin.class);

    /**
     * Dynamic row number of the source block; the formulas also address that block's rows as
     * tccit_jmyhhz_summary_1#<row>#<field>.
     */
    private static final String QYYH_DYNROW_NO = "tccit_jmyhhz_summary_1#1";
    // 主表5a
    private static final String ITEM_5a = "1073172746353032193";
    /**
     * Each target cell key joins a row key and a field key with '#'; the JMBL keys receive the
     * ratio formula and the JE keys the summed amount formula.
     */
    private static final String JMBL_5a = "tccit_setz_jmyhhz_summary_4.5.a#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5a = "tccit_setz_jmyhhz_summary_4.5.a#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5b
    private static final String ITEM_5b = "";
    private static final String JMBL_5b = "tccit_setz_jmyhhz_summary_4.5.b#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5b = "tccit_setz_jmyhhz_summary_4.5.b#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5c
    private static final String ITEM_5c = "1073172746353032194";
    private static final String JMBL_5c = "tccit_setz_jmyhhz_summary_4.5.c#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5c = "tccit_setz_jmyhhz_summary_4.5.c#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5d
    private static final String ITEM_5d = "1073172746353032195";
    private static final String JMBL_5d = "tccit_setz_jmyhhz_summary_4.5.d#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5d = "tccit_setz_jmyhhz_summary_4.5.d#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5e
    private static final String ITEM_5e = "1073172746353032196";
    private static final String JMBL_5e = "tccit_setz_jmyhhz_summary_4.5.e#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5e = "tccit_setz_jmyhhz_summary_4.5.e#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5f
    private static final String ITEM_5f = "1073172746353032197";
    private static final String JMBL_5f = "tccit_setz_jmyhhz_summary_4.5.f#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5f = "tccit_setz_jmyhhz_summary_4.5.f#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5g
    private static final String ITEM_5g = "1073172746353032198";
    private static final String JMBL_5g = "tccit_setz_jmyhhz_summary_4.5.g#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5g = "tccit_setz_jmyhhz_summary_4.5.g#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5h
    private static final String ITEM_5h = "1409256278089426944";
    /**
     * From 5h on, the row part of the key uses underscores rather than dots, so keys must be
     * copied exactly as written here.
     */
    private static final String JMBL_5h = "tccit_setz_jmyhhz_summary_4_5_h#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5h = "tccit_setz_jmyhhz_summary_4_5_h#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5i
    private static final String ITEM_5i = "1409256278089426945";
    private static final String JMBL_5i = "tccit_setz_jmyhhz_summary_4_5_i#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5i = "tccit_setz_jmyhhz_summary_4_5_i#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5j
    private static final String ITEM_5j = "1409256278089426946";
    private static final String JMBL_5j = "tccit_setz_jmyhhz_summary_4_5_j#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5j = "tccit_setz_jmyhhz_summary_4_5_j#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5k
    private static final String ITEM_5k = "1635615475797031939";
    private static final String JMBL_5k = "tccit_setz_jmyhhz_summary_4_5_k#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5k = "tccit_setz_jmyhhz_summary_4_5_k#tccit_setz_jmyhhz_summary_amountorratio";
    // 主表5l
    private static final String ITEM_5l = "2153630150993002496";
    private static final String JMBL_5l = "tccit_setz_jmyhhz_summary_4_5_l#tccit_setz_jmyhhz_summary_deductibleratio";
    private static final String JE_5l = "tccit_setz_jmyhhz_summary_4_5_l#tccit_setz_jmyhhz_summary_amountorratio";


    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel,
                                                             List<DynamicRowModel> dynList) {
        // The whole result comes from the dynamic rows alone.
        return getTaxDetailFormula(dynList);
    }

    private Map<String, FormulaVo> getTaxDetailFormula(List<DynamicRowModel> dynList) {
        // Stays empty, rather than null, when there are no rows or no row matches any item, so
        // callers always get a map.
        Map<String, FormulaVo> formulaVoMap = new HashMap<String, FormulaVo>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return formulaVoMap;
        }
        // Only the block matching QYYH_DYNROW_NO is read; any other dynamic row block contributes
        // nothing.
        for (DynamicRowModel dyn : dynList) {
            // 减免优惠汇总动态行
            if (QYYH_DYNROW_NO.equals(dyn.getDynRowNo())) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (CollectionUtils.isEmpty(rowList)) {
                    // An empty matching block ends the method at once, returning what earlier
                    // blocks produced and skipping later blocks.
                    return formulaVoMap;
                }
                // 缓存公式
                Map<String, String> formulaMap = new HashMap<String, String>(16);
                // 动态行行号
                int index = 1;
                // 减免行项目
                String itemId;
                // index is 1-based and grows for every row, including rows that match no item.
                // This keeps each generated reference pointing at the row's real position in the
                // block.
                for (Map<String, String> row : rowList) {
                    // 减免行项目从动态行取值
                    itemId = getDataBySuffixKey(row, "#tccit_jmyhhz_summary_companytype");
                    //主表5a:本年累计减免税合计->取第1列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5a, JMBL_5a, JE_5a);
                    //主表5b:ITEM_5b为空，不处理
                    //主表5c:本年累计减免税合计->取第3列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5c, JMBL_5c, JE_5c);
                    //主表5d:本年累计减免税合计->取第4列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5d, JMBL_5d, JE_5d);
                    //主表5e:本年累计减免税合计->取第5列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5e, JMBL_5e, JE_5e);
                    //主表5f:本年累计减免税合计->取第6列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5f, JMBL_5f, JE_5f);
                    //主表5g:本年累计减免税合计->取第7列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5g, JMBL_5g, JE_5g);
                    //主表5h:本年累计减免税合计->取第8列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5h, JMBL_5h, JE_5h);
                    //主表5i:本年累计减免税合计->取第9列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5i, JMBL_5i, JE_5i);
                    //主表5j:本年累计减免税合计->取第10列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5j, JMBL_5j, JE_5j);
                    //主表5k:本年累计减免税合计->取第11列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5k, JMBL_5k, JE_5k);
                    //主表5l:本年累计减免税合计->取第12列
                    getFormulaByItemIndex(itemId, index, formulaMap, ITEM_5l, JMBL_5l, JE_5l);
                    index++;
                }
                // Rows whose item matched no ITEM constant add nothing, so this map may be empty
                // even when rows exist.
                if (!CollectionUtils.isEmpty(formulaMap)) {
                    for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
                        // One FormulaVo per target cell, whether the formula references one row or
                        // many.
                        formulaVoMap.put(entry.getKey(), getFormulaVo(entry.getKey(), entry.getValue()));
                    }
                }
            }
        }
        return formulaVoMap;
    }

    /**
     * 获取item
     *
     * @param matchKey 匹配该key后缀
     */
    private String getDataBySuffixKey(Map<String, String> data, String matchKey) {
        // A null or empty row yields null, and a null item id matches no ITEM constant later.
        if (data == null || data.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {

            // Returns the first key ending in the suffix, in the map's own iteration order, so
            // only one key per row should carry it.
            if (entry.getKey().endsWith(matchKey)) {
                String value = entry.getValue();
                return value;
            }
        }
        return null;
    }

    /**
     * 根据行次获取公式
     */
    private void getFormulaByItemIndex(String item, int index, Map<String, String> formulaMap, String currentItemId, String currentJmbl, String currentJe) {
        // Calling equals on the constant keeps a null item from throwing; it simply fails the
        // match.
        if ((currentItemId).equals(item)) {
            //减免比例取q()
            String formulaJmbl5a = formulaMap.get(currentJmbl);
            // The ratio formula is written only for the first row that matches an item. For
            // example, if rows 1 and 3 both match ITEM_5c, the JMBL_5c cell keeps
            // {Q[tccit_jmyhhz_summary_1#1#tccit_jmyhhz_summary_jmrate]} and row 3's rate is not
            // referenced.
            if (StringUtil.isBlank(formulaJmbl5a)) {
                formulaJmbl5a = "{Q[tccit_jmyhhz_summary_1#" + index + "#tccit_jmyhhz_summary_jmrate]}";
                formulaMap.put(currentJmbl, formulaJmbl5a);
                logger.info("减免优惠汇总底稿的区域优惠部分公式：cellKey-{},formula-{}", currentJmbl, formulaJmbl5a);
            }
            //减免金额  --累加公式
            String formulaJe5a = formulaMap.get(currentJe);
            // The amount cell sums every matching row. With rows 1 and 3 matching, JE_5c becomes
            // {Q[tccit_jmyhhz_summary_1#1#tccit_jmyhhz_summary_jmse]} +
            // {Q[tccit_jmyhhz_summary_1#3#tccit_jmyhhz_summary_jmse]}.
            if (StringUtil.isBlank(formulaJe5a)) {
                formulaJe5a = "{Q[tccit_jmyhhz_summary_1#" + index + "#tccit_jmyhhz_summary_jmse]}";
            } else {
                formulaJe5a += " + {Q[tccit_jmyhhz_summary_1#" + index + "#tccit_jmyhhz_summary_jmse]}";
            }
            // Written back each time because the string is rebuilt rather than changed in place.
            formulaMap.put(currentJe, formulaJe5a);
            logger.info("减免优惠汇总底稿的区域优惠部分公式：cellKey-{},formula-{}", currentJe, formulaJe5a);
        }
    }

    private static FormulaVo getFormulaVo(String key, String formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(key);
        formulaVo.setFormula(formula);
        // Every formula produced here gets the same type value, "1".
        formulaVo.setFormulaType("1");
        return formulaVo;
    }


}
