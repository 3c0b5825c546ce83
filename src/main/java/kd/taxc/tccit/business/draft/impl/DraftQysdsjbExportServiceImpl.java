/*
 * Builds an Excel export of a quarterly enterprise income tax draft and returns the URL string
 * that ExcelUtils.createExcelFile gives back. The id-based entry loads the draft header from one
 * of two entities and turns it into a DraftExportDto, adding the policy declare type and the
 * organisation's levy type, then hands it to the dto-based overload. That overload fills one flat
 * map of template cell keys to display strings. It picks the older or the 2025-style calculation
 * filler by end date and levy type, and for levy types other than hdzs it also adds the branch
 * split sheet. Each filler writes into the map it is given and returns that same map.
 */
package kd.taxc.tccit.business.draft.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExcelUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.DraftExportService;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.draft.SecSeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.dto.DraftExportDto;
import kd.taxc.tccit.common.enums.BusinessTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 企业所得税(季度)底稿数据导出excel的接口实现类
 *
 */
public class DraftQysdsjbExportServiceImpl implements DraftExportService {
    private static final Log LOGGER = LogFactory.getLog(DraftQysdsjbExportServiceImpl.class);
    /**
     * Months that are not quarter ends (3, 6, 9 and 12 are absent). The 2025 filler uses them to
     * spot a single-month period that falls inside a quarter.
     */
    private static final List<Integer> NOT_END_MONTHS = Lists.newArrayList(1, 2, 4, 5, 7, 8, 10, 11);
    private static final String TCTB_DRAFT_MAIN = "tctb_draft_main";
    /**
     * Both selectors alias their columns to the same names (orgid, orgname, skssqq, skssqz), so
     * buildDraftExportDto can read a row from either entity the same way.
     */
    private static final String TCTB_DRAFT_MAIN_SELETOR = "id,billno,org.id as orgid,org.name as orgname,startdate as skssqq,enddate as skssqz,draftpurpose";
    private static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";
    private static final String TPO_DECLARE_MAIN_TSD_SELETOR = "id,billno,org.id as orgid,org.name as orgname,skssqq,skssqz,draftpurpose";
    /**
     * These service instances are created once per exporter instance and shared by every export
     * call made through it.
     */
    private BranchCalcPageService branchCalcPageService=new BranchCalcPageService();
    private SecSeasonalCalcSummaryPageService secSeasonalCalcSummaryPageService=new SecSeasonalCalcSummaryPageService();
    private SeasonalCalcSummaryPageService seasonalCalcSummaryPageService=new SeasonalCalcSummaryPageService();

    /**
     * 根据数据信息获取匹配模板的Excel数据URL导出的地址
     *
     * @param type 类型
     * @param billId 底稿id
     */

    @Override
    public String getExcelDataURLForImpTemplateByType(String type, Long billId) {

        LOGGER.info("【getExcelDataURLForImpTemplateByType】 enter, type:{},billId:{}", type, billId);
        QFilter idFilter = new QFilter("id", "=", billId);
        // The declare entity is queried first, and the draft entity is tried only when it has no
        // row with this id, so an id present in both resolves to the declare record.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TPO_DECLARE_MAIN_TSD, TPO_DECLARE_MAIN_TSD_SELETOR,
                new QFilter[]{idFilter});
        if (null == dynamicObject) {
            dynamicObject = QueryServiceHelper.queryOne(TCTB_DRAFT_MAIN, TCTB_DRAFT_MAIN_SELETOR,
                    new QFilter[]{idFilter});
        }
        // An empty string, not null, signals that no file was produced, both here and when the
        // policy lookup fails.
        if (null == dynamicObject) {
            LOGGER.error("【getExcelDataURLForImpTemplateByType】未找到对应的底稿数据。type:{},billId:{}", type, billId);
            return "";
        }
        DraftExportDto draftExportDto = buildDraftExportDto(dynamicObject);
        if (null == draftExportDto) {
            return "";
        }
        return getExcelDataURLForImpTemplateByType(draftExportDto);
    }

    /**
     * Copies the header fields into a new dto, formatting the period dates as strings, then adds
     * the declare type from the seasonal policy and the levy type from the organisation group.
     * Returns null when no policy matches, which the caller turns into an empty result. orgid must
     * hold numeric text, because Long.valueOf throws NumberFormatException on null or non-numeric
     * input.
     */
    private DraftExportDto buildDraftExportDto(DynamicObject dynamicObject) {
        String orgId = dynamicObject.getString("orgid");
        Date startDate = dynamicObject.getDate("skssqq");
        Date endDate = dynamicObject.getDate("skssqz");
        String draftpurpose = dynamicObject.getString("draftpurpose");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        DraftExportDto draftExportDto = new DraftExportDto();
        draftExportDto.setOrgId(orgId);
        draftExportDto.setSkssqq(skssqq);
        draftExportDto.setSkssqz(skssqz);
        draftExportDto.setDraftpurpose(draftpurpose);
        // 查询组织名称即可
        draftExportDto.setOrgName(dynamicObject.getString("orgname"));
        // 底稿单据编号
        draftExportDto.setDraftnumber(dynamicObject.getString("billno"));
        DynamicObject seasonalPolicy = SeasonalPolicyService.getPolicy(Long.valueOf(orgId), startDate, endDate,
                draftpurpose);
        if (null == seasonalPolicy) {
            LOGGER.error("【getExcelDataURLForImpTemplateByType】未找到对应的获取政策确认信息数据。");
            return null;
        }
        draftExportDto.setDeclareType(seasonalPolicy.getString("declaretype"));
        // 组织的征收方式
        String levytype = OrgGroupService.getLevyType(Long.valueOf(orgId));
        draftExportDto.setLevyType(levytype);
        return draftExportDto;
    }

    /**
     *  获取季报模板excel的表格数据
     * @param draftExportDto 导出excel依赖的dtob
     * @return
     */
    public String getExcelDataURLForImpTemplateByType(DraftExportDto draftExportDto) {
        // Decides the layout, fills the map through the fillers, loads the template, names and
        // hides sheets, then builds the file name and creates the workbook.
        String draftnumber = draftExportDto.getDraftnumber();
        String orgName = draftExportDto.getOrgName();
        String skssqq = draftExportDto.getSkssqq();
        String skssqz = draftExportDto.getSkssqz();
        String levytype = draftExportDto.getLevyType();
        boolean isNewDraft = false;
        if (StringUtil.isNotBlank(skssqz)) {
            // The end date counts as new when the fixed cutoff is not after it. An end date equal
            // to the cutoff gives true, and one a day earlier gives false. A blank end date keeps
            // the older layout.
            isNewDraft = !DateUtils.stringToDate2("2025-09-30").after(DateUtils.stringToDate2(skssqz));
        }
        // Levy type overrides the date, so any levy type other than czzs forces the older layout
        // even for late periods.
        if (!"czzs".equals(levytype)) {
            // 只有czzs征收方式才使用2025新模板
            isNewDraft = false;
        }
        // Header keys are written before the fillers run, so every export carries them whichever
        // layout is chosen.
        Map<String, String> excelData = new HashMap<>(160);
        excelData.put("draftnumber", draftnumber);
        excelData.put("org", orgName);
        excelData.put("skssqq", skssqq);
        excelData.put("skssqz", skssqz);
        if (isNewDraft) {
            // 所属期止不早于2025-09-30时使用新的主表模板数据
            createTaxAmountCalcZLB2025ExcelData(draftExportDto, excelData);
        } else {
            createTaxAmountCalcZLBExcelData(draftExportDto, excelData);
        }
        // 获取模板内容
        DynamicObject templateObject = TemplateUtils.getTemplateObjectById("qysds_draft_calc",
                "1752074145069661184");
        // The content_tag text of the template fetched by its fixed id is the layout description
        // passed to the Excel builder.
        String jsonString = templateObject.getString("content_tag");
        Map<String, String> sheetNameMap = new HashMap<>();
        // The list starts with sheet2 hidden. createTaxAmountSplitZLBExcelData clears it only when
        // it fills branch rows, so sheet2 stays hidden for hdzs and for drafts that fail its
        // checks.
        List<String> hidedSheetList = new ArrayList<>(1);
        // 默认隐藏分支机构匹配sheet
        hidedSheetList.add("sheet2");
        // 根据组织的征收方式区分主表
        if ("hdzs".equals(draftExportDto.getLevyType())) {
            // sheet1名称
            String hdsheetName = ResManager.loadKDString("纳税总览表（核定征收预缴底稿）",
                    "TccitDeclarationPlugin_32", "taxc-tccit", new Object[0]);
            // For hdzs only sheet1 is renamed; no split data is added and sheet2 gets no title.
            sheetNameMap.put("sheet1", hdsheetName);
        } else {
            createTaxAmountSplitZLBExcelData(draftExportDto, excelData,hidedSheetList);
            //sheet1为税额计算总览表，sheet2为分支机构匹配的税额分摊总览表
            sheetNameMap.put("sheet1", ResManager.loadKDString("税额计算总览表",
                    "TccitDeclarationPlugin_33", "taxc-tccit", new Object[0]));
            sheetNameMap.put("sheet2", ResManager.loadKDString("税额分摊总览表",
                    "TccitDeclarationPlugin_34", "taxc-tccit", new Object[0]));
        }
        String name = ResManager.loadKDString("纳税总览表", "TccitDeclarationPlugin_35", "taxc-tccit", new Object[0]);
        // Example: bill B1, org A and period P1 to P2 give B1_A_P1～P2_ followed by the loaded
        // title.
        String fileName = draftnumber + "_" + orgName + "_" + skssqq + "～" + skssqz + "_" + name;
        // The two listed entries share their prefixes with the tccit_seasonal_calc_det_ and
        // tccit_seasonal_split_sjjt_ keys that the fillers write, each followed by #1.
        String urls = ExcelUtils.createExcelFile(excelData, jsonString, fileName,
                Arrays.asList("tccit_seasonal_calc_det#1","tccit_seasonal_split_sjjt#1"), sheetNameMap, hidedSheetList);
        return urls;
    }

    /**
     *  获取季报模板excel的表格数据
     * @param draftExportDto 导出excel依赖的dtob
     * @param excelData  导出的表格数据
     * @return
     */
    private  Map<String, String> createTaxAmountCalcZLBExcelData(DraftExportDto draftExportDto, Map<String, String> excelData) {
        // Fills the older layout: the business type keyword, average headcount and assets, the
        // small-enterprise flag, and one numbered row per calculation item returned by
        // queryCurrentPeriod.
        String orgId = draftExportDto.getOrgId();
        String skssqq = draftExportDto.getSkssqq();
        String skssqz = draftExportDto.getSkssqz();
        String draftpurpose = draftExportDto.getDraftpurpose();
        String businesstype= seasonalCalcSummaryPageService.getBusinesstype(orgId, skssqq, skssqz, draftpurpose);
        // The headcount average is rounded to a whole number half up, so 12.5 becomes 13 and 12.4
        // becomes 12. The asset average keeps its own scale.
        BigDecimal peopleavg = seasonalCalcSummaryPageService.initAvg(orgId, skssqq, skssqz, "people", draftExportDto).setScale(0,
                RoundingMode.HALF_UP);
        BigDecimal zcze = seasonalCalcSummaryPageService.initAvg(orgId, skssqq, skssqz, "assets", draftExportDto);
        String yes=ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit", new Object[0]);
        String not =ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit", new Object[0]);
        BusinessTypeEnum businessTypeEnum=BusinessTypeEnum.getBusinessTypeEnumByCode(businesstype);
        excelData.put("businesstype", businessTypeEnum.getKeyword());

        excelData.put("peopleavg", DataFormat.formatMicrometer(String.valueOf(peopleavg)));
        excelData.put("assetsavg", DataFormat.formatMicrometer(String.valueOf(zcze)));
        // This default fills the cell even when no item rows come back or the business type is 3,
        // since neither case reaches the later overwrite.
        excelData.put("matchsmall", not); // 是否匹配小型微利企业
        // 业务类型为3且征收方式为czzs时取type=2,否则取1
        String levytype = draftExportDto.getLevyType();
        // Example: levy type czzs with business type 3 gives type 2, while czzs with business type
        // 1, or any other levy type with 3, gives type 1.
        String type = "czzs".equals(levytype) && "3".equals(businesstype) ? "2" : "1";
        DynamicObject[] dynamicObjects = seasonalCalcSummaryPageService.queryCurrentPeriod(draftExportDto, type);
        List<String> showItemTypes = Arrays.stream(dynamicObjects).map(s -> s.getString("itemtype")).collect(Collectors.toList());
        int j = 1;
        DynamicObject firstObj = null;
        // Each item type, in result order, is looked up again in the same array, and the first row
        // with that type is written. If two rows share a type, that first row is written twice. j
        // counts only written rows, so keys run 1, 2, 3 with no gaps.
        for (String itemType : showItemTypes) {
            Optional<DynamicObject> optional = Arrays.stream(dynamicObjects).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                // 记录最后匹配到的对象
                firstObj = object;
                //excel数据
                String itemnoKey = "tccit_seasonal_calc_det_" + j + "_itemno";
                String nameKey = "tccit_seasonal_calc_det_" + j + "_name";
                String sumamountKey = "tccit_seasonal_calc_det_" + j + "_sumamount";
                excelData.put(itemnoKey, object.getString("itemno"));
                excelData.put(nameKey, object.getString("name"));
                // Amounts go through formatMicrometer for display, while item number and name are
                // copied as stored.
                excelData.put(sumamountKey, DataFormat.formatMicrometer(object.getString("sumamount")));
                j++;
            }
        }
        // firstObj holds the last row the loop wrote, so the issmall flag is read from that row.
        // With no rows the default label stays.
        boolean issmall = false; // 是否小微
        if (firstObj != null) {
            // 业务类型不为3时才取小微企业
            if (!"3".equals(businesstype)) {
                issmall = firstObj.getBoolean("issmall");
                if (issmall) {
                    excelData.put("matchsmall", yes); // 是否匹配小型微利企业
                } else {
                    excelData.put("matchsmall", not); // 是否匹配小型微利企业
                }

            }
        }
        return excelData;
    }


    /**
     * 按25底稿的样式填充数据
     * @param draftExportDto
     * @param excelData
     * @return
     */
    private  Map<String, String> createTaxAmountCalcZLB2025ExcelData(DraftExportDto draftExportDto, Map<String, String> excelData) {
        // Fills the 2025 layout with the same keys as the older filler. The business type comes
        // from the second-season service, while averages and item rows still come from
        // seasonalCalcSummaryPageService. A monthly filer's single month inside a quarter gets
        // zero averages and no small-enterprise lookup.
        String orgId = draftExportDto.getOrgId();
        String skssqq = draftExportDto.getSkssqq();
        String skssqz = draftExportDto.getSkssqz();
        String draftpurpose = draftExportDto.getDraftpurpose();
        String businesstype= secSeasonalCalcSummaryPageService.getBusinesstype(orgId, skssqq, skssqz, draftpurpose);
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgId);
        // Without a tax card, deadline stays empty and notEndMonth is false.
        String deadline="";
        if (qysdsCard != null) {
            deadline = qysdsCard.getString("deadline");
        }
        int startMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        int endMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz));
        // 按月申报且所属期为单个非季末月
        boolean notEndMonth = "aysb".equals(deadline) && startMonth == endMonth && NOT_END_MONTHS.contains(startMonth);

        // When notEndMonth is true the average queries are not run and both cells show zero.
        BigDecimal peopleavg = notEndMonth ? BigDecimal.ZERO : seasonalCalcSummaryPageService.initAvg(orgId, skssqq, skssqz, "people", draftExportDto).setScale(0,
                RoundingMode.HALF_UP);
        BigDecimal zcze = notEndMonth ? BigDecimal.ZERO : seasonalCalcSummaryPageService.initAvg(orgId, skssqq, skssqz, "assets", draftExportDto);
        String yes=ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit", new Object[0]);
        String not =ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit", new Object[0]);
        BusinessTypeEnum businessTypeEnum=BusinessTypeEnum.getBusinessTypeEnumByCode(businesstype);
        excelData.put("businesstype", businessTypeEnum.getKeyword());

        excelData.put("peopleavg", DataFormat.formatMicrometer(String.valueOf(peopleavg)));
        excelData.put("assetsavg", DataFormat.formatMicrometer(String.valueOf(zcze)));
        excelData.put("matchsmall", not); // 是否匹配小型微利企业
        // 业务类型为3且征收方式为czzs时取type=2,否则取1
        String levytype = draftExportDto.getLevyType();
        String type = "czzs".equals(levytype) && "3".equals(businesstype) ? "2" : "1";
        DynamicObject[] dynamicObjects = seasonalCalcSummaryPageService.queryCurrentPeriod(draftExportDto, type);
        List<String> showItemTypes = Arrays.stream(dynamicObjects).map(s -> s.getString("itemtype")).collect(Collectors.toList());
        int j = 1;
        DynamicObject firstObj = null;
        // Row filling works as in the older filler and writes the same tccit_seasonal_calc_det_
        // keys, so the template rows are shared between layouts.
        for (String itemType : showItemTypes) {
            Optional<DynamicObject> optional = Arrays.stream(dynamicObjects).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                // 记录最后匹配到的对象
                firstObj = object;
                //excel数据
                String itemnoKey = "tccit_seasonal_calc_det_" + j + "_itemno";
                String nameKey = "tccit_seasonal_calc_det_" + j + "_name";
                String sumamountKey = "tccit_seasonal_calc_det_" + j + "_sumamount";
                excelData.put(itemnoKey, object.getString("itemno"));
                excelData.put(nameKey, object.getString("name"));
                excelData.put(sumamountKey, DataFormat.formatMicrometer(object.getString("sumamount")));
                j++;
            }
        }
        boolean issmall = false; // 是否小微
        if (firstObj != null) {
            // 业务类型不为3且不是按月申报的非季末月才取小微企业
            if (!"3".equals(businesstype) &&
                    !notEndMonth) {
                // Here the flag comes from the smalltype field of the last written row, not
                // issmall as in the older filler.
                issmall = firstObj.getBoolean("smalltype");
                if (issmall) {
                    excelData.put("matchsmall", yes); // 是否匹配小型微利企业
                } else {
                    excelData.put("matchsmall", not); // 是否匹配小型微利企业
                }
            }
        }
        return excelData;
    }

    /**
     *  获取季报模板excel的分支机构匹配页签
     * @param customParams 导出excel依赖的dtob
     * @param excelData  导出的表格数据
     * @param hidenSheetList  隐藏的sheet列表
     * @return
     */
    private  Map<String, String> createTaxAmountSplitZLBExcelData(Map<String,Object> customParams,Map<String, String> excelData,List<String> hidenSheetList) {
        // Fills the branch split sheet, which is hidden by default. Two gates must pass:
        // checkBeforeCalcSplit on the parameters, then draft purpose sjjt with business type 2. If
        // either fails, the map and hidden list are returned unchanged and sheet2 stays hidden.
        // Parameters are read by the map keys draftpurpose, orgid, skssqq and skssqz.
        if(!branchCalcPageService.checkBeforeCalcSplit(customParams)){//不满足显示条件的就不显示
           return excelData;
        }
        String draftpurpose = (String)customParams.get("draftpurpose");
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        boolean isSjjt = "sjjt".equals(draftpurpose);
        // A fresh service instance is used here rather than the field, with the same period and
        // purpose inputs as the calculation fillers.
        String businesstype= new SeasonalCalcSummaryPageService().getBusinesstype(orgid, skssqq, skssqz, draftpurpose);
        //只有底稿用途为sjjt且业务类型为2才展示该页签
        if (!isSjjt || !"2".equals(businesstype)) {
            return excelData;
        }
        //符合条件时展示分支机构匹配sheet
        hidenSheetList.clear();
        //加载分支机构匹配分支机构数据
        DynamicObject[] splitCollection = branchCalcPageService.loadSeasonalSplitSjjtCollection(customParams);
        int i = 1;
        //注销
        String logout = ResManager.loadKDString("注销", "TccitDeclarationPlugin_41", "taxc-tccit", new Object[0]);
        String zhengchang = ResManager.loadKDString("正常", "TccitDeclarationPlugin_42", "taxc-tccit", new Object[0]);
        // Rows are numbered from 1 in collection order, and seq repeats that number. An empty
        // collection still shows the sheet, with no rows.
        for (DynamicObject dynamicObject : splitCollection) {
            String pre="tccit_seasonal_split_sjjt_";
            // All keys for one branch share the tccit_seasonal_split_sjjt_ prefix plus the row
            // number, matching the row group passed to createExcelFile.
            excelData.put(pre+i+"_seq", i + "");
            // 统一社会信用代码
            excelData.put(pre+i+"_unifiedsocialcode", dynamicObject.getString("unifiedsocialcode"));
            // 分支机构名称
            excelData.put(pre+i+"_branchorgid", dynamicObject.getDynamicObject("branchorgid").getString("name"));
            // 机构状态
            excelData.put(pre+i+"_orgstatus", "1".equals(dynamicObject.getString("orgstatus")) ? zhengchang : logout);
            // 分支机构分摊比例
            excelData.put(pre+i+"_branchspiltratio", dynamicObject.getBigDecimal("branchspiltratio").compareTo(BigDecimal.ZERO) == 0
                    ? DataFormat.formatMicrometer(dynamicObject.getString("branchspiltratio"))
                    : dynamicObject.getString("branchspiltratio"));
            // 汇总企业所得税应纳所得税税额
            excelData.put(pre+i+"_sjybtsdse", DataFormat.formatMicrometer(dynamicObject.getString("sjybtsdse")));
            // 机构本期累计应纳所得税额
            excelData.put(pre+i+"_branchljyjtsdse", DataFormat.formatMicrometer(dynamicObject.getString("branchljyjtsdse")));
            // 机构本期累计预缴所得税额
            excelData.put(pre+i+"_branchybtse", DataFormat.formatMicrometer(dynamicObject.getString("branchybtse")));
            // 减免税比例
            excelData.put(pre+i+"_branchreductionratio", DataFormat.formatMicrometer(dynamicObject.getString("branchreductionratio")));
            // 本期累计减免税额
            excelData.put(pre+i+"_branchreductiontax", DataFormat.formatMicrometer(dynamicObject.getString("branchreductiontax")));
            // 上期已预缴所得税额
            excelData.put(pre+i+"_branchsjyjtsdse", DataFormat.formatMicrometer(dynamicObject.getString("branchsjyjtsdse")));
            // i advances once per branch row, so keys stay contiguous whatever the collection
            // holds.
            i++;
        }
        return excelData;
    }
}
