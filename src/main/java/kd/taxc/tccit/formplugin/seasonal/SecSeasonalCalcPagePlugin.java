/*
 * Builds, shows and saves a seasonal summary grid for one organization and tax period, then splits
 * the resulting tax among branch organizations. afterCreateNewData reads the period from the form
 * parameters, derives business type and averages, and calls calc. calc either computes and saves
 * fresh detail rows or reloads saved ones, fills the tree grid, locks cells and regenerates the
 * split rows. propertyChanged saves an edited unlocked amount, runs linked recalculation and calls
 * calc again. calcSummery repeats the computation without the UI, and deleteData clears a period.
 * Instance state such as showHeadItemTypes, keyIds, the level sets and dynamicData carries results
 * between these steps.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.taxc.tccit.business.account.DraftLinkCalService;
import kd.taxc.tccit.business.calc.SeasonCalcObserver;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.draft.SecSeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.dto.SecSeasonalCalcParams;
import kd.taxc.tccit.common.utils.SeasonalNameTypeUtils;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * Page plugin for the summary tree grid. Besides the form events, the overridden calcSummery and
 * deleteData let the computation and its cleanup run from outside the page.
 */
public class SecSeasonalCalcPagePlugin extends AbstractEngine implements SeasonCalcObserver, IDraftTypeObserver {

    private static final Log logger = LogFactory.getLog(SeasonalCalcSummaryPageService.class);

    private static final String PEOPLE_AVG = "peopleavg";

    private static final String ASSETS_AVG = "assetsavg";

    private static final String BUSINESS_TYPE = "businesstype";

    private static final String IS_SMALL_TYPE = "matchsmall";

    private static final String MYPARENTID = "myparentid";

    private static final String MYPKID = "mypkid";

    private static final String ITEM_NO = "itemno";

    private static final String ITEM_TYPE = "itemtype";

    private static final String NAME = "name";

    private static final String SUM_AMOUNT = "sumamount";

    private static final String ORGID = "org";

    private static final String SKSSQQ = "skssqq";

    private static final String SKSSQZ = "skssqz";

    private static final String TYPE = "type";

    private static final String IS_SMALL = "smalltype";

    private static final String ENTITY_NAME = "treeentryentity";

    /**
     * Every month except 3, 6 and 9 and 12. A one-month period whose month is in this list counts
     * as "not end month" when the deadline is "aysb", and then both averages are forced to zero.
     */
    List<Integer> NOT_END_MONTHS = Lists.newArrayList(1, 2, 4, 5, 7, 8, 10, 11);

    /**
     * Sub-rows of row 28 whose names come from a separate record per period rather than from the
     * name table. queryHeadData hides them when their amount is zero or negative.
     */
    private static final ArrayList<String> SPECIAL_EXTENDS = Lists.newArrayList("28(1)", "28(2)", "28(3)", "28(4)", "28(5)");

    /**
     * Maps each head or branch item type to the tree id given to it by getPkId. getParentId reads
     * it back, so a parent must be numbered before its children.
     */
    private final Map<String, Long> keyIds = new HashMap<>();

    /**
     * 总机构行次编码集合，含动态行占位编码
     */
    private static final List<String> headItemTypes = Lists.newArrayList("1", "1(1)", "1(2)", "1(3)", "2", "3", "4", "5", "6", "6a", "7", "8",
            "9", "9(1)", "9(2)", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "19(1)", "20", "21", "21(X)",
            "22", "22a", "22a(X)", "22b", "22b(X)", "22c", "22c(X)", "23", "23a", "23a(X)","23b", "23b(X)",
            "24", "25", "26", "27", "28", "28(1)", "28(2)", "29", "29(X)", "30", "31", "32", "33", "34", "35", "36", "36(1)", "36(2)", "36(3)",
            "37", "37(1)", "37(2)", "37(3)", "38", "38(1)", "38(2)", "38(3)", "38(4)", "39", "40", "41");

    /**
     * Display order of head rows after dynamic placeholders are replaced by the real rows. It is
     * filled by rebuildHeadItemType, and getPkId derives tree ids from positions in it.
     */
    private final List<String> showHeadItemTypes = new ArrayList<>();

    /**
     * 固定行集合里的动态行
     */
    private final List<String> dynamicRows = Arrays.asList("21(X)", "22a(X)", "22b(X)", "22c(X)", "23a(X)", "23b(X)", "28(X)", "29(X)");

    /**
     * Top-level head rows. getParentId returns 0 for these, which puts them at the root of the
     * tree.
     */
    private final Set<String> HEAD_LEVEL1 = Sets.newHashSet("1", "2", "3", "4", "5", "6", "7",
            "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18",
            "19", "20", "21", "22");

    /**
     * Second-level head rows. refreshHeadLevel swaps each placeholder here for the real item types
     * recorded for it, so the set changes at run time.
     */
    private final Set<String> HEAD_LEVEL2 = Sets.newHashSet("1(1)", "1(2)", "1(3)", "9(1)", "9(2)", "19(1)",
            "21(X)", "22a", "22b", "22c", "23a", "23b", "28(1)", "28(2)", "29(X)", "36(1)", "36(2)", "36(3)",
            "37(1)", "37(2)", "37(3)", "38(1)", "38(2)", "38(3)", "38(4)");

    /**
     * Third-level rows whose parent is found from their first three characters, such as "22a" for
     * "22a(1)". refreshHeadLevel expands these placeholders as well.
     */
    private final Set<String> HEAD_LEVEL3 = Sets.newHashSet("22a(X)", "22b(X)", "22c(X)", "23a(X)", "23b(X)");

    /**
     * Branch-office rows. All of them sit at the tree root.
     */
    public final List<String> branchItemTypes = Lists.newArrayList("1", "2", "3", "4", "5");

    /**
     * Matches every non-digit character. getParentId removes them to get a numeric parent key, so
     * "22a" becomes "22".
     */
    private static final Pattern pattern = Pattern.compile("[^0-9]");

    /**
     * Dynamic-row records keyed by placeholder item type. calc or calcSummery set it, and
     * buildHeadOfficeSummary consumes it.
     */
    private Map<String, DynamicObjectCollection> dynamicData;

    /**
     * Starts true. It becomes false after the first edit is rejected because the draft is no
     * longer in status "A", and from then on the status check in propertyChanged is skipped.
     */
    private Boolean isContinue = true;

    private final SeasonalCalcSummaryPageService seasonalCalcSummaryPageService = new SeasonalCalcSummaryPageService();

    private final SecSeasonalCalcSummaryPageService secSeasonalCalcSummaryPageService = new SecSeasonalCalcSummaryPageService();

    private final ApportionService apportionService = new ApportionService();

    private final BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    @Override
    public void initialize() {

    }

    /**
     * Runs when the page opens. It fills the header fields, then computes or reloads the grid
     * depending on the draft's bill status.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The plugin name derived from the entity id is published with the page id so the
        // grandparent page can locate this grid.
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
            // The draft page id and entry name are published in the grandparent view's cache, and
            // only when a grandparent view exists.
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        if (null != parentPageCache) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", ENTITY_NAME);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // A missing draft purpose defaults to "nssb" and a missing bill status defaults to "A".
        // Only status "A" triggers a fresh computation.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        String billstatus = (String) customParams.getOrDefault("billstatus", "A");
        // The business type selects the layout: "1" or "2" builds head-office rows and "3" builds
        // branch rows. Any other value leaves the grid empty.
        String businesstype = secSeasonalCalcSummaryPageService.getBusinesstype(orgid, skssqq, skssqz, draftpurpose);
        // The deadline comes from the organization's card and stays empty when there is no card,
        // so notEndMonth is then false.
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        String deadline = "";
        if (qysdsCard != null) {
            deadline = qysdsCard.getString("deadline");
        }
        int startMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        int endMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz));
        // Example: deadline "aysb" and a period that starts and ends in month 4 gives 4 == 4, and
        // 4 is in NOT_END_MONTHS, so the result is true. A quarter running from month 4 to month 6
        // has different start and end months, so the result is false.
        boolean notEndMonth = "aysb".equals(deadline) && startMonth == endMonth && NOT_END_MONTHS.contains(startMonth);
        // The people average is rounded to a whole number with HALF_UP, so 12.5 becomes 13. The
        // assets average below keeps its scale.
        BigDecimal peopleavg = notEndMonth ? BigDecimal.ZERO : seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "people", customParams)
                .setScale(0, RoundingMode.HALF_UP);
        this.getModel().setValue(PEOPLE_AVG, peopleavg);
        BigDecimal zcze = notEndMonth ? BigDecimal.ZERO : seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "assets", customParams);
        this.getModel().setValue(ASSETS_AVG, zcze);
        this.getModel().setValue(BUSINESS_TYPE, businesstype);
        // The header values are also written into customParams as strings, so the service calls
        // inside calc and updateSeasonalDraftData see the same figures as the model.
        customParams.put(PEOPLE_AVG, String.valueOf(peopleavg));
        customParams.put(ASSETS_AVG, String.valueOf(zcze));
        customParams.put(BUSINESS_TYPE, businesstype);
        logger.info("表头参数：businesstype-{}，zcze-{}，peopleavg-{}", businesstype, zcze, peopleavg);
        // With calc true, rows are rebuilt and saved. Otherwise the saved rows of the period are
        // reloaded unchanged.
        boolean calc = billstatus.equals("A");
        calcForTXHandle(() -> {
            calc(businesstype, customParams, calc, notEndMonth);
            // The draft record is refreshed only in status "A", matching the condition used to
            // rebuild the rows.
            if (billstatus.equals("A")) {
                seasonalCalcSummaryPageService.updateSeasonalDraftData(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), customParams);
            }
        });
    }

    /**
     * Handles edits to amount cells. It first refuses edits on a submitted or audited draft, then
     * saves the value and reruns the calculation chain.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        // The business type is read from the header, where afterCreateNewData stored it.
        String businesstype = (String) this.getModel().getValue(BUSINESS_TYPE);
        //校验底稿状态是否是审核后的状态
        DynamicObject object = StatusUtils.queryOne("draft_qysdsjb", (String) customParams.get("orgid"),
                (String) customParams.get("skssqq"), (String) customParams.get("skssqz"),
                (String) customParams.get("draftpurpose"));
        // A draft whose bill status is not "A" cannot be edited. The edit is rolled back and the
        // whole grid is disabled. Because isContinue is then false, this block runs at most once
        // per page.
        if (isContinue && object != null && !"A".equals(object.getString("billstatus"))) {
            // Each step of the chain may be missing. If there is no grandparent view or no
            // organization value, the name falls back to an empty string.
            String orgName = (String) Optional.ofNullable(this.getView().getParentView()).map(s -> s.getParentView())
                    .map(s -> (DynamicObject) s.getModel().getValue(ORGID)).map(s -> s.getString("name"))
                    .orElseGet(() -> "");
            String taxlimitStr = DateUtils.getTaxLimitTips(skssqq, skssqz);
            // Status "B" gets the submit label, and any other non-"A" status gets the audit label.
            String statusName = "B".equals(object.getString("billstatus")) ? ResManager.loadKDString("提交", "SeasonalCalcPagePlugin_3", "taxc-tccit", new Object[0]) :
                    ResManager.loadKDString("审核", "SeasonalCalcPagePlugin_4", "taxc-tccit", new Object[0]);
            String tips = String.format(ResManager.loadKDString("当前底稿已经提交或审核，不允许修改数据。", "SeasonalCalcPagePlugin_5", "taxc-tccit", new Object[0]),
                    orgName, taxlimitStr, statusName);
            this.getView().showTipNotification(tips);
            isContinue = false;
            rollbackPropertyChange(e);
            this.getView().setEnable(false, ENTITY_NAME);
            return;
        }
        if (SUM_AMOUNT.equals(name)) {
            String itemNo = dataEntity.getString(ITEM_NO);
            // Only these item numbers are handled here. They match the cells that the two
            // setLockRows variants leave editable.
            if (Lists.newArrayList("30", "31", "36(3)", "37(3)", "38(4)", "39", "3", "10", "12").contains(itemNo)) {
                //行次3、12的输入须在0与1之间
                if (Lists.newArrayList("3", "12", "20").contains(itemNo) && (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) < 0 || ((BigDecimal) newValue).compareTo(BigDecimal.ONE) > 0)) {
                    rollbackPropertyChange(e);
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入[0，1]的数值。", "SeasonalCalcPagePlugin_0", "taxc-tccit", new Object[0]));
                    return;
                }

                QFilter orgFilter = new QFilter(ORGID, "=", orgid);
                QFilter skssqqFilter = new QFilter(SKSSQQ, "=", skssqq);
                QFilter skssqzFilter = new QFilter(SKSSQZ, "=", skssqz);
                // A value for row 3 is stored under type "2", the type used for branch rows. Every
                // other row is stored under the head type "1".
                DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
                //将sumamount的值存入dataMap
                seasonalCalcSummaryPageService.putDataMap(itemNo, SUM_AMOUNT, (BigDecimal) newValue);
                //将填入的值存入数据库
                String type = itemNo.equals("3") ? "2" : "1";
                seasonalCalcSummaryPageService.updateData(orgFilter, skssqqFilter, skssqzFilter, itemNo, (BigDecimal) newValue, type, draftTypeObjectVo);

                int startMonth = DateUtils.getMonthOfDate(skssqq);
                int endMonth = DateUtils.getMonthOfDate(skssqz);
                String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
                // This call passes false for the small-type flag, unlike calc, which reads it from
                // customParams.
                SecSeasonalCalcParams cellParams = new SecSeasonalCalcParams(orgid, skssqq, skssqz, draftpurpose, false);
                BigDecimal dlscjybmbl = secSeasonalCalcSummaryPageService.getDlscjybmfpbl(cellParams, draftTypeObjectVo);
                Map<String, BigDecimal> params = new HashMap<>(16);
                //构造参数，用于核算程序取数
                params.put("businesstype", new BigDecimal(businesstype));
                params.put("dgdlscjybmbl", dlscjybmbl);
                //传入申报目的（nssb为1，其他为0）
                BigDecimal draftpurposeValue = "nssb".equals(draftpurpose) ? BigDecimal.ONE : BigDecimal.ZERO;
                params.put("draftpurpose", draftpurposeValue);
                //拿分支机构分配表填的来算
                BigDecimal zjgftbl = BigDecimal.ZERO;
                // The head-office share zjgftbl has two sources. Without a participating group
                // scheme it comes from the seasonal policy record of this period and purpose. With
                // participation it is the rate of the split-draft row whose tax organization is
                // this organization. It stays zero if neither is found, and if several rows match,
                // the last one wins.
                DynamicObject branchData = secSeasonalCalcSummaryPageService.getGroupScheme(orgid, skssqq);
                if (null == branchData || !branchData.getBoolean("participation")) {
                    params.put("participation", BigDecimal.ZERO);
                    //从企业集团总机构汇总纳税分配比例表中取
                    QFilter q1 = new QFilter("startdate", "=", skssqq);
                    QFilter q2 = new QFilter("enddate", "=", skssqz);
                    QFilter q3 = new QFilter("orgid", "=", orgid);
                    QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "id,zjgftbl", new QFilter[]{q1, q2, q3, draftpurposeFilter});
                    if (dynamicObject != null) {
                        zjgftbl = dynamicObject.getBigDecimal("zjgftbl");
                    }
                } else {
                    params.put("participation", BigDecimal.ONE);
                    DynamicObject[] taxAmountSpiltDraftArray = apportionService.querySecondStepTaxSplitDraft(customParams, draftTypeObjectVo);
                    for (DynamicObject taxAmountSpiltDraft : taxAmountSpiltDraftArray) {
                        if (null != taxAmountSpiltDraft.getDynamicObject("taxorg")) {
                            Long taxorgid = taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id");
                            if (orgid.longValue() == taxorgid.longValue()) {
                                zjgftbl = taxAmountSpiltDraft.getBigDecimal("rate");
                            }
                        }
                    }
                }
                params.put("zjgftbl", zjgftbl);

                // The linked recalculation runs first and the draft record is updated next.
                // calc(false) then reloads the saved rows, so the grid shows recalculated values
                // rather than recomputing them.
                DraftLinkCalService.draftLinkCal(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), itemNo, (BigDecimal) newValue, orgid, skssqq, skssqz, levytype, name, params, draftTypeObjectVo);
                seasonalCalcSummaryPageService.updateSeasonalDraftData(orgid, skssqq, skssqz, customParams);
                DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(orgid));
                String deadline = "";
                if (qysdsCard != null) {
                    deadline = qysdsCard.getString("deadline");
                }
                // Same not-end-month rule as in afterCreateNewData, recomputed here from the
                // period dates.
                boolean notEndMonth = "aysb".equals(deadline) && startMonth == endMonth && NOT_END_MONTHS.contains(startMonth);
                calc(businesstype, customParams, false, notEndMonth);
                // The entry grid and the form action are refreshed so the reloaded rows and the
                // lock state reach the client.
                this.getView().updateView(ENTITY_NAME);
                this.getView().sendFormAction(this.getView());

                // For levy type "czzs" the lock layout follows the business type. Any other levy
                // type leaves only rows 10 and 12 editable.
                if ("czzs".equals(levytype)) {
                    setLockRows(businesstype);
                } else {
                    setLockRows();
                }

                LocaleString msg = new LocaleString(ResManager.loadKDString("请稍等。", "SeasonalCalcPagePlugin_1", "taxc-tccit", new Object[0]));
                this.getView().showLoading(msg, 2000);
            }
        }
    }

    /**
     * Shows the summary rows for levy type "czzs" and does nothing for any other levy type. With
     * calc true, rows are built and saved and the branch split is regenerated. With calc false,
     * saved rows are reloaded and the split is left as is.
     */
    private void calc(String businesstype, Map<String, Object> customParams, boolean calc, boolean notEndMonth) {
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        if ("czzs".equals(levytype)) {
            if ("1".equals(businesstype) || "2".equals(businesstype)) {
                Map<String, BigDecimal> data = new HashMap<>(16);
                Long orgid = Long.parseLong((String) customParams.get("orgid"));
                Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
                Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
                String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
                DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
                // The small-type flag is taken from customParams as text, and a missing value
                // counts as false.
                Boolean smallType = customParams.get(IS_SMALL_TYPE) == null ? Boolean.FALSE : Boolean.valueOf(customParams.get(IS_SMALL_TYPE).toString());
                SecSeasonalCalcParams params = new SecSeasonalCalcParams(orgid, skssqq, skssqz, draftpurpose, smallType);
                // Seeds data with business type, draft purpose and participation before the
                // service adds queried and formula amounts. Those amounts are keyed by item type.
                this.initParams(orgid, skssqq, businesstype, draftpurpose, data);
                //取数
                secSeasonalCalcSummaryPageService.getQueryAmountMap(params, draftTypeObjectVo, data);
                Map<String, DynamicObjectCollection> dynRowMap = Maps.newHashMapWithExpectedSize(dynamicRows.size());
                //计算各行，动态行数据放入dynRowMap
                this.calCommonRows(params, draftTypeObjectVo, data, dynRowMap, customParams);
                // Kept in the field because buildHeadOfficeSummary receives it from there.
                dynamicData = dynRowMap;

                // 查询数据并构建树
                DynamicObject[] dynamicObjects = calc ? buildHeadOfficeSummary(this.dynamicData, businesstype, customParams, data) :
                        seasonalCalcSummaryPageService.queryCurrentPeriod(customParams, "1");
                // A fresh build displays rows in the rebuilt showHeadItemTypes order. A reload
                // displays them in the order they come back from the query.
                List<String> showItemTypes = calc ? showHeadItemTypes : Arrays.stream(dynamicObjects).map(s -> s.getString(ITEM_TYPE)).collect(Collectors.toList());

                this.queryHeadData(dynamicObjects, showItemTypes, notEndMonth);
                TreeEntryGrid treeEntryGrid = this.getControl(ENTITY_NAME);
                // 默认全部展开
                treeEntryGrid.setCollapse(false);
                //审批页面走此逻辑，默认收缩
                if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
                    // In a workflow view the tree starts collapsed instead of expanded.
                    treeEntryGrid.setCollapse(true);
                }
            } else if ("3".equals(businesstype)) {
                DynamicObject[] dynamicObjects = calc ? buildBranchOfficeSummary(customParams) :
                        seasonalCalcSummaryPageService.queryCurrentPeriod(customParams, "2");
                // Branch layout. A fresh build always uses rows 1 to 5, and a reload uses the
                // stored item types.
                List<String> showItemTypes = calc ? branchItemTypes : Arrays.stream(dynamicObjects).map(s -> s.getString(ITEM_TYPE)).collect(Collectors.toList());
                queryBranchData(dynamicObjects, showItemTypes);
            }
            // Locking is applied after the grid rows exist, because setLockRows addresses cells by
            // their row index.
            setLockRows(businesstype);
            TreeEntryGrid treeEntryGrid = this.getControl(ENTITY_NAME);
            // The split must run after the head rows are saved, because calcTaxAmountSplitPage
            // reads row 33 from the saved rows.
            boolean calcResult = this.calcTaxAmountSplitPage(customParams, calc);
            // When the split rows were regenerated, the parent page is told through its cache
            // entry "zlbChanged".
            if (calcResult && this.getView().getParentView() != null) {
                this.getView().getParentView().getPageCache().put("zlbChanged", Boolean.TRUE.toString());
            }
        }


    }

    /**
     * Puts the three control values used by the formula services into data. Participation is 1
     * only when a group scheme exists for the org and start date and it has participation set.
     */
    private void initParams(Long orgid, Date skssqq, String businesstype, String draftpurpose, Map<String, BigDecimal> data) {
        data.put("businesstype", new BigDecimal(businesstype));
        BigDecimal draftpurposeValue = "nssb".equals(draftpurpose) ? BigDecimal.ONE : BigDecimal.ZERO;
        data.put("draftpurpose", draftpurposeValue);
        DynamicObject branchData = secSeasonalCalcSummaryPageService.getGroupScheme(orgid, skssqq);
        if (null != branchData && branchData.getBoolean("participation")) {
            data.put("participation", BigDecimal.ONE);
        } else {
            data.put("participation", BigDecimal.ZERO);
        }
    }

    /**
     * The service fills data with computed fixed-row amounts and fills dynamicRowsMap with one
     * collection per dynamic placeholder. data is the same map that was passed in.
     */
    private Map<String, BigDecimal> calCommonRows(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo, Map<String, BigDecimal> data,
                                                  Map<String, DynamicObjectCollection> dynamicRowsMap, Map<String, Object> customParams) {
        secSeasonalCalcSummaryPageService.getCalFormulaAmountMap(params, draftTypeObjectVo, data, dynamicRowsMap, customParams);
        return data;
    }

    /**
     * Reads the saved head row (type "1") with this item number. It returns its sumamount from the
     * first match, or zero when none is saved.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String itemNo) {
        DynamicObjectCollection taxAmountCalcObj = seasonalCalcSummaryPageService.queryCurrentPeriodByItemNo(
                customParams, "1", itemNo);
        BigDecimal amount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(taxAmountCalcObj)) {
            amount = taxAmountCalcObj.get(0).getBigDecimal(SUM_AMOUNT);
        }
        return amount;
    }

    /**
     * Looks up the first row with the given item number in an already loaded array, so no extra
     * query is made. It returns zero for a null or empty array or when there is no match.
     */
    private BigDecimal getAmount(DynamicObject[] dynamicObjects, String itemNo) {
        BigDecimal amount = BigDecimal.ZERO;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.getString(ITEM_NO).equals(itemNo)) {
                    amount = dynamicObject.getBigDecimal(SUM_AMOUNT);
                    return amount;
                }
            }
        } else {
            return amount;
        }
        return amount;
    }

    /**
     * Regenerates the per-branch split rows for the period. It returns true only when they were
     * deleted and saved again.
     */
    public boolean calcTaxAmountSplitPage(Map<String, Object> customParams, boolean calc) {
        if (calc) {
            // The split is skipped when the service's pre-check fails.
            if (branchCalcPageService.checkBeforeCalcSplit(customParams) == false) {
                return false;
            }
            //应纳税额
            BigDecimal itemNo_15_Sum = getAmount(customParams, "33");
            //减免所得税额
            BigDecimal itemNo_16_Sum = getAmount(customParams, "16");

            // The policy record supplies qbfzjgftbl. The code expects a policy for this org,
            // period and purpose to exist.
            Long orgid = Long.parseLong((String) customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            DynamicObject policy = SeasonalPolicyService.getPolicy(orgid, skssqq, skssqz, draftpurpose);
            BigDecimal qbfzjgftbl = policy.getBigDecimal("qbfzjgftbl");
            DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
            DynamicObjectCollection seasonalSplitSjjtCollection = branchCalcPageService.querySeasonalSplitSjjtCollection(customParams);
            // The split is left unchanged when the first stored split row has the same row 33
            // amount and the same qbfzjgftbl as now. Any change to either value triggers
            // regeneration.
            if (seasonalSplitSjjtCollection.size() > 0 &&
                    seasonalSplitSjjtCollection.get(0).getBigDecimal("itemno15sum").compareTo(itemNo_15_Sum) == 0
                    && seasonalSplitSjjtCollection.get(0).getBigDecimal("qbfzjgftbl").compareTo(qbfzjgftbl) == 0
            ) {
                return false;
            }

            // Current split drafts give the branches and their rates, and taxAmountSpiltZlbNew
            // turns them into new rows in sum.
            DynamicObject[] taxAmountSpiltDraftArray = apportionService.querySecondStepTaxSplitDraft(customParams, draftTypeObjectVo);
            DynamicObjectCollection sum = new DynamicObjectCollection();
            taxAmountSpiltZlbNew(sum, taxAmountSpiltDraftArray, draftTypeObjectVo,
                    orgid, skssqq, skssqz, customParams, qbfzjgftbl);

            // Old split rows of type "1" are cleared before the new set is saved, so one period
            // never holds two split sets. Split rows default to "sjjt", as when they are built.
            seasonalCalcSummaryPageService.clearCurrentPeriod(orgid, skssqq,
                    skssqz, draftTypeObjectVo.getSeasonalCalcSplit().getNumber(), "1", (String) customParams.getOrDefault("draftpurpose", "sjjt"));
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
            return true;
        }
        return false;
    }

    /**
     * Builds one split row per branch into sum. Branches present last period but missing now are
     * treated as closed. Their prepaid total is taken as their share, and that total is deducted
     * from the base before open branches are shared out by rate.
     */
    private void taxAmountSpiltZlbNew(DynamicObjectCollection sum, DynamicObject[] taxAmountSpiltDraftArray, DraftTypeObjectVo draftTypeObjectVo,
                                      Long orgid, Date skssqq, Date skssqz,
                                      Map<String, Object> customParams, BigDecimal qbfzjgftbl) {
        // 截至上一期间
        Date skssqzLast = DateUtils.addDay(skssqq, -1);
        // Stays empty when the period starts on the first day of the year. In that case there is
        // no earlier period in the same year, no branch counts as closed and the prior prepaid
        // amounts stay zero.
        Map<Long, DynamicObject> logoutMap = new HashMap<>(16);

        boolean isSameYear = false;
        if (DateUtils.getYearOfDate(skssqq) == DateUtils.getYearOfDate(skssqzLast)) {
            //同年
            isSameYear = true;
            // skssqzLast is passed through customParams because the service that loads last
            // period's split drafts reads it from there.
            customParams.put("skssqzLast", DateUtils.format(skssqzLast));
            DynamicObject[] taxAmountSpiltDraftArrayLast = apportionService.querySecondStepTaxSplitLast(customParams, draftTypeObjectVo);
            logoutMap = this.complareBranchOrg(taxAmountSpiltDraftArray, taxAmountSpiltDraftArrayLast);
        }

        // Here, as for all split rows, a missing draftpurpose defaults to "sjjt", while the rest of
        // the class defaults to "nssb".
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "sjjt");
        // Both collections cover the year up to the day before this period. getBranchljyjtsdse
        // uses one or the other depending on the period end.
        DynamicObjectCollection taxZlb = seasonalCalcSummaryPageService.getTaxZlb(orgid, DateUtils.getFirstDateOfYear(skssqzLast), skssqzLast, draftpurpose);
        DynamicObjectCollection taxZlbLast = seasonalCalcSummaryPageService.getTaxZlbLast(orgid, DateUtils.getFirstDateOfYear(skssqzLast), skssqzLast, draftpurpose);

        //分配比例合计
        BigDecimal totalRate = BigDecimal.ZERO;
        List<DynamicObject> taxAmountSpiltDraftList = new ArrayList<>();

        // Closed branches are added to the list before the current ones, so actualTaxAmount
        // already holds all closed-branch amounts by the time any open branch is shared.
        logoutMap.entrySet().stream().forEach(item -> taxAmountSpiltDraftList.add(item.getValue()));
        //注销分支机构已分配税额合计
        BigDecimal actualTaxAmount = BigDecimal.ZERO;
        taxAmountSpiltDraftList.addAll(Arrays.asList(taxAmountSpiltDraftArray));
        //参与状态
        boolean participation = isParticipation(orgid, skssqq, skssqz);
        //企业所得税税款比对表数据
        Map<String, BigDecimal> compareDraftMap = seasonalCalcSummaryPageService.getCompareDraft(orgid, skssqq, skssqz);
        // Head rows saved under type "1" supply rows 33, 34, 36(2), 37(2) and 38(3) for the
        // formulas below.
        DynamicObject[] taxAmountCalcObj = seasonalCalcSummaryPageService.queryCurrentPeriod(
                customParams, "1");
        BigDecimal item33 = getAmount(taxAmountCalcObj, "33");
        BigDecimal item34 = getAmount(taxAmountCalcObj, "34");
        BigDecimal item35 = getAmount(taxAmountCalcObj, "35");

        // Running total of each branch's sjybtsdse, used in the final balance adjustment.
        BigDecimal branchsjyjtsdseSum = BigDecimal.ZERO;
        // Rows without a tax organization are skipped. So is the row whose tax organization is the
        // organization itself.
        for (DynamicObject taxAmountSpiltDraft : taxAmountSpiltDraftList) {
            if (null != taxAmountSpiltDraft.getDynamicObject("taxorg")) {
                // 过滤掉生成底稿的总机构
                if (taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id") != orgid) {
                    // Each new split row is keyed by org, period and branch. Its businesstype
                    // field holds the draft purpose.
                    Long taxorgid = taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcSplit().getNumber());
                    dynamicObject.set(ORGID, orgid);
                    dynamicObject.set(SKSSQQ, skssqq);
                    dynamicObject.set(SKSSQZ, skssqz);
                    dynamicObject.set("unifiedsocialcode", taxAmountSpiltDraft.getString("unifiedsocialcode"));
                    dynamicObject.set("branchorgid", taxorgid);
                    dynamicObject.set("businesstype", draftpurpose);
                    // The prior prepaid amount is only accumulated within the same year. It is the
                    // amount from getBranchljyjtsdse plus the branch's figure from the comparison
                    // table, or plus zero when there is none.
                    BigDecimal branchljyjtsdse = BigDecimal.ZERO;
                    if (isSameYear) {
                        branchljyjtsdse = getBranchljyjtsdse(skssqz, taxorgid, taxZlb, taxZlbLast);
                        //比对表
                        BigDecimal bigDecimal = compareDraftMap.get(taxorgid.toString());
                        bigDecimal = bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
                        branchljyjtsdse = branchljyjtsdse.add(bigDecimal);
                    }
                    dynamicObject.set("branchljyjtsdse", branchljyjtsdse);

                    BigDecimal sjybtsdse = BigDecimal.ZERO;
                    //减免比例
                    BigDecimal jmbl = BigDecimal.ZERO;
                    // The reduction ratio comes from the branch's rate record and defaults to zero
                    // when that record or its value is missing.
                    DynamicObject dyo = seasonalCalcSummaryPageService.getRate(taxorgid, skssqq);
                    if (null != dyo && null != dyo.getBigDecimal("entryentity.jmbl")) {
                        jmbl = dyo.getBigDecimal("entryentity.jmbl");
                    }
                    dynamicObject.set("branchreductionratio", jmbl);
                    BigDecimal rate = taxAmountSpiltDraft.getBigDecimal("rate");
                    // A closed branch gets status "0" and split ratio 0. Its share equals what it
                    // already has prepaid, so its branchybtse comes out zero.
                    if (logoutMap.containsKey(taxorgid)) {
                        // 分支机构注销，预提数为本期累计分配所得税额，比例置0
                        dynamicObject.set("orgstatus", "0");  //状态0 表示注销
                        dynamicObject.set("branchspiltratio", BigDecimal.ZERO);
                        sjybtsdse = branchljyjtsdse;
                        actualTaxAmount = actualTaxAmount.add(sjybtsdse);
                    } else {
                        dynamicObject.set("orgstatus", "1"); //状态1 表示非注销
                        dynamicObject.set("branchspiltratio", rate);
                        // Example with participation: row 33 = 1000, row 34 = 200, no closed
                        // branches and rate 0.3 gives (1000 - 200 - 0) × 0.3 = 240. Without
                        // participation, rows 36(2) and 37(2) are also subtracted before
                        // multiplying.
                        if (participation) {
                            //(33行 - 34行 - 注销机构已分配额) * 分配比例
                            sjybtsdse = item33.subtract(item34).subtract(actualTaxAmount);
                            sjybtsdse = sjybtsdse.multiply(rate);
                        } else {
                            //(33行 - 34行 - 36(2)行 - 37(2)行 - 注销机构已分配额) * 分配比例
                            sjybtsdse = item33.subtract(item34).subtract(this.getAmount(taxAmountCalcObj, "36(2)")).subtract(this.getAmount(taxAmountCalcObj, "37(2)"))
                                    .subtract(actualTaxAmount);
                            sjybtsdse = sjybtsdse.multiply(rate);
                        }
                    }
                    dynamicObject.set("sjybtsdse", sjybtsdse);
                    //本期应补（退）税额 = 应分配税额 - 累计已预提税额
                    BigDecimal branchybtse = sjybtsdse.subtract(branchljyjtsdse);
                    dynamicObject.set("branchybtse", branchybtse);

                    totalRate = totalRate.add(rate);

                    // With jmbl 0.5 the example gives 140 × 0.4 × 0.5 = 28 as the reduction.
                    // branchsjyjtsdse is then 140 - 28 = 112.
                    BigDecimal branchreductiontax = branchybtse.multiply(new BigDecimal("0.4")).multiply(jmbl);
                    dynamicObject.set("branchreductiontax", branchreductiontax);

                    BigDecimal branchsjyjtsdse = branchybtse.subtract(branchreductiontax);
                    dynamicObject.set("branchsjyjtsdse", branchsjyjtsdse);

                    // The share sjybtsdse is added here, not branchsjyjtsdse, so the balance below
                    // is measured against the shares.
                    branchsjyjtsdseSum = branchsjyjtsdseSum.add(sjybtsdse);
                    //草稿编号
                    dynamicObject.set("draftnumber", customParams.get("draftnumber"));
                    // Split rows are saved under type "1", the same type that
                    // calcTaxAmountSplitPage clears before saving.
                    dynamicObject.set(TYPE, "1");
                    // itemno15sum holds the row 33 amount. calcTaxAmountSplitPage compares it with
                    // the current row 33 amount to decide whether to regenerate.
                    dynamicObject.set("itemno15sum", item33);
                    // qbfzjgftbl is stored next to the row 33 amount, so the next run can detect a
                    // policy change.
                    dynamicObject.set("qbfzjgftbl", qbfzjgftbl);
                    sum.add(dynamicObject);
                }
            }
        }
        // Rounding and deductions can leave a remainder. It is added to the last row's sjybtsdse,
        // and the other fields of that row are not recomputed.
        if (sum != null && sum.size() > 0) {
            //剩余差额 = 33行 - 34行 - 36(2)行 - 37(2)行 - 38(3)行 - 各分支机构应分配税额合计
            BigDecimal balanceAmount = item33.subtract(item34).subtract(this.getAmount(taxAmountCalcObj, "36(2)")).subtract(this.getAmount(taxAmountCalcObj, "37(2)"))
                    .subtract(this.getAmount(taxAmountCalcObj, "38(3)")).subtract(branchsjyjtsdseSum);
            //差额计入最后一条数据
            DynamicObject lastObject = sum.get(sum.size() - 1);
            lastObject.set("sjybtsdse", lastObject.getBigDecimal("sjybtsdse").add(balanceAmount));
        }
    }

    /**
     * 上期分支机构与本期分支机构进行比对，本期不存在的上期分支机构视为注销
     *
     * @param taxAmountSpiltDraftArray
     * @param taxAmountSpiltDraftArrayLast
     * @return
     */
    private Map<Long, DynamicObject> complareBranchOrg(DynamicObject[] taxAmountSpiltDraftArray,
                                                       DynamicObject[] taxAmountSpiltDraftArrayLast) {
        // Keyed by tax organization id, so a branch that appears twice last period is kept once,
        // as its last record. An empty or null last-period array gives an empty map.
        Map<Long, DynamicObject> taxorgidSet = new HashMap<>(16);
        if (taxAmountSpiltDraftArrayLast != null && taxAmountSpiltDraftArrayLast.length > 0) {
            List<Long> taxorgidList = new ArrayList<>(16);

            // Current tax organization ids. A last-period branch counts as closed only when its id
            // is missing from this list.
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
     * Gives a branch's prepaid amount so far from earlier split rows. An end date equal to the
     * fixed cutoff in the code sums branchybtse from taxZlb. A later end date sums sjybtsdse from
     * taxZlbLast. An earlier one gives zero.
     */
    private BigDecimal getBranchljyjtsdse(Date skssqz, Long taxorgid, DynamicObjectCollection taxZlb, DynamicObjectCollection taxZlbLast) {
        BigDecimal branchljyjtsdse = BigDecimal.ZERO;
        if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) == 0) {
            for (DynamicObject item : taxZlb) {
                if (item.getLong("branchorgid") == taxorgid) {
                    branchljyjtsdse = branchljyjtsdse.add(item.getBigDecimal("branchybtse"));
                }
            }
        } else if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) > 0) {
            for (DynamicObject item : taxZlbLast) {
                if (item.getLong("branchorgid") == taxorgid) {
                    branchljyjtsdse = branchljyjtsdse.add(item.getBigDecimal("sjybtsdse"));
                }
            }
        }
        return branchljyjtsdse;
    }

    /**
     * Lock layout for levy types other than "czzs". Only rows 10 and 12 stay editable.
     */
    private void setLockRows() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        int index = 0;
        Set<String> headUnLockRows = Sets.newHashSet("10", "12");
        for (DynamicObject dynamicObject : entryEntity) {
            // index follows the entry order, so it must match the row order that queryHeadData or
            // queryBranchData created.
            this.getView().setEnable(headUnLockRows.contains(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            index++;
        }
    }

    /**
     * Lock layout for "czzs". Branch layout (business type "3") leaves only row 3 editable. Head
     * layout leaves the six rows in headUnLockRows editable and locks everything else.
     */
    private void setLockRows(String businesstype) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        int index = 0;
        Set<String> headUnLockRows = Sets.newHashSet("30", "31", "36(3)", "37(3)", "38(4)", "39");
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
     * Appends to showHeadItemTypes rather than replacing it. A dynamic placeholder with recorded
     * rows is replaced by those rows, "28(X)" by the five fixed sub-rows, and any other item type,
     * including a placeholder with no recorded rows, is added as is.
     */
    private List<String> rebuildHeadItemType(List<String> headItemTypes) {
        for (String headItemType : headItemTypes) {
            List<String> list = null;
            // The list of real item types comes from the service's dynamic map.
            // buildHeadOfficeSummary calls recordDynamicRows for each dynamic row before calling
            // this method.
            if (dynamicRows.contains(headItemType) && !CollectionUtils.isEmpty(list = seasonalCalcSummaryPageService.getDynamicItemTypeMap().get(headItemType))) {
                for (String s : list) {
                    showHeadItemTypes.add(s);
                }
            } else if ("28(X)".equals(headItemType)) {
                // 移除28(X)行
                showHeadItemTypes.removeIf(s -> s.equals(headItemType));
                // 以28(1)~28(5)替代
                showHeadItemTypes.addAll(SPECIAL_EXTENDS);
            } else {
                showHeadItemTypes.add(headItemType);
            }
        }
        return showHeadItemTypes;
    }

    /**
     * Creates one detail row per head item type, or several per dynamic placeholder, assigns tree
     * ids and replaces the period's saved type "1" rows. It returns the saved rows, or the built
     * rows unsaved when an amount is too long.
     */
    private DynamicObject[] buildHeadOfficeSummary(Map<String, DynamicObjectCollection> dynamicData, String businesstype, Map<String,
            Object> customParams, Map<String, BigDecimal> dataMap) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
        DynamicObjectCollection sum = new DynamicObjectCollection();

        //行名称配置
        DynamicObjectCollection headOfficeDynamicData = QueryServiceHelper.query("tccit_yjzlb_item_name",
                "rowno, itemname,draftpurpose", new QFilter[]{});
        //获得行名称
        Map<String, String> headNameNssbMap = headOfficeDynamicData.stream()
                .filter(d -> "nssb".equals(d.getString("draftpurpose")) || StringUtil.isBlank(d.getString("draftpurpose")))
                .collect(Collectors.toMap(d -> d.getString("rowno"), d -> d.getString("itemname")));
        // Collectors.toMap throws IllegalStateException when two records in the same selection
        // share a rowno.
        Map<String, String> headNameSjjtMap = headOfficeDynamicData.stream()
                .filter(d -> "sjjt".equals(d.getString("draftpurpose")) || StringUtil.isBlank(d.getString("draftpurpose")))
                .collect(Collectors.toMap(d -> d.getString("rowno"), d -> d.getString("itemname")));
        Map<String, String> headNameMap = "nssb".equals(draftpurpose) ? headNameNssbMap : headNameSjjtMap;

        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        // Iterates in headItemTypes order, so the rows in sum follow the fixed layout.
        for (String itemType : headItemTypes) {
            // 如果是动态行
            if (dynamicRows.contains(itemType)) {
                // 每一个动态行对应的一个集合
                DynamicObjectCollection dynamicObjects = dynamicData.get(itemType);
                // A placeholder with no dynamic records adds no rows.
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    continue;
                }
                int index = 1;
                for (DynamicObject object : dynamicObjects) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                    dynamicObject.set(TYPE, "1");
                    dynamicObject.set(ORGID, orgid);
                    dynamicObject.set(SKSSQQ, skssqq);
                    dynamicObject.set(SKSSQZ, skssqz);
                    // 行次号中的X替换为递增序号
                    String dynamicitemtype = itemType.replace("X", String.valueOf(index++));
                    dynamicObject.set(ITEM_NO, dynamicitemtype);
                    dynamicObject.set(ITEM_TYPE, dynamicitemtype);
                    seasonalCalcSummaryPageService.recordDynamicRows(itemType, dynamicitemtype);
                    dynamicObject.set(NAME, object.getString(NAME));
                    // The rule id is copied only when the record carries that property.
                    if (object.containsProperty("ruleid")) {
                        dynamicObject.set("rule", object.getLong("ruleid"));
                    }
                    // The record's total is stored through putDataMap, and the value it returns
                    // becomes the row amount.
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
                // Rows whose name resolves blank are not added, which includes SPECIAL_EXTENDS
                // rows with no name record for the period.
                String name = getName(headNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo);
                dynamicObject.set(NAME, name);
                dynamicObject.set(SUM_AMOUNT, dataMap.get(itemType));
                if (!"28(X)".equals(itemType) && !StringUtil.isBlank(name)) {
                    sum.add(dynamicObject);
                }
            }
        }

        // The same small-type value from the computed data is stamped on every row as an integer
        // string.
        BigDecimal isSmallType = dataMap.get("isSmallType");
        sum.stream().forEach(s -> s.set(IS_SMALL, String.valueOf(isSmallType.intValue())));
        // The order matters. Rows are pruned first, then showHeadItemTypes and the level sets are
        // rebuilt from the recorded dynamic rows, and only then are tree ids assigned, because
        // getParentId relies on both.
        removeDongtai(sum);
        rebuildHeadItemType(headItemTypes);
        refreshHeadLevel();
        this.buildTree("1", showHeadItemTypes, sum);

        //删除当前条件的数据，再新增
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // Only head rows (type "1") of this org and period are deleted, so branch rows of the same
        // period are kept.
        QFilter typeFilter = new QFilter(TYPE, "=", "1");
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        // The length check runs after the delete. On an oversized amount the error names the first
        // offending item number and nothing is saved for the period.
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败：格式不正确。“%s行”整数位长度不能超过13位。", "SeasonalCalcPagePlugin_2", "taxc-tccit", new Object[0]), itemno));
            return sum.toArray(new DynamicObject[0]);
        } else {
            return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Drops every row whose item number starts with "6c(" or "6d(" when rows 3 and 4 together are
     * smaller than rows 5, 6a, 6b, 6e and 7 together. Example: 100 + 0 against 80 + 50 gives -30,
     * so those rows are removed.
     */
    private void removeDongtai(DynamicObjectCollection sum) {
        BigDecimal value = sum.stream().filter(v -> v.get(ITEM_NO).equals("3") || v.get(ITEM_NO).equals("4")).map(s -> s.getBigDecimal(SUM_AMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal value2 = sum.stream().filter(v -> v.get(ITEM_NO).equals("5") || v.get(ITEM_NO).equals("6a") || v.get(ITEM_NO).equals("6b")
                || v.get(ITEM_NO).equals("6e") || v.get(ITEM_NO).equals("7")).map(s -> s.getBigDecimal(SUM_AMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (value.subtract(value2).compareTo(BigDecimal.ZERO) < 0) {
            Iterator<DynamicObject> it = sum.iterator();
            while (it.hasNext()) {
                DynamicObject obj = it.next();
                if (obj.getString(ITEM_NO).startsWith("6c(") || obj.getString(ITEM_NO).startsWith("6d(")) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the item number of the first row whose amount has more than 13 digits before the
     * decimal point, or an empty string when all fit.
     */
    private String checkAmountValue(DynamicObjectCollection sum) {
        for (DynamicObject object : sum) {
            BigDecimal bigDecimal = object.getBigDecimal(SUM_AMOUNT);
            String amountStr = String.valueOf(bigDecimal);
            // The minus sign is removed first so it does not count as a digit. For example,
            // -12345678901234.5 has 14 integer digits and fails.
            amountStr = amountStr.replace("-", "");
            String[] split = amountStr.split("\\.");
            if (split[0].length() > 13) {
                return object.getString(ITEM_NO);
            }
        }
        return "";
    }

    /**
     * Runs for each recorded placeholder. A placeholder in level 2 or level 3 is replaced by its
     * real item types, and the placeholder itself is removed. These sets are instance fields, so
     * the changes stay in place for later calls on the same plugin.
     */
    private void refreshHeadLevel() {
        seasonalCalcSummaryPageService.getDynamicItemTypeMap().forEach((k, v) -> {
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
     * The record's "total" becomes the amount, passed through putDataMap, whose return value is
     * used.
     */
    private BigDecimal getDynamicSumAmount(String rowType, String columnType, DynamicObject object) {
        BigDecimal total = object.getBigDecimal("total");
        return seasonalCalcSummaryPageService.putDataMap(rowType, columnType, total);
    }

    /**
     * Builds the five branch rows with type "2" and small-type "2", assigns flat tree ids and
     * replaces the period's saved type "2" rows. The 13-digit check works as in the head build.
     */
    private DynamicObject[] buildBranchOfficeSummary(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);

        List<String> showItems = Lists.newArrayList("1", "2", "3", "4", "5");
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // The name map depends on the draft purpose: "nssb" uses the branch map and any other
        // purpose uses the other map.
        Map<String, String> branchNameMap = "nssb".equals(draftpurpose) ? SeasonalNameTypeUtils.getInstance().getBranchNameMap() : SeasonalNameTypeUtils.getInstance().getJtBranchNameMap();

        for (String itemType : showItems) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set(NAME, getName(branchNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo));
            // Each branch amount comes from branchCalc for that item type.
            dynamicObject.set(SUM_AMOUNT, seasonalCalcSummaryPageService.branchCalc(itemType, SUM_AMOUNT, orgid, skssqq, skssqz, draftTypeObjectVo));
            dynamicObject.set(TYPE, "2");
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            dynamicObject.set(IS_SMALL, "2");
            sum.add(dynamicObject);
        }
        this.buildTree("2", showItems, sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "2");
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败：格式不正确。“%s行”整数位长度不能超过13位。", "SeasonalCalcPagePlugin_2", "taxc-tccit", new Object[0]), itemno));
            return sum.toArray(new DynamicObject[0]);
        } else {
            return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Rows in SPECIAL_EXTENDS take their name from a record found for the org and period, or ""
     * when there is none. Other rows use the map, which gives null for an unknown item type.
     */
    private String getName(Map<String, String> map, String itemType, Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
        if (SPECIAL_EXTENDS.contains(itemType)) {

            DynamicObject middApitude = seasonalCalcSummaryPageService.findMiddApitude(itemType, orgid, skssqq, skssqz, draftTypeObjectVo.getJmsdMiddApitude().getNumber());
            if (middApitude != null) {
                return middApitude.getString("itemname");
            }
            return "";
        }
        return map.get(itemType);
    }

    /**
     * Clears the grid and adds one tree row per shown item type that has a record, using mypkid
     * and myparentid as the tree keys. Item types without a record are skipped.
     */
    private void queryHeadData(DynamicObject[] query, List<String> showItemTypes, boolean notEndMonth) {
        this.getModel().deleteEntryData(ENTITY_NAME);
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
        DynamicObject firstObj = null;
        for (String itemType : showItemTypes) {
            // Only the first record with each item type is used.
            Optional<DynamicObject> optional = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                firstObj = object;
                // A SPECIAL_EXTENDS row with an amount of zero or less is not shown. It still
                // updates firstObj.
                if (SPECIAL_EXTENDS.contains(object.getString(ITEM_NO)) && object.getBigDecimal(SUM_AMOUNT).compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                keyObject.set("id", object.getLong(MYPKID));
                keyObject.set("pid", object.getLong(MYPARENTID));
                // The row is created with its id and pid set. The display fields are then set on
                // keyObject.
                this.getModel().createNewEntryRow(ENTITY_NAME, keyObject);
                keyObject.set(ITEM_NO, object.getString(ITEM_NO));
                keyObject.set(NAME, object.getString(NAME));
                keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
            }
        }
        // The small flag ends up as "0" in a not-end month, or when nothing matched. Otherwise it
        // takes the value from the last matched record, since firstObj is overwritten on every
        // match.
        String isSmall = "0";
        if (!notEndMonth && firstObj != null) {
            isSmall = firstObj.getString(IS_SMALL);
        }
        this.getModel().setValue(IS_SMALL_TYPE, isSmall);
    }

    /**
     * Same rebuild as queryHeadData but with no hiding and no small flag. Optional.get throws
     * NoSuchElementException if a shown item type has no record.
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
     * For each shown item type, the first row in sum with that item number gets its tree id and
     * parent id. Because ids are handed out in showItems order, a parent is numbered before its
     * children.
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
     * Ids are the 1-based position in showHeadItemTypes for type "1" or in branchItemTypes for
     * type "2". An item type that is not listed gets 0. Each id is remembered in keyIds.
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
     * Resolves a parent tree id from keyIds. Level-1 head rows and all branch rows get 0. An item
     * type in none of the head sets also gets 0. A parent that has not been numbered yet gives
     * null.
     */
    private Long getParentId(String type, String id) {
        if (type.equals("1")) {
            if (HEAD_LEVEL1.contains(id)) {
                return 0L;
            } else if (HEAD_LEVEL2.contains(id)) {
                // Examples: "1(2)" splits at "(" into "1", and "6.1" would split at "." into "6".
                // Without either, "22a" loses its letter to become "22".
                if (id.indexOf('(') > 0) {
                    String[] split = id.split("\\(");
                    return keyIds.get(split[0]);
                }
                if (id.indexOf('.') > 0) {
                    String[] split = id.split("\\.");
                    return keyIds.get(split[0]);
                }
                return keyIds.get(pattern.matcher(id).replaceAll(""));
            } else if (HEAD_LEVEL3.contains(id)) {
                // Level-3 rows use their first three characters, so "23b(2)" gets the id of "23b".
                return keyIds.get(id.substring(0, 3));
            }
        } else if (type.equals("2")) {
            return 0L;
        }
        return 0L;
    }

    /**
     * Non-UI entry point. It recomputes and saves the summary from customParams, with the steps of
     * afterCreateNewData but without touching the model, grid or split rows.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {

        //传参：
        //    orgid - 组织
        //    skssqq - 申报所属期起
        //    skssqz - 申报所属期止
        logger.info("===总览表2025===");
        logger.info("总览表2025接口参数：{}", customParams == null ? "" : JSONObject.toJSONString(customParams));
        // Each stage has its own try/catch. A failure is logged, and the later stages still run on
        // whatever data the earlier ones produced.
        calcForTXHandle(() -> {
            String orgid = (String) customParams.get("orgid");
            String skssqq = (String) customParams.get("skssqq");
            String skssqz = (String) customParams.get("skssqz");
            String businesstype = (String) customParams.get(BUSINESS_TYPE);
            Date skssqqDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqzDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            //businesstype 接口参数可能不传
            if (StringUtil.isBlank(businesstype)) {
                //需要重新获取businesstype
                businesstype = secSeasonalCalcSummaryPageService.getBusinesstype(orgid, skssqq, skssqz, draftpurpose);
            }

            // Same not-end-month rule and averages as in afterCreateNewData. Here they are stored
            // only in customParams.
            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
            String deadline = "";
            if (qysdsCard != null) {
                deadline = qysdsCard.getString("deadline");
            }
            int startMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
            int endMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz));
            boolean notEndMonth = "aysb".equals(deadline) && startMonth == endMonth && NOT_END_MONTHS.contains(startMonth);
            BigDecimal peopleavg = notEndMonth ? BigDecimal.ZERO : seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "people", customParams)
                    .setScale(0, RoundingMode.HALF_UP);
            BigDecimal zcze = notEndMonth ? BigDecimal.ZERO : seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "assets", customParams);
            customParams.put(PEOPLE_AVG, String.valueOf(peopleavg));
            customParams.put(ASSETS_AVG, String.valueOf(zcze));
            customParams.put(BUSINESS_TYPE, businesstype);
            logger.info("计算参数：businesstype:{}", businesstype);
            // Unlike calc, this path does not check the levy type.
            if ("1".equals(businesstype) || "2".equals(businesstype)) {
                Map<String, BigDecimal> data = new HashMap<>(16);
                this.initParams(Long.valueOf(orgid), skssqqDate, businesstype, draftpurpose, data);
                DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
                Boolean smallType = customParams.get(IS_SMALL_TYPE) == null ? Boolean.FALSE : Boolean.valueOf(customParams.get(IS_SMALL_TYPE).toString());
                SecSeasonalCalcParams params = new SecSeasonalCalcParams(Long.valueOf(orgid), skssqqDate, skssqzDate, draftpurpose, smallType);
                try {
                    logger.info("总览表2025取数公式取数");
                    secSeasonalCalcSummaryPageService.getQueryAmountMap(params, draftTypeObjectVo, data);
                } catch (Exception e) {
                    logger.error("总览表2025取数公式取数异常：" + e);
                }
                try {
                    logger.info("总览表2025固定行与动态行计算");
                    Map<String, DynamicObjectCollection> dynRowMap = Maps.newHashMapWithExpectedSize(dynamicRows.size());
                    this.calCommonRows(params, draftTypeObjectVo, data, dynRowMap, customParams);
                    dynamicData = dynRowMap;
                } catch (Exception e) {
                    logger.error("总览表2025固定行与动态行计算异常：" + e);
                }
                try {
                    logger.info("总览表2025明细数据构造与保存");
                    buildHeadOfficeSummary(this.dynamicData, businesstype, customParams, data);
                } catch (Exception e) {
                    logger.error("总览表2025明细数据构造与保存异常：" + e);
                }
            } else if ("3".equals(businesstype)) {
                try {
                    logger.info("总览表2025明细数据构造与保存");
                    buildBranchOfficeSummary(customParams);
                } catch (Exception e) {
                    logger.error("总览表2025明细数据构造与保存异常：" + e);
                }
            }
            try {
                logger.info("总览表2025主表数据保存");
                seasonalCalcSummaryPageService.updateSeasonalDraftData(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), customParams);
            } catch (Exception e) {
                logger.error("总览表2025主表数据保存异常：" + e);
            }
            logger.info("===总览表2025结束===");
        });
    }

    /**
     * Restores the changed cell to its old value in the changed row. The write happens between
     * beginInit and endInit, the model's initialization mode, rather than as an ordinary edit.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().beginInit();
        this.getModel().setValue(name, oldValue, rowIndex);
        this.getModel().endInit();
    }

    /**
     * Clears the saved detail rows of one period and, for purpose "sjjt", its split rows too.
     */
    @Override
    public void deleteData(EngineModel model) {
        //撤销逻辑
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(draftpurpose);
        String entityName = draftTypeObjectVo.getSeasonalCalcDet().getNumber();
        String declaretype = (String) model.getCustom().get("declaretype");
        // Declare type "311" clears the branch rows (type "2"). Any other declare type clears the
        // head rows (type "1").
        String type = "311".equals(declaretype) ? "2" : "1";
        seasonalCalcSummaryPageService.clearCurrentPeriod(Long.valueOf(Long.parseLong(orgId)), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), entityName, type);
        if ("sjjt".equals(draftpurpose)) {
            entityName = draftTypeObjectVo.getSeasonalCalcSplit().getNumber();
            seasonalCalcSummaryPageService.clearCurrentPeriod(Long.valueOf(Long.parseLong(orgId)), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), entityName, "1");
        }
    }

    /**
     * True when an apportion summary row exists whose org and tax organization are both this org
     * and whose start and end fall within the given period.
     */
    private boolean isParticipation(Long orgid, Date skssqq, Date skssqz) {
        QFilter filter = QFilter.of("org.id = ? and skssqq >= ? and skssqz <= ? and taxorg.id = ?", orgid, skssqq, skssqz, orgid);
        DynamicObject rate = QueryServiceHelper.queryOne("tccit_apportion_summary", "id", new QFilter[]{filter});
        if (rate != null) {
            return true;
        }
        return false;
    }
}
