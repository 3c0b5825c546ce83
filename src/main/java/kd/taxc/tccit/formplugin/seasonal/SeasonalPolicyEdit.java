/*
 * Drives the policy edit form for one organization and tax period: it fills the form model from
 * organization data, draft bills, rule configuration, person counts, allocation ratios and branch
 * aptitudes, then keeps the parent view informed. Launch parameters (orgid, skssqq, skssqz,
 * draftpurpose, declaretype) are read from the form show parameter and reused by most methods.
 * During binding, isInit suppresses saving, while outside it a change to any field in
 * changeFields, or a valid change to either ratio field, saves the whole policy entity at once.
 * Results are passed back to the parent view through its page cache (levytype, declaretype and
 * four display flags), through notifications and through sendFormAction.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.taxc.tccit.extpoint.IseasonalPolicyInitFpblService;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.formplugin.policy.AbstractPolicyPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Besides the form events, it implements the initCustom and deleteData hooks of
 * AbstractPolicyPlugin, so data filling and deletion for this policy entity both run through this
 * class.
 */
public class SeasonalPolicyEdit extends AbstractPolicyPlugin {
    private static final Log logger = LogFactory.getLog(SeasonalPolicyEdit.class);
    /**
     * Used both as the form opened from the fastsetting button and as the action id that
     * closedCallBack matches on return.
     */
    private static final String RULE_CONFIG = "tccit_rule_config";
    private static final String DISCOUNT_ENTITY = "tccit_conf_tax_reduction";
    private static final String POLICY_ENTITY = "tccit_seasonal_policy";
    private static final String BRANCH_SHARE_NAME = "tccit_branch_share_bill";
    /**
     * Key of the container that refreshRuleFlex shows the DISCOUNT_ENTITY form in.
     */
    private static final String DISCOUNT_FLEX_KEY = "discountflex";

    /**
     * Branch aptitude entry. Each of its property names is an organization aptitude property name
     * with "branch" added, which initBranchAptitude relies on when copying values across.
     */
    protected static final String BRANCH_ENTRY = "branchapitudeentryentity";
    /**
     * 下面的字段对应实体值改变后保存到数据库
     */
    private Set<String> changeFields = new LinkedHashSet<>(Arrays.asList("prepaytype", "illegal", "sospersonnum", "eospersonnum","suittype"));
    //表单初始化时，值的变化不应该保存
    private boolean isInit = false;

    private ApportionService apportionService = new ApportionService();
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    @Override
    public void registerListener(EventObject e) {
        // Registering the advanced toolbar is what lets itemClick receive the fastsetting button.
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Opens rule configuration in a new tab. When no org is set, the form still opens, but
        // with empty parameters and no private rule type.
        if (evt.getItemKey().equals("fastsetting")) {
            Map<String, Object> customParams = new HashMap<>();
            Object org = getModel().getValue("orgid");
            if(org!=null) {
                customParams.put("orgid", ((DynamicObject) org).getString("id"));
                customParams.put("ruletype", "private");
            }
            // Passing this plugin as the callback target lets closedCallBack react when the
            // configuration tab closes.
            PageShowCommon.showForm(ShowType.MainNewTabPage,RULE_CONFIG,getView(),customParams,this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Rules may have changed in the configuration form, so the discount flags and the embedded
        // rule form are both rebuilt.
        if (closedCallBackEvent.getActionId().equals(RULE_CONFIG)) {
            refreshDiscountFlex();
            refreshRuleFlex();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing orgid becomes "0". Any value that is present is cast to String.
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        // Passing the policy entity and period lets the shared base logic load or create the
        // record before the local fields below are set.
        initCommonData(POLICY_ENTITY, orgid, startDate, endDate, Boolean.FALSE);
        getModel().setValue("draftpurpose", customParams.getOrDefault("draftpurpose", "nssb"));
        // Fills suittype from the aptitude entry as it stands once initCommonData has run. An
        // existing value is kept.
        setSuitType();
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        if (skssqq != null && skssqz != null) {
            // Only a single-month period sets taxperiod to its start date. A quarter whose start
            // and end months differ leaves taxperiod empty.
            if(DateUtils.getMonthOfDate(skssqq) == DateUtils.getMonthOfDate(skssqz)){
                getModel().setValue("taxperiod",DateUtils.stringToDate((String) customParams.get("skssqq")));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Setting the flag first stops the value changes made by the refresh steps below from
        // triggering savePolicy. It is cleared again at the end of the method.
        isInit = true;
        super.afterBindData(e);
        setBranchApitudeIcon();
        refreshDiscountFlex();
        refreshRuleFlex();
        refreshMustInput();
        TreeEntryGrid treeEntry = getView().getControl("treeentryentity");
        treeEntry.setCollapse(false);
        initSuitType();
        setChildVisible();
        setVisiable();
        // The parent is told the levy type as text. A null value is stored as the text "null".
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            IPageCache parentCache = parentView.getService(IPageCache.class);
            parentCache.put("levytype", String.valueOf(getModel().getValue("levytype")));
        }
        isInit =false;
    }

    /**
     * Sets, for each branch aptitude row in display order, the picture in image control imageap11
     * from the ICONS map, keyed by the row's branchapitudetype. The row index sent to the client
     * must match the entry order.
     */
    private void setBranchApitudeIcon(){
        if(setBranchApitudeVisible()){
            // 无需展示分支机构资质时不设置图标
            return;
        }
        ClientViewProxy client = this.getView().getService(IClientViewProxy.class);
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        int index = 0;
        for (DynamicObject object : dynamicObject.getDynamicObjectCollection(BRANCH_ENTRY)) {
            Map<String, Object> propertiesMap = new HashMap<>(8);
            Map<String, Object> pmap = new HashMap<>(8);
            propertiesMap.put("src", ICONS.get(object.getString("branchapitudetype")));
            pmap.put("imageap11", propertiesMap);
            client.invokeControlMethod(BRANCH_ENTRY,
                    "setCustomProperties",
                    new Object[]{index++, pmap});
        }
    }

    /**
     * Despite its name, a true result means "do not show branch aptitudes". It is true when the
     * split check fails, when no share bill exists, or when the first share bill participates. The
     * custom params map is changed in place by adding declaretype.
     */
    private boolean setBranchApitudeVisible() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("declaretype", getModel().getValue("declaretype"));
        if(!branchCalcPageService.checkBeforeCalcSplit(customParams)){
            return true;
        }
        String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        EngineModel model = new EngineModel(String.valueOf(orgid), startDate, endDate);
        List<DynamicObject> branchShareBills = this.apportionService.getBranchShareBills(model);
        if (CollectionUtils.isEmpty(branchShareBills)) {
            return true;
        }
        // Only the first share bill is consulted. The branch message panel is shown only when that
        // bill does not participate, and it is left as it is on the two early returns.
        this.getView().setVisible(!branchShareBills.get(0).getBoolean("participation"), new String[]{"branchmsgflex"});
        return branchShareBills.get(0).getBoolean("participation");
    }

    private void setVisiable(){
        // Both values come from setFiledValue during initialization.
        String levytype = (String)getModel().getValue("levytype");
        String residenttype = (String)getModel().getValue("residenttype");
        //居民企业且核定征收时显示核定征收字段，并隐藏附注面板
        if("jmqy".equals(residenttype) && "hdzs".equals(levytype)){
            getView().setVisible(true,new String[]{"flexcheckcollectway","flextaxableincomerate"});
            getView().setVisible(false,new String[]{"flexpanelap14"});
        }else{
            getView().setVisible(false,new String[]{"flexcheckcollectway","flextaxableincomerate"});
            getView().setVisible(true,new String[]{"flexpanelap14"});
        }
        //隐藏快速设置功能按钮
        getView().setVisible(Boolean.FALSE,new String[]{"fastsetting"});
    }

    /**
     * Copies levy type and resident type from the organization's first "qysds" category row. For
     * "jmqy" with "hdzs" it also copies the approved collection method and the taxable income
     * rate. A null org, or no matching row, leaves the model unchanged.
     */
    private void setFiledValue(String orgid,DynamicObject org) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // An existing draft bill for the same org, period and purpose takes priority over the
        // organization card when the levy type is chosen.
        DynamicObject draftBill = StatusUtils.queryOne("draft_qysdsjb", orgid, startDate, endDate, draftpurpose);
        if (org != null) {
            Optional<DynamicObject> qysdsCard = org.getDynamicObjectCollection("categoryentryentity").stream().filter(
                    e -> "qysds".equals(e.getString("taxtype"))).findFirst();
            if (qysdsCard.isPresent()) {
                DynamicObject object = qysdsCard.get();
                // Example: a draft of type "WP13" gives "hdzs" even if the card says something
                // else, while a draft of any other type keeps the card's value.
                String levytype = draftBill!=null?getLevyTypeMapper(draftBill.getString("type"),object.getString("levytype")):object.getString("levytype");
                String residenttype = object.getString("residenttype");
                String approvedcollectionmethod = object.getString("approvedcollectionmethod");
                BigDecimal taxableincometaxrate = object.getBigDecimal("taxableincometaxrate");
                getModel().setValue("levytype", levytype);
                getModel().setValue("residenttype", residenttype);
                if("jmqy".equals(residenttype) && "hdzs".equals(levytype)){
                    getModel().setValue("checkcollectway",approvedcollectionmethod);
                    getModel().setValue("taxableincomerate",taxableincometaxrate);
                }
            }

        }

    }

    /**
     * Maps two draft types to fixed levy types. Any other type, null included, falls back to
     * defaultType.
     */
    private String getLevyTypeMapper(String type,String defaultType){
        if ("WP11".equals(type)) return "czzs";
        if("WP13".equals(type)) return "hdzs";
        return defaultType;
    }

    private void initSuitType() {
        //查询企业资质
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("apitudeentryentity");
        // True only when at least one aptitude row has type "1". An empty entry gives false.
        boolean exists = !CollectionUtils.isEmpty(entryEntity) && entryEntity.stream().anyMatch(s -> "1".equals(s.getString("apitudetype")));
        this.getView().setVisible(exists, new String[]{"suittype"});
        FieldEdit control = getControl("suittype");
        // Both the edit control and the model property are updated, so the on-screen marker and
        // the model's required flag always agree.
        control.setMustInput(exists);
        FieldProp property =(FieldProp)getModel().getProperty("suittype");
        property.setMustInput(exists);
    }

    private void setSuitType() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("apitudeentryentity");
        boolean exists = !CollectionUtils.isEmpty(entryEntity) && entryEntity.stream().anyMatch(s -> "1".equals(s.getString("apitudetype")));
        Object value = getModel().getValue("suittype");
        // Only an empty value is filled, so a suit type the user has already chosen survives
        // re-creation.
        if(value == null){
            getModel().setValue("suittype",exists?"1":null);
        }
    }

    private void refreshMustInput() {
        String declaretype = (String)getModel().getValue("declaretype");
        IFormView parentView = this.getView().getParentView();
        // The declare type is also published to the parent page cache so the parent can use it.
        IPageCache pageCache =parentView.getService(IPageCache.class);
        pageCache.put("declaretype",declaretype);
        // Declare types "311" and "312" make both person counts optional. Every other type, null
        // included, makes them required.
        if ("311".equals(declaretype) || "312".equals(declaretype)) {
            setMustInput(Boolean.FALSE,"sospersonnum","eospersonnum");
        }else {
            setMustInput(Boolean.TRUE,"sospersonnum","eospersonnum");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Saves on a user change to the listed fields. While afterBindData is running, isInit
        // blocks this.
        if(!isInit && changeFields.contains(name)) {
            savePolicy();
        }
        // The two ratio fields are checked as a pair. Each must lie in [0,1], their sum must not
        // exceed 1, and the remainder goes to qbfzjgftbl.
        if(Sets.newHashSet("zjgftbl", "czjzfpbl").contains(name)) {
            // The model already holds the new value at this point. A field that has not been
            // filled in counts as zero.
            BigDecimal zjgftbl = Optional.ofNullable((BigDecimal)getModel().getValue("zjgftbl")).orElseGet(() -> BigDecimal.ZERO);
            BigDecimal czjzfpbl = Optional.ofNullable((BigDecimal)getModel().getValue("czjzfpbl")).orElseGet(() -> BigDecimal.ZERO);
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first entry of the change set is checked, which matches the single header
            // field being edited.
            ChangeData changeData = changeSet[0];
            BigDecimal newValue = (BigDecimal)changeData.getNewValue();
            if(newValue != null && (newValue.compareTo(BigDecimal.ZERO)<0 || newValue.compareTo(new BigDecimal("1")) > 0)) {
                getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入[0，1]的数值。", "SeasonalPolicyEdit_0", "taxc-tccit", new Object[0]));
                // The field goes back to its old value, and the return skips both the save and the
                // parent form action.
                rollbackPropertyChange(e);
                return;
            }
            BigDecimal sum = zjgftbl.add(czjzfpbl);
            // Example: zjgftbl 0.5 with czjzfpbl changed to 0.6 gives a sum of 1.1, so the error
            // shows 1.1 and czjzfpbl reverts.
            if(sum.compareTo(new BigDecimal("1")) > 0) {
                getView().getParentView().showErrorNotification(String.format(ResManager.loadKDString("总机构分摊比例、财政集中分配比例合计值为“%s”超过1，请修改。", "SeasonalPolicyEdit_1", "taxc-tccit", new Object[0]), sum.toString()));
                rollbackPropertyChange(e);
                return;
            }
            // Example: zjgftbl 0.5 and czjzfpbl 0.3 give qbfzjgftbl 1 - 0.5 - 0.3 = 0.2, which is
            // then saved along with the rest of the entity.
            getModel().setValue("qbfzjgftbl",new BigDecimal("1").subtract(zjgftbl).subtract(czjzfpbl));
            savePolicy();
        }
        // Runs after every change that is not rolled back, so the parent view receives the pending
        // client actions such as notifications.
        getView().sendFormAction(getView().getParentView());

    }

    private void savePolicy() {
        // Saves the whole current data entity, not just the changed field.
        OperationResult result = OperationServiceHelper.executeOperate("save", POLICY_ENTITY, new DynamicObject[]{getModel().getDataEntity(true)},
                OperateOption.create());
        if(result.isSuccess()) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String orgid = customParams.get("orgid") != null ? (String)customParams.get("orgid") : "0";
            String startDate = (String)customParams.get("skssqq");
            String endDate = (String)customParams.get("skssqz");
            String draftpurpose = (String)customParams.get("draftpurpose");
            // A successful save sets the matching draft's status to "1" and resets the parent's
            // declaration steps, using the number of steps in the seasonal step list.
            StatusUtils.updateStatus("draft_qysdsjb", orgid, startDate, endDate, "1", draftpurpose);
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SeasonalPolicyEdit_2", "taxc-tccit", new Object[0]));
            DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTccitSeasonal().size(),"1","1",getView());
        }else if (result.getValidateResult().getValidateErrors().isEmpty()) {
            getView().getParentView().showErrorNotification(result.getMessage());
        }else {
            // For a failed save with validation errors, only the first message of the first
            // error is shown.
            getView().getParentView().showErrorNotification(((OperateErrorInfo)((ValidateResult)result.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo().get(0)).getMessage());
        }
        // Sent on success and on failure alike, so the parent shows the notification that was just
        // queued.
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * Shows the discount form inside the discountflex container. The current rule entry rows,
     * declaretype and orgid are passed to it, and nothing is shown while the form has no org.
     */
    private void refreshRuleFlex() {
        Object org = getModel().getValue("orgid");
        if (org == null) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("items", getModel().getEntryEntity("ruleentryentity"));
        customParams.put("declaretype", getView().getFormShowParameter().getCustomParam("declaretype"));
        customParams.put("orgid", getView().getFormShowParameter().getCustomParam("orgid"));
        PageShowCommon.showForm(DISCOUNT_FLEX_KEY, DISCOUNT_ENTITY, getView(), customParams);
    }

    private void refreshDiscountFlex() {
        Object org = getModel().getValue("orgid");
        if (org == null) {
            return;
        }
        DynamicObjectCollection ruleentryentity = getModel().getEntryEntity("itemchoiceentity");
        // Each flag answers whether any item choice row exists for that category. The types "1" to
        // "3" come from getType.
        Optional<DynamicObject> type1 = ruleentryentity.stream().filter(e -> "1".equals(e.getString("type"))).findFirst();
        Optional<DynamicObject> type2 = ruleentryentity.stream().filter(e -> "2".equals(e.getString("type"))).findFirst();
        Optional<DynamicObject> type3 = ruleentryentity.stream().filter(e -> "3".equals(e.getString("type"))).findFirst();
        // The fourth flag ignores type and matches the item choice id against the configured
        // technology ids.
        Optional<DynamicObject> type4 = ruleentryentity.stream().filter(e -> DiscountTypeConstant.techIds.contains(e.getLong("itemchoiceid"))).findFirst();
        IPageCache parentPageCache = getView().getParentView().getPageCache();
        // The flags are stored as "true" or "false" text in the parent's page cache, where the
        // parent can read them to decide which sections to show.
        parentPageCache.put("shownontax", String.valueOf(type1.isPresent()));
        parentPageCache.put("showtreduced", String.valueOf(type2.isPresent()));
        parentPageCache.put("showincred", String.valueOf(type3.isPresent()));
        parentPageCache.put("showtechincred", String.valueOf(type4.isPresent()));
    }

    @Override
    public void initCustom(String orgid, String startDate, String endDate, DynamicObject org) {
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(endDate));
        Date lastDate = DateUtils.stringToDate(endDate);
        String declaretype = (String)getModel().getValue("declaretype");
        List<Long> orgidList = Lists.newArrayList(Long.parseLong(orgid));
        // orgidList starts with the org itself and is replaced by the collected group members only
        // for the aggregate declare types handled in initTreeentryentity.
        orgidList = initTreeentryentity(orgid, startDate, endDate, declaretype, orgidList);

        // This runs before the two rule loaders because both read levytype from the model, and
        // setFiledValue is what sets it.
        setFiledValue(orgid,org);
        initItemchoiceentity(orgidList);
        initRuleEntity(orgidList);
        initPersonNum(orgid, startDate, endDate, orgidList);

        // Allocation ratios and branch aptitudes depend only on the org and period, so they come
        // last.
        initfpbl(orgid, startDate, endDate, declaretype);
        initBranchAptitude(POLICY_ENTITY,Long.valueOf(orgid),startDate,endDate);
    }

    /**
     * Rebuilds the branch aptitude entry from the aptitudes of the org's branch organizations that
     * overlap the period. It does nothing when setBranchApitudeVisible says branch aptitudes are
     * not shown, or when no branch organizations are found.
     */
    private void initBranchAptitude(String entity, Long orgid, String startDate, String endDate) {
        if(setBranchApitudeVisible()){
            //无需展示分支机构资质时不初始化
            return ;
        }
        List<DynamicObject> branchOrgObjList = this.apportionService.getBranchOrgList(orgid, startDate, endDate);
        if (CollectionUtils.isEmpty(branchOrgObjList)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        EntityType entityType = (EntityType) mainEntityType.getAllEntities().get(BRANCH_ENTRY);
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            // The entry is cleared and rebuilt only once the main entity is known to have a
            // property with that name.
            if (BRANCH_ENTRY.equals(property.getName())) {
                getModel().deleteEntryData(BRANCH_ENTRY);
                for (DynamicObject branchOrgObj : branchOrgObjList) {
                    for (DynamicObject aptitude : branchOrgObj.getDynamicObjectCollection("apitudeentryentity")) {
                        Date apitudestartdate = aptitude.getDate("apitudestartdate");
                        Date apitudeenddate = aptitude.getDate("apitudeenddate");
                        // A row is kept unless it starts after the period end or ends before the
                        // period start, and a null end date means open-ended. Example: for a
                        // period of months 4 to 6, an aptitude starting in month 5 with no end is
                        // kept, and one ending in month 3 is dropped.
                        if(!(apitudestartdate.compareTo(DateUtils.stringToDate(endDate))>0 || (apitudeenddate!=null&&apitudeenddate.compareTo(DateUtils.stringToDate(startDate))<0))){
                            int index = getModel().createNewEntryRow(BRANCH_ENTRY);
                            for (IDataEntityProperty entityProperty : propertyCollection) {
                                // Example: branchapitudetype is filled from apitudetype. id,
                                // exporttype and creditrating are never copied, and nor is any
                                // property with no counterpart on the aptitude.
                                if (!entityProperty.getName().equals("id") && !entityProperty.getName().equals("exporttype") && !entityProperty.getName().equals("creditrating") && aptitude.getDynamicObjectType().getProperties().containsKey(entityProperty.getName().replace("branch", ""))) {
                                    getModel().getEntryRowEntity(BRANCH_ENTRY, index).set(entityProperty.getName(), aptitude.get(entityProperty.getName().replace("branch", "")));
                                }
                            }
                            // A new bos_org object with only its id set is enough to link the row
                            // to the branch organization.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_org");
                            dynamicObject.set("id", branchOrgObj.getLong("taxorg.org.id"));
                            getModel().getEntryRowEntity(BRANCH_ENTRY, index).set("branchorgid", dynamicObject);
                        }
                    }
                }
            }
        }
        // Both calls are needed because the entry was changed directly in the model, so the client
        // has to be refreshed and the actions sent.
        this.getView().updateView();
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 初始化分摊比例
     *
     * @param orgid     组织id
     * @param startDate 开始日期
     * @param endDate   结束日期
     */
    public void initfpbl(String orgid, String startDate, String endDate, String declareType) {
        // The draft purpose defaults to "nssb", as it does elsewhere.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DynamicObject orgGroup = DeclareCompanyTypeService.getOrgGroup(orgid, endDate);
        boolean flag = false;
        if (orgGroup != null) {
            String declaration = orgGroup.getString("declare");
            String share = orgGroup.getString("share");
            // Ratios are loaded only for an organization group whose declare value is "2" and
            // whose share value is "true". Every other case, including having no group, sets all
            // three ratios to zero.
            if ("2".equals(declaration) && "true".equals(share)) {
                flag = true;
            }
        }
        if (flag) {
            // The ratios come from an extension service through callReplaceIfPresent, and only the
            // first map in the returned list is used.
            List<Map<String, BigDecimal>> list = SeasonalPolicyService.getInitFpbl().callReplaceIfPresent((IseasonalPolicyInitFpblService s) -> {
                return s.initFpbl(orgid, startDate, endDate, declareType,draftpurpose);
            });
            Map<String, BigDecimal> customFpbl = list.get(0);
            // A null first map sets all three ratios to zero. A missing key leaves that one field
            // empty.
            getModel().setValue("zjgftbl", customFpbl != null ? customFpbl.get("zjgftbl") : BigDecimal.ZERO);
            getModel().setValue("czjzfpbl", customFpbl != null ? customFpbl.get("czjzfpbl") : BigDecimal.ZERO);
            getModel().setValue("qbfzjgftbl", customFpbl != null ? customFpbl.get("qbfzjgftbl") : BigDecimal.ZERO);
        } else {
            getModel().setValue("zjgftbl", BigDecimal.ZERO);
            getModel().setValue("czjzfpbl", BigDecimal.ZERO);
            getModel().setValue("qbfzjgftbl", BigDecimal.ZERO);
        }
    }

    private void initPersonNum(String orgid, String startDate, String endDate, List<Long> orgidList) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // Start and end person counts are both loaded for the org, period and draft purpose.
        InitSeasonalPolicyVo initSeasonalPolicyVo = SeasonalPolicyService.initSeasonalPolicy(Long.parseLong(orgid), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate),draftpurpose);
        boolean fzjg = OrgGroupService.isFzjg(Long.parseLong(orgid), DateUtils.stringToDate(endDate));

        // Equal start and end counts prompt the user to update them, but only when the org is not
        // a branch according to OrgGroupService.isFzjg at the period end.
        if (!fzjg&&initSeasonalPolicyVo.getSospersonnum().equals(initSeasonalPolicyVo.getEospersonnum())) {
            getView().showTipNotification(ResManager.loadKDString("请更新“从业人数”。", "SeasonalPolicyEdit_3", "taxc-tccit", new Object[0]));
        }
        getModel().setValue("sospersonnum",initSeasonalPolicyVo.getSospersonnum());
        getModel().setValue("eospersonnum",initSeasonalPolicyVo.getEospersonnum());
    }

    private void initRuleEntity(List<Long> orgidList) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>(16);
        // Loads shared and org-specific rules, grouped by rule type, for every org in the list
        // under the current draft purpose and levy type.
        Map<RuleTypeEnum, List<DynamicObject>> typeEnumListMap = RuleService.getAllSharingAndOrgRuleList(orgidList, customParams.get("draftpurpose").toString(),(String)getModel().getValue("levytype"));
        for (Map.Entry<RuleTypeEnum, List<DynamicObject>> entry : typeEnumListMap.entrySet()) {
            RuleTypeEnum key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            List<DynamicObject> ruleList = ruleMap.get(key);
            // ruleMap starts empty, so each rule type from the service is added under its own key.
            if (CollectionUtils.isEmpty(ruleList)) {
                ruleMap.put(key, value);
            } else {
                ruleList.addAll(value);
            }
        }
        if (ruleMap.size() > 0) {
            for (Map.Entry<RuleTypeEnum, List<DynamicObject>> typeEnumListEntry : ruleMap.entrySet()) {
                RuleTypeEnum ruleTypeEnum = typeEnumListEntry.getKey();
                List<DynamicObject> ruleList = typeEnumListEntry.getValue();
                if (CollectionUtils.isNotEmpty(ruleList)) {
                    // Rows are appended to whatever ruleentryentity already holds. Each row stores
                    // the rule type name and the rule id, and the grid is refreshed once per type.
                    getModel().beginInit();
                    for (DynamicObject rule : ruleList) {
                        int row = getModel().createNewEntryRow("ruleentryentity");
                        this.getModel().setValue("itemtype", ruleTypeEnum.getName(), row);
                        getModel().setValue("ruleid", rule.getLong("id"), row);
                    }
                    getModel().endInit();
                    this.getView().updateView("ruleentryentity");
                }

            }
        }
    }

    private void initItemchoiceentity(List<Long> orgidList) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only INCOME rules feed the item choice entry.
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleService.getSharingAndOrgRules(orgidList, null, RuleTypeEnum.INCOME, Boolean.FALSE, (String) customParams.get("draftpurpose"),(String)getModel().getValue("levytype"));
        List<DynamicObject> incomeRuleList = sharingAndOrgRules.get(RuleTypeEnum.INCOME);
        if (CollectionUtils.isNotEmpty(incomeRuleList)) {
            Set<Long> ids = new HashSet<>(incomeRuleList.size());
            getModel().beginInit();
            for (DynamicObject rule : incomeRuleList) {
                DynamicObject item = rule.getDynamicObject("itemchoicename");
                // The ids set keeps one row per item choice even when several rules point to it.
                // Rules without an item choice are skipped.
                if(null != item && !ids.contains(item.getLong("id"))) {
                    Long itemchoiceid = item.getLong("id");
                    ids.add(itemchoiceid);

                    // 收入项
                    int row = getModel().createNewEntryRow("itemchoiceentity");
                    getModel().setValue("itemchoiceid", itemchoiceid, row);
                    getModel().setValue("type", getType(item), row);
                }
            }
            // All rows are written between beginInit and endInit, and the grid is refreshed once
            // afterwards.
            getModel().endInit();
            this.getView().updateView("itemchoiceentity");
        }
    }

    /**
     * Sorts an item choice by the prefix of its number. Example: "JJSR01" gives "2", a number
     * starting with "SD" or "YJ-SDJM2021" gives "3", and "MSSR" or any other prefix gives "1".
     */
    private String getType(DynamicObject item) {
        String number = item.getString("number");
        String type = "1";
        if(number.startsWith("MSSR")) {
            type = "1";
        }else if(number.startsWith("JJSR")){
            type = "2";
        } else if(number.startsWith("SD") || number.startsWith("YJ-SDJM2021")){
            type = "3";
        }
        return type;
    }

    private List<Long> initTreeentryentity(String orgid, String startDate, String endDate, String declaretype, List<Long> orgidList) {
        // Only declare types "210", "220" and "230" rebuild the tree and widen the org list to the
        // group members. Other types return the list unchanged and leave the tree as it is.
        if ("210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype)) {
            DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg(
                    "qysds", orgid, endDate);

            orgidList = collection.stream().map(c -> c.getLong("orgid")).collect(Collectors.toList());
            DynamicObjectCollection objects = OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate, "qysds", "2");
            logger.info("政策确认汇总方案。orgid:{}, startDate:{}, endDate:{}, declaretype:{}, orgidList:{}, orgGroupSize:{}。",
                    orgid, startDate, endDate, declaretype, JSONObject.toJSONString(orgidList), objects.size());
            logger.info("时间撮：" + System.currentTimeMillis());
            getModel().deleteEntryData("treeentryentity");
            DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
            DynamicObjectType dynamicObjectType = treeentryentity.getDynamicObjectType();
            // Ids are generated in one batch, sized to the group row count, so that each row's id
            // is known before a later row refers to it as pid.
            long[] pks = DBServiceHelper.genLongIds("tccit_seasonal_policy.treeentryentity", objects.size());
            logger.info("pks:" + JSONObject.toJSONString(pks));
            Map<Long, Integer> map = new HashMap<>(pks.length);
            getModel().beginInit();
            for (int i = 0; i < pks.length; i++) {
                // Maps each group row id to its position so that child rows can find the generated
                // id of their parent.
                map.put(objects.get(i).getLong("orgrow.id"), i);
                DynamicObject dd = new DynamicObject(dynamicObjectType);
                dd.set("id", pks[i]);
                // Row 0 is the root and gets no pid. A later row gets its parent's generated id
                // only when the parent came earlier in the list, and otherwise its pid is null.
                // Example: with ids p0, p1 and p2 for A, B (parent A) and C (parent B), B.pid is
                // p0 and C.pid is p1.
                if (i != 0) {
                    Integer parentIndex = map.get(objects.get(i).getLong("orgrow.pid"));
                    dd.set("pid", parentIndex == null ? null : pks[parentIndex]);
                }
                int row = getModel().createNewEntryRow("treeentryentity", dd);
                getModel().setValue("taxorg", objects.get(i).getLong("orgrow.orgid"), row);
                getModel().setValue("declaration", objects.get(i).getString("declare"), row);
                getModel().setValue("shareid", objects.get(i).getString("share"), row);
                getModel().setValue("kdqjyqylx", objects.get(i).getString("kdqjyqylx"), row);
            }
            getModel().endInit();
            this.getView().updateView("treeentryentity");
            TreeEntryGrid treeEntry = getView().getControl("treeentryentity");
            // The tree is expanded so that every group member is visible without clicking.
            treeEntry.setCollapse(false);
        }
        return orgidList;
    }

    /**
     * Sets both the control's required marker and the model property, as initSuitType does.
     */
    private void setMustInput(Boolean mustInput ,String ...fields) {
        for (String field : fields) {
            FieldEdit control = getControl(field);
            control.setMustInput(mustInput);
            FieldProp property =(FieldProp)getModel().getProperty(field);
            property.setMustInput(mustInput);
        }
    }

    /**
     * Puts back the old value of the first change at its row index, which is how propertyChanged
     * undoes a rejected ratio.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name,oldValue,rowIndex);
    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        // Deletes by org, period and draft purpose, with the purpose defaulting to "nssb" to match
        // how the data was created.
        String draftpurpose = (String)model.getCustom().getOrDefault("draftpurpose","nssb");
        SeasonalPolicyService.delete(orgId,startDate,endDate,draftpurpose);
    }

}
