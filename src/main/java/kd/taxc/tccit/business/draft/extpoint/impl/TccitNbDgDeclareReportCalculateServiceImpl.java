/*
 * Hooks into the declaration formula engine at two points. Before a refresh for the "regetdata"
 * event, it sums the adjustment amounts of tax-adjustment detail records for the org and period.
 * It matches each sum to a type-"6" formula cell through an entrytype_itemnumber_ key and hands
 * the totals to the formulas as the cal_adjustDetailRecord parameter. After calculation it flags
 * exactly one of rows 4.1–4.6 as usable and copies its amount into row 4. It then splits the
 * payable tax over the branch rows by their ratios.
 */
package kd.taxc.tccit.business.draft.extpoint.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.CalTypeEnum;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DeclareCellKeyService;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareCellKeyVo;

public class TccitNbDgDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {

    /**
     * Joins entrytype and itemnumber and also serves as the trailing character, so keys built from
     * cells and from records line up. For example, "A" with "101" gives "A_101_" on both sides.
     */
    public static final String SPLIT = "_";
    @Override
    public void beforeCalFormula(DeclareRequestModel declareModel, CalFormulaContext context,
                                 Map<String, String> tempResults,
                                 FormulaCalVo formulaCalVo,
                                 FormulaCollectionVo formulaCollectionVo,
                                 Map<String, String> variableKeys,
                                 CalTypeEnum calTypeEnum) {
        // Runs only when the custom event is regetdata (case-insensitive) and the calc type is
        // REFRESH; otherwise the parameter map is left untouched.
        if ("regetdata".equalsIgnoreCase(declareModel.getCustomEvent()) && CalTypeEnum.REFRESH.equals(calTypeEnum)) {
            //遍历sheet所有公式单元格，记录纳税调整明细唯一key对应的cellKey
            Map<String, FormulaVo> celltypeFormulas = formulaCollectionVo.getCelltypeFormulas();
            //key:纳税调整明细唯一key，value:cellKey
            Map<String,String> cellKeyMap = new HashMap<>(100);
            for (Map.Entry<String, FormulaVo> formulaEntry : celltypeFormulas.entrySet()) {
                FormulaVo formulaVo = formulaEntry.getValue();
                String cellKey = formulaEntry.getKey();
                // Only type-"6" cells are examined for a detail-fetch link; all other cells are
                // skipped.
                if("6".equals(formulaVo.getCellType())){
                    String adjustDetailRecordUniqueKey = getAdjustDetailRecordUniqueKey(formulaVo,formulaCalVo);
                    if (adjustDetailRecordUniqueKey != null && StringUtil.isNotBlank(adjustDetailRecordUniqueKey)) {
                        // The cell side builds "A_101" and needs the trailing separator to match
                        // the record side, which appends it to itemnumber before joining. If two
                        // cells produce the same key, the later one in iteration order wins.
                        if(!adjustDetailRecordUniqueKey.endsWith(SPLIT)){
                            adjustDetailRecordUniqueKey += SPLIT;
                        }
                        cellKeyMap.put(adjustDetailRecordUniqueKey,cellKey);
                    }
                }
            }

            // Period bounds arrive as strings and are parsed here; the query below matches them
            // exactly against each record's skssqq and skssqz.
            Long orgId = declareModel.getOrgId();
            Date skssqq = DateUtils.stringToDate(declareModel.getSkssqq());
            Date skssqz = DateUtils.stringToDate(declareModel.getSkssqz());
            //获取参数--纳税调整明细
            Map<String, BigDecimal> adjustDetailRecord = new HashMap<>(100);
            DynamicObjectCollection records = getAdjustDetailRecord(orgId, skssqq, skssqz);
            if(EmptyCheckUtils.isNotEmpty(records)){
                //相同条件的累加到一起，key:明细类型+项目编码拼接的uniqueKey
                Map<String, List< DynamicObject >> collect =records.stream().collect(Collectors.groupingBy(record-> {
                    String entrytype = record.get("entrytype") == null ? "" : record.getString("entrytype");
                    String itemnumber = record.get("itemnumber") == null ? "" : record.getString("itemnumber");
                    if(!itemnumber.endsWith(SPLIT)){
                        itemnumber += SPLIT;
                    }
                    return getJoinKey(SPLIT, entrytype, itemnumber);
                }));
                for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                    String uniqueKey = entry.getKey();
                    List<DynamicObject> adjustDetails = entry.getValue();
                    // Groups with no matching formula cell are dropped.
                    String cellKey = cellKeyMap.get(uniqueKey);
                    if (EmptyCheckUtils.isNotEmpty(adjustDetails) && StringUtil.isNotBlank(cellKey)) {
                        // A null adjustamount counts as zero; for example, records of 100 and null
                        // sum to 100.
                        BigDecimal adjustamount = adjustDetails.stream().map(detail -> isNullToZero(detail.getBigDecimal("adjustamount"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                        adjustDetailRecord.put(cellKey,adjustamount);
                    }
                }
            }
            // 将key为cellKey的调整金额放入自定义参数参与运算
            formulaCalVo.getParamMap().put("cal_adjustDetailRecord", adjustDetailRecord);
        }
    }

    /**
     * <P>获取单元格公式关联的纳税调整明细字段的唯一key</P>
     * <p>用明细类型+项目编码区分</p>
     * @param formulaVo
     * @param formulaCalVo
     * @return
     */
    private String getAdjustDetailRecordUniqueKey(FormulaVo formulaVo,FormulaCalVo formulaCalVo){
        //把单元格预处理转成Map<String, String>，用hyperLinkClick属性（参数）去解析附表取数的字段
        Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
        // 解析附表取数的字段
        if(EmptyCheckUtils.isNotEmpty(itemMap)){
            // hyperLinkClick is parsed as JSON naming a plugin and a param object; only links to
            // RuleFetchDetailFormPlugin produce a key.
            JSONObject jsonObject = JSONObject.parseObject(itemMap.get("hyperLinkClick"));
            if(jsonObject != null){
                String pluginName = jsonObject.getString("plugin");
                if("kd.taxc.tccit.formplugin.account.RuleFetchDetailFormPlugin".equals(pluginName)){
                    JSONObject paramObject = jsonObject.getJSONObject("param");
                    if(paramObject != null){
                        String entrytype = paramObject.get("entrytype")==null ? "" : paramObject.getString("entrytype");
                        String itemnumber = paramObject.get("itemnumber")==null ? "" : paramObject.getString("itemnumber");
                        // With a ruleid present, the cell key is decoded and a positive index (a
                        // custom filled row) returns null. An index of zero or below returns the
                        // same key as when ruleid is absent.
                        if(paramObject.containsKey("ruleid")){
                            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(formulaVo.getFormulaKey());
                            //index>0 的自定义填列行不处理
                            if(cellKeyVo.getIndex() > 0) {
                                return null;
                            }
                            return getJoinKey(SPLIT, entrytype, itemnumber);
                        }
                        return getJoinKey(SPLIT, entrytype, itemnumber);
                    }
                }
            }
        }
        return null;
    }
    /**
     * <P>用于金额判空计算，空为0</p>
     * @param value
     * @return
     */
    private BigDecimal isNullToZero(BigDecimal value){return value == null ?  BigDecimal.ZERO : value;}

    /**
     * Puts joinStr between the arguments but not after the last one. Empty varargs give "", and a
     * null argument is appended as "null".
     */
    public String getJoinKey(String joinStr, Object... split) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < split.length ; i++) {
            if (i == split.length - 1) {
                stringBuilder.append(split[i]);
            } else {
                stringBuilder.append(split[i]);
                stringBuilder.append(joinStr);
            }
        }
        return stringBuilder.toString();
    }

    /** 
     * <P>根据条件查询纳税调整明细</p>
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return 
     */
    private DynamicObjectCollection getAdjustDetailRecord(Long orgId, Date skssqq, Date skssqz) {
        // Requires an exact match on org and both period bounds, plus datastatus "0"; the caller
        // only reads entrytype, itemnumber and adjustamount.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("skssqq", "=", skssqq));
        filter.and(new QFilter("skssqz", "=", skssqz));
        filter.and(new QFilter("datastatus", "=", "0"));
        return QueryServiceHelper.query("tccit_adjust_detail", "id,amount,adjustamount,totalamount,itemnumber,entrytype,ruleid", filter.toArray());
    }

    @Override
    public DeclareResponseModel afterCalculate(DeclareRequestModel declareModel,
                                               DeclareResponseModel declareResponseModel,
                                               List<DynamicRowModel> dynamicRowModelList,
                                               Map<String, EntityField> valueMap) {
        // 由于是动态行，所以这里自定义获取的行次
        String row = "tccit_setz_jmyhhz_summary_";
        // 金额或比例列
        String col = "#tccit_setz_jmyhhz_summary_amountorratio";
        // 可用标记列
        String canuseStr = "#tccit_setz_jmyhhz_summary_canuse";

        // 减免优惠行次4.1~4.6
        ArrayList<String> rows = Lists.newArrayList("4.1", "4.2", "4.3", "4.4", "4.5", "4.6");
        // A row suffix such as "4.3", consulted only when more than one row has a positive amount.
        String yxsyRow = declareModel.getBusinessValue("yxsy_row");
        // All results of this method are written into this map with put, and the same response
        // object is returned.
        Map<String, String> dataMap = declareResponseModel.getData();
        // 先清空各行的可用标记
        dataMap.put("tccit_setz_jmyhhz_summary_4.1#tccit_setz_jmyhhz_summary_canuse", "0");
        dataMap.put("tccit_setz_jmyhhz_summary_4.2#tccit_setz_jmyhhz_summary_canuse", "0");
        dataMap.put("tccit_setz_jmyhhz_summary_4.3#tccit_setz_jmyhhz_summary_canuse", "0");
        dataMap.put("tccit_setz_jmyhhz_summary_4.4#tccit_setz_jmyhhz_summary_canuse", "0");
        dataMap.put("tccit_setz_jmyhhz_summary_4.5#tccit_setz_jmyhhz_summary_canuse", "0");
        dataMap.put("tccit_setz_jmyhhz_summary_4.6#tccit_setz_jmyhhz_summary_canuse", "0");
        // 4.1~4.6中金额大于0的项目
        List<String> canuse = rows.stream().filter(item -> dataMap.containsKey(row + item + col) && BigDecimal.ZERO.compareTo(new BigDecimal(dataMap.get(row + item + col))) < 0).collect(Collectors.toList());
        if (canuse.size() == 1) {
            // 4.1~4.6有且只有一个大于0
            dataMap.put(row + canuse.get(0) + canuseStr, "1");
            // 回填该可使用项目的金额
            dataMap.put("tccit_setz_jmyhhz_summary_4#tccit_setz_jmyhhz_summary_amountorratio", dataMap.get(row + canuse.get(0) + col));
        } else if (canuse.size() > 1 && EmptyCheckUtils.isNotEmpty(yxsyRow) && dataMap.containsKey(row + yxsyRow + canuseStr)) {
            // 4.1~4.6有多个大于0时，取业务参数指定的优先使用行次
            dataMap.put(row + yxsyRow + canuseStr, "1");
            // 回填该可使用项目的金额
            dataMap.put("tccit_setz_jmyhhz_summary_4#tccit_setz_jmyhhz_summary_amountorratio", dataMap.get(row + yxsyRow + col));
        } else {
            // 否则取金额最大且大于0的行次；都不存在时，小微企业取行次4.1
            BigDecimal max = BigDecimal.ZERO;
            String maxRow = "";
            for (String item : rows) {
                // Non-negative amounts compete, and the strict comparison keeps the first of equal
                // maxima. For example, if 4.2 and 4.5 are both 50, 4.2 is chosen.
                if (dataMap.containsKey(row + item + col) && BigDecimal.ZERO.compareTo(new BigDecimal(dataMap.get(row + item + col))) <= 0) {
                    BigDecimal bigDecimal = new BigDecimal(dataMap.get(row + item + col));
                    if (max.compareTo(bigDecimal) < 0) {
                        max = bigDecimal;
                        maxRow = item;
                    }
                }
            }
            // max stays zero when no row is positive. In that case only a small enterprise
            // (smalltype "1") gets row 4.1 flagged and copied into row 4; otherwise every flag
            // stays "0" and row 4 is unchanged.
            if (max.compareTo(BigDecimal.ZERO) > 0) {
                dataMap.put(row + maxRow + canuseStr, "1");
                dataMap.put("tccit_setz_jmyhhz_summary_4#tccit_setz_jmyhhz_summary_amountorratio", dataMap.get(row + maxRow + col));
            } else {
                String xwqy = dataMap.get("tccit_small_summary_1#tccit_small_summary_smalltype");
                if ("1".equals(xwqy)) {
                    dataMap.put("tccit_setz_jmyhhz_summary_4.1#tccit_setz_jmyhhz_summary_canuse", "1");
                    dataMap.put("tccit_setz_jmyhhz_summary_4#tccit_setz_jmyhhz_summary_amountorratio", dataMap.get("tccit_setz_jmyhhz_summary_4.1#tccit_setz_jmyhhz_summary_amountorratio"));
                }
            }
        }

        //按各分支机构的分配比例计算分配所得税额
        List<Map.Entry<String, String>> sortLists2 = dataMap.entrySet().stream()
                .filter(entry -> entry.getKey().matches("tccit_seft_fzjg_entry_1#\\d+#tccit_seft_fzjg_entry_fpsdse"))
                .sorted(Comparator.comparing(entry -> entry.getKey())).collect(Collectors.toList());
        // Decides which base amount the branch ratios multiply.
        boolean isParticipation = isParticipation(declareModel.getOrgId(), DateUtils.stringToDate(declareModel.getSkssqq()),
                DateUtils.stringToDate(declareModel.getSkssqz()));
        //本年 应纳所得税额
        BigDecimal ynssdse = BigDecimalUtil.toBigDecimal(dataMap.get("tccit_seft_fzjg_summary_static#tccit_seft_fzjg_summary_ynssdse"));
        //分支机构不参与的输入的应纳所得税额
        BigDecimal fzjgdydynssdse = BigDecimalUtil.toBigDecimal(dataMap.get("tccit_seft_fzjg_summary_static#tccit_seft_fzjg_summary_fzjgdydynssdse"));
        BigDecimal sumFpsdse = BigDecimal.ZERO;
        BigDecimal fpsdse = BigDecimal.ZERO;
        // The rows were selected by the regex tccit_seft_fzjg_entry_1#<digits>#..._fpsdse and
        // sorted by key as strings, so #10 comes before #2. The order does not change the sum.
        for (Map.Entry<String, String> entry : sortLists2) {
            String key = entry.getKey();
            // Each fpsdse cell reads its ratio from the fpbl cell of the same row.
            String tempKey = key.replaceAll("tccit_seft_fzjg_entry_fpsdse","tccit_seft_fzjg_entry_fpbl");
            if(isParticipation){
                // With participation the base is ynssdse; otherwise it is fzjgdydynssdse. For
                // example, a base of 1000 and a ratio of 0.3 store "300.0".
                fpsdse = ynssdse.multiply(BigDecimalUtil.toBigDecimal(dataMap.get(tempKey)));
            }else{
                fpsdse = fzjgdydynssdse.multiply(BigDecimalUtil.toBigDecimal(dataMap.get(tempKey)));
            }
            sumFpsdse = sumFpsdse.add(fpsdse);
            dataMap.put(key,fpsdse.toString());
        }
        /**
         * 机构类型为210、230时，回填合计的分配所得税额
         */
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(declareModel.getOrgId().toString(), declareModel.getSkssqz());
        // The type is resolved from the org id and the period end. sumFpsdse is computed on every
        // call but written only for these two types.
        if(Lists.newArrayList("210", "230").contains(declareCompanyType)){
            dataMap.put("tccit_seft_fzjg_entry_count#tccit_seft_fzjg_entry_fpsdse",sumFpsdse.toString());
        }
        return declareResponseModel;
    }

    private boolean isParticipation(Long orgid, Date skssqq, Date skssqz) {
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?",
                orgid, skssqq, skssqz, "2");

        // Looks for a branch-share bill with declaration "2" whose period lies within the range.
        // If none exists, the method returns false, and the shares use the branch-entered amount
        // fzjgdydynssdse.
        DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[] {filter});
        if (rate != null) {
            return rate.getBoolean("participation");
        }
        return  false;

    }
}
