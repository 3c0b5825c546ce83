/*
 * Builds, saves and displays the rows of a quarterly prepayment calculation grid and, for levytype
 * "czzs", the per-branch tax allocation rows. afterCreateNewData and calcSummery derive the
 * business type and the averages into customParams, then run calc or a build method;
 * propertyChanged writes one edited amount back and reruns calc. The build methods create rows per
 * item, expand dynamic placeholders where present, assign tree ids, delete the stored rows of
 * their type for the org and period, and save. Tree ids need ordered state: rebuildHeadItemType
 * fills showHeadItemTypes, refreshHeadLevel adjusts the level sets, then buildTree reads both and
 * fills keyIds.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.SeasonCalcObserver;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.utils.SeasonalNameTypeUtils;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * 季度预缴计算底稿页面插件
 */
public class SeasonalCalcPagePlugin extends AbstractEngine implements SeasonCalcObserver, IDraftTypeObserver {
    // 平均值相关字段
    private static final String PEOPLE_AVG = "peopleavg";
    private static final String ASSETS_AVG = "assetsavg";
    /**
     * Business type code kept on the header and read back in propertyChanged; "1" and "2" take the
     * head-office path, "3" the branch path.
     */
    private static final String BUSINESS_TYPE = "businesstype";
    /**
     * 是否小型微利企业
     */
    private static final String IS_SMALL_TYPE = "matchsmall";
    /**
     * 逻辑字段 分录父节点id
     */
    private static final String MYPARENTID = "myparentid";
    /**
     * 逻辑字段 分录主键id
     */
    private static final String MYPKID = "mypkid";

    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String NAME = "name";
    private static final String SUM_AMOUNT = "sumamount";
    private static final String ORGID = "org";
    /**
     * Field names and customParams keys of the period start and end; the values arrive as strings
     * and are parsed with DateUtils.stringToDate.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Row type: "1" for head-office rows, hdzs rows and split rows, "2" for branch rows. It is
     * part of every delete filter, so rebuilding one layout leaves the other layout's stored rows
     * in place.
     */
    private static final String TYPE = "type";
    /**
     * Row flag filled from the customParams entry "matchsmall"; queryHeadData and queryHdzsData
     * copy it back onto the header field matchsmall.
     */
    private static final String IS_SMALL = "issmall";

    /**
     * Tree entry grid that each query*Data method clears and refills and that both lock methods
     * walk row by row.
     */
    private static final String ENTITY_NAME = "treeentryentity";
    /**
     * Types that replace the "12(X)" placeholder; getName takes their labels from findMiddApitude,
     * buildHeadOfficeSummary drops one that gets no label, and queryHeadData hides one whose
     * amount is zero or below.
     */
    private static final ArrayList<String> SPECIAL_EXTENDS = Lists.newArrayList("12(1)", "12(2)", "12(3)", "12(4)", "12(5)");
    /**
     * Tree id per item type, written by getPkId and read by getParentId to find a row's parent;
     * the lookup only succeeds when the parent was processed before the child.
     */
    private final Map<String, Long> keyIds = new HashMap<>();
    /**
     * Display order of head-office rows, with each parent ahead of its children, which buildTree
     * depends on. Entries ending in "(X)" are expanded by rebuildHeadItemType.
     */
    private static final List<String> headItemTypes = Lists.newArrayList(
            "1", "2", "3", "4", "5", "6", "6a", "6a(X)", "6b", "6b(X)", "6c", "6c(X)", "6d", "6d(X)", "6e", "6e(X)",
            "7", "7(X)", "8", "9", "10", "11", "12", "12(X)", "13", "14", "15", "16", "17", "17(1)", "18", "18(1)", "19", "19(1)", "19(2)", "20", "21", "22"
    );
    /**
     * Order in which head-office rows are built and their amounts passed to the summary service;
     * the detail items such as "6a(X)", "6a" and "17(1)" are listed ahead of the rows "1" to "22".
     */
    private static final List<String> calcList = Lists.newArrayList(
            "6a(X)", "6b(X)", "6c(X)", "6d(X)", "6e(X)", "6a", "6b", "6c", "6d", "6e", "7(X)", "17(1)", "18(1)", "19(1)", "19(2)",
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12(X)", "12(1)", "12(2)", "12(3)", "12(4)", "12(5)", "12", "13", "14", "15", "16",
            "17", "18", "19", "20", "21", "22"
    );
    /**
     * Expanded display order for head-office and hdzs rows; a type's index plus one becomes its
     * tree id in getPkId, so the list must be filled before buildTree runs.
     */
    private final List<String> showHeadItemTypes = new ArrayList<>();
    /**
     * Placeholders whose rows come from getDynamicRows; X is replaced by a running number, so
     * three source rows for "6b(X)" become "6b(1)" to "6b(3)", and "3.X" becomes "3.1" onward.
     */
    private final Set<String> dynamicRows = Sets.newHashSet("6a(X)", "6b(X)", "6c(X)", "6d(X)", "6e(X)", "7(X)", "3.X");
    /**
     * These sets are mutable: refreshHeadLevel adds expanded dynamic types and removes
     * placeholders during the request.
     */
    private final Set<String> HEAD_LEVEL1 = Sets.newHashSet("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22");
    /**
     * Second-level types; getParentId finds their parent by cutting at "(" or "." or, failing
     * both, by keeping only the digits.
     */
    private final Set<String> HEAD_LEVEL2 = Sets.newHashSet("6a", "6b", "6c", "6d", "6e", "7(X)", "12(1)", "12(X)", "17(1)", "18(1)", "19(1)", "19(2)", "12(2)", "12(3)", "12(4)", "12(5)", "3.X");
    /**
     * Third-level types; the parent is the first two characters, so "6a(2)" hangs under "6a".
     */
    private final Set<String> HEAD_LEVEL3 = Sets.newHashSet("6a(X)", "6b(X)", "6c(X)", "6d(X)", "6e(1)", "6e(2)", "6e(3)");
    /**
     * Branch rows in display order; position plus one is the tree id and every row is top level.
     */
    public final List<String> branchItemTypes = Lists.newArrayList("1", "2", "3", "4", "5");
    /**
     * Display order when levytype is not "czzs"; "3.X" is shown under "3".
     */
    public final List<String> hdzsItemTypes = Lists.newArrayList("1", "2", "3", "3.X", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14");
    /**
     * Build order for the same rows; the dynamic "3.X" rows are built before row "3".
     */
    private static final List<String> hdzsCalcList = Lists.newArrayList("1", "2", "3.X", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14");
    /**
     * Matches every non-digit, so getParentId turns "6a" into "6" while "19" stays "19".
     */
    private static final Pattern pattern = Pattern.compile("[^0-9]");
    /**
     * Source rows per dynamic placeholder, reloaded by calc and calcSummery before each head or
     * hdzs build.
     */
    private Map<String, DynamicObjectCollection> dynamicData;

    private Boolean isContinue = Boolean.TRUE;
    /**
     * 季度计算汇总服务
     */
    private SeasonalCalcSummaryPageService seasonalCalcSummaryPageService = new SeasonalCalcSummaryPageService();

    /**
     * All summary-service calls in this class go through this getter, so a subclass overriding it
     * changes the service for every calculation step.
     */
    protected SeasonalCalcSummaryPageService getSeasonalCalcSummaryPageService() {
        return seasonalCalcSummaryPageService;
    }

    /**
     * Supplies the current and previous period split drafts read by the allocation methods.
     */
    private final ApportionService apportionService = new ApportionService();
    private final BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    @Override
    public void initialize() {
    }

    /**
     * Runs when the page opens: publishes this draft to the grandparent page's cache, derives
     * business type and averages, writes them to the header and to customParams, then calculates.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        //获取上上级页面缓存
        IPageCache parentPageCache = null;
        // Both the parent and the grandparent view must exist; only then does the grandparent
        // cache receive this page's id, the grid name and the plug-in name.
        if (null != this.getView().getParentView() && null != this.getView().getParentView().getParentView()) {
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }

        if (null != parentPageCache) {
            parentPageCache.put("draftPageId", getView().getPageId());
            parentPageCache.put("entryEntityName", ENTITY_NAME);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }

        // customParams must carry "orgid", "skssqq" and "skssqz" as strings; "draftpurpose"
        // defaults to "nssb" and "billstatus" to "A".
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        String billstatus = (String) customParams.getOrDefault("billstatus", "A");

        String businesstype = getSeasonalCalcSummaryPageService().getBusinesstype(orgid, skssqq, skssqz, draftpurpose);
        // The head-count average is rounded half-up to a whole number, so 12.5 becomes 13; the
        // asset average on the next line keeps its scale.
        BigDecimal peopleavg = getSeasonalCalcSummaryPageService().initAvg(orgid, skssqq, skssqz, "people", customParams).setScale(0, RoundingMode.HALF_UP);
        this.getModel().setValue(PEOPLE_AVG, peopleavg);
        BigDecimal zcze = getSeasonalCalcSummaryPageService().initAvg(orgid, skssqq, skssqz, "assets", customParams);
        this.getModel().setValue(ASSETS_AVG, zcze);
        this.getModel().setValue(BUSINESS_TYPE, businesstype);
        // The averages and business type are also put into customParams as strings, so every later
        // step that receives customParams sees the same values as the header.
        customParams.put(PEOPLE_AVG, String.valueOf(peopleavg));
        customParams.put(ASSETS_AVG, String.valueOf(zcze));
        customParams.put(BUSINESS_TYPE, businesstype);
        // Only a draft in status "A" is rebuilt, saved and followed by updateSeasonalDraftData;
        // any other status reads the stored rows back through calc with false.
        calcForTXHandle(() -> {
            //页面加载时自动触发计算操作
            calc(businesstype, customParams, billstatus.equals("A"));
            if (billstatus.equals("A")) {
                getSeasonalCalcSummaryPageService().updateSeasonalDraftData(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), customParams);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is examined, both for the value and for the
        // changed row.
        Object newValue = changeSet[0].getNewValue();
        //获取发生变更的行
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        //通过定义参数获取
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // levytype defaults to "czzs" and decides which lock rule is applied after the
        // recalculation.
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        String businesstype = (String) this.getModel().getValue(BUSINESS_TYPE);
        // Stored draft of this org, period and draftpurpose; null means none is stored yet, and
        // the edit then goes through.
        DynamicObject object = StatusUtils.queryOne("draft_qysdsjb", (String) customParams.get("orgid"), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ), (String) customParams.get("draftpurpose"));
        // Blocks edits when a stored draft has any status other than "A"; "B" is reported as
        // submitted, anything else as audited. isContinue is cleared before the rollback, so the
        // warning and grid lock happen at most once per request (a new plug-in each). Later change
        // events in that request skip this block.
        if (isContinue && object != null && !"A".equals(object.getString("billstatus"))) {
            // The org name comes from the grandparent view's "org" field and is empty when any
            // link in that chain is missing.
            String orgName = Optional.ofNullable(this.getView().getParentView()).map(IFormView::getParentView).map(s -> (DynamicObject) s.getModel().getValue(ORGID)).map(s -> s.getString(NAME)).orElseGet(() -> "");
            String taxlimitStr = DateUtils.getTaxLimitTips(skssqq, skssqz);
            String statusName = "B".equals(object.getString("billstatus")) ? ResManager.loadKDString("提交", "SeasonalCalcPagePlugin_3", "taxc-tccit") : ResManager.loadKDString("审核", "SeasonalCalcPagePlugin_4", "taxc-tccit");
            String tips = String.format(ResManager.loadKDString("当前底稿已经提交或审核，不允许修改数据。", "SeasonalCalcPagePlugin_5", "taxc-tccit"), orgName, taxlimitStr, statusName);
            this.getView().showTipNotification(tips);
            isContinue = Boolean.FALSE;
            rollbackPropertyChange(e);
            this.getView().setEnable(Boolean.FALSE, ENTITY_NAME);
            return;
        }
        if (SUM_AMOUNT.equals(name)) {
            //当前修改数据项编号
            String itemNo = dataEntity.getString(ITEM_NO);
            // Only these item numbers are written back and trigger a recalculation; edits to any
            // other row or property stay in the model without one.
            if (Lists.newArrayList("4", "5", "8", "13", "14", "20", "3", "10", "12").contains(itemNo)) {
                // Rows "3", "12" and "20" hold ratios: a value below 0 or above 1, say 1.2, is
                // rolled back with an error, while 0 and 1 themselves pass.
                if (Lists.newArrayList("3", "12", "20").contains(itemNo) && (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) < 0 || ((BigDecimal) newValue).compareTo(BigDecimal.ONE) > 0)) {
                    rollbackPropertyChange(e);
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入[0，1]的数值。", "SeasonalCalcPagePlugin_0", "taxc-tccit"));
                    return;
                }
                QFilter orgFilter = new QFilter(ORGID, "=", orgid);
                QFilter skssqqFilter = new QFilter(SKSSQQ, "=", skssqq);
                QFilter skssqzFilter = new QFilter(SKSSQZ, "=", skssqz);
                DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
                // The new amount goes into the service's data map first and is then persisted by
                // updateData.
                getSeasonalCalcSummaryPageService().putDataMap(itemNo, SUM_AMOUNT, (BigDecimal) newValue);
                // Item "3" is written as type "2", the branch row type; every other item as type
                // "1".
                String type = itemNo.equals("3") ? "2" : "1";
                getSeasonalCalcSummaryPageService().updateData(orgFilter, skssqqFilter, skssqzFilter, itemNo, (BigDecimal) newValue, type, draftTypeObjectVo);

                // A full rebuild with calc true follows the write, so all rows are recomputed and
                // saved before the draft data, the grid and the client view are refreshed.
                calc(businesstype, customParams, true);
                getSeasonalCalcSummaryPageService().updateSeasonalDraftData(orgid, skssqq, skssqz, customParams);
                this.getView().updateView(ENTITY_NAME);
                this.getView().sendFormAction(this.getView());

                // Reapplies the lock rule after the grid refresh: the business-type rule for
                // "czzs", otherwise the rule that leaves only rows "10" and "12" editable.
                if ("czzs".equals(levytype)) {
                    setLockRows(businesstype);
                } else {
                    setLockRows();
                }
                LocaleString msg = new LocaleString(ResManager.loadKDString("请稍等。", "SeasonalCalcPagePlugin_1", "taxc-tccit"));
                this.getView().showLoading(msg, 2000);
            }
        }
    }

    /**
     * Fills the grid for the current layout. With calc true the rows are rebuilt and saved; with
     * false the stored rows of type "1" or "2" are read back and shown in their stored order. For
     * a levytype other than "czzs" the hdzs rows are rebuilt whatever calc says.
     */
    private void calc(String businesstype, Map<String, Object> customParams, boolean calc) {
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        if ("czzs".equals(levytype)) {
            if ("1".equals(businesstype) || "2".equals(businesstype)) {
                // Dynamic source rows are reloaded on every head-office pass, also when calc is
                // false.
                dynamicData = initDynamicRows(dynamicRows, customParams);
                DynamicObject[] dynamicObjects = calc ? buildHeadOfficeSummary(dynamicData, businesstype, customParams) : getSeasonalCalcSummaryPageService().queryCurrentPeriod(customParams, "1");
                // With calc true the display order is showHeadItemTypes, which
                // buildHeadOfficeSummary has just filled; with false it is the order of the stored
                // rows.
                List<String> showItemTypes = calc ? showHeadItemTypes : Arrays.stream(dynamicObjects).map(s -> s.getString(ITEM_TYPE)).collect(Collectors.toList());
                queryHeadData(dynamicObjects, showItemTypes);
                TreeEntryGrid treeEntryGrid = this.getControl(ENTITY_NAME);
                // The tree starts expanded, but in the "workflowview" scene it is collapsed.
                treeEntryGrid.setCollapse(false);
                if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
                    treeEntryGrid.setCollapse(true);
                }
            } else if ("3".equals(businesstype)) {
                // Branch layout: five rows of type "2", built fresh or read back depending on
                // calc.
                DynamicObject[] dynamicObjects = calc ? buildBranchOfficeSummary(customParams) : getSeasonalCalcSummaryPageService().queryCurrentPeriod(customParams, "2");
                List<String> showItemTypes = calc ? branchItemTypes : Arrays.stream(dynamicObjects).map(s -> s.getString(ITEM_TYPE)).collect(Collectors.toList());
                queryBranchData(dynamicObjects, showItemTypes);
            }
            // Runs for every "czzs" business type; one that is neither head nor branch leaves the
            // grid as it was but still gets locked and reaches the split step.
            setLockRows(businesstype);
            //分支机构税款分配计算
            boolean calcResult = calcTaxAmountSplitPage(customParams, calc);
            // A true result means allocation rows were saved, and the parent page cache is flagged
            // with "zlbChanged".
            if (calcResult && this.getView().getParentView() != null) {
                this.getView().getParentView().getPageCache().put("zlbChanged", Boolean.TRUE.toString());
            }
        } else {
            // Non-"czzs" path: hdzs rows are always rebuilt and saved, then shown from
            // showHeadItemTypes.
            dynamicData = initDynamicRows(dynamicRows, customParams);
            DynamicObject[] dynamicObjects = buildHdzsOfficeSummary(dynamicData, businesstype, customParams);
            queryHdzsData(dynamicObjects);
            TreeEntryGrid treeEntryGrid = this.getControl(ENTITY_NAME);
            treeEntryGrid.setCollapse(false);
            if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
                treeEntryGrid.setCollapse(true);
            }
            setLockRows();
        }
    }

    /**
     * Reads the stored type "1" rows for one item number and returns the first one's sumamount;
     * zero when nothing is stored.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String itemNo) {
        DynamicObjectCollection taxAmountCalcObj = getSeasonalCalcSummaryPageService().queryCurrentPeriodByItemNo(customParams, "1", itemNo);
        BigDecimal amount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(taxAmountCalcObj)) {
            amount = taxAmountCalcObj.get(0).getBigDecimal(SUM_AMOUNT);
        }
        return amount;
    }

    /**
     * Looks only at the first element: returns its sumamount when that element's item number
     * equals itemNo, otherwise zero, also for a null or empty array.
     */
    private BigDecimal getAmount(DynamicObject[] dynamicObjects, String itemNo) {
        BigDecimal amount = BigDecimal.ZERO;
        if (null != dynamicObjects && dynamicObjects.length > 0 && dynamicObjects[0].getString(ITEM_NO).equals(itemNo)) {
            amount = dynamicObjects[0].getBigDecimal(SUM_AMOUNT);
        }
        return amount;
    }

    /**
     * 分支机构税款分配计算，计算并保存分配数据
     *
     * @param customParams 页面参数
     * @param calc         是否重新计算
     * @return 是否已计算
     */
    public boolean calcTaxAmountSplitPage(Map<String, Object> customParams, boolean calc) {
        if (!calc) {
            return false;
        }
        //分配计算前置条件判断
        if (branchCalcPageService.checkBeforeCalcSplit(customParams)) {
            BigDecimal itemNo_15_Sum = getAmount(customParams, "15");
            BigDecimal itemNo_16_Sum = getAmount(customParams, "16");
            Long orgid = Long.parseLong((String) customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            // The policy record is dereferenced directly, so getPolicy returning null ends the
            // allocation with a NullPointerException.
            DynamicObject policy = SeasonalPolicyService.getPolicy(orgid, skssqq, skssqz, draftpurpose);
            //分配比例
            BigDecimal qbfzjgftbl = policy.getBigDecimal("qbfzjgftbl");
            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
            branchCalcPageService.querySeasonalSplitSjjtCollection(customParams);
            DynamicObject[] taxAmountSpiltDraftArray = apportionService.querySecondStepTaxSplitDraft(customParams, draftTypeObjectVo);
            DynamicObjectCollection sum = new DynamicObjectCollection();
            // Periods ending on or after a fixed cutoff date use the new rules, which carry prior
            // payments and vanished branches; earlier periods use the ratio-based old rules.
            if (skssqz.compareTo(DateUtils.stringToDate("2025-09-01")) >= 0) {
                taxAmountSpiltZlbNew(sum, taxAmountSpiltDraftArray, draftTypeObjectVo, orgid, skssqq, skssqz, customParams, qbfzjgftbl);
            } else {
                taxAmountSpiltZlbOld(sum, taxAmountSpiltDraftArray, draftTypeObjectVo, orgid, skssqq, skssqz, customParams, qbfzjgftbl);
            }

            // The period's split rows of type "1" for this draftpurpose are cleared before the new
            // set is saved, so each run replaces the previous result; draftpurpose defaults to
            // "sjjt" here, not "nssb".
            getSeasonalCalcSummaryPageService().clearCurrentPeriod(orgid, skssqq, skssqz, draftTypeObjectVo.getSeasonalCalcSplit().getNumber(), "1", (String) customParams.getOrDefault("draftpurpose", "sjjt"));
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
            return true;
        }
        return false;
    }



    /**
     * Returns the branches present in the previous period's split draft but absent from the
     * current one, keyed by tax org id with the previous row as value. Example: current A and B
     * against previous A, B and C yields only C. Rows without a taxorg are ignored on both sides,
     * a null or empty previous array gives an empty map, and a repeated id keeps its last previous
     * row.
     */
    private Map<Long, DynamicObject> complareBranchOrg(DynamicObject[] taxAmountSpiltDraftArray, DynamicObject[] taxAmountSpiltDraftArrayLast) {
        Map<Long, DynamicObject> taxorgidSet = new HashMap<Long, DynamicObject>(16);
        if (taxAmountSpiltDraftArrayLast != null && taxAmountSpiltDraftArrayLast.length > 0) {
            List<Long> taxorgidList = new ArrayList<Long>(16);
            for (DynamicObject taxAmountSpiltDraft : taxAmountSpiltDraftArray) {
                if (null != taxAmountSpiltDraft.getDynamicObject("taxorg")) {
                    Long taxorgid = taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id");
                    taxorgidList.add(taxorgid);
                }
            }
            for (DynamicObject taxAmountSpiltLast : taxAmountSpiltDraftArrayLast) {
                if (null != taxAmountSpiltLast.getDynamicObject("taxorg")) {
                    Long taxorgid = taxAmountSpiltLast.getDynamicObject("taxorg").getLong("id");
                    if (!taxorgidList.contains(taxorgid)) {
                        taxorgidSet.put(taxorgid, taxAmountSpiltLast);
                    }
                }
            }
        }
        return taxorgidSet;
    }

    /**
     * Amount one branch has already prepaid. For a period ending exactly on a fixed date it takes
     * branchybtse from taxZlb; after that date it takes branchsjyjtsdse from taxZlbLast; before it
     * the result is zero. Only the first row matching the branch counts, hence the break.
     */
    private BigDecimal getBranchljyjtsdse(Date skssqz, Long taxorgid, DynamicObjectCollection taxZlb, DynamicObjectCollection taxZlbLast) {
        //累计已缴纳税额
        BigDecimal branchljyjtsdse = BigDecimal.ZERO;
        if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) == 0) {
            for (DynamicObject item : taxZlb) {
                if (item.getLong("branchorgid") == taxorgid) {
                    branchljyjtsdse = branchljyjtsdse.add(item.getBigDecimal("branchybtse"));
                    break;
                }
            }
        } else if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) > 0) {
            for (DynamicObject item : taxZlbLast) {
                if (item.getLong("branchorgid") == taxorgid) {
                    branchljyjtsdse = branchljyjtsdse.add(item.getBigDecimal("branchsjyjtsdse"));
                    break;
                }
            }
        }
        return branchljyjtsdse;
    }

    /**
     * Fills sum with one split row per branch under the new rules. Branches that vanished since
     * the previous period are processed too; their prior payments add up to actualTaxAmount, which
     * is deducted from every remaining branch's base. Amounts here are not rounded.
     */
    private void taxAmountSpiltZlbNew(DynamicObjectCollection sum, DynamicObject[] taxAmountSpiltDraftArray, DraftTypeObjectVo draftTypeObjectVo, Long orgid, Date skssqq, Date skssqz, Map<String, Object> customParams, BigDecimal qbfzjgftbl) {
        // The day before the period start is the previous period's end; when the period starts on
        // the first day of a year that day lies in the prior year, so no branch can count as
        // vanished.
        Date skssqzLast = DateUtils.addDay(skssqq, -1);
        //同一年度内，比较上一期与本期的分支机构，找出本期已不存在的机构
        Map<Long, DynamicObject> logoutMap = new HashMap<>(16);
        if (DateUtils.getYearOfDate(skssqq) == DateUtils.getYearOfDate(skssqzLast)) {
            customParams.put("skssqzLast", DateUtils.format(skssqzLast));
            DynamicObject[] taxAmountSpiltDraftArrayLast = apportionService.querySecondStepTaxSplitLast(customParams, draftTypeObjectVo);
            logoutMap = complareBranchOrg(taxAmountSpiltDraftArray, taxAmountSpiltDraftArrayLast);
        }
        // Both collections span from the start of the previous end's year up to the previous end.
        DynamicObjectCollection taxZlb = getSeasonalCalcSummaryPageService().getTaxZlb(orgid, DateUtils.getFirstDateOfYear(skssqzLast), skssqzLast, (String) customParams.getOrDefault("draftpurpose", "sjjt"));
        DynamicObjectCollection taxZlbLast = getSeasonalCalcSummaryPageService().getTaxZlbLast(orgid, DateUtils.getFirstDateOfYear(skssqzLast), skssqzLast, (String) customParams.getOrDefault("draftpurpose", "sjjt"));
        BigDecimal totalRate = BigDecimal.ZERO;
        BigDecimal totalBranchybtse = BigDecimal.ZERO;
        List<DynamicObject> taxAmountSpiltDraftList = new ArrayList<DynamicObject>();
        //已不存在的机构也参与计算，其累计已预缴税额从本期应补退税额中扣除
        logoutMap.entrySet().stream().forEach(item -> taxAmountSpiltDraftList.add(item.getValue()));
        BigDecimal actualTaxAmount = BigDecimal.ZERO;
        for (Long taxorgid : logoutMap.keySet()) {
            actualTaxAmount = actualTaxAmount.add(getBranchljyjtsdse(skssqz, taxorgid, taxZlb, taxZlbLast));
        }
        taxAmountSpiltDraftList.addAll(Arrays.asList(taxAmountSpiltDraftArray));
        // The participation flag and the period's type "1" rows are fetched once and shared by
        // every branch in the loop.
        boolean participation = isParticipation(orgid, skssqq, skssqz);
        DynamicObject[] taxAmountCalcObj = getSeasonalCalcSummaryPageService().queryCurrentPeriod(customParams, "1");
        BigDecimal itemNo_15_Sum = getAmount(taxAmountCalcObj, "15");
        BigDecimal itemNo_16_Sum = getAmount(taxAmountCalcObj, "16");
        for (DynamicObject taxAmountSpiltDraft : taxAmountSpiltDraftList) {
            // Rows without a taxorg and rows for the filing org itself produce no split row.
            if (null != taxAmountSpiltDraft.getDynamicObject("taxorg") && taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id") != orgid) {
                Long taxorgid = taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id");
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcSplit().getNumber());
                dynamicObject.set(ORGID, orgid);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set("unifiedsocialcode", taxAmountSpiltDraft.getString("unifiedsocialcode"));
                dynamicObject.set("branchorgid", taxorgid);
                dynamicObject.set("businesstype", (String) customParams.getOrDefault("draftpurpose", "sjjt"));
                BigDecimal branchljyjtsdse = getBranchljyjtsdse(skssqz, taxorgid, taxZlb, taxZlbLast);
                dynamicObject.set("branchljyjtsdse", branchljyjtsdse);

                BigDecimal sjybtsdse = BigDecimal.ZERO;
                BigDecimal jmbl = BigDecimal.ZERO;
                // jmbl comes from the branch's rate record for the period start; a missing record
                // or value leaves 0, which zeroes both sjybtsdse of a current branch and the
                // reduction tax.
                DynamicObject dyo = getSeasonalCalcSummaryPageService().getRate(taxorgid, skssqq);
                if (dyo != null && dyo.getBigDecimal("entryentity.jmbl") != null) {
                    jmbl = dyo.getBigDecimal("entryentity.jmbl");
                }
                dynamicObject.set("branchreductionratio", jmbl);
                //0 本期已不存在的分支机构
                if (logoutMap.containsKey(taxorgid)) {
                    dynamicObject.set("orgstatus", "0");
                    dynamicObject.set("branchspiltratio", BigDecimal.ZERO);
                    // A vanished branch's actual tax equals what it already prepaid, so its
                    // branchybtse below works out to zero.
                    sjybtsdse = branchljyjtsdse;
                } else {
                    //1 本期存在的分支机构
                    dynamicObject.set("orgstatus", "1");
                    dynamicObject.set("branchspiltratio", taxAmountSpiltDraft.getBigDecimal("rate"));
                    // Base is the amount for "33" minus "34" minus actualTaxAmount, times jmbl;
                    // without participation "36" and "37" are deducted as well. Example with
                    // participation: 1000 − 200 − 100 at jmbl 0.5 gives 350.
                    if (participation) {
                        sjybtsdse = getAmount(taxAmountCalcObj, "33").subtract(getAmount(taxAmountCalcObj, "34"))
                                .subtract(actualTaxAmount);
                        sjybtsdse = sjybtsdse.multiply(jmbl);
                    } else {
                        sjybtsdse = getAmount(taxAmountCalcObj, "33").subtract(getAmount(taxAmountCalcObj, "34"))
                                .subtract(getAmount(taxAmountCalcObj, "36")).subtract(getAmount(taxAmountCalcObj, "37")).subtract(actualTaxAmount);
                        sjybtsdse = sjybtsdse.multiply(jmbl);
                    }
                }
                dynamicObject.set("sjybtsdse", sjybtsdse);

                //应补退所得税额 = 实际应补退税额 - 累计已预缴税额
                BigDecimal branchybtse = sjybtsdse.subtract(branchljyjtsdse);
                dynamicObject.set("branchybtse", branchybtse);
                totalRate = totalRate.add(taxAmountSpiltDraft.getBigDecimal("rate"));
                //分支机构减免税额
                BigDecimal branchreductiontax = branchybtse.multiply(new BigDecimal("0.4")).multiply(jmbl);
                dynamicObject.set("branchreductiontax", branchreductiontax);
                //本期分支机构实际应缴纳所得税额 = 应补退所得税额 - 减免税额
                BigDecimal branchsjyjtsdse = branchybtse.subtract(branchreductiontax);
                dynamicObject.set("branchsjyjtsdse", branchsjyjtsdse);
                dynamicObject.set("draftnumber", customParams.get("draftnumber"));
                dynamicObject.set(TYPE, "1");
                dynamicObject.set("itemno15sum", itemNo_15_Sum);
                sum.add(dynamicObject);
            }
        }
    }

    /**
     * Old rules: each branch other than the filing org gets rate × the item "15" amount, times
     * qbfzjgftbl as well when the org does not take part, rounded half-up to two decimals. The
     * reduction ratio is fixed at 0, so the reduction tax is 0 and branchsjyjtsdse equals
     * branchybtse until the tail adjustment.
     */
    private void taxAmountSpiltZlbOld(DynamicObjectCollection sum, DynamicObject[] taxAmountSpiltDraftArray, DraftTypeObjectVo draftTypeObjectVo, Long orgid, Date skssqq, Date skssqz, Map<String, Object> customParams, BigDecimal qbfzjgftbl) {
        BigDecimal itemNo_15_Sum = getAmount(customParams, "15");
        BigDecimal itemNo_16_Sum = getAmount(customParams, "16");

        BigDecimal totalRate = BigDecimal.ZERO;
        BigDecimal totalBranchybtse = BigDecimal.ZERO;
        //根据各分支机构分配比例生成分配数据
        for (DynamicObject taxAmountSpiltDraft : taxAmountSpiltDraftArray) {
            if (null != taxAmountSpiltDraft.getDynamicObject("taxorg") && taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id") != orgid) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcSplit().getNumber());
                dynamicObject.set(ORGID, orgid);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set("orgstatus", "1");
                dynamicObject.set("unifiedsocialcode", taxAmountSpiltDraft.getString("unifiedsocialcode"));
                dynamicObject.set("branchorgid", taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id"));
                totalRate = totalRate.add(taxAmountSpiltDraft.getBigDecimal("rate"));
                dynamicObject.set("branchspiltratio", taxAmountSpiltDraft.getBigDecimal("rate"));

                // Queried once per branch with the same arguments, so every branch gets the same
                // participation result.
                boolean participation = isParticipation(orgid, skssqq, skssqz);
                BigDecimal branchybtse =
                        participation ?
                                taxAmountSpiltDraft.getBigDecimal("rate").multiply(itemNo_15_Sum)
                                        .setScale(2, RoundingMode.HALF_UP) :
                                taxAmountSpiltDraft.getBigDecimal("rate").multiply(itemNo_15_Sum).multiply(qbfzjgftbl)
                                        .setScale(2, RoundingMode.HALF_UP);
                if (taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id") != orgid) {
                    totalBranchybtse = totalBranchybtse.add(branchybtse);
                }
                dynamicObject.set("branchybtse", branchybtse);

                //分支机构减免占比、分支机构减免税额
                dynamicObject.set("branchreductionratio", BigDecimal.ZERO);
                dynamicObject.set("branchreductiontax", dynamicObject.getBigDecimal("branchybtse").multiply(new BigDecimal("0.4"))
                        .multiply(dynamicObject.getBigDecimal("branchreductionratio")).setScale(2, RoundingMode.HALF_UP));
                //本期分支机构实际应缴纳所得税额 = 应补退所得税额 - 减免税额
                BigDecimal subtract = dynamicObject.getBigDecimal("branchybtse")
                        .subtract(dynamicObject.getBigDecimal("branchreductiontax"));
                dynamicObject.set("branchsjyjtsdse", subtract);
                dynamicObject.set("draftnumber", customParams.get("draftnumber"));
                dynamicObject.set(TYPE, "1");
                dynamicObject.set("itemno15sum", itemNo_15_Sum);
                dynamicObject.set("qbfzjgftbl", qbfzjgftbl);
                dynamicObject.set("businesstype", (String) customParams.getOrDefault("draftpurpose", "sjjt"));
                sum.add(dynamicObject);
            }
        }
        //分配比例合计为1时，将尾差调整到分配比例最大的分支机构
        if (totalRate.compareTo(BigDecimal.ONE) == 0) {
            BigDecimal finalTotalBranchybtse = totalBranchybtse;
            sum.stream().filter(s -> s.getLong("branchorgid") != orgid)
                    .max(Comparator.comparing(s -> s.getBigDecimal("branchspiltratio")))
                    .ifPresent(s -> {
                        BigDecimal diff = itemNo_15_Sum
                                .subtract(itemNo_16_Sum)
                                .subtract(finalTotalBranchybtse);
                        s.set("branchybtse", s.getBigDecimal("branchybtse").add(diff).setScale(2, RoundingMode.HALF_UP));
                        // branchsjyjtsdse is recomputed so it follows the adjusted branchybtse.
                        s.set("branchsjyjtsdse", s.getBigDecimal("branchybtse").subtract(s.getBigDecimal("branchreductiontax")).setScale(2, RoundingMode.HALF_UP));
                    });
        }

    }

    /**
     * hdzs lock rule: only the sumamount cells of rows "10" and "12" stay enabled; the row index
     * follows the model's entry order.
     */
    private void setLockRows() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        int index = 0;
        Set<String> headUnLockRows = Sets.newHashSet("10", "12");
        for (DynamicObject dynamicObject : entryEntity) {
            this.getView().setEnable(headUnLockRows.contains(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            index++;
        }
    }

    /**
     * czzs lock rule: a branch layout (business type "3") leaves only row "3" editable, any other
     * type rows "13", "14" and "20"; all of these are among the items propertyChanged reacts to.
     */
    private void setLockRows(String businesstype) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        int index = 0;
        Set<String> headUnLockRows = Sets.newHashSet("13", "14", "20");
        String branchUnlockRow = "3";
        for (DynamicObject dynamicObject : entryEntity) {
            if ("3".equals(businesstype)) {
                this.getView().setEnable(branchUnlockRow.equals(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            } else {
                this.getView().setEnable(headUnLockRows.contains(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            }
            index++;
        }
    }

    /**
     * Appends to the field showHeadItemTypes and never clears it; the plug-in made for each request
     * fills it once. getPkId uses indexOf, so ids always come from the first
     * occurrence. A placeholder such as "6a(X)" is replaced by its recorded expansions, for
     * example "6a(1)" and "6a(2)". When no expansion is recorded, the placeholder itself stays in
     * the list.
     */
    private List<String> rebuildHeadItemType(List<String> headItemTypes) {
        for (String headItemType : headItemTypes) {
            List<String> list = null;
            // The expansions come from the service's map, filled by recordDynamicRows while the
            // rows were built; the list is assigned inside the condition.
            if (dynamicRows.contains(headItemType) && !CollectionUtils.isEmpty(list = (List<String>) getSeasonalCalcSummaryPageService().getDynamicItemTypeMap().get(headItemType))) {
                for (String s : list) {
                    showHeadItemTypes.add(s);
                }
            } else if ("12(X)".equals(headItemType)) {
                showHeadItemTypes.removeIf(s1 -> s1.equals(headItemType));
                showHeadItemTypes.addAll(SPECIAL_EXTENDS);
            } else {
                showHeadItemTypes.add(headItemType);
            }
        }
        return showHeadItemTypes;
    }

    /**
     * Loads the source rows of each placeholder into a new map; each key is fetched independently,
     * so the set's iteration order does not matter.
     */
    private Map<String, DynamicObjectCollection> initDynamicRows(Set<String> dynamicRows, Map<String, Object> customParams) {
        Map<String, DynamicObjectCollection> map = Maps.newHashMapWithExpectedSize(dynamicRows.size());
        for (String dynamicRow : dynamicRows) {
            DynamicObjectCollection rows = getSeasonalCalcSummaryPageService().getDynamicRows(dynamicRow, customParams);
            map.put(dynamicRow, rows);
        }
        return map;
    }

    /**
     * Builds the rows for a levytype other than "czzs" in hdzsCalcList order and saves them as
     * type "1".
     */
    private DynamicObject[] buildHdzsOfficeSummary(Map<String, DynamicObjectCollection> dynamicData, String businesstype, Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> headNameMap = SeasonalNameTypeUtils.getInstance().getHdzsNameMap();
        for (String itemType : hdzsCalcList) {
            if (dynamicRows.contains(itemType)) {
                DynamicObjectCollection dynamicObjects = dynamicData.get(itemType);
                int index = 1;
                // Each source row becomes one numbered row, so the second "3.X" row becomes "3.2";
                // its name comes from the source row's rule and its amount is nontaxtotal as
                // returned by putDataMap.
                for (DynamicObject object : dynamicObjects) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                    String dynamicitemtype = itemType.replace("X", String.valueOf(index++));
                    dynamicObject.set(ITEM_NO, dynamicitemtype);
                    dynamicObject.set(ITEM_TYPE, dynamicitemtype);
                    getSeasonalCalcSummaryPageService().recordDynamicRows(itemType, dynamicitemtype);
                    dynamicObject.set(NAME, object.getDynamicObject("rule").getString("name"));
                    dynamicObject.set(SUM_AMOUNT, getSeasonalCalcSummaryPageService().putDataMap(dynamicitemtype, SUM_AMOUNT, object.getBigDecimal("nontaxtotal")));
                    dynamicObject.set(TYPE, "1");
                    dynamicObject.set(ORGID, orgid);
                    dynamicObject.set(SKSSQQ, skssqq);
                    dynamicObject.set(SKSSQZ, skssqz);
                    dynamicObject.set(IS_SMALL, getModel() == null ? Boolean.FALSE : this.getModel().getValue("matchsmall"));
                    sum.add(dynamicObject);
                }
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                dynamicObject.set(ITEM_NO, itemType);
                dynamicObject.set(ITEM_TYPE, itemType);
                dynamicObject.set(NAME, getName(headNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo));
                // Fixed rows take their label from the hdzs name map and their amount from
                // hdzsCalc.
                dynamicObject.set(SUM_AMOUNT, getSeasonalCalcSummaryPageService().hdzsCalc(itemType, orgid, skssqq, skssqz, draftTypeObjectVo, businesstype, customParams));
                dynamicObject.set(TYPE, "1");
                dynamicObject.set(ORGID, orgid);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set(IS_SMALL, getModel() == null ? Boolean.FALSE : this.getModel().getValue("matchsmall"));
                sum.add(dynamicObject);
            }
        }

        // The customParams entry "matchsmall" overrides the per-row flag set above: "true" in any
        // letter case gives true, any other text or a missing entry false.
        Boolean smallMatch = null != customParams.get(IS_SMALL_TYPE) ? Boolean.valueOf((String) customParams.get(IS_SMALL_TYPE)) : Boolean.FALSE;
        sum.forEach(s -> s.set(IS_SMALL, smallMatch));
        // Order matters: removal first, then the display list and the level sets, then tree ids,
        // because buildTree reads both.
        removeDongtai(sum);
        rebuildHeadItemType(hdzsItemTypes);
        refreshHeadLevel();
        buildTree("1", showHeadItemTypes, sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq)
                .and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "1");
        // Stored type "1" rows for this org and period are deleted before the amount check and the
        // save.
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        // If any amount has more than 13 integer digits, an error naming that row is shown and the
        // rows are returned unsaved; otherwise the saved array is returned.
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败：格式不正确。“%s行”整数位长度不能超过13位。", "SeasonalCalcPagePlugin_2", "taxc-tccit"), itemno));
            return sum.toArray(new DynamicObject[0]);
        } else {
            return (DynamicObject[]) SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Head-office build in calcList order with the same flow as the hdzs build; the label map
     * depends on whether draftpurpose is "nssb".
     */
    private DynamicObject[] buildHeadOfficeSummary(Map<String, DynamicObjectCollection> dynamicData, String businesstype, Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> headNameMap = "nssb".equals(draftpurpose) ? SeasonalNameTypeUtils.getInstance().getHeadNameMap() : SeasonalNameTypeUtils.getInstance().getJtHeadNameMap();
        for (String itemType : calcList) {
            if (dynamicRows.contains(itemType)) {
                DynamicObjectCollection dynamicObjects = dynamicData.get(itemType);
                int index = 1;
                for (DynamicObject object : dynamicObjects) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                    dynamicObject.set(TYPE, "1");
                    dynamicObject.set(ORGID, orgid);
                    dynamicObject.set(SKSSQQ, skssqq);
                    dynamicObject.set(SKSSQZ, skssqz);
                    String dynamicitemtype = itemType.replace("X", String.valueOf(index++));
                    dynamicObject.set(ITEM_NO, dynamicitemtype);
                    dynamicObject.set(ITEM_TYPE, dynamicitemtype);
                    getSeasonalCalcSummaryPageService().recordDynamicRows(itemType, dynamicitemtype);
                    dynamicObject.set(NAME, object.getString(NAME));
                    // Dynamic amounts are the source row's total, stored through putDataMap under
                    // the expanded type.
                    dynamicObject.set(SUM_AMOUNT, getDynamicSumAmount(dynamicitemtype, SUM_AMOUNT, object));
                    sum.add(dynamicObject);
                }
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                dynamicObject.set(TYPE, "1");
                dynamicObject.set(ORGID, orgid);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set(ITEM_NO, itemType);
                dynamicObject.set(ITEM_TYPE, itemType);
                String name = getName(headNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo);
                dynamicObject.set(NAME, name);
                // "12(X)" gets an amount like the others but is never added, and a row without a
                // label, such as a "12(n)" type with no aptitude record, is dropped.
                dynamicObject.set(SUM_AMOUNT, getSeasonalCalcSummaryPageService().getSumAmount(itemType, SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams));
                if (!"12(X)".equals(itemType) && !StringUtil.isBlank(name)) {
                    sum.add(dynamicObject);
                }
            }
        }

        Boolean smallMatch = null != customParams.get(IS_SMALL_TYPE) ? Boolean.valueOf((String) customParams.get(IS_SMALL_TYPE)) : Boolean.FALSE;
        // Same "matchsmall" override as in the hdzs build.
        sum.stream().forEach(s -> s.set(IS_SMALL, smallMatch));
        removeDongtai(sum);
        rebuildHeadItemType(headItemTypes);
        refreshHeadLevel();
        buildTree("1", showHeadItemTypes, sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq)
                .and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "1");
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败：格式不正确。“%s行”整数位长度不能超过13位。", "SeasonalCalcPagePlugin_2", "taxc-tccit"), itemno));
            return sum.toArray(new DynamicObject[0]);
        } else {
            return (DynamicObject[]) SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Compares rows "3" + "4" with "5" + "6a" + "6b" + "6e" + "7". When the first sum is smaller,
     * say 100 against 130, every row whose item number starts with "6c(" or "6d(" is removed; an
     * equal or larger first sum keeps them. Absent rows add nothing.
     */
    private void removeDongtai(DynamicObjectCollection sum) {
        //第3、4行合计与第5、6a、6b、6e、7行合计比较
        BigDecimal value = sum.stream().filter(v -> v.get(ITEM_NO).equals("3") || v.get(ITEM_NO).equals("4"))
                .map(s -> s.getBigDecimal(SUM_AMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal value2 = sum.stream().filter(v -> v.get(ITEM_NO).equals("5") || v.get(ITEM_NO).equals("6a") || v.get(ITEM_NO).equals("6b") || v.get(ITEM_NO).equals("6e") || v.get(ITEM_NO).equals("7"))
                .map(s -> s.getBigDecimal(SUM_AMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (value.subtract(value2).compareTo(BigDecimal.ZERO) < 0) {
            Iterator<DynamicObject> it = sum.iterator();
            while (it.hasNext()) {
                DynamicObject obj = it.next();
                //差额为负数时，移除6c、6d的明细行
                if (obj.getString(ITEM_NO).startsWith("6c(") || obj.getString(ITEM_NO).startsWith("6d(")) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the item number of the first row whose integer part, ignoring the sign, has more
     * than 13 digits, else an empty string. Example: -12345678901234.5 has 14 integer digits and
     * is reported; 9999999999999.99 has 13 and passes.
     */
    private String checkAmountValue(DynamicObjectCollection sum) {
        for (DynamicObject object : sum) {
            BigDecimal bigDecimal = object.getBigDecimal(SUM_AMOUNT);
            String s = String.valueOf(bigDecimal);
            s = s.replace("-", "");
            String[] split = s.split("\\.");
            if (split[0].length() > 13) {
                return object.getString(ITEM_NO);
            }
        }
        return "";
    }

    /**
     * Moves expanded dynamic rows into the level set of their placeholder. When "7(X)" expanded to
     * "7(1)" and "7(2)", those two join HEAD_LEVEL2 and "7(X)" is removed. The sets are instance
     * fields, so a removed placeholder stays removed for the rest of the request. This must
     * run before buildTree, because getParentId reads these sets.
     */
    private void refreshHeadLevel() {
        getSeasonalCalcSummaryPageService().getDynamicItemTypeMap().forEach((k, v) -> {
            if (HEAD_LEVEL2.contains(k)) {
                HEAD_LEVEL2.addAll(v);
            }
            HEAD_LEVEL2.remove(k);
            if (HEAD_LEVEL3.contains(k)) {
                HEAD_LEVEL3.addAll(v);
            }
            HEAD_LEVEL3.remove(k);
        });
    }

    /**
     * Stores the source row's total under the expanded type and column and uses what putDataMap
     * returns as the row amount.
     */
    private BigDecimal getDynamicSumAmount(String rowType, String columnType, DynamicObject object) {
        BigDecimal total = object.getBigDecimal("total");
        return getSeasonalCalcSummaryPageService().putDataMap(rowType, columnType, total);
    }

    /**
     * Branch layout: the five fixed rows "1" to "5" with amounts from branchCalc, issmall false
     * and type "2", all top level in buildTree. Only type "2" rows are deleted before the save,
     * and the amount check works as in the head build.
     */
    private DynamicObject[] buildBranchOfficeSummary(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        String[] showItems = new String[]{"1", "2", "3", "4", "5"};
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> branchNameMap = "nssb".equals(draftpurpose) ? SeasonalNameTypeUtils.getInstance().getBranchNameMap() : SeasonalNameTypeUtils.getInstance().getJtBranchNameMap();
        for (String itemType : showItems) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set(NAME, getName(branchNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo));
            dynamicObject.set(SUM_AMOUNT, getSeasonalCalcSummaryPageService().branchCalc(itemType, SUM_AMOUNT, orgid, skssqq, skssqz, draftTypeObjectVo));
            dynamicObject.set(TYPE, "2");
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            dynamicObject.set(IS_SMALL, Boolean.FALSE);
            sum.add(dynamicObject);
        }
        buildTree("2", Arrays.asList(showItems), sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq)
                .and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "2");
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败：格式不正确。“%s行”整数位长度不能超过13位。", "SeasonalCalcPagePlugin_2", "taxc-tccit"), itemno));
            return sum.toArray(new DynamicObject[0]);
        } else {
            return (DynamicObject[]) SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * SPECIAL_EXTENDS types take the itemname of their aptitude record, or an empty string when
     * none is found; every other type reads the label map, which yields null for an unknown key.
     */
    private String getName(Map<String, String> map, String itemType, Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
        if (SPECIAL_EXTENDS.contains(itemType)) {
            DynamicObject middApitude = getSeasonalCalcSummaryPageService().findMiddApitude(itemType, orgid, skssqq, skssqz, draftTypeObjectVo.getJmsdMiddApitude().getNumber());
            if (middApitude != null) {
                return middApitude.getString("itemname");
            }
            return "";
        }
        return map.get(itemType);
    }

    /**
     * Clears the grid and adds one row per display type, taking the first matching row; the grid's
     * id and pid come from mypkid and myparentid.
     */
    private void queryHeadData(DynamicObject[] query, List<String> showItemTypes) {
        this.getModel().deleteEntryData(ENTITY_NAME);
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
        DynamicObject firstObj = null;

        for (String itemType : showItemTypes) {
            Optional<DynamicObject> optional = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                // Despite its name, firstObj ends as the last matched row, a hidden one included;
                // its issmall sets the header flag, which is false when nothing matched.
                firstObj = object;
                // "12(1)" to "12(5)" rows with zero or negative amounts stay stored but are not
                // shown.
                if (SPECIAL_EXTENDS.contains(object.getString(ITEM_NO)) && object.getBigDecimal(SUM_AMOUNT).compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                keyObject.set("id", object.getLong(MYPKID));
                keyObject.set("pid", object.getLong(MYPARENTID));
                this.getModel().createNewEntryRow(ENTITY_NAME, keyObject);
                keyObject.set(ITEM_NO, object.getString(ITEM_NO));
                keyObject.set(NAME, object.getString(NAME));
                keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
            }
        }
        this.getModel().setValue(IS_SMALL_TYPE, firstObj == null ? false : firstObj.getBoolean(IS_SMALL));
    }

    /**
     * Every listed type must have a row in query, otherwise findFirst().get() throws
     * NoSuchElementException.
     */
    private void queryBranchData(DynamicObject[] query, List<String> showItemTypes) {
        this.getModel().deleteEntryData(ENTITY_NAME);
        for (String itemType : showItemTypes) {
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
            DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
            DynamicObject object = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst().get();
            DynamicObject keyObject = new DynamicObject(dynamicObjectType);
            keyObject.set("id", object.getLong(MYPKID));
            keyObject.set("pid", object.getLong(MYPARENTID));
            this.getModel().createNewEntryRow(ENTITY_NAME, keyObject);
            keyObject.set(ITEM_NO, object.getString(ITEM_NO));
            keyObject.set(NAME, object.getString(NAME));
            keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
        }
    }

    /**
     * Iterates showHeadItemTypes, so it only shows rows after buildHdzsOfficeSummary has filled
     * that list in this plug-in.
     */
    private void queryHdzsData(DynamicObject[] query) {
        this.getModel().deleteEntryData(ENTITY_NAME);
        DynamicObject firstObj = null;

        for (String itemType : showHeadItemTypes) {
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
            DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
            Optional<DynamicObject> optional = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                firstObj = object;
                DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                keyObject.set("id", object.getLong(MYPKID));
                keyObject.set("pid", object.getLong(MYPARENTID));
                this.getModel().createNewEntryRow(ENTITY_NAME, keyObject);
                keyObject.set(ITEM_NO, object.getString(ITEM_NO));
                keyObject.set(NAME, object.getString(NAME));
                keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
            }
        }
        this.getModel().setValue(IS_SMALL_TYPE, firstObj == null ? false : firstObj.getBoolean(IS_SMALL));
    }

    /**
     * Sets mypkid and myparentid on the first row of each listed type; types with no row are
     * skipped. Ids are assigned in list order, so keyIds holds each parent before a child asks for
     * it.
     */
    private void buildTree(String type, List<String> showItems, DynamicObjectCollection sum) {
        for (String itemType : showItems) {
            Optional<DynamicObject> first = sum.stream().filter(s -> s.getString(ITEM_NO).equals(itemType)).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                dynamicObject.set(MYPKID, getPkId(type, itemType));
                dynamicObject.set(MYPARENTID, getParentId(type, itemType));
            }
        }
    }

    /**
     * Type "1" ids are the position in showHeadItemTypes plus one, type "2" ids the position in
     * branchItemTypes plus one, so the third head type gets 3. A type missing from the list gets
     * 0, the root id. Every id is also recorded in keyIds.
     */
    private Long getPkId(String type, String itemType) {
        Long pkId = 0L;
        if (type.equals("1")) {
            pkId = Long.valueOf(showHeadItemTypes.indexOf(itemType) + 1);
            keyIds.put(itemType, pkId);
        } else if (type.equals("2")) {
            pkId = Long.valueOf(branchItemTypes.indexOf(itemType) + 1);
            keyIds.put(itemType, pkId);
        }
        return pkId;
    }

    /**
     * Level-1 and branch rows get 0. Level-2 rows take the id of the text before "(" or "."
     * ("12(3)" gives "12", "3.1" gives "3") or else of their digits ("6a" gives "6"). Level-3 rows
     * take the id of their first two characters ("6a(1)" gives "6a"). A parent absent from keyIds
     * yields null; a type in no level set gets 0.
     */
    private Long getParentId(String type, String id) {
        if (type.equals("1")) {
            if (HEAD_LEVEL1.contains(id)) {
                return 0L;
            } else if (HEAD_LEVEL2.contains(id)) {
                if (id.indexOf('(') > 0) {
                    String[] split = id.split("\\(");
                    return keyIds.get(split[0]);
                } else if (id.indexOf('.') > 0) {
                    String[] split = id.split("\\.");
                    return keyIds.get(split[0]);
                } else {
                    return keyIds.get(pattern.matcher(id).replaceAll(""));
                }
            } else if (HEAD_LEVEL3.contains(id)) {
                return keyIds.get(id.substring(0, 2));
            }
        } else if (type.equals("2")) {
            return 0L;
        }
        return 0L;
    }

    /**
     * Observer callback that recomputes averages and business type into customParams, rebuilds and
     * saves the head or branch rows without filling the grid, then updates the draft data. It
     * ignores levytype and billstatus; a business type other than "1" to "3" only updates the
     * draft data.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calcForTXHandle(() -> {
            String orgid = (String) customParams.get("orgid");
            String skssqq = (String) customParams.get(SKSSQQ);
            String skssqz = (String) customParams.get(SKSSQZ);
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            String businesstype = getSeasonalCalcSummaryPageService().getBusinesstype(orgid, skssqq, skssqz, draftpurpose);
            BigDecimal peopleavg = getSeasonalCalcSummaryPageService().initAvg(orgid, skssqq, skssqz, "people", customParams).setScale(0, RoundingMode.HALF_UP);
            BigDecimal zcze = getSeasonalCalcSummaryPageService().initAvg(orgid, skssqq, skssqz, "assets", customParams);
            customParams.put(PEOPLE_AVG, String.valueOf(peopleavg));
            customParams.put(ASSETS_AVG, String.valueOf(zcze));
            customParams.put(BUSINESS_TYPE, businesstype);
            if ("1".equals(businesstype) || "2".equals(businesstype)) {
                dynamicData = initDynamicRows(dynamicRows, customParams);
                buildHeadOfficeSummary(dynamicData, businesstype, customParams);
            } else if ("3".equals(businesstype)) {
                buildBranchOfficeSummary(customParams);
            }
            getSeasonalCalcSummaryPageService().updateSeasonalDraftData(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), customParams);
        });
    }

    /**
     * 将变更的属性值回滚为原值
     *
     * @param args 属性变更参数
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        // The old value is written back inside the model's init bracket, so the restore is not
        // handled as a fresh edit by propertyChanged.
        this.getModel().beginInit();
        this.getModel().setValue(name, oldValue, rowIndex);
        this.getModel().endInit();
    }

    /**
     * Clears the period's stored detail rows: type "2" when declaretype is "311", else type "1";
     * for draftpurpose "sjjt" the split rows of type "1" are cleared too. draftpurpose defaults to
     * "nssb".
     */
    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(draftpurpose);
        String entityName = draftTypeObjectVo.getSeasonalCalcDet().getNumber();
        String declaretype = (String) model.getCustom().get("declaretype");
        String type = "311".equals(declaretype) ? "2" : "1";
        getSeasonalCalcSummaryPageService().clearCurrentPeriod(Long.parseLong(orgId),
                DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), entityName, type);

        if ("sjjt".equals(draftpurpose)) {
            entityName = draftTypeObjectVo.getSeasonalCalcSplit().getNumber();
            getSeasonalCalcSummaryPageService().clearCurrentPeriod(Long.parseLong(orgId),
                    DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), entityName, "1");
        }
    }

    /**
     * Looks up a share bill with declaration "2" for the org whose period lies within the given
     * start and end, and returns its participation flag; false when no bill is found.
     */
    private boolean isParticipation(Long orgid, Date skssqq, Date skssqz) {
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", orgid, skssqq, skssqz, "2");
        DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[]{filter});

        if (rate != null) {
            return rate.getBoolean("participation");
        }
        return false;
    }

}
