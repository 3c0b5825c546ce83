/*
 * Drives the annual corporate income tax declaration form, handling both head-office and branch
 * filers. Tax period changes are snapped to a whole-year range, and org changes reset the period
 * and reload data. When a refresh is requested and the current year has no draft, the user may
 * choose to pre-select form cells from last year's declared report. That choice is carried through
 * the page cache into confirmCallBack. checkOrgTaxConfig blocks data generation for unsupported
 * org setups. clientCallBackMethod fills summary fields from the rendered sheet, or from branch
 * ledgers when the filer is a branch.
 */
package kd.taxc.tccit.formplugin.declare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareCellServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

import org.apache.commons.collections.CollectionUtils;

public class NewTccitMainSbbPlugin extends AbstractDeclareReportPluginNew {
    /**
     * Page-cache flag that is "true" only while orgCheckResultHandle resets the period, so
     * propertyChanged does not re-snap the dates during that reset.
     */
    public static final String INIT_START_AND_END_DATE = "initStartAndEndDate";

    public void init() {
    }

    /**
     * Ignores the model, cache, org and params and always rebuilds the period range for the
     * current tax limit.
     */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String,Object> customParams) {
        initStartAndEndDate(true);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        super.loadData(startDate, endDate, false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the new value is that of the first
        // changed row.
        String name = e.getProperty().getName();
        ChangeData change = e.getChangeSet()[0];
        if (name.equals("skssqq") || name.equals("skssqz")) {
            String initStartAndEndDate = getPageCache().get(INIT_START_AND_END_DATE);
            // A manual edit of either date widens both dates to the "year" range that contains the
            // new date. For example, picking a date in mid-2023 sets skssqq and skssqz to the
            // bounds of 2023. This is skipped while the reset flag is set.
            if(!"true".equals(initStartAndEndDate)){
                Date newValue = (Date) change.getNewValue();
                if(newValue != null){
                    Map<String, Date> dateRange = DateRangeUtils.getDateRange(getTaxLimits()[0], newValue);
                    getModel().setValue("skssqq", dateRange.get("startdate"));
                    getModel().setValue("skssqz", dateRange.get("enddate"));
                }
            }
        }
        // Only start-date and org changes reach the parent handler, so an end-date change alone
        // never triggers the parent's reload logic.
        if (name.equals("skssqq") || name.equals("org")) {
            super.propertyChanged(e);
        }
    }

    /**
     * When checkResult is true the org field is put back to the previous org. Otherwise the new
     * org is cached, the period is rebuilt with the reset flag raised and then cleared, and data
     * is reloaded for the new dates.
     */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        if (checkResult) {
            this.getModel().setValue("org", oldorgid);
        } else {
            getPageCache().put("orgid", orgid);
            getPageCache().put("oldorgid",orgid);
            getPageCache().put(INIT_START_AND_END_DATE, "true");
            initStartAndEndDate(true);
            getPageCache().put(INIT_START_AND_END_DATE, "false");
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
        }
    }

    @Override
    protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate, String operationStatus) {
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(String.valueOf(customParams.get("declareRequestData")), DeclareRequestModel.class);
        if (requestModel != null && requestModel.getRefresh()) {
            Date startDateTime = DateUtils.stringToDate2(startDate);
            Date endDateTime = DateUtils.stringToDate2(endDate);
            //判断当前年度申报表暂存数据是否存在
            String lastYearStartDate = DateUtils.format(DateUtils.addYear(startDateTime, -1));
            String lastYearEndDate = DateUtils.format(DateUtils.addYear(endDateTime, -1));
            DynamicObject yearDraft = DraftService.getYearDgBill(Long.parseLong(orgid),startDateTime,endDateTime);

            // An existing draft for this org and period means its saved values win, so the form
            // opens normally with no pre-selection prompt.
            if (yearDraft != null) {
                super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
            } else {
                //查询上一年度企业所得税年度纳税申报表，并找到declarestatus为declared 且 申报开始日期= skssqq -1 且 申报结束日期 = skssqz -1 的业务数据，查询失败执行原有逻辑
                Map<String, Object> extendParams = new HashMap<>(16);
                extendParams.put("declarestatus", "declared");
                DynamicObject declareResult = YbnsrServiceHelper.queryYbnsrWithEx(orgid, "qysdsnb", lastYearStartDate,
                        lastYearEndDate, extendParams);
                //当查询不到数据时
                if (declareResult == null) {
                    super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
                    return;
                }
                //查询成功取上一年已申报年度总申报表单的id
                String reportId = String.valueOf(declareResult.get("id"));
                getPageCache().put("reportId", reportId);
                TreeUtils.putCache(getPageCache(), "formShowParam", customParams);
                getPageCache().put("operationStatus", operationStatus);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("select", this);
                String msg1 = ResManager.loadKDString("系统将根据上年申报事项对填报表单进行预勾选，确定继续吗 ？", "NewTccitMainSbbPlugin_0", "taxc-tccit", new Object[0]);
                this.getView().showConfirm(msg1, MessageBoxOptions.OKCancel, confirmCallBacks);
            }


        } else {
            super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
        }
    }

    /**
     * Keeps only the pre-select cell keys from the current cell data. A key absent from currentMap
     * maps to null, and a null map yields an empty map.
     */
    protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
        //当前所有的单元格数据
        if (currentMap == null) {
            return new HashMap<>(0);
        }
        List<String> cellKeyList = YearReportPreSelectService.cellKeyList;
        Map<String, String> updaMap = new HashMap<>(cellKeyList.size());
        cellKeyList.forEach(e -> updaMap.put(e, currentMap.get(e)));
        return updaMap;
    }

    public String getTaxType() {
        return "qysds";
    }

    /**
     * The single limit "year" is also what propertyChanged passes to the date-range helper.
     */
    protected String[] getTaxLimits() {
        return new String[]{"year"};
    }

    /**
     * Chooses the sheet template from the org and period end held in the page cache. The declare
     * type is cached as sds_declaretype for clientCallBackMethod. Type 311 gives the branch
     * template. Otherwise an income tax card with levytype hdzs gives the approved-levy template.
     * Anything else gives the standard annual template.
     */
    public String getTemplateType() {
        String orgid = getPageCache().get("orgid");
        String skssqz = getPageCache().get("skssqz");
        String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        // 申报单位类型存到缓存
        getPageCache().put("sds_declaretype", declaretype);
        // 311，返回分支机构模板
        if("311".equals(declaretype)){
            return "qysdsnb_fzjg";
        }

        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        if (qysdsCard != null) {
            String levytype = qysdsCard.getString("levytype");
            if ("hdzs".equals(levytype)) {
                return "qysds_hdzs_nb";
            }
        }
        return "qysdsnb";
    }


    /**
     * Runs after the sheet data arrives. It exits without changes if period or org is empty, then
     * shows the branch summary panel or the head-office panel and fills its figures.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        // 获取模板类型
        String templatetype = dataMap.get("tcvat_nsrxx#1#type");
        String declaretype = getPageCache().get("sds_declaretype");
        // showData is the rendered cell map held as JSON in the cache, keyed like
        // tccit_qysds_a100000#1#yysr.
        Map<String, String> showData = JsonUtils.strToMap(getPageCache().get("showData"));

        if (getModel().getValue("skssqq") == null || getModel().getValue("skssqz") == null || getModel().getValue("org") == null) {
            return;
        }

        // 申报单位类型为分支机构
        if("311".equals(declaretype)){

            this.getView().setVisible(true, "summary2");
            this.getView().setVisible(false, "summary1");
            // 计算并赋值静态数据
            calStaticDataFzjg();

            return;
        }

        this.getView().setVisible(false, "summary2");
        this.getView().setVisible(true, "summary1");

        // 计算总机构的静态数据
        calStaticDataZjg(templatetype, showData);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        String orgid = getPageCache().get("orgid");

        if (orgid == null || startdate == null || enddate == null) {
            return;
        }

        String declaretype = getPageCache().get("declaretype");
        // 根据申报类型设置orgtype
        if ("311".equals(declaretype)) {
            getPageCache().put("orgType", "branch");
        } else {
            getPageCache().put("orgType", "head");
        }
        // The pending report id is looked up before the parent handler runs. For recalc, the
        // per-cell declare history of that report is deleted, and only when an id was found.
        String sbbid = YbnsrService.queryYbnsrPre(orgid, "qysdsnb", startdate, enddate, 0);
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId) && StringUtils.isNotEmpty(sbbid)) {
            SbbQueryService.deleteDeclareHistoryByCell(sbbid);
        }
        if("select".equals(callBackId)){
            Map<String, Object> param = (Map<String, Object>) TreeUtils.getCache(getPageCache(), "formShowParam", Map.class);
            String operationStatus = getPageCache().get("operationStatus");
            // On Yes, cell values for the pre-select keys are read from last year's report. They
            // are merged into the request model's business map, overwriting same-named keys, and
            // the form opens with the re-serialized request. Any other answer opens the form with
            // the params unchanged.
            if ("Yes".equalsIgnoreCase(e.getResultValue())) {
                // 获取单元格对应Key
                Long reportId = Long.parseLong(getPageCache().get("reportId"));
                DeclareCellDataParamsDto paramsDto = new DeclareCellDataParamsDto();
                paramsDto.setSbbId(reportId);
                paramsDto.setCellKeys(YearReportPreSelectService.cellKeyList);
                TaxResult<Map> result = DeclareCellServiceHelper.getDeclareCellValueStr(paramsDto);
                Map<String, String> data = new HashMap<>((Map) result.getData());
                DeclareRequestModel requestModel = SerializationUtils.fromJsonString(String.valueOf(param.get("declareRequestData")), DeclareRequestModel.class);
                requestModel.getBusinessMap().putAll(data);
                param.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
                super.showDeclareForm(param,orgid,startdate,enddate,operationStatus);
                String msg = ResManager.loadKDString("填报表单预勾选完成。", "NewTccitMainSbbPlugin_1", "taxc-tccit", new Object[0]);
                this.getView().showSuccessNotification(msg);
            } else {
                super.showDeclareForm(param,orgid,startdate,enddate,operationStatus);
            }

        }



    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        super.beforeItemClick(evt);
        if ("save".equals(key)) {
            String orgid = getPageCache().get("orgid");
            if (null != orgid) {
                Boolean data = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData();
                if (!data) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NewTccitMainSbbPlugin_2", "taxc-tccit", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        if (orgid == null || skssqz == null) {
            return true;
        }

        // 如果是312（不就地年报的分支机构），不生成申报数据
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        if ("312".equals(declareCompanyType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需生成企业所得税年度申报数据。",
                    "NewTccitMainSbbPlugin_3", "taxc-tccit", new Object[0]));
            return false;
        }
        // 根据组织id查询数据
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
        // 查询纳税主体数据
        String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
        // 个体经营户企业所得税功能未向个体经营企业开放
        if (StringUtils.isNotEmpty(registertypeNumber) && registertypeNumber.startsWith("400")) {
            this.getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在“基础设置>税务组织管理>纳税主体信息”修改企业“登记注册类型”。",
                    "NewTccitMainSbbPlugin_4", "taxc-tccit", new Object[0]));
            return false;
        }
        // Zero declaration is refused only when the system parameter is on and the income tax
        // card's levy type is hdzs.
        if (taxMain != null) {
            // 核定征收且打开了零申报参数时，不生成申报数据
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
            if (zerodeclare && qysdsCard != null && "hdzs".equals(qysdsCard.getString("levytype"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织当前“征收方式”不支持核定零申报。",
                        "NewTccitMainSbbPlugin_5", "taxc-tccit", new Object[0]));
                return false;
            }
        }
        // 查询分支机构的存在
        DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds", "2");
        if (orgGroupList.size() > 0) {
            // 查询汇总方案中设置申报人为汇总组织，且该汇总组织为非纳税主体
            Optional<DynamicObject> first = orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
            boolean exists = first.isPresent() && QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", "=", Long.valueOf(first.get().getLong("orgrow.orgid"))), new QFilter("istaxpayer", "=", "0")});
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改“汇总方案”。",
                        "NewTccitMainSbbPlugin_6", "taxc-tccit", new Object[0]));
                return false;
            }

            // 查询分支机构列表中存在的禁用的三级税务组织，则不允许生成申报草稿
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id",
                    new QFilter[]{new QFilter("id", "in", orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())), new QFilter("status", "=", "0")});
            // 存在的三级组织
            List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                // Any disabled org outside level 3 blocks saving. The error then names every
                // disabled org found, level-3 ones included. If all disabled orgs are level 3,
                // only a tip is shown and the method still returns true.
                Optional<DynamicObject> exists1 = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists1.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "NewTccitMainSbbPlugin_7", "taxc-tccit", new Object[0]));
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "NewTccitMainSbbPlugin_8", "taxc-tccit", new Object[0]), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。",
                            "NewTccitMainSbbPlugin_10", "taxc-tccit", new Object[0]));
                    this.getView().showErrorNotification(builder.toString());
                    return false;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。",
                            "NewTccitMainSbbPlugin_12", "taxc-tccit", new Object[0]));
                }
            }
        }
        return true;
    }

    /**
     * 计算分支机构的表单中静态数据
     */
    protected void calStaticDataFzjg() {
        // Dates come from the cache as strings. The declare type is looked up with the start date
        // here, while checkOrgTaxConfig and getTemplateType use the end date.
        String orgid = getPageCache().get("orgid");
        String startDate = getPageCache().get("skssqq");
        String endDate = getPageCache().get("skssqz");
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        // 获取申报表id
        String sbbid = SbbQueryService.getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_fzjg");
        // 获取企业所得税申报类型
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, startDate);
        getPageCache().put("declareCompanyType", declareCompanyType);
        // For a branch that does not file locally, an error is shown, the summary and tab content
        // are hidden, and nothing is computed or saved.
        if (DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需生成企业所得税年度申报数据。", "NewTccitMainSbbPlugin_11", "taxc-tccit", new Object[0]));
            this.getView().setVisible(false, "summary1", "tabcontent");
            return;
        }
        // 获取年应纳税所得额
        BigDecimal ynssde = getYnssde(orgid, skssqq, skssqz);
        getModel().setValue("ynssde", ynssde);
        // 获取总分机构分摊比例
        BigDecimal fpbl = getFpbl(orgid, skssqq, skssqz);
        getModel().setValue("fpbl", fpbl);
        // 获取分摊的所得税额
        BigDecimal fpsdse = getFpsdse(orgid, skssqq, skssqz);
        getModel().setValue("fpsdse", fpsdse);
        // 本期税金应补退所得税额
        BigDecimal ybtsdse = getYbtsdse(orgid, skssqq, skssqz);
        BigDecimal sjsdse = getSjsdse(orgid, skssqq, skssqz);
        // 优先取实际应补税额，若为0则取应补税额
        BigDecimal bqybtse = sjsdse.compareTo(BigDecimal.ZERO) == 0 ? ybtsdse : sjsdse;
        SbbQueryService.updateTaxDeclareMainBySbbid(sbbid,bqybtse);
    }

    /**
     * 计算总机构的静态数据
     */
    protected void calStaticDataZjg(String templatetype, Map<String, String> showData) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        // 申请期止转为String
        String endDate = DateUtils.format(skssqz);
        // org is assumed non-null here because clientCallBackMethod returns before this call when
        // org is empty.
        String orgid = org.getString("id");
        String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
        getPageCache().put("declareCompanyType", declareCompanyType);
        // 获取本期应补税额
        BigDecimal sjynsdse = getAmountByShowData(showData, "tccit_qysds_a100000#1#sjynsdse");
        getModel().setValue("bqybtse", sjynsdse);
        // 获取年应纳税额
        BigDecimal bnljsjyyjsdse = getAmountByShowData(showData, "tccit_qysds_a100000#1#bnljsjyyjsdse");
        getModel().setValue("ynssde", bnljsjyyjsdse);
        //获取本期减免额
        BigDecimal bqjmse = getAmountByShowData(showData, "tccit_qysds_a100000#1#bnsjybtsdsenew");
        getModel().setValue("bqjmse", bqjmse);
        //计算分摊比例
        BigDecimal yysr = getAmountByShowData(showData, "tccit_qysds_a100000#1#yysr");
        String bfh = ResManager.loadKDString("%", "NewTccitMainSbbPlugin_13", "taxc-tccit", new Object[0]);
        if (BigDecimal.ZERO.compareTo(yysr) == 0) {
            getModel().setValue("fpbl", "0.00" + bfh);
        } else {
            String concat = sjynsdse.multiply(BigDecimal.valueOf(100)).divide(yysr, 2, RoundingMode.HALF_UP).toString().concat(bfh);
            getModel().setValue("fpbl", concat);
        }
        SbbQueryService.updateTaxDeclareMain(orgid, skssqq, skssqz, bqjmse);
    }

    /**
     * Removes thousands separators before parsing, so "1,234.50" becomes 1234.50. A missing key
     * counts as 0.
     */
    private BigDecimal getAmountByShowData(Map<String, String> showData, String key) {
        BigDecimal amount = BigDecimalUtil.toBigDecimal(showData.get(key) != null ? showData.get(key).replaceAll(",", "") : "0");
        return amount;
    }


    /**
     * Returns zero unless the declare type is 100, 210, 220 or 230. Otherwise it reads the given
     * A100000 column of the current report. The report id is fetched before the type check.
     */
    private BigDecimal getBqybtse(String orgid, Date skssqq, Date skssqz, String declareCompanyType, String column) {
        String sbbid = SbbQueryService.getCurrentSbbid(orgid, skssqq, skssqz, 0);
        if (!declareCompanyType.equals("100") && !declareCompanyType.equals("220") && !declareCompanyType.equals("230") && !declareCompanyType.equals("210") ) {
            return BigDecimal.ZERO;
        }
        return SbbQueryService.getQysdsA100000(sbbid, column);
    }

    /**
     * 获取分摊的所得税额
     */
    private BigDecimal getFpsdse(String orgid, Date skssqq,Date skssqz) {
        // Reads the shared tax (fpse) from the branch record for the period, or zero when no
        // record exists.
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid))
                .map(s -> s.getBigDecimal("fpse")).orElseGet(()->BigDecimal.ZERO);
    }

    /**
     * 获取总分机构分摊比例
     */
    private BigDecimal getFpbl(String orgid, Date skssqq,Date skssqz) {
        // Reads the branch's ratio (fpbl) from the branch record with its own query, or zero when
        // no record exists.
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid))
                .map(s -> s.getBigDecimal("fpbl")).orElseGet(()->BigDecimal.ZERO);

    }

    /**
     * 获取年应纳税所得额
     */
    private BigDecimal getYnssde(String orgId,Date skssqq,Date skssqz) {
        // Reads ynsdse from the head-office record, or zero when no record exists.
        return Optional.ofNullable(SbbQueryService.queryZjgObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("ynsdse")).orElseGet(()->BigDecimal.ZERO);
    }


    /**
     * 查询按实分摊的本期应补退所得税额
     */
    private BigDecimal getYbtsdse(String orgId, Date skssqq, Date skssqz) {
        // Reads the shared payable for this period, defaulting to zero. calStaticDataFzjg uses it
        // only when getSjsdse returns zero.
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fzjgbqftybtsdse")).orElseGet(()->BigDecimal.ZERO);
    }

    /**
     * Reads the actual payable (fsjybsdse) from the same kind of record, or zero when no record
     * exists.
     */
    private BigDecimal getSjsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId))
                .map(s -> s.getBigDecimal("fsjybsdse")).orElseGet(()->BigDecimal.ZERO);
    }

    /**
     * Joins the four parts with underscores. The width 1 in each specifier never pads non-empty
     * text, so for example 1001, 2023-01-01, 2023-12-31 and qysdsnb give
     * 1001_2023-01-01_2023-12-31_qysdsnb.
     */
    protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
        return String.format("%1s_%2s_%3s_%4s",orgId,skssqq,skssqz,templateType);
    }
}
