/*
 * Drives the seasonal corporate income tax working-paper page for template draft_qysdsjb, whose
 * behaviour splits on the custom parameter draftpurpose (nssb by default, or sjjt). Page creation
 * and edits of org, skssqq and skssqz run a chain of checks (branch org, non-resident card,
 * provision share plan for sjjt, DraftMainService.hasIntersection) that show or hide toolbar
 * buttons. Stepping forward goes through checkBeforeNextStep, which caches orglist, then
 * runEngineBeforeNextStep, which dispatches SeasonalCalcTask asynchronously; taskEndCallBack
 * reopens page 2. The page cache carries orgid, period, declaretype, levytype, orglist and bill
 * status between handlers. Provision bills are created, opened and deleted here, and the summary
 * can be exported to Excel.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.provision.impl.QysdsjbCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExcelUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeMiddService;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.calc.SeasonalCalcTask;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * The plugin registers itself as the F7 listener of the accountorg field in registerListener, so
 * beforeF7Select below narrows the choices offered in that field.
 */
public class TccitDeclarationPlugin extends AbstractDraftPlugin implements IDraftTypeObserver, BeforeF7SelectListener{

    /**
     * Keys shared by the page cache, the child-page custom parameters and the engine parameters;
     * createCustomParams copies the cached values of these keys unchanged into what the child page
     * receives.
     */
    public static final String SHOW_NONTAX = "shownontax";
    public static final String SHOW_TREDUCED = "showtreduced";
    public static final String SHOW_INCRED = "showincred";
    public static final String SHOW_TECH_INCRED = "showtechincred";
    public static final String DECLARETYPE = "declaretype";


    /**
     * Cache key for a JSON array of tax-org id strings, written by checkBeforeNextStep and by the
     * refetch confirmation, and parsed back into Long values before an engine run.
     */
    public static final String ORG_LIST = "orglist";

    /**
     * Cached from OrgGroupService.getLevyType when org changes; hdzs and czzs are the values
     * tested in this class, and createCustomParams substitutes czzs when the cached value is
     * blank.
     */
    public static final String LEVY_TYPE = "levytype";

    /**
     * Toolbar and operation keys; afterDoOperation switches on these to refresh button states,
     * open the provision bill list or delete the provision bill.
     */
    public static final String UNSUBMIT_KEY = "unsubmit";
    public static final String AUDIT_KEY = "audit";
    public static final String UNAUDIT_KEY = "unaudit";
    public static final String CHECKJTD_KEY = "checkjtd";
    public static final String DELETEJTD_KEY = "deletejtd";
    public static final String VIEWFLOWCHART_KEY = "viewflowchart";

    /**
     * Key of the export button; setBtnStatus and setButtonVisible show it only on page 3 in most
     * bill states.
     */
    public static final String EXPORTSHEET = "exportsheet";

    /**
     * Per-plugin helper instances: declareHelperService supplies the default account org,
     * branchCalcPageService decides whether branch split logic applies and loads split rows.
     */
    private DeclareHelperService declareHelperService = new DeclareHelperService();
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    /**
     * After the base registration, hooks this plugin onto the accountorg basedata field so its F7
     * list is filtered by beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountorgBase = (BasedataEdit) this.getView().getControl("accountorg");
        accountorgBase.addBeforeF7SelectListener(this);
    }


    /**
     * Lays out the page when it opens: provision and workflow buttons are hidden first, the base
     * class runs, and then the sjjt account org and provision plan checks and the branch and
     * non-resident checks decide whether next, recalc and refetch stay visible.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Hidden for every purpose and status at this point; later handlers such as setBtnStatus
        // decide whether to show them again from the saved bill.
        this.getView().setVisible(Boolean.FALSE, new String[]{"newjtd",UNSUBMIT_KEY,AUDIT_KEY,UNAUDIT_KEY,CHECKJTD_KEY,DELETEJTD_KEY,"fastsetting"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A caller that passes no draftpurpose gets the nssb behaviour throughout this method.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        super.afterCreateNewData(e);

        boolean isSjjt = "sjjt".equals(draftpurpose);
        // With no org selected the id is 0, and that 0 still flows into the isFzjg and
        // getQysdsCard checks further down.
        Long taxOrg = Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s->s.getLong("id")).orElse(0L);
        Date endDate = (Date)getModel().getValue("skssqz");
        // True only when the cached bill status is exactly A; a missing cache entry counts as
        // false, which keeps recalc hidden.
        boolean isNotSubmitOrAudit = "A".equals(this.getPageCache().get("cache_billstatus"));
        if (isSjjt) {
            // A missing mainPkId becomes 0; when tpo_declare_main_tsd returns no row for the id,
            // accountorg falls back to 0 as well.
            Long mainPkId = (Long)customParams.getOrDefault("mainPkId", 0L);
            Long accountorg = Optional.ofNullable(QueryServiceHelper.queryOne("tpo_declare_main_tsd", "accountorg",
                    new QFilter[]{new QFilter("id", "=",mainPkId)})).map(s->s.getLong("accountorg"))
                    .orElseGet(()->0L);
            //组织
            Long orgs;
            // When the page opens in EDIT status the account org stored on the main record is
            // kept; otherwise the default account org of the tax org is looked up.
            if (status.equals(OperationStatus.EDIT)) {
                orgs = accountorg;
            } else {
                orgs = declareHelperService.getDefaultAccountOrg(taxOrg);
            }
            getModel().setValue("accountorg", orgs);
            // The field is editable only when a non-zero org was found; with 0 the method returns
            // right after caching "0", skipping the plan, branch and non-resident checks.
            getView().setEnable(orgs.compareTo(0L) != 0, new String[]{"accountorg"});
            getPageCache().put("accountorg", String.valueOf(orgs));
            if (orgs == 0L) {
                return;
            }

            // The provision plan check runs only when the caller did not pass all three of orgid,
            // skssqq and skssqz; if the model period is still empty, the step buttons are hidden
            // and nothing else is done.
            if (customParams.get("orgid") == null || customParams.get("skssqq") == null || customParams.get("skssqz") == null) {
                if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().getDate("skssqz") == null) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"next",EXPORTSHEET,"recalc"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"forward"});
                    return;
                }
                // Share plans are queried for this single tax org, the QYSDS base tax and the
                // China tax system, over the period held in the model.
                DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                        Lists.newArrayList(taxOrg), DeclareTaxType.QYSDS.getBaseTaxId(),
                        AccrualConstant.TAXSYSTEM_CHINA,this.getModel().getDataEntity().getDate("skssqq"),this.getModel().getDataEntity().getDate("skssqz")).getData();

                // The plan that counts is the first row whose rule booktype is blank; no rows, no
                // such row, or its rule enable flag equal to "0" are all treated as a missing
                // plan.
                Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    //提示维护计提方案
                    this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础设置>税金计提设置”维护“计提方案”及其“共享计提方案”。",
                            "TccitDeclarationPlugin_0", "taxc-tccit"));
                    this.getView().setVisible(Boolean.FALSE, new String[]{"next",EXPORTSHEET,"recalc"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"forward"});
                    return;
                }
            }
        }
        // The account org field is shown only for sjjt drafts.
        this.getView().setVisible(isSjjt, new String[]{"accountorg"});
        // Branch status is tested against the period end date; for a branch org next and recalc
        // are hidden and the method stops with an error notice.
        boolean fzjg = OrgGroupService.isFzjg(taxOrg,endDate);
        getView().setVisible(!fzjg, new String[]{"next"});
        getView().setVisible(!fzjg && isNotSubmitOrAudit, new String[]{"recalc"});
        if (fzjg) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit"));
            return;
        }
        // An org with no card counts as resident; only residenttype fjmqy hides next, recalc and
        // refetch and ends the method.
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(taxOrg));
        getView().setVisible(!(qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))), new String[]{"next"});
        getView().setVisible(!(qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) && isNotSubmitOrAudit, new String[]{"recalc","refetch"});
        if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿。", "TccitDeclarationPlugin_2", "taxc-tccit"));
            return;
        }
        // no_need_load_data is written by doCustomInAfterCreateNewData; "true" means the period
        // overlaps another draft, so the step bar is reset over the full page count and next and
        // recalc are hidden.
        String noNeedLoadData = this.getView().getPageCache().get("no_need_load_data");
        if ("true".equals(noNeedLoadData)) {
            DraftStepsUtils.resetSteps(this.getDeclarePageMap().size(),"0","0",this.getView());
            this.getView().setVisible(Boolean.FALSE, new String[]{"next","recalc"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"next"});
            // Recalc reappears only for bills whose cached status is A.
            this.getView().setVisible(isNotSubmitOrAudit, new String[]{"recalc"});
        }
        // In the workflowview scene next is hidden regardless of the checks above; loadData opens
        // page 3 directly in that scene.
        if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"next"});
        }
        // Refetch ends hidden on creation even when the non-resident branch above made it visible.
        this.getView().setVisible(Boolean.FALSE, new String[]{"refetch"});
    }

    /**
     * Hook that receives org and period as strings and runs DraftMainService.hasIntersection for
     * the current draftpurpose; on failure it shows the message, stores no_need_load_data as
     * "true" and returns false, which afterCreateNewData reads after its super call to hide next
     * and recalc.
     */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DataResultVo dataResultVo = DraftMainService.hasIntersection(orgId, skssqq, skssqz, draftpurpose);
        if (!dataResultVo.getSuccess()) {
            this.getView().showErrorNotification(dataResultVo.getMessage());
            this.getView().getPageCache().put("no_need_load_data", "true");
            return false;
        } else {
            this.getView().getPageCache().put("no_need_load_data", "false");
            return true;
        }
    }

    /**
     * Re-runs the opening checks whenever org, skssqq or skssqz change, and writes a changed
     * accountorg straight onto the saved draft bill without a form save.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //判断是草稿 还是实际结转
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        boolean isSjjt = "sjjt".equals(draftpurpose);

        String name = e.getProperty().getName();
        if (name.equals("org") || name.equals("skssqq") || name.equals("skssqz")) {
            Long taxOrg = Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s->s.getLong("id")).orElse(0L);
            Date startDate = (Date)getModel().getValue("skssqq");
            Date endDate = (Date)getModel().getValue("skssqz");
            // The levy type is cached before the non-resident check, so later engine runs and the
            // export see the new org's value even when this handler returns early.
            if (name.equals("org")) {
                String levytype = OrgGroupService.getLevyType(taxOrg);
                getPageCache().put(LEVY_TYPE, levytype);
                DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(taxOrg));
                this.getView().setVisible(!(qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))), new String[]{"next","recalc","refetch"});
                if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿。", "TccitDeclarationPlugin_2", "taxc-tccit"));
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fastsetting","refresh"});
                    return;
                }
            }
            if (name.equals("skssqq") || name.equals("skssqz")) {
                // Only the first change row is read; the new date is widened to the range that
                // DateRangeUtils gives for the first tax limit, for instance the whole month or
                // season containing the picked day.
                Date newValue = (Date) e.getChangeSet()[0].getNewValue();
                String[] taxLimits = getTaxLimits();
                // getTaxLimits returns an empty array when the tax main record is not found or the
                // sjjt plan is missing, and then no widening happens.
                if (newValue != null && taxLimits != null && taxLimits.length > 0) {
                    Map<String, Date> dateRange = DateRangeUtils.getDateRange(taxLimits[0], newValue);
                    this.getModel().setValue("skssqq", dateRange.get("startdate"));
                    this.getModel().setValue("skssqz", dateRange.get("enddate"));
                }
            }

            // For sjjt the default account org is recomputed on every org or period change,
            // replacing whatever was chosen before.
            if (isSjjt) {
                //组织
                Long orgs = declareHelperService.getDefaultAccountOrg(taxOrg);
                Long defaultAccountOrg = orgs;
                this.getModel().setValue("accountorg", defaultAccountOrg);
                this.getView().setEnable(orgs > 0, "accountorg");
                this.getPageCache().put("accountorg", String.valueOf(defaultAccountOrg));
                // Unlike afterCreateNewData, a missing account org here only shows the notice and
                // the remaining checks still run.
                if (defaultAccountOrg == 0L) {
                    String msg = String.format(ResManager.loadKDString("计提底稿核算组织不能为空。", "TccitDeclarationPlugin_3", "taxc-tccit"),
                            Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s->s.getString("name")).orElse(""));
                    this.getView().showErrorNotification(msg);
                }

                // An incomplete period also hides tabcontent, fastsetting and refresh, which the
                // opening path leaves alone.
                if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().getDate("skssqz") == null) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"next",EXPORTSHEET,"recalc"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"forward","fastsetting","refresh","tabcontent"});
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"tabcontent"});
                DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                        Lists.newArrayList(taxOrg), DeclareTaxType.QYSDS.getBaseTaxId(),
                        AccrualConstant.TAXSYSTEM_CHINA,this.getModel().getDataEntity().getDate("skssqq"),this.getModel().getDataEntity().getDate("skssqz")).getData();

                // Same plan rule as on creation: the first rule with blank booktype must exist and
                // must not have enable "0".
                Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    //提示维护计提方案
                    this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础设置>税金计提设置”维护“计提方案”及其“共享计提方案”。",
                            "TccitDeclarationPlugin_0", "taxc-tccit"));
                    this.getView().setVisible(Boolean.FALSE, new String[]{"next",EXPORTSHEET,"recalc"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"forward","fastsetting","refresh","tabcontent"});
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"tabcontent"});
            }

            // Bill status is read again from the cache because it decides recalc together with the
            // branch result.
            boolean isNotSubmitOrAudit = "A".equals(this.getPageCache().get("cache_billstatus"));
            boolean fzjg = OrgGroupService.isFzjg(taxOrg,endDate);
            getView().setVisible(!fzjg, new String[]{"next"});
            getView().setVisible(!fzjg && isNotSubmitOrAudit, new String[]{"recalc"});
            if (fzjg) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit"));
                this.getView().setVisible(Boolean.FALSE, new String[]{"fastsetting","refresh"});
                return;
            }
            // The overlap check runs only when isValidDateNoMsg accepts the start and end dates; a
            // failing check hides next, recalc, fastsetting and refresh.
            if (isValidDateNoMsg(startDate, endDate)) {
                DataResultVo dataResultVo = DraftMainService.hasIntersection(String.valueOf(taxOrg), DateUtils.format(startDate),
                        DateUtils.format(endDate), draftpurpose);
                getView().setVisible(dataResultVo.getSuccess(), new String[]{"next"});
                getView().setVisible(dataResultVo.getSuccess() && isNotSubmitOrAudit, new String[]{"recalc"});
                if (!dataResultVo.getSuccess()) {
                    this.getView().showErrorNotification(dataResultVo.getMessage());
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fastsetting","refresh"});
                    return;
                }
            }
            getView().setVisible(Boolean.FALSE, new String[]{"refetch"});
        }

        // A cleared field gives id 0; the draft bill is found by draft number and org in the
        // entity chosen for this draftpurpose, and when no bill exists yet the change stays only
        // in the model.
        if (name.equals("accountorg")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            String draftnumber = (String) this.getModel().getValue("draftnumber");
            Long orgId = Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s->s.getLong("id")).orElseGet(()->0L);
            Long accountorgId = Optional.ofNullable(newValue).map(s->((DynamicObject)s).getLong("id")).orElseGet(()->0L);

            String draftBillName = getDraftBillName(draftpurpose);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(draftBillName, "accountorg",
                    new QFilter[]{new QFilter("billno", "=", draftnumber).and(new QFilter("org", "=", orgId))});
            if (dynamicObject != null) {
                //更新底稿的核算组织
                dynamicObject.set("accountorg", accountorgId);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }

    /**
     * Confirmation text shown before a reset, warning that the existing draft data will be cleared
     * and recalculated.
     */
    protected String getMsg() {
        return ResManager.loadKDString("重置底稿将导致原有底稿数据被清空且重新计算，是否要执行此操作？",
            "TccitDeclarationPlugin_40", "taxc-tccit");
    }

    /**
     * The step pages of this draft come from TaxStepsConstant.getTccitSeasonal(); their count is
     * what resetSteps receives in afterCreateNewData.
     */
    public TccitDeclarationPlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTccitSeasonal());
    }

    /**
     * Runs only when the focus page is "2"; it packs org, period, cached settings and the org list
     * into a parameter map, marks the DTO as asynchronous and dispatches, with SeasonalCalcTask
     * named by getTaskClassName as the task class.
     */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        if (!"2".equals(draftPluginDto.getFocusPage())) {
            return;
        }
        String orgId = draftPluginDto.getOrgId();
        String startdate = draftPluginDto.getStartDate();
        String enddate = draftPluginDto.getEndDate();
        String focusPage = draftPluginDto.getFocusPage();
        Map<String, Object> params = new HashMap<>(16);
        params.put("orgid", orgId);
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("focusPage", focusPage);
        // The refetch entry is always "recalc" here; the actual operation is passed separately as
        // operateType.
        params.put("refetch", "recalc");
        params.put("jobid", getJobId());
        String operateType = draftPluginDto.getOperateType();
        params.put("operateType", operateType);
        // orglist must already be cached, either by checkBeforeNextStep or by the refetch
        // confirmation; the string ids are turned into Longs, so ["101","102"] is sent as [101,
        // 102].
        List<String> orglist = (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get("orglist"), List.class);
        params.put("orglist", orglist.stream().map(Long::parseLong).collect(Collectors.toList()));
        params.put("declaretype", getPageCache().get("declaretype"));
        params.put("shownontax", getPageCache().get("shownontax"));
        params.put("showtreduced", getPageCache().get("showtreduced"));
        params.put("showincred", getPageCache().get("showincred"));
        params.put("draftpurpose", getPageCache().get("draftpurpose"));
        params.put(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        draftPluginDto.setAsyn("1");
        dispatch(params);
    }

    /**
     * Called when the dispatched task ends; the task data is a JSON map, and its orgid is used to
     * reopen inner page "2" for that org.
     */
    public void taskEndCallBack(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        Map<String, String> customs = (Map)SerializationUtils.fromJsonString(data, Map.class);
        String calcType = (String)customs.get("calcType");
        String focusPage = (String)customs.get("focusPage");
        String orgid = (String)customs.get("orgid");
        showInnerTbPage("2", orgid);
    }

    /**
     * Class name of the background calculation that dispatch runs for this draft.
     */
    protected String getTaskClassName() {
        return SeasonalCalcTask.class.getName();
    }

    /**
     * Editing the draft hides refetch.
     */
    protected void markEditStatus() {
        getView().setVisible(Boolean.FALSE, new String[]{"refetch"});
    }

    /**
     * Builds the engine input with the same custom entries as the dispatch parameters, plus the
     * seasonal policy record found for the org, the period and draftpurpose (nssb when absent).
     */
    private EngineModel createEngineModel(DraftPluginDto draftPluginDto) {
        EngineModel engineModel = new EngineModel(draftPluginDto.getOrgId(), draftPluginDto.getStartDate(), draftPluginDto.getEndDate());
        List<String> orglist = (List<String>)SerializationUtils.fromJsonString(this.getPageCache().get("orglist"), List.class);
        engineModel.addCustom("orglist", orglist.stream().map(Long::parseLong).collect(Collectors.toList()));
        engineModel.addCustom("declaretype", getPageCache().get("declaretype"));
        engineModel.addCustom("shownontax", getPageCache().get("shownontax"));
        engineModel.addCustom("showtreduced", getPageCache().get("showtreduced"));
        engineModel.addCustom("showincred", getPageCache().get("showincred"));
        engineModel.addCustom("draftpurpose", getPageCache().get("draftpurpose"));
        engineModel.addCustom(LEVY_TYPE, getPageCache().get(LEVY_TYPE));

        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(engineModel.getOrgId()),
                DateUtils.stringToDate2(engineModel.getStartDate()),DateUtils.stringToDate2(engineModel.getEndDate()),
                (String)engineModel.getCustom().getOrDefault("draftpurpose", "nssb"));
        engineModel.addCustom("policy", policy);
        return engineModel;
    }

    /**
     * Returns the period-length codes used to widen a picked date: an empty array if the tax main
     * record is not found, the limit derived from skssqq and skssqz when a draft already exists,
     * otherwise one chosen by draftpurpose.
     */
    protected String[] getTaxLimits() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // The cached orgid is used, with "0" when the cache has none, so Long.parseLong always
        // receives a number string.
        String orgId = (String) (this.getPageCache().get("orgid") != null ? this.getPageCache().get("orgid") : "0");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        if (!isEnableResult.isSuccess()) {
            this.getView().showErrorNotification(isEnableResult.getMessage());
            return new String[0];
        }

        // When a draft already exists the length comes from its custom-parameter dates, so an
        // existing draft keeps its original period length.
        DynamicObject object =  StatusUtils.queryOne("draft_qysdsjb", orgId, skssqq, skssqz, draftpurpose);
        if (object != null) {
            //已有底稿时按所属税期计算期限
            String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            return new String[]{taxLimit};
        }

        String[] taxlimit = {"month"};
        // nssb: DeadlineService.getDeadline true gives season, false gives month.
        if ("nssb".equals(draftpurpose)) {
            Boolean isAjflag = DeadlineService.getDeadline(orgId);
            taxlimit = isAjflag?new String[]{"season"}:new String[]{"month"};
        } else if ("sjjt".equals(draftpurpose)) {
            // When viewing an existing sjjt draft the limit passed by the caller is returned as
            // is.
            if ("true".equals(customParams.get("viewDraft"))) {
                return new String[]{(String)customParams.get("limit")};
            }
            DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Lists.newArrayList(Long.valueOf(orgId)), DeclareTaxType.QYSDS.getBaseTaxId(),
                    AccrualConstant.TAXSYSTEM_CHINA,this.getModel().getDataEntity().getDate("skssqq"),this.getModel().getDataEntity().getDate("skssqz")).getData();

            Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
            if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                return new String[0];
            }
            // sjjt: the cycle of the first rule with blank booktype decides the length; a missing
            // or disabled plan gives an empty array.
            return new String[]{jtfa.get().getString("ruleentity.rule.cycle")};
        }
        // Reached for nssb, and for any draftpurpose other than nssb and sjjt, which keeps the
        // month default.
        return taxlimit;
    }

    /**
     * Template type used for every status lookup and draft bill query in this plugin.
     */
    public String getTemplateType() {
        return "draft_qysdsjb";
    }

    /**
     * Parameters for the child page of each step; only page "3" also gets template type, draft
     * number, ParentCache and refresh, where refresh is "false" when status is "3" and "true" for
     * any other status.
     */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("shownontax", this.getPageCache().get("shownontax"));
        customParams.put("showtreduced", this.getPageCache().get("showtreduced"));
        customParams.put("showincred", this.getPageCache().get("showincred"));
        customParams.put("showtechincred", this.getPageCache().get("showtechincred"));
        customParams.put("declaretype", this.getPageCache().get("declaretype"));
        customParams.put("draftpurpose", this.getPageCache().get("draftpurpose"));
        customParams.put(LEVY_TYPE, StringUtil.isNotBlank(this.getPageCache().get(LEVY_TYPE)) ? this.getPageCache().get(LEVY_TYPE) : "czzs");
        if ("3".equals(focuspage)) {
            customParams.put("templatetype", this.getTemplateType());
            customParams.put("draftnumber", this.getModel().getValue("draftnumber"));
            customParams.put("ParentCache", "true");
            customParams.put("refresh", String.valueOf(!"3".equals(status)));
        }
        return customParams;
    }

    /**
     * 跳转下一页签之前,判断是否有焦点的必填字段内容没填写
     *
     * @return true是填了 false是没填
     */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        // Validation before moving on, in order: period present, not a branch org, then the
        // status-1 page-2 checks on the policy page, and finally the page-3 ledger checks; the
        // first failure shows an error and returns false.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(draftpurpose);
        String declaretype = this.getPageCache().get("declaretype");
        if (StringUtil.isBlank(startdate) || StringUtil.isBlank(enddate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所属税期起或止不能为空。", "TccitDeclarationPlugin_38", "taxc-tccit"));
            return false;
        }
        // An empty orgId is checked as 0 so the parse cannot fail.
        boolean fzjg = OrgGroupService.isFzjg(Long.parseLong(StringUtil.isEmpty(orgId)?"0":orgId),DateUtils.stringToDate2(enddate));
        if (fzjg) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit"));
            return false;
        }

        // The policy page checks run only for status "1" with focus page "2"; they also cache
        // orglist for the engine run.
        if ("1".equals(status) && "2".equals(focusPage)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitDeclarationPlugin_5", "taxc-tccit"));
                return false;
            }
            // The policy page is the child view whose id is cached under declarepageid; its
            // registertype longnumber starting with "400" stops the step.
            IFormView policyview = this.getView().getView(this.getPageCache().get("declarepageid"));
            //check 个体经营企业不支持
            DynamicObject registertype = (DynamicObject)policyview.getModel().getValue("registertype");
            if (registertype != null && registertype.getString("longnumber").startsWith("400")) {
                this.getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在“基础设置>税务组织管理>纳税主体信息”修改企业“登记注册类型”。", "TccitDeclarationPlugin_6", "taxc-tccit"));
                return false;
            }
            //check 汇总组织是否为纳税主体
            DynamicObjectCollection treeentryentity = policyview.getModel().getEntryEntity("treeentryentity");
            // Only the first tree entry with declaration "2" is checked; it fails when that tax
            // org is marked istaxpayer "0", which the message calls a non-taxpayer summary org.
            Optional<DynamicObject> first = treeentryentity.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
            if (first.isPresent() && QueryServiceHelper.exists("bastax_taxorg",
                    new QFilter[]{new QFilter("id", "=", first.get().get("taxorg.id")), new QFilter("istaxpayer", "=","0")})) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改“汇总方案”。", "TccitDeclarationPlugin_7", "taxc-tccit"));
                return false;
            }
            //check 分支机构是否禁用
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg","status,org.name as name,org.id as id",
                    new QFilter[]{new QFilter("id", "in", treeentryentity.stream().map(s -> s.get("taxorg.id")).collect(Collectors.toList())),
                    new QFilter("status", "=", "0")
            });

            // Entries with kdqjyqylx "312" do not block the step on their own; the step fails only
            // when a disabled org outside that set exists, and then the message names every
            // disabled org found.
            List<Long> thirdOrgs = treeentryentity.stream().filter(e->"312".equals(e.getString("kdqjyqylx"))).map(s -> s.getLong("taxorg.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "TccitDeclarationPlugin_8", "taxc-tccit"));
                    //【组织A】【组织B】 组织为禁用的“税务组织”保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "TccitDeclarationPlugin_9", "taxc-tccit"), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的“税务组织”保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。", "TccitDeclarationPlugin_11", "taxc-tccit"));
                    this.getView().showErrorNotification(builder.toString());
                    return false;
                }
            }

            // The org list comes from the tree's taxorg_id values, and an empty tree falls back to
            // the current org alone, so the engine always gets at least one org.
            List<String> orglist = (List<String>)treeentryentity.stream().map(e -> e.getString("taxorg_id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
            this.getPageCache().put("orglist", SerializationUtils.toJsonString(orglist));
            if ("sjjt".equals(draftpurpose) && this.getModel().getValue("accountorg") == null) {
                //核算组织不能为空
                String msg = String.format(ResManager.loadKDString("计提底稿核算组织不能为空。", "TccitDeclarationPlugin_3", "taxc-tccit"),
                        Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s->s.getString("name")).orElse(""));
                this.getView().showErrorNotification(msg);
                return false;
            }

            // The branch share check by declaretype can fail the step, or pass with a message that
            // is shown as a tip while the step continues.
            DataResultVo dataResultVo = BranchTaxbookBusinessService.checkBrankShareByFtbs(declaretype, orgId, startdate, enddate);
            if (!dataResultVo.getSuccess()) {
                this.getView().showErrorNotification(dataResultVo.getMessage());
                return false;
            }
            if (StringUtil.isNotBlank(dataResultVo.getMessage())){
                this.getView().showTipNotification(dataResultVo.getMessage());
            }
        }
        // Filters select rows lying wholly inside the period: skssqq on or after the start and
        // skssqz no later than the last moment of the end day.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("skssqq", ">=", DateUtils.stringToDate(startdate));
        QFilter endFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(enddate)));
        if (focusPage.equals("3") && "210".equals(declaretype)) {
            //汇总分摊表数据
            DynamicObjectCollection summaryList = QueryServiceHelper.query(draftTypeObjectVo.getApportion().getNumber(),
                    "id,income,emolument,totalassets", new QFilter[]{orgFilter, startFilter, endFilter });
            BigDecimal totalIncome = BigDecimal.ZERO;
            BigDecimal totalemolument = BigDecimal.ZERO;
            BigDecimal totalassets = BigDecimal.ZERO;
            for (DynamicObject summary: summaryList) {
                totalIncome = totalIncome.add(summary.getBigDecimal("income"));
                totalemolument = totalemolument.add(summary.getBigDecimal("emolument"));
                totalassets = totalassets.add(summary.getBigDecimal("totalassets"));
            }
        }

        // Each adjustment ledger row must have a current adjustment of at least 0 and at least the
        // previous declared adjustment; current -1 fails the first rule, current 50 against
        // previous 80 fails the second.
        if (focusPage.equals("3")) {
            //check 调整分摊额台账数据合法性
            DynamicObjectCollection assertAcceList = QueryServiceHelper
                    .query(draftTypeObjectVo.getAssertAcce().getNumber(), "id,currentadjustamount,preadjustamount", new QFilter[]{orgFilter, startFilter, endFilter });
            for (DynamicObject object : assertAcceList) {
                BigDecimal currentadjustamount = object.getBigDecimal("currentadjustamount");
                BigDecimal preadjustamount = object.getBigDecimal("preadjustamount");
                if (currentadjustamount.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("须满足条件：“本期纳税调整金额”≥0。", "TccitDeclarationPlugin_12", "taxc-tccit"));
                    return false;
                }
                if (currentadjustamount.compareTo(preadjustamount) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“本期纳税调整金额”须满足条件：本期纳税调整金额≥上期申报纳税调整金额。", "TccitDeclarationPlugin_13", "taxc-tccit"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Finds the seasonal policy row whose org, exact start and end dates and draftpurpose match,
     * returning only its id or null; the refetch confirmation relies on it.
     */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose", "nssb"));
        return QueryServiceHelper.queryOne("tccit_seasonal_policy", "id", new QFilter[]{orgFilter, skssqqzFilter, draftpurposeFilter });
    }

    /**
     * Full reset: first everything deleteAllDraftExceptAdjustData clears, then the policy row for
     * the exact period and draftpurpose, then the adjustment records of the period.
     */
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        deleteAllDraftExceptAdjustData(templateType, orgId, startdate, enddate);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose", "nssb"));
        DeleteServiceHelper.delete("tccit_seasonal_policy", new QFilter[]{orgFilter, skssqqzFilter, draftpurposeFilter });
        //清理调整记录
        QFilter[] orgAndDateFilter = new QFilter[] {new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate))};
        DeleteServiceHelper.delete(draftTypeObjectVo.getAdjustRecord().getNumber(), orgAndDateFilter);
    }

    /**
     * Clears calculated data while keeping adjustments: detail rows of the exact period, the entry
     * rows of the saved draft bill, and the middle apitude data of the period.
     */
    protected void deleteAllDraftExceptAdjustData(String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.get("draftpurpose");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter[] orgAndDateFilter = new QFilter[] {new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate))};
        //清理草稿汇总明细表
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), orgAndDateFilter);

        //清理底稿分录
        DynamicObject dgobject = StatusUtils.queryOne(templateType, orgId, startdate, enddate, draftpurpose);
        if (dgobject != null) {
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dgobject.get("id"), entity);
            // The bill is flagged as not modified and its entries are cleared, then saved, so the
            // next calculation starts from an empty entry list.
            object.set("ismodified", 0);//认定为未修改
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            SaveServiceHelper.save(new DynamicObject[]{object});
        }

        ApitudeMiddService apitudeMiddService = new ApitudeMiddService(draftTypeObjectVo);
        apitudeMiddService.clearMiddApitude(Long.valueOf(orgId), startDate, endDate);
    }

    /**
     * Bill number prefix: EITACCURE- for sjjt and CIT- otherwise, followed by the draft type that
     * DeclareCompanyTypeService returns for the org and skssqz; it needs org to be set.
     */
    protected String getNumberPrefix() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        Date skssqq = (Date)getModel().getValue("skssqq");
        Date skssqz = (Date)getModel().getValue("skssqz");
        String billType = DeclareCompanyTypeService.getDgType(org.getString("id"), DateUtils.format(skssqz), "seasonal");
        return "sjjt".equals(draftpurpose) ? "EITACCURE-" + billType : "CIT-" + billType;
    }

    /**
     * The workflowview scene opens inner page "3", any other scene page "1", for the cached org.
     */
    protected void loadData(Date startDate, Date endDate) {
        if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
            showInnerTbPage("3", this.getPageCache().get("orgid"));
        } else {
            showInnerTbPage("1", this.getPageCache().get("orgid"));
        }
    }

    /**
     * For nssb drafts whose cached declare status is B or C, the editing and workflow buttons are
     * hidden and only createsbb on page 3 is shown again; in every other case setBtnStatus decides
     * from the bill status.
     */
    @Override
    protected void setButtonVisible(String focuspage) {
        super.setButtonVisible(focuspage);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String)customParams.get("draftpurpose");
        DynamicObject object =  StatusUtils.queryOne(getTemplateType(), this.getPageCache().get("orgid"),
                this.getPageCache().get("skssqq"),this.getPageCache().get("skssqz"), draftpurpose);

        if ("nssb".equals(draftpurpose) && object != null && ("B".equals(this.getPageCache().get("cache_declarestatus"))
                || "C".equals(this.getPageCache().get("cache_declarestatus")))) {
            // A bill still in status A hides the flowchart button as well.
            if ("A".equals(object.getString("billstatus"))) {
                getView().setVisible(Boolean.FALSE, new String[]{VIEWFLOWCHART_KEY});
            }

            getView().setVisible(Boolean.FALSE,
                    new String[]{"submit",UNSUBMIT_KEY,"edit",AUDIT_KEY,UNAUDIT_KEY,"createsbb","fastsetting"});

            if ("3".equals(focuspage)) {
                getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
            } else if ("2".equals(focuspage)) {
                getView().setVisible(Boolean.FALSE, new String[]{EXPORTSHEET});
            }
            return;
        }
        this.setBtnStatus(object, focuspage);
    }

    /**
     * Limits the account org choices to the ids TaxOrgTakeRelationServiceHelper links to the
     * current tax org over the model period.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long taxOrg = Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s->s.getLong("id")).orElse(0L);
        Date startDate = (Date)getModel().getValue("skssqq");
        Date endDate = (Date)getModel().getValue("skssqz");
        // 取组织关系下的组织id
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);
        // 添加自定义下拉过滤
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("id","in",orgRelations));

    }

    /**
     * Creates the provision bill for an audited sjjt draft; it stops with a notice when one was
     * already generated, when the bill is not in status C, when item JTSX-0001 is not enabled, and
     * silently when no seasonal policy exists.
     */
    @Override
    protected void newJtd() {
        super.newJtd();
        ArrayList<Object> list = new ArrayList<>();
        String draftpurpose = this.getPageCache().get("draftpurpose") != null ? this.getPageCache().get("draftpurpose") : "nssb";

        String orgid = this.getPageCache().get("orgid");
        String skssqq = this.getPageCache().get("skssqq");
        String skssqz = this.getPageCache().get("skssqz");
        DynamicObject declare = queryDraftBillObject(this.getTemplateType(), orgid, skssqq, skssqz, draftpurpose);
        // generatebusinessdoc is set to true after a successful creation below, which is what
        // makes a second attempt stop here.
        if (declare.getString("generatebusinessdoc").equals("true")) {
            this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成计提单。", "TccitDeclarationPlugin_14", "taxc-tccit"));
            return;
        }

        Object billstatus = declare.get("billstatus");
        if (!"C".equals(billstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅允许已审核的底稿生成计提单。", "TccitDeclarationPlugin_15", "taxc-tccit"));
            return;
        }

        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id",
                new QFilter[]{new QFilter("number", "=", "JTSX-0001"), new QFilter("enable", "=", Boolean.TRUE)});
        if (item == null) {
            this.getView().showTipNotification(ResManager.loadKDString("计提事项未启用。", "TccitDeclarationPlugin_16", "taxc-tccit"));
            return;
        }
        DynamicObject seasonalPolicy = SeasonalPolicyService.getPolicy(Long.valueOf(orgid),
                DateUtils.stringToDate2(skssqq),DateUtils.stringToDate2(skssqz),draftpurpose);
        if (null == seasonalPolicy) {
            return;
        }

        QysdsjbCreateProvisionServiceImpl qysdsjbCreateProvisionService = new QysdsjbCreateProvisionServiceImpl();
        // 汇总分支原则税款处理逻辑
        if (branchCalcPageService.checkBeforeCalcSplit(seasonalPolicy.getString("draftpurpose"),
                seasonalPolicy.getString("declaretype"),seasonalPolicy.getString("levytype"),"A")
                && (seasonalPolicy.getString("declaretype").equals("210")
                || seasonalPolicy.getString("declaretype").equals("220")
                || seasonalPolicy.getString("declaretype").equals("230"))
                && "czzs".equals(seasonalPolicy.getString("levytype"))) {

            // Split rows are loaded by the draft bill number; every branch org must have a default
            // accounting org, and one missing org ends the method before any provision is created.
            DynamicObject[] branchOrgArray = BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt"
                ,"branchorgid,branchybtse,org,draftnumber,skssqq,skssqz",
                    new QFilter[]{new QFilter("draftnumber", "in", declare.getString("billno"))});
            for (DynamicObject dynamicObject: branchOrgArray) {
                Long orgRelation = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(
                        dynamicObject.getDynamicObject("branchorgid").getLong("id")).getData();
                if (null == orgRelation) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("“%s”计提核算组织不能为空。", "TccitDeclarationPlugin_17", "taxc-tccit"),
                                    dynamicObject.getDynamicObject("branchorgid").getString("name")));
                    return;
                }
            }
            qysdsjbCreateProvisionService.createBranchProvision(AccrualListEnum.QYSDSJB, Collections.singletonList(declare));
        }

        // The full draft bill is reloaded from the purpose-specific entity because the params
        // builder needs its saved fields, not the status query row.
        String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(declare.get("id"), entity);
        list.add(qysdsjbCreateProvisionService.createParams(AccrualListEnum.QYSDSJB, dynamicObject, Optional.of(item)));

        // A single-item JSON list goes to the createTaxprovision service, and the JSON reply is
        // read as a BaseResult whose code decides success.
        String responseList = (String)DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService",
                "createTaxprovision", new Object[]{SerializationUtils.toJsonString(list)});
        BaseResult data = (BaseResult)SerializationUtils.fromJsonString(responseList, BaseResult.class);
        if (data.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> responses = (List)data.getData();
            String billno = dynamicObject.getString("billno");
            // Marking and saving the flag is what setBtnStatus later reads to enable checkjtd and
            // deletejtd and disable newjtd.
            dynamicObject.set("generatebusinessdoc", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            this.getView().showSuccessNotification(ResManager.loadKDString("生成计提单成功。", "TccitDeclarationPlugin_18", "taxc-tccit"));
            this.getView().setVisible(Boolean.FALSE, new String[]{VIEWFLOWCHART_KEY});
            this.getView().setEnable(Boolean.FALSE, new String[]{"newjtd",UNAUDIT_KEY});
            this.getView().setEnable(Boolean.TRUE, new String[]{CHECKJTD_KEY,DELETEJTD_KEY});
            String operateDescription = String.format(ResManager.loadKDString("编号“%s”，生成计提单成功。", "TccitDeclarationPlugin_19", "taxc-tccit"), billno);
            OperatorDialogUtils.operateDialog("qysds", "tccit_sjjt_list", ResManager.loadKDString("生成计提单", "TccitDeclarationPlugin_20", "taxc-tccit"), operateDescription, dynamicObject.getLong("org.id"));
        } else {
            this.getView().showErrorNotification(data.getMessage());
        }
    }

    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    public String getAttachmentPanelName() {
        return "flexpanelapat";
    }

    /**
     * Handles three confirmations (recalc, refetch, runnextstep), each acted on only when the
     * answer is Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // The base recalculation runs first; the operation is then logged under the current
            // org, or the request context org when none is cached, and for sjjt the provision plan
            // is checked again.
            super.confirmCallBack(e);
            String orgId = this.getPageCache().get("orgid");
            String draftpurpose = getDraftpurpose();
            String templateType = getTemplateType();
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            String operateDescription = String.format(ResManager.loadKDString("编号“%s”，重新计算成功。", "TccitDeclarationPlugin_21", "taxc-tccit"), getModel().getValue("draftnumber"));
            OperatorDialogUtils.operateDialog("qysds", entity, ResManager.loadKDString("重新计算", "TccitDeclarationPlugin_22", "taxc-tccit"), operateDescription, StringUtil.isNotEmpty(orgId) ? Long.parseLong(orgId) : RequestContext.get().getOrgId());

            if (templateType.equals("draft_qysdsjb") && draftpurpose.equals("sjjt")) {
                DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                        Lists.newArrayList(Long.valueOf(orgId)), DeclareTaxType.QYSDS.getBaseTaxId(),
                        AccrualConstant.TAXSYSTEM_CHINA,this.getModel().getDataEntity().getDate("skssqq"),this.getModel().getDataEntity().getDate("skssqz")).getData();

                Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    //提示维护计提方案
                    this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础设置>税金计提设置”维护“计提方案”及其“共享计提方案”。",
                            "TccitDeclarationPlugin_0", "taxc-tccit"));
                    this.getView().setVisible(Boolean.FALSE, new String[]{"next",EXPORTSHEET,"recalc"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"forward"});
                }
            }
        }

        // Refetch: clears engine and calculated data while keeping policy and adjustments,
        // rebuilds orglist from the saved policy tree, reruns the engine for page "2", updates the
        // status and refreshes the policy child view.
        if ("refetch".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = this.getPageCache().get("orgid");
            String startdate = this.getPageCache().get("skssqq");
            String enddate = this.getPageCache().get("skssqz");
            String draftpurpose = this.getPageCache().get("draftpurpose");
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TccitMainPlugin_11", "taxc-tccit"));
                return;
            }
            //清理历史数据&底稿重新跑引擎
            String templateType = getTemplateType();
            EngineHandler handler = EngineHandlerFactory.createHandler(TemplateEnum.getEnumByDraftType(templateType).getDeclareType());
            EngineModel engineModel = getEngineModel(orgId, startdate, enddate, draftpurpose);
            engineModel.addCustom("operateType", "refetch");
            //清理除政策信息以外的政策相关的草稿状态数据
            handler.getEngineList(engineModel).forEach(engine -> {
                // Engines of type SeasonalPolicyEdit are skipped so the policy data survives the
                // refetch.
                if (!(engine instanceof SeasonalPolicyEdit)) {
                    engine.deleteData(engineModel);
                }
            });
            deleteAllDraftExceptAdjustData(templateType, orgId, startdate, enddate);

            this.getPageCache().put("operateType", "refetch");
            String newFocusPage = "2";
            // The status is read before any update so the DTO carries the draft's state as it was
            // before this refetch.
            String status = StatusUtils.getStatus(getTemplateType(), orgId, startdate, enddate, draftpurpose);
            DynamicObject object = queryDynamicObject(null, getTemplateType(), orgId, startdate, enddate);
            // Refetch requires a saved seasonal policy for the exact period and purpose, otherwise
            // it stops with an exception.
            if (object == null) {
                throw new KDBizException("Org Params Error!");
            }
            Long policyId = object.getLong("id");
            //orglist
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyId, "tccit_seasonal_policy");
            DynamicObjectCollection orgcol = obj.getDynamicObjectCollection("treeentryentity");
            List<String> orglist = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(orgcol)) {
                orglist = orgcol.stream().map(el -> el.getString("taxorg_id")).collect(Collectors.toList());
            }
            // Same fallback as in checkBeforeNextStep: an empty tree means the current org alone.
            if (CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
            this.getPageCache().put("orglist", SerializationUtils.toJsonString(orglist));
            // Any failure in the engine run, status update or child refresh is rethrown as a
            // KDBizException carrying the original message.
            try {
                runEngineBeforeNextStep(new DraftPluginDto(orgId, startdate, enddate, status, newFocusPage, "refetch"));
                StatusUtils.updateStatus(this.getTemplateType(), orgId, startdate, enddate, newFocusPage, draftpurpose);
                String pageid = this.getPageCache().get("declarepageid");
                IFormView childView = this.getView().getView(pageid);
                Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
                // The flag is placed into the child's custom parameters before the refresh
                // operation so that refresh sees it.
                customParams.put("isfetchData", "true");
                childView.invokeOperation("refresh");
                childView.updateView();
                this.getView().sendFormAction(childView);
            } catch (Exception t) {
                throw new KDBizException("Run Engine Params Error Or Refresh Error." + t.getMessage());
            }
        }
        // Reached from the expired-rule prompt in lastOrNextStep; the recalc flag is reset and the
        // base step runs directly, skipping the rule check.
        if ("runnextstep".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("recalc", "0");
            super.lastOrNextStep("next");
        }
    }

    /**
     * Purpose as cached for this page, with nssb when the cache has none.
     */
    private String getDraftpurpose() {
        return this.getPageCache().get("draftpurpose") != null ? this.getPageCache().get("draftpurpose") : "nssb";
    }

    /**
     * Every toolbar click first requires an org and a found tax main record; on failure the base
     * item handling never runs.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "TccitDeclarationPlugin_23", "taxc-tccit"));
            return;
        }
        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (!isEnableResult.isSuccess()) {
            this.getView().showErrorNotification(isEnableResult.getMessage());
            return;
        }
        super.itemClick(evt);
    }

    /**
     * Same guard for operations, cancelling them when the org is missing or its tax main record is
     * not found.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "TccitDeclarationPlugin_23", "taxc-tccit"));
            args.setCancel(true);
            return;
        }
        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (!isEnableResult.isSuccess()) {
            this.getView().showErrorNotification(isEnableResult.getMessage());
            args.setCancel(true);
            return;
        }
    }

    /**
     * After any operation the draft bill for the cached org and period is reloaded, then submit
     * and audit changes refresh the buttons and the provision keys open or delete the provision
     * bill.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String orgid = this.getPageCache().get("orgid");
        String skssqq = this.getPageCache().get("skssqq");
        String skssqz = this.getPageCache().get("skssqz");
        String focuspage = this.getPageCache().get("focuspage");
        DynamicObject object = queryDraftBillObject(this.getTemplateType(), orgid, skssqq, skssqz, draftpurpose);
        switch (itemKey) {
            case "submit":
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                setBtnStatus(object, focuspage);
                break;
            case CHECKJTD_KEY:
                checkJtd(object);
                break;
            case DELETEJTD_KEY:
                deleteJtd(object);
                break;
            case "fastsetting":
                this.openRule();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the rule group template tree for the cached org, in a new main tab, with ruletype
     * private.
     */
    private void openRule() {
        Map<String,Object> customParams = new HashMap<>();
        String orgId = this.getPageCache().get("orgid");
        customParams.put("orgid",orgId);
        // 组织类型区分集团，私有
        customParams.put("ruletype","private");
        PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage,
                "tccit_yj_rule_group", this.getView(),customParams,null);
    }

    /**
     * Needs the draft bill and an existing provision bill; only a provision bill in status A may
     * be deleted, after which newjtd and unaudit are enabled again and the provision buttons
     * disabled.
     */
    private void deleteJtd(DynamicObject object) {
        if (object != null) {
            DynamicObject jtdObject = DraftMainService.queryJtd(object.getString("billno"));
            if (jtdObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据未生成计提单。", "TccitDeclarationPlugin_24", "taxc-tccit"));
            } else {
                if (!"A".equals(jtdObject.getString("billstatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有暂存的全部计提单可以删除。", "TccitDeclarationPlugin_25", "taxc-tccit"));
                    return;
                }
                DraftMainService.deleteJtd(object);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除计提单成功。", "TccitDeclarationPlugin_26", "taxc-tccit"));
                this.getView().setVisible(Boolean.TRUE, new String[]{VIEWFLOWCHART_KEY});
                this.getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT_KEY,"newjtd"});
                this.getView().setEnable(Boolean.FALSE, new String[]{CHECKJTD_KEY,DELETEJTD_KEY});
                String operateDescription = String.format(ResManager.loadKDString("编号“%s”，删除计提单成功。", "TccitDeclarationPlugin_27", "taxc-tccit"), object.getString("billno"));
                OperatorDialogUtils.operateDialog("qysds", "tccit_sjjt_list", ResManager.loadKDString("删除计提单", "TccitDeclarationPlugin_28", "taxc-tccit"), operateDescription, object.getLong("org"));
            }
        }
    }

    /**
     * Opens the provision bill list for the draft's org, tax system and bill number.
     */
    private void checkJtd(DynamicObject object) {
        if (object != null) {
            this.openProvistonBillPage(object.getString("org"), object.getString("taxsystem"), object.getString("billno"));
        }
    }

    /**
     * The list receives isFromDraft, the draft number, org, tax system and this form's app id as
     * custom parameters and opens in a new main tab.
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String appid = formShowParameter.getAppId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("appid", appid);
        listShowParameter.setCustomParams(hashMap);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Button states for draft_qysdsjb by purpose and bill status; for example an sjjt bill in
     * status C with generatebusinessdoc false shows the flowchart, enables newjtd and disables
     * checkjtd and deletejtd.
     */
    private void setBtnStatus(DynamicObject dynamicObject, String focuspage) {
        if (getTemplateType().equals("draft_qysdsjb") && getDraftpurpose().equals("sjjt")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"createsbb","fastsetting"});
            if (dynamicObject != null) {
                String billstatus = dynamicObject.getString("billstatus");
                if ("3".equals(focuspage)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{EXPORTSHEET});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{EXPORTSHEET});
                }
                if ("A".equals(billstatus)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"recalc","refetch"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"edit","newjtd",CHECKJTD_KEY,DELETEJTD_KEY});
                    if ("1".equals(focuspage)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"fastsetting"});
                    } else if ("2".equals(focuspage)) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"fastsetting"});
                    }
                }
                // B (submitted per the comment) shows the provision buttons but newjtd stays
                // disabled; checkjtd and deletejtd are enabled only when a provision bill was
                // generated.
                if ("B".equals(billstatus)) {
                    //底稿为已提交，底稿不可重算
                    this.getView().setVisible(Boolean.TRUE, new String[]{"newjtd",CHECKJTD_KEY,DELETEJTD_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"recalc","refetch"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"newjtd"});
                    if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{CHECKJTD_KEY,DELETEJTD_KEY});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{CHECKJTD_KEY,DELETEJTD_KEY});
                    }
                }
                if ("C".equals(billstatus)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"newjtd",CHECKJTD_KEY,DELETEJTD_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"recalc","refetch"});
                    if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{VIEWFLOWCHART_KEY});
                        this.getView().setEnable(Boolean.TRUE, new String[]{"newjtd"});
                        this.getView().setEnable(Boolean.FALSE, new String[]{CHECKJTD_KEY,DELETEJTD_KEY});
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{VIEWFLOWCHART_KEY});
                        this.getView().setEnable(Boolean.TRUE, new String[]{CHECKJTD_KEY,DELETEJTD_KEY});
                        this.getView().setEnable(Boolean.FALSE, new String[]{"newjtd",UNAUDIT_KEY});
                    }
                }

            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"submit",UNSUBMIT_KEY,AUDIT_KEY,UNAUDIT_KEY});
            }
            // On pages 1 and 3 refetch is hidden again, so in status A it stays visible only on
            // page 2.
            if (Arrays.asList(new String[]{"1","3"}).contains(focuspage)) {
                //隐藏重新获取
                this.getView().setVisible(Boolean.FALSE, new String[]{"refetch"});
            }
        }

        // nssb drafts never show provision buttons; in status A recalc is shown, with createsbb
        // and export only on page 3, while B and C show createsbb and allow export only on page 3.
        if (getTemplateType().equals("draft_qysdsjb") && getDraftpurpose().equals("nssb")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"newjtd",CHECKJTD_KEY,DELETEJTD_KEY});
            if (dynamicObject != null) {
                String billstatus = dynamicObject.getString("billstatus");
                if ("A".equals(billstatus)) {
                    if ("3".equals(focuspage)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"recalc","createsbb",EXPORTSHEET});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"edit"});
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"recalc"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"edit","createsbb",EXPORTSHEET});

                        if ("1".equals(focuspage)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"fastsetting"});
                        } else if ("2".equals(focuspage)) {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"fastsetting"});
                        }
                    }
                }
                if ("B".equals(billstatus)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{EXPORTSHEET,"recalc","refetch"});
                    if ("3".equals(focuspage)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{EXPORTSHEET});
                    }
                }
                if ("C".equals(billstatus)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{EXPORTSHEET,"recalc","refetch"});
                    if ("3".equals(focuspage)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{EXPORTSHEET});
                    }
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"submit",UNSUBMIT_KEY,AUDIT_KEY,UNAUDIT_KEY});
            }
        }
    }

    /**
     * Export entry point; the whole workbook is built by exportQysds.
     */
    public void export() {
        exportQysds();
    }

    /**
     * Builds the workbook from the child view's data and a stored template, names and hides sheets
     * by levy type, grants temporary file permission and opens the file URL; it stops silently
     * when the child view is missing.
     */
    @SuppressWarnings("AlibabaAvoidComplexCondition")
    private void exportQysds() {
        String draftnumber = (String) this.getModel().getValue("draftnumber");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String orgName = org.getString("name");
        String skssqq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssqz = DateUtils.format((Date) getModel().getValue("skssqz"));
        Map<String, String> excelData = createExcelData(draftnumber, orgName, skssqq, skssqz);
        if (excelData == null) {
            return;
        }
        //获取模板对象
        DynamicObject templateObject = TemplateUtils.getTemplateObjectById("qysds_draft_calc", "1752074145069661184");
        String jsonString = templateObject.getString("content_tag");

        String levyType = this.getPageCache().get(LEVY_TYPE);
        Map<String, String> sheetNameMap = new HashMap<>();
        List<String> hidedSheetList = new ArrayList<>(1);
        // sheet2 starts hidden; only createTaxAmountSplitZLBExcelData can empty this list and so
        // reveal it.
        hidedSheetList.add("sheet2");
        if ("hdzs".equals(levyType)) {
            //核定征收sheet1改名为：“纳税总览表（核定征收预缴底稿）”
            String hdsheetName = ResManager.loadKDString("纳税总览表（核定征收预缴底稿）",
                    "TccitDeclarationPlugin_32", "taxc-tccit");
            sheetNameMap.put("sheet1", hdsheetName);
        } else {
            // Org id and formatted dates go into the custom-parameter map because
            // createTaxAmountSplitZLBExcelData reads them back from it.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("orgid", org.getString("id"));
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            createTaxAmountSplitZLBExcelData(customParams, excelData, hidedSheetList);
            //sheet1、sheet2均改名：
            //sheet1重命名为“税额计算总览表”
            //sheet2重命名为“税额分摊总览表”
            sheetNameMap.put("sheet1", ResManager.loadKDString("税额计算总览表",
                    "TccitDeclarationPlugin_33","taxc-tccit"));
            sheetNameMap.put("sheet2", ResManager.loadKDString("税额分摊总览表",
                    "TccitDeclarationPlugin_34", "taxc-tccit"));

        }

        String name = ResManager.loadKDString("纳税总览表", "TccitDeclarationPlugin_35",
                "taxc-tccit");
        // The file name joins draft number, org name, start～end and the sheet title with
        // underscores, for example number_org_start～end_纳税总览表.
        String fileName = draftnumber + "_" + orgName + "_" + skssqq + "～" + skssqz + "_" + name;
        // The two grid names match the key prefixes written by createExcelData and
        // createTaxAmountSplitZLBExcelData.
        String urls = ExcelUtils.createExcelFile(excelData, jsonString, fileName,
                Arrays.asList("tccit_seasonal_calc_det#1", "tccit_seasonal_split_sjjt#1"), sheetNameMap, hidedSheetList);
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        String entityNum = "tccit_seasonal_declare";
        PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
        this.getView().openUrl(urls);
    }

    /**
     * Collects header values and one row per calc detail entry from the child page; returns null
     * when the child view cached under draftPageId is missing.
     */
    private Map<String, String> createExcelData(String draftnumber, String orgName, String skssqq, String skssqz) {
        Map<String, String> excelData = new HashMap<>(160);
        excelData.put("draftnumber", draftnumber);
        excelData.put("org", orgName);
        excelData.put("skssqq", skssqq);
        excelData.put("skssqz", skssqz);
        IFormView childView = this.getView().getView(this.getPageCache().get("draftPageId"));
        if (childView == null) {
            return null;
        }
        IDataModel childModel = childView.getModel();
        String entryEntityName = getPageCache().get("entryEntityName");
        DynamicObjectCollection col = childModel.getEntryEntity(entryEntityName);
        String matchsmallExcelValue = "";
        // 是/否显示文本
        String yes = ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit");
        String not = ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit");

        // matchsmall may be a Boolean or a "1"/"2" string; any other value leaves the cell empty.
        if (childModel.getValue("matchsmall") instanceof Boolean) {
            Boolean matchsmall = (Boolean) childModel.getValue("matchsmall");
            matchsmallExcelValue = matchsmall ? yes : not;
        }
        if (childModel.getValue("matchsmall") instanceof String) {
            String matchsmall = (String) childModel.getValue("matchsmall");
            if ("1".equals(matchsmall)) {
                matchsmallExcelValue = yes;
            }
            if ("2".equals(matchsmall)) {
                matchsmallExcelValue = not;
            }
        }
        BigDecimal peopleavg = (BigDecimal) childModel.getValue("peopleavg");
        BigDecimal assetsavg = (BigDecimal) childModel.getValue("assetsavg");


        excelData.put("businesstype", getbusinessTypeName(childView, childModel));
        excelData.put("matchsmall", matchsmallExcelValue);
        excelData.put("peopleavg", DataFormat.formatMicrometer(String.valueOf(peopleavg)));
        excelData.put("assetsavg", DataFormat.formatMicrometer(String.valueOf(assetsavg)));
        // Rows are numbered from 1, so the first entry fills tccit_seasonal_calc_det_1_itemno,
        // _name and _sumamount.
        int j = 1;
        for (DynamicObject object : col) {
            String itemnoKey = "tccit_seasonal_calc_det_" + j + "_itemno";
            String nameKey = "tccit_seasonal_calc_det_" + j + "_name";
            String sumamountKey = "tccit_seasonal_calc_det_" + j + "_sumamount";
            excelData.put(itemnoKey, object.getString("itemno"));
            excelData.put(nameKey, object.getString("name"));
            excelData.put(sumamountKey, DataFormat.formatMicrometer(object.getString("sumamount")));
            j++;
        }
        return excelData;
    }

    /**
     * Adds split rows only when checkBeforeCalcSplit allows it and the draft is sjjt with
     * businesstype "2"; then the hidden-sheet list is cleared so the split sheet shows, otherwise
     * excelData is returned unchanged.
     */
    private Map<String, String>  createTaxAmountSplitZLBExcelData(Map<String, Object> customParams,
                                                                  Map<String, String> excelData, List<String> hidenSheetList) {
        customParams.put(DECLARETYPE, getPageCache().get("declaretype"));
        customParams.put(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        if (!branchCalcPageService.checkBeforeCalcSplit(customParams)) {
            return excelData;
        }
        String draftpurpose = (String) customParams.get("draftpurpose");
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");

        boolean isSjjt = "sjjt".equals(draftpurpose);
        String businesstype = new SeasonalCalcSummaryPageService().getBusinesstype(orgid, skssqq, skssqz, draftpurpose);

        if (isSjjt && "2".equals(businesstype)) {
            hidenSheetList.clear();
            DynamicObject[] splitCollection = branchCalcPageService.loadSeasonalSplitSjjtCollection(customParams);
            int i = 1;
            //1：正常，其他：注销
            String logout = ResManager.loadKDString("注销", "TccitDeclarationPlugin_41", "taxc-tccit");
            String zhengchang = ResManager.loadKDString("正常", "TccitDeclarationPlugin_42", "taxc-tccit");
            for (DynamicObject dynamicObject: splitCollection) {
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_seq", String.valueOf(i));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_unifiedsocialcode", dynamicObject.getString("unifiedsocialcode"));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchorgid", dynamicObject.getDynamicObject("branchorgid").getString("name"));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_orgstatus", "1".equals(dynamicObject.getString("orgstatus")) ? zhengchang : logout);
                // A zero ratio goes through formatMicrometer while a non-zero ratio is written as
                // its raw string.
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchspiltratio",
                        dynamicObject.getBigDecimal("branchspiltratio").compareTo(BigDecimal.ZERO) == 0
                                ? DataFormat.formatMicrometer(dynamicObject.getString("branchspiltratio"))
                                : dynamicObject.getString("branchspiltratio"));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_sjybtsdse", DataFormat.formatMicrometer(dynamicObject.getString("sjybtsdse")));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchljyjtsdse", DataFormat.formatMicrometer(dynamicObject.getString("branchljyjtsdse")));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchybtse", DataFormat.formatMicrometer(dynamicObject.getString("branchybtse")));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchreductionratio", DataFormat.formatMicrometer(dynamicObject.getString("branchreductionratio")));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchreductiontax", DataFormat.formatMicrometer(dynamicObject.getString("branchreductiontax")));
                excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchsjyjtsdse", DataFormat.formatMicrometer(dynamicObject.getString("branchsjyjtsdse")));
                i++;
            }
        }
        return excelData;
    }

    /**
     * Maps the stored businesstype value to the localized label of the matching combo item, or an
     * empty string when nothing matches.
     */
    private String getbusinessTypeName(IFormView childView, IDataModel childModel) {
        String businesstype = (String) childModel.getValue("businesstype");
        ComboEdit comboEdit = (ComboEdit) childView.getControl("businesstype");
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        Optional<String> first = comboItems.stream().filter(e -> businesstype.equals(e.getValue())).map(e -> e.getName().getLocaleValue()).findFirst();
        return first.orElse("");
    }


    /**
     * 切换页签前校验所选优惠规则是否已失效
     */
    @Override
    protected void lastOrNextStep(String itemKey) {
        // Only next from page 1 checks the rules; other steps go straight to the base class.
        String focusPage = this.getPageCache().get("focuspage");
        String orgId = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(o -> o.getString("id"))
                .orElseGet(() -> "0");
        String startdateStr = Optional.ofNullable((Date) getModel().getValue("skssqq")).map(date -> {
            return DateUtils.format(date);
        }).orElseGet(() -> "");
        String enddateStr = Optional.ofNullable((Date) getModel().getValue("skssqz")).map(date -> {
            return DateUtils.format(date);
        }).orElseGet(() -> "");
        String draftpurpose = this.getDraftpurpose();
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        StatusUtils.getStatus(getTemplateType(), orgId, startdateStr, enddateStr, draftpurpose);

        if ("next".equals(itemKey) && "1".equals(focusPage)) {
            String pageid = getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageid);
            DynamicObjectCollection ruleCollection = childView.getModel().getEntryEntity("ruleentryentity");
            // Only rules of income type are checked, loaded as preferential items by their rule
            // ids.
            List<Long> ruleIds = ruleCollection.stream().filter(e -> RuleTypeEnum.INCOME.getName().equals(e.getString("itemtype"))).map(e -> e.getLong("ruleid")).collect(Collectors.toList());
            DynamicObject[] incomeCollection = BusinessDataServiceHelper.load(ruleIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("tccit_preferential_item"));
            List<String> invalidRuleNumbers = new ArrayList<>(16);
            for (DynamicObject income : incomeCollection) {
                Date startdate = income.getDate("itemchoicename.start");
                Date enddate = income.getDate("itemchoicename.end");
                // A rule is out of date when it starts after the period start or has an end date
                // before the period end; a rule with no end date counts as open-ended.
                if (startdate.compareTo(skssqq) > 0 || (enddate != null && enddate.compareTo(skssqz) < 0)) {
                    invalidRuleNumbers.add(income.getString("number"));
                }
            }
            DynamicObject draftObject = queryDraftBillObject(getTemplateType(), orgId, startdateStr, enddateStr, draftpurpose);
            String recal = getPageCache().get("recalc");
            // The prompt appears only when out-of-date rules exist and either no draft exists yet
            // or the recalc flag is "1"; Yes continues through confirmCallBack with runnextstep.
            if (CollectionUtils.isNotEmpty(invalidRuleNumbers) && (draftObject == null || "1".equals(recal))) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("runnextstep", this);
                String msg = String.format(ResManager.loadKDString("您所选的优惠项目规则编码“%s”对应的优惠政策已失效，请更换有效规则项目。若继续执行当前操作，可能造成直连申报失败，是否确认继续？",
                                "TccitPolicyPlugin_9", "taxc-tccit"), String.join("，", invalidRuleNumbers));
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
                return;
            }
            getPageCache().put("recalc", "0");
            super.lastOrNextStep(itemKey);
        } else {
            super.lastOrNextStep(itemKey);
        }
    }
}
