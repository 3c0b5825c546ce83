/*
 * Drives the main page for the annual corporate income tax working papers (template
 * "draft_qysdsnb"): it picks the panel and inner step page by declare type, validates the
 * organisation and its summary scheme before steps, shows the policy confirmation bill inside the
 * page, and resets or recalculates the draft through the YearCalcTask background job. State is
 * shared through the page cache, mainly "orgid", "focuspage", "declarepageid", "policyPageStatus",
 * "closed" and "isSaved". Close, cancel and forward first pass through isDataChanged; if it
 * reports changes, the action is cancelled and a confirmation is shown, and confirmCallBack
 * finishes the action when the user answers Yes.
 */
package kd.taxc.tccit.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.draft.AbstractDraftReportPlugin;
import kd.taxc.tccit.business.calc.YearCalcTask;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.engine.BranchTaxpayEngine;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 编制底稿主界面
 */
public class DraftMainPlugin extends AbstractDraftReportPlugin {
    /**
     * Page-cache key set to "true" by save and confirmed forward/cancel, and to "false" by
     * reGetData and reset; isDataChanged reads the same key by its literal text "isSaved", so
     * renaming the value means changing both places.
     */
    public static final String IS_SAVED = "isSaved";
    private static Log logger = LogFactory.getLog(DraftMainPlugin.class);
    /**
     * Returned by getTemplateType; reset maps it to a TemplateEnum and the operation log, and
     * lookups pass it along with the org and period.
     */
    protected static final String TEMPLATE_TYPE = "draft_qysdsnb";
    public final static String DECLARETYPE = "declaretype";
    /**
     * Custom-parameter key under which createCustomParams stores the list of tax organisation ids
     * for step "2".
     */
    public final static String ORG_LIST = "orglist";
    /**
     * Key of the container control that hosts the policy confirmation bill; it is also enabled or
     * disabled together with the toolbar buttons in loadData.
     */
    public final static String CONTENT = "tabcontent";
    /**
     * Static, so shared by every page instance; filled once when the class loads, in the block
     * below.
     */
    private static final List<IEngine> engineListyj = new ArrayList<>();

    static {
        engineListyj.add(new BranchTaxpayEngine());
    }

    /**
     * 步骤页面与底稿分类的对应
     */
    private static final Map<String, String> STEP_CATEGORY = new HashMap<String, String>() {
        // Needed because the double-brace initialiser creates an anonymous subclass of the
        // serializable HashMap.
        private static final long serialVersionUID = 1L;
        {
            this.put("2", "qrlr");
            this.put("3", "sdstz");
            this.put("4", "sejs");
        }
    };

    /**
     * Registers the yearly income tax step map with the base class, which uses it to resolve step
     * pages.
     */
    public DraftMainPlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTccitYear());
    }

    @Override
    public String getTemplateType() {
        return TEMPLATE_TYPE;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The base handler runs first; if unsaved changes exist the close is cancelled and a
        // confirmation with callback id "close" is shown. On Yes, confirmCallBack sets "closed" to
        // "1" and closes again, and isDataChanged then lets that second close through.
        super.beforeClosed(e);
        if (isDataChanged()) {
            e.setCancel(true);
            ReConfirmTips("close");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Only these three toolbar keys are guarded against losing changes; the key doubles as the
        // confirmation callback id.
        ArrayList<String> keys = Lists.newArrayList("close", "cancel", "forward");
        if (keys.contains(key)) {
            if (isDataChanged()) {
                evt.setCancel(true);
                ReConfirmTips(key);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Edit and cancel on step "1" are handled entirely by showPolicyPage, and the base
        // handling is skipped; any other key, or any other step, falls through to the base class.
        boolean policyPage = showPolicyPage(itemKey);
        if (policyPage) {
            return;
        }
        super.itemClick(evt);
    }

    /**
     * Chooses the panel and inner page from the declare type. A confirmed record for the org and
     * period takes precedence; otherwise the type is computed from the cached org and end date.
     */
    protected void loadData(Date startDate, Date endDate) {
        String orgId = getPageCache().get("orgid");
        DynamicObject object = queryDynamicObject("1", TEMPLATE_TYPE, orgId, DateUtils.format(startDate), DateUtils.format(endDate));
        String declaretype= object!=null?object.getString("declaretype"):this.getDeclaretype();
        String focuspage = this.getPageCache().get("focuspage");
        // "311" shows the branch panel fzflexap and opens inner page "6"; "312" blocks the page;
        // any other type shows the summary panel hzflexap and opens inner page "1".
        if ("311".equals(declaretype)) {
            // 分支企业总机构
            this.getView().setVisible(Boolean.TRUE, new String[] { "fzflexap" });
            this.getView().setEnable(Boolean.TRUE, new String[]{ "fzflexap" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "hzflexap" });
            this.getView().setEnable(Boolean.TRUE, new String[]{ "recalc", "refetch", CONTENT});
            this.showInnerTbPage("6", getPageCache().get("orgid"),"");
        } else {
            if ("312".equals(declaretype)) {
                // 不就地年报所得税的分支机构
                if (null == focuspage) {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "fzflexap" });
                }
                this.getView().showErrorNotification(ResManager.loadKDString( "当前组织为不就地年报所得税的分支机构，无需生成企业所得税年度申报数据。", "TccitMainPlugin_0", "taxc-tccit", new Object[0] ));
                this.getView().setVisible(Boolean.FALSE, new String[] { "recalc", "refetch", "forward", "next", "createsbb" });
                this.getView().setEnable(Boolean.FALSE, new String[]{"hzflexap", CONTENT});
                // Returning here skips the edit/recalc visibility rule at the end, so only the
                // buttons hidden above apply.
                return;
            } else {
                // 企业|总机构((就地汇算缴纳清算)
                this.getView().setVisible(Boolean.FALSE, new String[] { "fzflexap" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "hzflexap" });
                this.getView().setEnable(Boolean.TRUE, new String[]{"hzflexap"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"recalc", "refetch"});
                this.showInnerTbPage("1", getPageCache().get("orgid"),"");
            }
        }
        // With a confirmed policy record present, recalc stays hidden; without one, edit is hidden
        // and recalc offered instead.
        if(object!=null){
            this.getView().setVisible(Boolean.FALSE, new String[]{"recalc"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"edit"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"recalc"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Snaps the period to the range DateRangeUtils returns for the first tax limit ("year");
        // editing either date overwrites both skssqq and skssqz before the base class sees the
        // change.
        String name = e.getProperty().getName();
        // 属期起 属期止
        if (name.equals("skssqq") || name.equals("skssqz")) {
            // Only the first change-set entry is read; clearing a date (null) leaves both fields
            // untouched.
            Date newValue = (Date)e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                Map<String, Date> dateRange = DateRangeUtils.getDateRange(getTaxLimits()[0], newValue);
                this.getModel().setValue("skssqq", dateRange.get("startdate"));
                this.getModel().setValue("skssqz", dateRange.get("enddate"));
            }
        }
        super.propertyChanged(e);
    }

    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        // Returns an empty map for every step except "2". For "2" it adds the category, a
        // parent-cache flag and the org list taken from the annual policy's tree rows (field
        // taxorg_id). With no policy or no rows the list falls back to the current org, e.g. orgId
        // "100" gives ["100"].
        Map<String,Object> customParams = new HashMap<>();
        if("2".equals(focuspage)){
            customParams.put("category",STEP_CATEGORY.get(focuspage));
            customParams.put("ParentCache","true");
            //获取年报处理方案
            Date startDate = DateUtils.stringToDate(startdate);
            Date endDate = DateUtils.stringToDate(enddate);
            List<String> orglist = new ArrayList<>();
            DynamicObject policy=YearPolicyService.getPolicy(Long.parseLong(orgId),startDate,endDate);
            if(policy!=null){
                DynamicObjectCollection treeentryentity=policy.getDynamicObjectCollection("treeentryentity");
                orglist = (List<String>)treeentryentity.stream().map(e->(e.getString("taxorg_id"))).collect(Collectors.toList());
            }
            if(CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
            customParams.put(ORG_LIST,orglist);
        }
        return customParams;
    }



    @Override
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focuspage) {
        // 所属期
        if (StringUtil.isBlank(startdate) || StringUtil.isBlank(enddate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“所属税期”起或止不能为空。", "TccitMainPlugin_13", "taxc-tccit", new Object[0]));
            return false;
        }
        if("2".equals(focuspage)){
            //检查组织
            DynamicObject org1 = (DynamicObject)this.getModel().getValue("org");
            if (org1 != null) {
                // The helper wraps its answer in a result object; getData() yields whether the org
                // is valid tax main data.
                boolean taxcMainOrg=TaxcMainDataServiceHelper.isTaxcMainByOrgId(org1.getLong("id")).getData();
                if(!taxcMainOrg){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitMainPlugin_1", "taxc-tccit", new Object[0] ));
                    return false;
                }
            }
            // Reads from the policy bill page whose id showPolicyPage stored under
            // "declarepageid", so that child page must still be open when step "2" is checked.
            IFormView view = this.getView().getView(this.getPageCache().get("declarepageid"));
            DynamicObject registertype= (DynamicObject)view.getModel().getValue("registertype");
            // Registration types whose long number starts with "400" are rejected, as the message
            // states for individual businesses.
            if(registertype!=null&&registertype.getString("longnumber").startsWith("400")){
                this.getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在“基础设置>税务组织管理>纳税主体信息”修改企业“登记注册类型”。", "TccitMainPlugin_2", "taxc-tccit", new Object[0] ));
                return false;
            }
            // Same precedence as loadData: the declare type of a confirmed record first, otherwise
            // the computed type.
            DynamicObject policy = this.queryDynamicObject("1", TEMPLATE_TYPE, orgId, startdate, enddate);
            String declaretype= policy!=null?policy.getString("declaretype"):this.getDeclaretype();
            if(!"311".equals(declaretype)){
                DynamicObjectCollection treeentryentity = view.getModel().getEntryEntity("treeentryentity");
                // The first scheme row with declaration "2" names the summary org; if that org is
                // marked istaxpayer "0", the step is blocked.
                Optional<DynamicObject> first = treeentryentity.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
                if(first.isPresent()){
                    DynamicObject row = first.get();
                    Object tcorgid=row.get("taxorg.id");
                    boolean exists=QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", QCP.equals, tcorgid),new QFilter("istaxpayer", QCP.equals, "0")});
                    if(exists){
                        this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败，请修改“汇总方案”。", "TccitMainPlugin_3", "taxc-tccit", new Object[0]));
                        return false;
                    }
                }
                // Collects the scheme's tax orgs whose status is "0"; the error text treats these
                // as disabled.
                DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id", new QFilter[]{
                        new QFilter("id", "in", treeentryentity.stream().map(s -> s.get("taxorg.id")).collect(Collectors.toList())),
                        new QFilter("status", QCP.equals, "0")});
                // Rows whose kdqjyqylx is "312" are tolerated when disabled. Example: rows A, B, C
                // with A and C disabled and only C marked "312" gives an error, because A is
                // outside the list, and the message names both A and C. If only C is disabled, the
                // check passes.
                List<Long> thirdOrgs = (List) treeentryentity.stream().filter(e -> "312".equals(e.getString("kdqjyqylx"))).map(s -> s.getLong("taxorg.id")).collect(Collectors.toList());

                if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                    Optional<DynamicObject> exists = bastaxTaxorgList.stream()
                            .filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                    if(exists.isPresent()) {
                        StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "TccitMainPlugin_4",
                                "taxc-tccit", new Object[0]));
                        for (DynamicObject object : bastaxTaxorgList) {
                            builder.append(String.format(ResManager.loadKDString("【%s】", "TccitMainPlugin_5",
                                    "taxc-tccit", new Object[0]), object.getString("name")));
                        }
                        builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行"
                                + "修改，再同步更新“分支机构税款分摊因素台账”。", "TccitMainPlugin_7", "taxc-tccit",
                                new Object[0]));
                        this.getView().showErrorNotification(builder.toString());
                        return false;
                    }
                }
            }

            // A failed branch share check blocks the step; a success that still carries a message
            // only shows it as a tip and continues.
            DataResultVo dataResultVo = BranchTaxbookBusinessService.checkBrankShareByFtbs(declaretype, orgId, startdate, enddate);
            if(!dataResultVo.getSuccess()){
                this.getView().showErrorNotification(dataResultVo.getMessage());
                return false;
            }else if (StringUtil.isNotBlank(dataResultVo.getMessage())){
                this.getView().showTipNotification(dataResultVo.getMessage());
            }
        }
        return true;
    }

    /**
     * 根据组织期间获取单据id,先查分支机构政策,再查政策确认单
     */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        QFilter[] filters = new QFilter[]{orgFilter,skssqqzFilter};
        DynamicObject object = Optional.ofNullable(QueryServiceHelper.queryOne("tccit_branch_confpolicy", "id,declaretype", filters)).orElseGet(()->
           QueryServiceHelper.queryOne("tccit_policy_confirm", "id,declaretype", filters));
        return object;
    }

    // 删除分支机构政策、政策确认单，清空年报底稿并删除底稿报表
    @Override
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate){
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        //删除分支机构 和 政策表中的记录
        DeleteServiceHelper.delete("tccit_branch_confpolicy", new QFilter[]{orgFilter,skssqqzFilter});
        DeleteServiceHelper.delete("tccit_policy_confirm", new QFilter[]{orgFilter,skssqqzFilter});
        //年报底稿
        QFilter typeFilter=new QFilter("templatetype",QCP.equals,templateType);
        DynamicObject dgobject = QueryServiceHelper.queryOne("tccit_year_dg_bill", "id", new QFilter[]{new QFilter("org", QCP.equals, Long.parseLong(orgId)),skssqqzFilter,typeFilter});
        // queryOne only projects the id, so the full bill is loaded before its flags and entries
        // are changed and saved.
        if(dgobject!=null){
            DynamicObject object=BusinessDataServiceHelper.loadSingle(dgobject.get("id"),"tccit_year_dg_bill");
            object.set("ismodified",0);
            object.set("fetchstatus","0");
            DynamicObjectCollection entryentity=object.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        //删除底稿报表
        long orgid = Long.parseLong(orgId != null && !"".equals(orgId) ? orgId : "0");
        TemplateUtils.deleteReport(orgid, "qysdsnb_dg", DateUtils.stringToDate(startdate),
                DateUtils.stringToDate(enddate), null);
    }

    @Override
    protected String[] getTaxLimits() {
        // Single period type; propertyChanged uses element 0 to compute the date range.
        return new String[]{"year"};
    }

    @Override
    protected void setButtonVisible(String focuspage) {
        // After the base visibility rules, edit is shown again on step "1" when the cached bill
        // status is "A".
        super.setButtonVisible(focuspage);
        String billstatus = getPageCache().get("cache_billstatus");
        if("A".equals(billstatus)&&"1".equals(focuspage)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"edit"});
        }
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return null;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Mirrors itemClick, so edit and cancel operations on step "1" go to showPolicyPage rather
        // than the base handler.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        boolean policyPage = showPolicyPage(itemKey);
        if (policyPage) {
            return;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 编辑，取消 和 政策页面的分段显示
     */
    private boolean  showPolicyPage(String operationKey) {
        String focusPage = this.getPageCache().get("focuspage");
        if (!Arrays.asList("edit", "cancel").contains(operationKey) || !("1".equals(focusPage))) {
            return false;
        }
        //check日期
        if (!isValidDates((Date)this.getModel().getValue("skssqq"),(Date)this.getModel().getValue("skssqz"))) {
            return false;
        }
        BillShowParameter billParam = new BillShowParameter();
        billParam.setFormId("tccit_policy_confirm");
        // 当前组织
        String orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org")).map(o -> o.getString("id")).orElseGet(() -> "0");
        String startdate = Optional.ofNullable((Date)this.getModel().getValue("skssqq")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
        String enddate = Optional.ofNullable((Date)this.getModel().getValue("skssqz")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
        // The existence check accepts a record from either policy table, but the bill id opened
        // comes only from tccit_policy_confirm; with no such row the bill opens without a primary
        // key.
        DynamicObject object = this.queryDynamicObject(focusPage, getTemplateType(), orgId, startdate, enddate);
        DynamicObject confirm = object == null ? null : QueryServiceHelper.queryOne("tccit_policy_confirm", "id", new QFilter[]{
                new QFilter("orgid", QCP.equals, Long.parseLong(orgId)),
                new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startdate)).and(new QFilter("enddate", QCP.equals, DateUtils.stringToDate(enddate)))});
        if (confirm != null) {
            billParam.setPkId(confirm.get("id"));
        }
        // Cancelling when no policy record exists has nothing to return to, so the whole page
        // closes.
        if (object == null && "cancel".equals(operationKey)) {
            this.getView().close();
            return true;
        }
        billParam.getOpenStyle().setShowType(ShowType.InContainer);
        billParam.getOpenStyle().setTargetKey(CONTENT);
        OperationStatus status = "edit".equals(operationKey) ? OperationStatus.EDIT : OperationStatus.VIEW;
        billParam.setStatus(status);
        // The page id is taken before showForm and cached, so isDataChanged, checkBeforeNextStep
        // and taskEndCallBack can find this child view. The cached status name "EDIT" makes
        // isDataChanged report changes.
        String pageid = billParam.getPageId();
        this.getPageCache().put("declarepageid", pageid);
        this.getPageCache().put("policyPageStatus", status.name());
        this.getView().showForm(billParam);
        // While editing, edit is hidden and cancel, recalc and refetch are shown; in view status
        // it is the reverse.
        this.getView().setVisible(!"edit".equals(operationKey), new String[]{"edit"});
        this.getView().setVisible("edit".equals(operationKey) , new String[]{"cancel","recalc","refetch"});
        return true;
    }

    @Override
    protected String getJobName() {
        // Name of the background recalculation job; the task class below is what the base class
        // schedules.
        return ResManager.loadKDString("年报重新计算任务", "TccitMainPlugin_8", "taxc-tccit", new Object[0] );
    }

    @Override
    protected String getTaskClassName() {
        return YearCalcTask.class.getName();
    }

    @Override
    public void taskEndCallBack(TaskInfo taskInfo) {
        // The task data is a JSON map with calcType, orgid, skssqq, skssqz and focuspage. The
        // annual draft bill is first marked fetchstatus "2". A refetch then refreshes the policy
        // child page; any other calc type reloads step "2".
        String data = taskInfo.getData();
        Map<String, String> customs = SerializationUtils.fromJsonString(data, Map.class);
        String calcType = customs.get("calcType");
        String orgId = customs.get("orgid");
        String startdate = customs.get("skssqq");
        String enddate = customs.get("skssqz");
        String focuspage = customs.get("focuspage");
        // 更新抓取状态
        DynamicObject yearDgBill = DraftService.getYearDgBill(Long.parseLong(orgId), DateUtils.stringToDate2(startdate),
                DateUtils.stringToDate2(enddate));
        if (yearDgBill != null) {
            yearDgBill.set("fetchstatus", "2");
            SaveServiceHelper.save(new DynamicObject[]{yearDgBill});
        }
        if ("refetch".equals(calcType)) {
            // 刷新政策调整单据
            try {
                String pageid = this.getPageCache().get("declarepageid");
                IFormView childView = this.getView().getView(pageid);
                childView.invokeOperation("refresh");
                this.getView().sendFormAction(childView);
            } catch (Exception e) {
                this.showInnerTbPage(focuspage, customs.get("orgid"),calcType);
                logger.error("发生异常", e);
            }
        } else {
            this.showInnerTbPage("2", customs.get("orgid"),calcType);
        }

    }
    @Override
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        String orgId = draftPluginDto.getOrgId(), startdate=draftPluginDto.getStartDate(), enddate=draftPluginDto.getEndDate(),
                status=draftPluginDto.getStatus(), focusPage=draftPluginDto.getFocusPage(), policyComfirmData = draftPluginDto.getPolicyConfirmData();
        // focusPage must be numeric or parseInt throws; only step 2 acts, marking the transition
        // asynchronous ("1") and showing the inner page with the policy confirmation data.
        if(Integer.parseInt(focusPage)== 2){
            //退出标志设为异步
            draftPluginDto.setAsyn("1");
            super.showInnerPage(orgId,startdate, enddate,false, policyComfirmData);
        }

    }

    /**
     * Builds an engine model for the org and period, carrying the org list and declare type read
     * from the custom parameters under the keys "orglist" and "declaretype".
     */
    private EngineModel createEngineModel(Map<String, Object> customParams, String orgid, String startdate, String enddate) {

        EngineModel engineModel = new EngineModel(orgid,startdate,enddate);
        String declaretype = (String)customParams.get("declaretype");
        engineModel.addCustom(ORG_LIST,customParams.get("orglist"));
        engineModel.addCustom(DECLARETYPE, declaretype);
        return engineModel;
    }

    @Override
    protected String getNumberPrefix() {
        // Needs both org and end date in the model, since org.getString is called directly; the
        // prefix is "CIT-" followed by the draft type DeclareCompanyTypeUtils returns for that
        // org, end date and "year".
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Date skssqz = (Date)this.getModel().getValue("skssqz");
        String billType = DeclareCompanyTypeUtils.getDgType(org.getString("id"), DateUtils.format(skssqz),"year");
        return "CIT-" +billType;
    }

    @Override
    protected String getMsg() {
        // Confirmation text for the reset action; the callback id "recalc" is handled in
        // confirmCallBack.
        return ResManager.loadKDString("重置底稿将导致原有底稿数据被清空且重新计算，是否要执行此操作？", "TccitMainPlugin_12", "taxc-tccit", new Object[0] );
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Dispatch is by callback id and only on a Yes answer; every other id or answer, including
        // No, goes to the base handler.
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 重新计算
            String orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org")).map(o -> o.getString("id")).orElseGet(() -> null);
            String startdate = Optional.ofNullable((Date)this.getModel().getValue("skssqq")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
            String enddate = Optional.ofNullable((Date)this.getModel().getValue("skssqz")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TccitMainPlugin_11", "taxc-tccit", new Object[0]));
                return;
            }
            String templateType = getTemplateType();
            TemplateEnum enumByDraftType = TemplateEnum.getEnumByDraftType(templateType);
            EngineHandlerFactory.createHandler(enumByDraftType.getDeclareType());

            // 根据组织 期间 构建引擎参数
            EngineModel engineModel = new EngineModel(orgId,startdate, enddate);
            // 是否删除手工调整项，页面调整项
            engineModel.getCustom().put("remove_adjust_by_hand", Boolean.TRUE);

             // Unlike loadData, the declare type here is always recomputed from the org and end
             // date, ignoring any confirmed policy record.
             String declaretype= DeclareCompanyTypeUtils.getDeclareCompanyType(orgId, enddate);

             if ("311".equals(declaretype)) {
                // 分支企业总机构
                this.getView().setVisible(Boolean.TRUE, new String[] { "fzflexap" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "hzflexap" });
                // For "311", this period's seasonal calculation detail rows are deleted before
                // inner page "6" is shown.
                deletefzdata(orgId,startdate, enddate);
                this.showInnerTbPage("6", orgId, callBackId);
            } else {
                // 企业|总机构((就地汇算缴纳清算)
                this.getView().setVisible(Boolean.FALSE, new String[] { "fzflexap" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "hzflexap" });
                this.showInnerTbPage("1", orgId, callBackId);
            }
            //记录重算标志，重算后标记为未保存
            this.getView().getPageCache().put("recalc", "1");
            getPageCache().put("operateType", "recalc");
            this.getView().getPageCache().put(IS_SAVED, "false");

            String billNo = "";
            // The bill number comes from the serialized declare request in the page cache and
            // stays empty when none is cached; it feeds the operation log entry.
            String declareRequestStr = getPageCache().get("declareRequest");
            if(StringUtils.isNotBlank(declareRequestStr)){
                DeclareRequestModel declareRequest = SerializationUtils.fromJsonString(declareRequestStr, DeclareRequestModel.class);
                billNo = declareRequest.getBillNo();
            }
            String operateDescription = String.format(
                    ResManager.loadKDString("编码为“%s”的底稿重置成功。", "DraftMainPlugin_2", "taxc-tccit",
                            new Object[0]),
                    billNo);
            OperatorDialogUtils.operateDialog(templateType, getEntity(templateType),
                    ResManager.loadKDString("重置底稿", "DraftMainPlugin_3", "taxc-tccit", new Object[0]),
                    operateDescription, billNo);

        } else if ("ReComfirm".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // Confirmed ReComfirm prompts move to the next step.
            lastOrNextStep("forward");
        } else if (Arrays.asList("cancel","forward","close").contains(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // Set before acting so that the next isDataChanged call returns false once and lets
            // the close or step change through the guard.
            this.getPageCache().put("closed", "1");
            String orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org")).map(o -> o.getString("id")).orElseGet(() -> null);
            String startdate = Optional.ofNullable((Date)this.getModel().getValue("skssqq")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
            String enddate = Optional.ofNullable((Date)this.getModel().getValue("skssqz")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
            String templateType = getTemplateType();
            // Forward and cancel only stay on the page when a draft exists for the org and period;
            // otherwise, and always for "close", the view is closed.
            DynamicObject mianObj = this.queryDraft(templateType, orgId,startdate,enddate);
            if ("forward".equalsIgnoreCase(callBackId) && mianObj!=null) {
                lastOrNextStep("forward");
                // Forward stays on the page, so the one-shot "closed" flag is reset by hand;
                // clearing policyPageStatus and setting isSaved to "true" stops the old edit state
                // from counting as a change.
                this.getPageCache().put("closed", "0");
                // 保存后不需显示取消界面
                if (StringUtil.isNotBlank(this.getPageCache().get("policyPageStatus"))) {
                    this.getPageCache().put("policyPageStatus", "");
                }
                this.getPageCache().put(IS_SAVED,"true");
            } else if ("cancel".equalsIgnoreCase(callBackId) && mianObj!=null) {
                // Same clean-up as forward, after the base cancel handling runs.
                doCancel("cancel");
                this.getPageCache().put("closed", "0");
                if (StringUtil.isNotBlank(this.getPageCache().get("policyPageStatus"))) {
                    this.getPageCache().put("policyPageStatus", "");
                }
                this.getPageCache().put(IS_SAVED,"true");
            } else {
                this.getView().close();
            }
        } else {
            super.confirmCallBack(e);
        }
    }
    @Override
    public void save(){
        // Runs the base save first, then marks the page saved so isDataChanged no longer treats it
        // as changed.
        super.save();
        this.getView().getPageCache().put(IS_SAVED, "true");
    }
    //重算底稿 不保存
    @Override
    protected void reGetData() {
        // Recalculated data is not persisted, so the page is marked unsaved.
        super.reGetData();
        this.getView().getPageCache().put(IS_SAVED, "false");
    }

    /**
     * Deletes tccit_seasonal_calc_det rows matching the org and the exact start and end dates,
     * using fields org, skssqq and skssqz.
     */
    private void deletefzdata(String orgId, String startdate, String enddate) {
        //删除本期累计数据
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, endDate);
        DeleteServiceHelper.delete("tccit_seasonal_calc_det", new QFilter[]{orgFilter, startFilter, endFilter});
    }


    /**
     * Computes the declare type from the org and end date held in the page cache, not from the
     * form model.
     */
    private String getDeclaretype( ) {
        String orgId =  this.getPageCache().get("orgid");
        String enddate = this.getPageCache().get("skssqz");
        String declaretype=DeclareCompanyTypeUtils.getDeclareCompanyType(orgId, enddate);
        return declaretype;
    }
    @Override
    public String getAttachmentFieldName() {
        // Control keys for the attachment field and the panel that holds it.
        return "attachmentpanelap";
    }

    @Override
    public String getAttachmentPanelName() {
        return "flexpanelapat";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 判断编辑时的数据变化
     */
    private boolean isDataChanged() {
        String closed = getPageCache().get("closed");
        if ("1".equals(closed)) {
            getPageCache().put("closed", "0");
            return false;
        }
        // 政策单据处于编辑状态
        if ("EDIT".equalsIgnoreCase(this.getPageCache().get("policyPageStatus"))) {
            return true;
        }
        // 是否有数据变化
        IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
        IPageCache pageCache = this.getView().getPageCache();
        String focuspage = pageCache.get("focuspage");

        // Edited cells are tracked in the child page's "updata_cellid" cache map; a missing child
        // page, a missing map or an empty map all count as no edits.
        boolean isUpdataCell =
                Optional.ofNullable(childPage).map(s -> s.getPageCache()).map(s -> (Map<String, Map<String, Object>>)TreeUtils.getCache(s, "updata_cellid", Map.class)).filter(a -> a != null && a.size() > 0).isPresent();
        boolean isNotSaved = "false".equals(pageCache.get("isSaved"));
        return "2".equals(focuspage) && (isUpdataCell || isNotSaved);
    }

    @Override
    public boolean beforeShowInnerTbPage(String focuspage, String orgid, String skssqq, String skssqz) {
        return checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    private boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // Without an org or an end date there is nothing to check, so the page is allowed.
        if(orgid == null || skssqz == null){
            return true;
        }
        // 组织是否非居民企业
        DynamicObject qysdsCardObj = OrgGroupService.getQysdsCard(orgid);
        // Non-resident organisations ("fjmqy") are refused, and the step and recalc buttons are
        // also hidden.
        if (qysdsCardObj != null && "fjmqy".equals(qysdsCardObj.getString("residenttype"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿。", "DraftMainPlugin_4", "taxc-tccit", new Object[0] ));
            this.getView().setVisible(Boolean.FALSE, new String[]{"forward", "next", "recalc","refetch"});
            return false;
        }
        // 组织是否分支机构
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
        // The "312" declare type is refused with the same message loadData shows.
        if ("312".equals(declareCompanyType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需生成企业所得税年度申报数据。", "NewTccitMainSbbPlugin_3", "taxc-tccit", new Object[0] ));
            return false;
        }
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
        // With no tax main data, the registration number is empty and the "400" prefix check is
        // skipped.
        String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
        if (StringUtils.isNotEmpty(registertypeNumber) && registertypeNumber.startsWith("400")) {
            this.getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在“基础设置>税务组织管理>纳税主体信息”修改企业“登记注册类型”。", "NewTccitMainSbbPlugin_4", "taxc-tccit", new Object[0] ));
            return false;
        }
        if (taxMain != null) {
            // Zero declaration is rejected only when the organisation's levy type is "hdzs", and
            // only when tax main data exists.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            // 查询企业所得税卡片的征收方式
            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
            if (zerodeclare && qysdsCard != null && "hdzs".equals(qysdsCard.getString("levytype"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织当前“征收方式”不支持核定零申报。", "NewTccitMainSbbPlugin_5", "taxc-tccit", new Object[0] ));
                return false;
            }
        }
        // Scheme rows of the organisation's "qysds" group for the end date; an empty group skips
        // all summary scheme checks.
        DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds","2");
        if (orgGroupList.size() > 0) {
            // As in checkBeforeNextStep, a declaring row ("2") whose org is marked istaxpayer "0"
            // blocks the page.
            Optional<DynamicObject> first = orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
            if (first.isPresent()) {
                boolean exists = QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{
                        new QFilter("id", QCP.equals, first.get().getLong("orgrow.orgid")),
                        new QFilter("istaxpayer", QCP.equals, "0")});
                if (exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改“汇总方案”。", "NewTccitMainSbbPlugin_6", "taxc-tccit", new Object[0]));
                    return false;
                }
            }
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id", new QFilter[]{
                    new QFilter("id", "in", orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())),
                    new QFilter("status", QCP.equals, "0")});
            // Level "3" rows may be disabled. Example: if X (level 2) and Y (level 3) are both
            // disabled, an error names X and Y; if only Y is disabled, the else branch below shows
            // a tip and the page continues.
            List<Long> thirdOrgs = (List) orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)){
                Optional<DynamicObject> exists = bastaxTaxorgList.stream()
                        .filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if(exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "NewTccitMainSbbPlugin_7",
                            "taxc-tccit", new Object[0]));
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "NewTccitMainSbbPlugin_8",
                                "taxc-tccit", new Object[0]), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行"
                            + "修改，再同步更新“分支机构税款分摊因素台账”。", "NewTccitMainSbbPlugin_10", "taxc-tccit",
                            new Object[0]));
                    this.getView().showErrorNotification(builder.toString());
                    return false;
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。", "NewTccitMainSbbPlugin_12", "taxc-tccit",
                            new Object[0]));
                }
            }
        }
        // Last check: an organisation that is a branch for the end date needs no draft, so the
        // page is refused.
        boolean isFzjg = OrgGroupService.isFzjg(Long.valueOf(orgid), DateUtils.stringToDate2(skssqz));
        if (isFzjg) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[0]));
            return false;
        }
        return true;
    }
}
