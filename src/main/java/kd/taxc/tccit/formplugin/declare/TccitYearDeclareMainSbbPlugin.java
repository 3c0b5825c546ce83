/*
 * Drives a declaration main form for annual income tax: new records get fixed default references,
 * period dates snap to a range from DateRangeUtils, and a change of start date or org reloads
 * report data through UnifiedDeclareReportEditHelper. After submit, unsubmit, audit or unaudit,
 * the matching tcvat_nsrxx record for org, period and template type is found and the operation
 * runs on it through DeclareUtils. A successful audit on a template type containing qysdsnb then
 * calls a sync service. The page cache is shared state: INIT_START_AND_END_DATE suppresses date
 * snapping, orgid/skssqq/skssqz feed the branch calculation, and declareCompanyType and billno are
 * written or cleared here. Both static-field calculators and the pre-open configuration check
 * write values or notifications straight to the view.
 */
package kd.taxc.tccit.formplugin.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

import org.apache.commons.collections.CollectionUtils;

public class TccitYearDeclareMainSbbPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UnifiedDeclareReportEditAdapter {

    /**
     * Page cache key; only when its value is the string "true" does propertyChanged leave the
     * period dates as loaded instead of snapping them to a range.
     */
    public static final String INIT_START_AND_END_DATE = "initStartAndEndDate";

    // 纳税组织选项
    protected static final String ORG_SEL="org";
    public static final String ID = "id";

    /**
     * Operate keys matched in afterDoOperation; each of the four is handed to submit unchanged as
     * the operation to run.
     */
    private static final String SUBMIT_KEY = "submit";
    /**
     * 撤销提交操作标识
     */
    private static final String UNSUBMIT_KEY = "unsubmit";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT_KEY = "unaudit";
    private static final String ORG = "org";

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // New records start with the taxation system, tax category and tax area group set by fixed
        // ids, so these references are filled before the user picks an org.
        this.getModel().setValue("taxationsys",1L);
        this.getModel().setValue("taxcategory",3L);
        this.getModel().setValue("taxareagroup",1447701736327336960L);
    }


    /**
     * With no org selected it shows an error and returns before calling super, so the base
     * after-operation handling is skipped for every key in that case.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //纳税组织必填
        if(this.getModel().getValue(ORG) == null ){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TccitYearDeclareMainSbbPlugin_0", "taxc-tccit", new Object[0]));
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        // Keys other than the four operate constants skip submit and reach only the super call.
        switch (key) {
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                submit(key);
                break;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }
    /**
     * Resolves the single declaration record for the current org and period and runs the given
     * operate key on it; a blank org or date leaves sbbid null, so the user gets the "not
     * generated or deleted" error instead of an empty submit.
     */
    public void submit(String key) {
        String sbbid = null;

        String orgId = DynamicObjectUtils.getDynamicObjectStringValue(this.getModel().getDataEntity(), "org");
        String startDate = DynamicObjectUtils.getDateStringValue(this.getModel().getDataEntity(), "skssqq");
        String endDate = DynamicObjectUtils.getDateStringValue(this.getModel().getDataEntity(), "skssqz");

        DynamicObject declare = queryNsrxx(orgId, startDate, endDate);
        if (declare != null) {
            sbbid = declare.getString("id");
        }
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            boolean flag = DeclareUtils.submit(this.getView(), pklist, key, "tcvat_nsrxx", false);
            // The follow-up sync runs only when the operation reports success, the key is audit
            // and the template type contains qysdsnb, e.g. a successful unaudit never syncs; it
            // receives the same one-id list.
            if (flag && AUDIT_KEY.equals(key) && getTemplateType().contains("qysdsnb")) {
                DispatchServiceHelper.invokeBizService("taxc", "tccit", "MbksTaxbookSyncService", "syncData", new Object[]{pklist});
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成。", "TccitYearDeclareMainSbbPlugin_1", "taxc-tccit", new Object[0]));
        }
    }
    /**
     * Returns null when any of the three strings is blank, so callers must handle null; otherwise
     * the lookup is scoped by the edit service's template type with no extra conditions (empty
     * map).
     */
    private DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        }
        return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
    }

    @Override
    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService() {
        // A service instance is fetched from the factory on every call, and getTemplateType goes
        // through this each time.
        return UnifiedDeclareReportEditFactory.getInstance(getView());
    }

    @Override
    public UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper() {
        // A new helper is built on every call, so nothing set on one helper carries over to the
        // next call.
        return new UnifiedDeclareReportEditHelper( getView() );
    }


    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData change = e.getChangeSet()[0];

        // 1、选择查询月份时，开始和结束时间也跟着改变
        if (name.equals("skssqq") || name.equals("skssqz")) {
            // 1.1、界面初始化时，会执行 propertyChange ，加载上次保存的日期数据，导致开始和结束日期错乱，过滤此添加
            String initStartAndEndDate = getPageCache().get(INIT_START_AND_END_DATE);
            if (!"true".equals(initStartAndEndDate)){
                Date newValue = (Date)change.getNewValue();
                if (newValue != null){
                    // 1.2、按年度期限计算开始和结束日期
                    Map<String, Date> dateRange = DateRangeUtils.getDateRange(getTaxLimits()[0], newValue);
                    getModel().setValue("skssqq",dateRange.get("startdate"));
                    getModel().setValue("skssqz",dateRange.get("enddate"));
                }
            }
        }

        // 2、查询月份或组织变更时，重新加载申报表的数据
        if (name.equals("skssqq") || name.equals("org")) {

            super.propertyChanged(e);

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject taxationSys = (DynamicObject) getModel().getValue("taxationsys");
            DynamicObject taxType = (DynamicObject) getModel().getValue("taxcategory");
            DynamicObject taxAreaGroup = (DynamicObject) getModel().getValue("taxareagroup");
            Date startDate = (Date) getModel().getValue("skssqq");
            Date endDate = (Date) getModel().getValue("skssqz");

            // 原始数据
            long orgId = org == null ? 0L : org.getLong("id");
            long taxationSysId = taxationSys == null ? 0L : taxationSys.getLong("id");
            long taxTypeId = taxType == null ? 0L : taxType.getLong("id");
            long taxAreaGroupId = taxAreaGroup == null ? 0L : taxAreaGroup.getLong("id");
            // 3、判断是否重新计算申报表
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tpo_declare_main_tsc", "id", new QFilter[] { setDefaultQfilter() });
            Boolean isNeedRefresh = dynamicObject == null ? true:false;

            // This return comes after the lookup, so with either date missing nothing is loaded
            // and the cached billno is left untouched.
            if (startDate == null || endDate == null) {
                return;
            }
            if (dynamicObject == null) {
                // The cached billno is dropped only when no stored record matches the current org,
                // period and template type.
                getPageCache().remove("billno");
            }
            getUnifiedDeclareReportEditHelper().loadData(orgId, startDate, endDate, true, isNeedRefresh);
        }
    }

    /**
     * Builds the declare main filter: org id (0 when org is not a DynamicObject), start and end
     * dates passed through DateUtils.format and stringToDate so only what that format keeps is
     * compared (a null date filters on null), the template type, and the helper's own query
     * params, all joined with AND.
     */
    protected QFilter setDefaultQfilter() {
        QFilter declareMainQueryParams = getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams();
        QFilter filter = new QFilter("org", "=",
                ( getModel().getValue("org") instanceof  DynamicObject) ? ((DynamicObject) getModel().getValue(
                        "org")).getLong("id") : 0).and("skssqq", "=",
                getModel().getValue("skssqq") == null ? null
                        : DateUtils.stringToDate(DateUtils.format((Date) getModel().getValue("skssqq")))).and("skssqz",
                "=",
                getModel().getValue("skssqz") == null ? null
                        : DateUtils.stringToDate(DateUtils.format((Date) getModel().getValue("skssqz"))))
                .and("templatetype", "=", getTemplateType()).and(declareMainQueryParams);
        return filter;
    }

    public String getTemplateType() {
        return getUnifiedDeclareReportEditService().getTemplateType();
    }

    /**
     * 年报的纳税期限
     */
    protected String[] getTaxLimits(){
        return new String[] {"year"};
    }

    /**
     * 计算分支机构主报静态字段
     */
    protected void calStaticDataFzjg() {
        // Org and period are read as strings from the page cache, not from the model, so they must
        // be cached before this runs.
        String orgid = getPageCache().get("orgid");
        String startDate = getPageCache().get("skssqq");
        String endDate = getPageCache().get("skssqz");
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        //获取纳税申报表ID
        String sbbid = SbbQueryService.getSbbidStr(skssqq, skssqz, orgid, "qysdsnb_fzjg");
        // The company type is cached under declareCompanyType before the early return, so it is
        // stored even when no filing is needed.
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, startDate);
        getPageCache().put("declareCompanyType", declareCompanyType);
        // When the branch needs no separate filing, it shows the error, hides summary1 and
        // tabcontent, and writes nothing.
        if (DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate)) {
            getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立填报申报表。", "TccitYearDeclareMainSbbPlugin_2", "taxc-tccit", new Object[0]));
            getView().setVisible(Boolean.FALSE, new String[] {"summary1", "tabcontent"});
            return;
        }

        getModel().setValue("ynssde", getYnssde(orgid, skssqq, skssqz));
        getModel().setValue("fpbl", getFpbl(orgid, skssqq, skssqz));
        getModel().setValue("fpsdse", getFpsdse(orgid, skssqq, skssqz));
        BigDecimal ybtsdse = getYbtsdse(orgid, skssqq, skssqz);
        BigDecimal sjsdse = getSjsdse(orgid, skssqq, skssqz);
        // 实际应预缴所得税额为0时取本期分摊应补退所得税额
        BigDecimal bqybtse = sjsdse.compareTo(BigDecimal.ZERO) == 0 ? ybtsdse : sjsdse;

        // The chosen amount is written to the declare main record found by the qysdsnb_fzjg sbbid.
        SbbQueryService.updateTaxDeclareMainBySbbid(sbbid, bqybtse);
    }

    /**
     * 计算总机构主报静态字段
     */
    protected void calStaticDataZjg(String templatetype, Map<String, String> dataMap) {
        // 纳税人信息
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");

        String endDate = DateUtils.format(skssqz);
        String orgid = org.getString("id");
        // Unlike the branch calculation, the company type here comes from
        // DeclareCompanyTypeService keyed by the period end date.
        String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
        getPageCache().put("declareCompanyType", declareCompanyType);
        // Each getBqybtse call looks up the current sbbid again and reads one A100000 column:
        // sjynsdse for this value and bqybtse, bnljsjyyjsdse for ynssde.
        BigDecimal sjynsdse = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse");

        // 本期应补退所得税额
        getModel().setValue("bqybtse", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse"));

        getModel().setValue("ynssde", getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "bnljsjyyjsdse"));
        // 本期减免所得税额
        BigDecimal bqjmse = BigDecimalUtil.toBigDecimal(dataMap.get("tccit_qysds_a100000#1#bnsjybtsdsenew"));
        getModel().setValue("bqjmse", bqjmse);

        // 分配比例 = 实际应纳所得税额 / 营业收入 * 100%
        BigDecimal yysr = getBqybtse(orgid, skssqq, skssqz, declareCompanyType, "yysr");
        // A zero income, including 0.00, gives "0.00%" and avoids division by zero. Example:
        // sjynsdse 25 and yysr 1000 give 25 × 100 / 1000 = 2.50, stored as "2.50%", with HALF_UP
        // rounding at two places.
        if(BigDecimal.ZERO.compareTo(yysr) == 0){
            getModel().setValue("fpbl", "0.00%");
        }else{
            String fpbl = sjynsdse.multiply(BigDecimal.valueOf(100)).divide(yysr, 2, BigDecimal.ROUND_HALF_UP).toString().concat("%");
            getModel().setValue("fpbl", fpbl);
        }

        // 更新申报主表的本期减免所得税额
        SbbQueryService.updateTaxDeclareMain(orgid, skssqq, skssqz, bqjmse);
    }

    /**
     * 按申报企业类型查询A100000表指定列的值，其他企业类型返回0
     */
    private BigDecimal getBqybtse(String orgid, Date skssqq, Date skssqz, String declareCompanyType, String column) {
        // The sbbid is looked up before the type check. Codes other than the four listed return
        // zero without reading A100000, and a null declareCompanyType throws at equals.
        String sbbid = SbbQueryService.getCurrentSbbid(orgid, skssqq, skssqz, 0);
        if (!declareCompanyType.equals("100") && !declareCompanyType.equals("220") && !declareCompanyType.equals("230") && !declareCompanyType.equals("210")) {
            return BigDecimal.ZERO;
        }
        return SbbQueryService.getQysdsA100000(sbbid, column);
    }


    /**
     * 分支机构分配税额
     */
    private BigDecimal getFpsdse(String orgid, Date skssqq, Date skssqz) {
        // A null query result maps to zero, and so does a present object whose fpse is null,
        // because Optional.map turns a null result into an empty Optional.
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid)).map(s -> s.getBigDecimal("fpse")).orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * 分支机构分配比例
     */
    private BigDecimal getFpbl(String orgid, Date skssqq, Date skssqz) {
        // Runs queryBranchObjects again instead of sharing the result with getFpsdse; null
        // handling is the same, giving zero.
        return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid)).map(s -> s.getBigDecimal("fpbl")).orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * 总机构应纳所得税额
     */
    private BigDecimal getYnssde(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZjgObjects(skssqq, skssqz, orgId)).map(s -> s.getBigDecimal("ynsdse")).orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * 分支机构本期分摊应补（退）所得税额
     */
    private BigDecimal getYbtsdse(String orgId, Date skssqq, Date skssqz) {
        // getYbtsdse and getSjsdse each query queryZbObjects separately and fall back to zero the
        // same way; their results decide bqybtse in calStaticDataFzjg.
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId)).map(s -> s.getBigDecimal("fzjgbqftybtsdse")).orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * 实际应预缴的所得税
     */
    private BigDecimal getSjsdse(String orgId, Date skssqq, Date skssqz) {
        return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId)).map(s -> s.getBigDecimal("fsjybsdse")).orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * 由组织、期间和模板类型组成唯一标识
     */
    protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
        // Joins the four values with underscores; the width of 1 adds no padding to non-empty
        // values, e.g. org 100, start s, end e, template t gives "100_s_e_t", and a null becomes
        // "null".
        return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
    }

    /**
     * Intentionally empty: F7 selection is not altered.
     */
    public void beforeF7Select(BeforeF7SelectEvent args) {
    }

    /*-
     * 检查打开年报申报表的条件
     */
    public boolean beforeOpenDeclarePage(String orgid, String skssqq, String skssqz) {
        return checkOrgTaxConfig(orgid, skssqq, skssqz);
    }


    /**
     * Checks run in order and the first failure shows an error and returns false; a null org or
     * end date returns true with no checks at all.
     */
    private boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        //纳税组织为空时，不做全量检查
        if (orgid == null || skssqz == null) {
            return true;
        }

        /**
         * 1 不就地申报的不允许进入
         */
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        // Organizations of company type "312" are rejected before the tax subject is read.
        if ("312".equals(declareCompanyType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需生成企业所得税年度申报数据。", "NewTccitMainSbbPlugin_3", "taxc-tccit", new Object[0]));
            return false;
        }
        /*
         * 2）登记注册类型为400类型的纳税组织不允许进入
         */
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
        // A missing tax subject gives an empty registration number, which passes the prefix check.
        String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
        if (StringUtils.isNotEmpty(registertypeNumber) && registertypeNumber.startsWith("400")) {
            getView().showErrorNotification(
                    ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在“基础设置>税务组织管理>纳税主体信息”修改企业“登记注册类型”。",
                            "NewTccitMainSbbPlugin_4", "taxc-tccit", new Object[0]));
            return false;
        }


        /*
         * 3）零申报参数开启时，征收方式为核定征收的纳税组织不支持核定零申报
         */
        if (taxMain != null) {
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
            if (zerodeclare && qysdsCard != null && "hdzs".equals(qysdsCard.getString("levytype"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织当前“征收方式”不支持核定零申报。", "NewTccitMainSbbPlugin_5", "taxc-tccit", new Object[0]));
                return false;
            }
        }

        /*
         * 4）汇总方案校验：汇总组织须为纳税主体，汇总方案下的税务组织不能被禁用
         */
        DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds", "2");
        if (orgGroupList.size() > 0) {
            // Only the first group row with declare "2" is checked; it fails when bastax_taxorg
            // holds that org with istaxpayer "0".
            Optional<DynamicObject> first = orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
            if (first.isPresent() && QueryServiceHelper.exists("bastax_taxorg",
                    new QFilter[]{new QFilter("id", "=", first.get().getLong("orgrow.orgid")), new QFilter("istaxpayer", "=", "0")})) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改“汇总方案”。", "NewTccitMainSbbPlugin_6", "taxc-tccit", new Object[0]));
                return false;
            }
            // Collects the group's organizations whose status is "0", with name and id for the
            // message.
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id",
                    new QFilter[]{new QFilter("id", "in", orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())),
                            new QFilter("status", "=", "0")});
            List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                // Fails if any status-"0" org is not a level-"3" row, and the message then lists
                // every status-"0" org, level-3 ones included. Example: A at level 2 and B at
                // level 3, both status "0", gives an error naming A and B.
                Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "NewTccitMainSbbPlugin_7", "taxc-tccit", new Object[0]));
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "NewTccitMainSbbPlugin_8", "taxc-tccit", new Object[0]), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。", "NewTccitMainSbbPlugin_10", "taxc-tccit", new Object[0]));
                    this.getView().showErrorNotification(builder.toString());
                    return false;
                }
                // Reached only when every status-"0" org is level 3: a tip is shown but the check
                // still passes.
                this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。", "NewTccitMainSbbPlugin_12", "taxc-tccit", new Object[0]));
            }
        }
        return true;
    }
}
