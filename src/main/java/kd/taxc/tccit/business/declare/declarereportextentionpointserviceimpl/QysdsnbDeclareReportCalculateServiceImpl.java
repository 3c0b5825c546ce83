/*
 * Post-processes the corporate income tax annual return after its formulas run, and builds the
 * summary cards shown above it. Both afterCalculate overloads look up whether the organisation's
 * branch share bill for the period is marked as participating. They pass that flag and the cell
 * map to handleTailDiff, which makes the dynamic A109010 branch rows add up exactly to a
 * head-office total by putting the rounding remainder on the row with the largest ratio.
 * getDeclareTaxDataBoard picks a branch or head-office path by declare company type, reads stored
 * return values through SbbQueryService, writes one amount back to the declaration main record and
 * turns the values into cards.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.enums.BoaderCardUnitEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardBVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.sbb.SbbQueryService;

/**
 * 所得税年报 申报表计算后处理 表尾差问题在这提前处理后续单元格公式引用
 */
public class QysdsnbDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {

    private static Log logger = LogFactory.getLog(QysdsnbDeclareReportCalculateServiceImpl.class);

    private static final Set<String> LIST = Sets.newHashSet("100", "210", "220", "230");

    /**
     * 申报表计算后处理
     */
    @Override
    public DeclareResponseModel afterCalculate(DeclareRequestModel declareModel, DeclareResponseModel data, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        Map<String, String> params = declareModel.getBusinessMap();
        Map<String, String> resultData = data.getData();
        // Only tab-name cells that the calculation already produced are overwritten with the
        // caller's business values, so no new keys enter the result.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().startsWith("tccit_qysds_tab#") && entry.getKey().endsWith("#tabname") && resultData.containsKey(entry.getKey())) {
                resultData.put(entry.getKey(), entry.getValue());
            }
        }
        // The participation flag decides whether the tail difference is measured against ynsdse or
        // fzjgftdsdse; the period strings are parsed with DateUtils.stringToDate2.
        boolean isPar = isParticipation(declareModel.getOrgId(), DateUtils.stringToDate2(declareModel.getSkssqq()),
                DateUtils.stringToDate2(declareModel.getSkssqz()));
        // resultData is changed in place, and setData hands back the same map.
        handleTailDiff(isPar, resultData);
        data.setData(resultData);
        return data;
    }

    /**
     * Cell keys have the form row#index#field. Every fpse of tccit_qysds_a109010_dyn_1 is kept
     * except on the row with the largest fpbl, which gets the total minus all the others, so the
     * column sums exactly to the total despite per-row rounding. Every matching fpbl and fpse
     * value must parse as a BigDecimal, otherwise the stream throws. With no fpbl cells nothing is
     * changed.
     */
    private void handleTailDiff(boolean isPar, Map<String, String> resultData) {
        // 查找分配比例最大的动态行
        Optional<Map.Entry<String, String>> maxOptional = resultData.entrySet().stream()
                .filter(s -> s.getKey().matches("tccit_qysds_a109010_dyn_1#\\d+#tccit_qysds_a109010_dyn_fpbl"))
                .max(Comparator.comparing(s -> new BigDecimal(s.getValue())));
        // 动态表数据按行分组
        Map<String, List<Map.Entry<String, String>>> qysds_a109010_dyn = resultData
                .entrySet()
                .stream()
                .filter(s -> s.getKey().startsWith("tccit_qysds_a109010_dyn"))
                .collect(Collectors.groupingBy(s -> s.getKey().substring(0, s.getKey().lastIndexOf("#"))));

        // Both totals come from the head-office row and may be null if that cell is absent; isPar
        // decides which one is used.
        String ynsdse = resultData.get("tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_ynsdse");
        String fzjgftdsdse = resultData.get("tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_fzjgftdsdse");
        if (maxOptional.isPresent()) {
            Map.Entry<String, String> entry = maxOptional.get();
            // Strips the field name: tccit_qysds_a109010_dyn_1#3#tccit_qysds_a109010_dyn_fpbl
            // gives tccit_qysds_a109010_dyn_1#3, the same key the grouping uses.
            String rowIndexNum = entry.getKey().substring(0, entry.getKey().lastIndexOf("#"));
            // Sums fpse of all other rows; the trailing # in the filter keeps row 3 from also
            // excluding row 30.
            String otherSum = resultData.entrySet()
                    .stream()
                    .filter(s -> s.getKey().matches("tccit_qysds_a109010_dyn_1#\\d+#tccit_qysds_a109010_dyn_fpse"))
                    .filter(s -> !s.getKey().startsWith(rowIndexNum + "#"))
                    .map(s -> new BigDecimal(s.getValue()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).toString();
            // Not null here: the max key starts with the grouping prefix, so its row has a group.
            List<Map.Entry<String, String>> maxEntries = qysds_a109010_dyn.get(rowIndexNum);
            for (Map.Entry<String, String> maxEntry : maxEntries) {
                if (maxEntry.getKey().matches("tccit_qysds_a109010_dyn_1#\\d+#tccit_qysds_a109010_dyn_fpse")) {
                    // Example with isPar true: ynsdse 1000.00 and two other rows at 333.33 give
                    // otherSum 666.66, so this row becomes 333.34 and the three rows add to
                    // 1000.00.
                    maxEntry.setValue(getfpse(isPar, ynsdse, fzjgftdsdse, otherSum).toString());
                }
            }
            // Every grouped entry is put back by key, so the adjusted fpse reaches resultData
            // whatever its entry set does with setValue.
            for (Map.Entry<String, List<Map.Entry<String, String>>> listEntry : qysds_a109010_dyn.entrySet()) {
                List<Map.Entry<String, String>> value = listEntry.getValue();
                for (Map.Entry<String, String> stringEntry : value) {
                    resultData.put(stringEntry.getKey(), stringEntry.getValue());
                }
            }
            // The total row's fpse is set to the same amount the rows were balanced against.
            resultData.put("tccit_qysds_a109010_fz_99#tccit_qysds_a109010_fz_fpse", isPar ? ynsdse : fzjgftdsdse);
        }
    }

    /**
     * The subtraction on the raw strings is delegated to BigDecimalUtil.subtractObject.
     */
    private BigDecimal getfpse(boolean isPar, String ynsdse, String fzjgftdsdse, String otherSum) {

        return isPar ? BigDecimalUtil.subtractObject(ynsdse, otherSum)
                : BigDecimalUtil.subtractObject(fzjgftdsdse, otherSum);
    }

    //查询所属期间内分配单的参与标识，无数据时为false
    private boolean isParticipation(Long orgId, Date start, Date end) {
        // Matches a branch share bill of the organisation whose period lies between start and end
        // inclusive and whose declaration field is "2"; queryOne reads only the participation
        // field.
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("period", ">=", start).and(new QFilter("period", "<=", end));
        QFilter q3 = new QFilter("declaration", "=", "2");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_branch_share_bill", "participation", new QFilter[]{q1, q2, q3});
        return Optional.ofNullable(dynamicObject)
                .map(s -> s.getBoolean("participation"))
                .orElseGet(() -> false);
    }


    /**
     * Variant for displayed data: the organisation id and period come from the tcvat_nsrxx#1 cells
     * rather than a request model, and the map is adjusted in place and returned. A missing or
     * non-numeric org cell makes Long.parseLong throw.
     */
    @Override
    public Map<String, String> afterCalculate(Map<String, String> showData) {
        Long orgId = Long.parseLong(showData.get("tcvat_nsrxx#1#org"));
        Date start = DateUtils.stringToDate2(showData.get("tcvat_nsrxx#1#skssqq"));
        Date end = DateUtils.stringToDate2(showData.get("tcvat_nsrxx#1#skssqz"));
        boolean isPar = isParticipation(orgId, start, end);

        //处理表尾差
        handleTailDiff(isPar, showData);

        return showData;
    }





    /**
     * 获取企业所得税年报 边框统计数据
     * @param requestModel 申报表上下文
     * @param responseModel 申报表计算结果
     * @param currentMap 申报表数据
     * @return 获取边框统计数据
     */
    @Override
    public List<BorderCardVo> getDeclareTaxDataBoard(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        Long orgid = requestModel.getOrgId();
        String startDate = requestModel.getSkssqq();
        String endDate = requestModel.getSkssqz();
        // Without an organisation or either period end no query can be formed, so an empty card
        // list is returned.
        if (orgid == null || StringUtil.isAnyBlank(startDate, endDate)) {
            return new ArrayList<>(0);
        }
        String orgidStr = String.valueOf(orgid);
        Date start = DateUtils.stringToDate2(startDate);
        Date end = DateUtils.stringToDate2(endDate);
        // Type 311 selects the branch path; any other type takes the head-office path.
        String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgidStr, endDate);
        Map<String, String> values = new HashMap<>(0);
        if ("311".equals(declaretype)) {
            values = calStaticDataFzjg(orgidStr, startDate, endDate);
        } else {
            values = calStaticDataZjg(orgidStr, start, end, currentMap);
        }
        //组装数据
        List borderCardVoList = new ArrayList(4);
        // Type 311 gets ynssde, fpbl and fpsdse cards; every other type gets bqybtse, ynssde,
        // bqjmse and fpbl, in that list order.
        if (!"311".equals(declaretype)) {
            BorderCardBVo borderCardBVo1 = new BorderCardBVo();
            borderCardBVo1.setTitle(ResManager.loadKDString("实际应纳所得税额", "QysdsnbDeclareReportCalculateServiceImpl_0", "taxc-tccit", new Object[0]));
            borderCardBVo1.setKey("bqybtse");
            borderCardBVo1.setNumber((String) values.get("bqybtse"));
            borderCardVoList.add(borderCardBVo1);
        }
        BorderCardBVo borderCardBVo2 = new BorderCardBVo();
        borderCardBVo2.setTitle(ResManager.loadKDString("本年累计实际已缴纳所得税额", "QysdsnbDeclareReportCalculateServiceImpl_1", "taxc-tccit", new Object[0]));
        borderCardBVo2.setKey("ynssde");
        borderCardBVo2.setNumber((String) values.get("ynssde"));
        borderCardVoList.add(borderCardBVo2);
        if (!"311".equals(declaretype)) {
            BorderCardBVo borderCardBVo3 = new BorderCardBVo();
            borderCardBVo3.setTitle(ResManager.loadKDString("本年应补（退）所得税额", "QysdsnbDeclareReportCalculateServiceImpl_2", "taxc-tccit", new Object[0]));
            borderCardBVo3.setKey("bqjmse");
            borderCardBVo3.setNumber(String.valueOf(values.get("bqjmse")));
            borderCardVoList.add(borderCardBVo3);
        }
        BorderCardBVo borderCardBVo4 = new BorderCardBVo();
        borderCardBVo4.setTitle(ResManager.loadKDString("企业所得税税负率", "QysdsnbDeclareReportCalculateServiceImpl_3", "taxc-tccit", new Object[0]));
        borderCardBVo4.setKey("fpbl");
        borderCardBVo4.setNumber((String) values.get("fpbl"));
        // On the head-office path fpbl is already a percent value with two decimals.
        borderCardBVo4.setUnit(BoaderCardUnitEnum.PERCENT);
        borderCardVoList.add(borderCardBVo4);
        if ("311".equals(declaretype)) {
            BorderCardBVo borderCardBVo5 = new BorderCardBVo();
            borderCardBVo5.setTitle(ResManager.loadKDString("分配所得税额", "QysdsnbDeclareReportCalculateServiceImpl_4", "taxc-tccit", new Object[0]));
            borderCardBVo5.setKey("fpsdse");
            borderCardBVo5.setNumber((String) values.get("fpsdse"));
            borderCardVoList.add(borderCardBVo5);
        }
        return borderCardVoList;
    }

    /**
     * Branch path: three display values are rounded to two decimals (rounding mode 4 is
     * BigDecimal.ROUND_HALF_UP), and the amount due is written to the declaration main record
     * found by sbbid.
     */
    private Map<String, String> calStaticDataFzjg(String orgid, String startDate, String endDate){
        Map<String, String> values = new HashMap<>(16);
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        String sbbid = SbbQueryService.getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_fzjg");
        DeclareCompanyTypeUtils.getDeclareCompanyType(orgid , startDate);
        values.put("ynssde",getYnssde(orgid, skssqq, skssqz).setScale(2,4).toString() );   //本年累计实际已缴纳所得税额
        values.put("fpbl",getFpbl(orgid, skssqq, skssqz).setScale(2,4).toString() );       //企业分配所得税的比例
        values.put("fpsdse",getFpsdse(orgid, skssqq, skssqz).setScale(2,4).toString() );   //分配所得税额
        BigDecimal ybtsdse = getYbtsdse(orgid, skssqq, skssqz);
        BigDecimal sjsdse = getSjsdse(orgid, skssqq, skssqz);
        // The actual amount wins unless it is exactly zero; for example, sjsdse 0 and ybtsdse
        // 120.50 store 120.50.
        BigDecimal bqybtse = sjsdse.compareTo(BigDecimal.ZERO) == 0 ? ybtsdse : sjsdse;
        SbbQueryService.updateTaxDeclareMainBySbbid(sbbid, bqybtse);
        return values;
    }

    /**
     * Head-office path: every value comes from A100000 of the current return, and bqjmse is also
     * written to the declaration main record for the org and period.
     */
    private Map<String, String> calStaticDataZjg(String orgid, Date skssqq, Date skssqz, Map<String, String> dataMap){
        Map<String, String> values = new HashMap<>(16);
        String endDate = DateUtils.format(skssqz);
        String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid , endDate);
        BigDecimal sjynsdse = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse");
        values.put("bqybtse", sjynsdse.setScale(2,4).toString() );          //实际应纳所得税额
        values.put("ynssde", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "bnljsjyyjsdse").setScale(2,4).toString() );    //本年累计实际已缴纳所得税额
        BigDecimal bqjmse = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "bnsjybtsdsenew");
        values.put("bqjmse", bqjmse.setScale(2,4).toString() );            //本年应补（退）所得税额
        BigDecimal yysr = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "yysr");
        // A zero revenue would make divide throw ArithmeticException, so the ratio is fixed at
        // 0.00.
        if(BigDecimal.ZERO.compareTo(yysr)==0){
            values.put("fpbl", "0.00");                                     //企业所得税税负率
        }else{
            // Example: sjynsdse 25000 and yysr 1000000 give 2500000 / 1000000 = 2.50, shown as
            // 2.50 percent.
            String concat = sjynsdse.multiply(BigDecimal.valueOf(100)).divide(yysr, 2, RoundingMode.HALF_UP).toString();
            values.put("fpbl", concat);                                     //企业所得税税负率
        }
        SbbQueryService.updateTaxDeclareMain(orgid, skssqq, skssqz, bqjmse);
        return values;
    }

    //查询年报主表A100000中指定字段的值
    private BigDecimal getBqybtse(String orgid, Date skssqq, Date skssqz, String declareCompanyType, String column){
        // The current return id is fetched before the type check; types other than 100, 210, 220
        // and 230 yield zero.
        String sbbid = SbbQueryService.getCurrentSbbid(orgid, skssqq , skssqz, 0);
        if(declareCompanyType.equals("100")||declareCompanyType.equals("220")||declareCompanyType.equals("230")||declareCompanyType.equals("210")){
            return SbbQueryService.getQysdsA100000(sbbid, column);
        }
        return BigDecimal.ZERO;
    }

    //查询分支机构报表中 已分配所得税额
    private BigDecimal getFpsdse(String orgid, Date skssqq, Date skssqz){
        // These lookups return zero when the query finds no record, so callers can call setScale
        // without null checks.
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid))
                .map(s -> s.getBigDecimal("fpse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    //查询分支机构报表中 分配比例
    private BigDecimal getFpbl(String orgid, Date skssqq, Date skssqz){
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid))
                .map(s -> s.getBigDecimal("fpbl"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    //查询总机构报表中 应纳所得税额
    private BigDecimal getYnssde(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZjgObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("ynsdse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    //查询主表中 分支机构本期分摊应补（退）所得税额
    private BigDecimal getYbtsdse(String orgId, Date skssqq, Date skssqz) {
        // getYbtsdse and getSjsdse each run queryZbObjects, so the main table is queried twice per
        // branch calculation.
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fzjgbqftybtsdse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    //查询主表中 实际应补（退）所得税额
    private BigDecimal getSjsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fsjybsdse"))
                .orElseGet(() -> BigDecimal.ZERO);
    }

}
