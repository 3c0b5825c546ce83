/*
 * Drives a dialog for manual adjustment of a tax draft amount. The dialog has a card entry with
 * one row per tax-organisation and rule group plus a trailing manual row, a grid of fetch-detail
 * records for the chosen card, and a history grid of earlier adjustments. afterCreateNewData
 * computes the shared ENABLE flag first, then loads the saved adjust details, the adjust records
 * and the fetch details, and builds the cards from them. propertyChanged keeps each card's
 * adjustamount and totalamount consistent and refreshes the dialog sum. A save runs through
 * beforeDoOperation: it rechecks status, validates the sum, writes adjust records, replaces the
 * adjust details, and then either dispatches a background task that clientCallBack polls or hands
 * the result straight back to the parent view.
 */
package kd.taxc.tccit.formplugin.account;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.datadetails.DataDetailsOpenUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.job.JobUtils;
import kd.taxc.tccit.business.account.DraftLinkCalService;
import kd.taxc.tccit.business.calc.YearAdjustCalcTask;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.graph.BuilderYearEngineGraphService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.SjjtDraftTypeEnum;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工调整弹框
 */
public class DeductTZDetailFormPlugin extends AbstractFormPlugin implements RowClickEventListener, IDraftTypeObserver, HyperLinkClickListener {
	
	private static Log logger = LogFactory.getLog(DeductTZDetailFormPlugin.class);

    /**
     * Entry types for which isNoRullItem returns true. For these the dialog skips the fetch-detail
     * lookup and shows only the manual card, priced from the original amount that the parent
     * passed in.
     */
    private final Set<String> NORULELIST = Sets.newHashSet("ywzdf_sr", "ggxcf_sr", "xwqyyhdg_quarter1", "xwqyyhdg_quarter2",
            "xwqyyhdg_quarter3", "xwqyyhdg_quarter4", "dksszbj_jtbl","dksszbj_dksszbjye","dksszbj_dksszbj","dksszbj_nstzje",
            "kxssl","yqxsyfzjxccpdclbf","xekc_6a","xekc_6b","xekc_6c");

    /**
     * Item numbers that count as having no rules. They do not count that way when the entity name
     * is one of the two profit-accumulation detail entities excluded in isNoRullItem.
     */
    private final Set<String> NORULENUMBER = Sets.newHashSet("001", "001_01", "001_03", "001_04", "001_05", "002",
            "002_01", "002_02", "003");

    /**
     * Detail entity names whose fetch rows loadDetailData filters by rule id. The set comes from
     * YearAccEngine when the plugin is created.
     */
    private final Set<String> BY_RULES = YearAccEngine.getByRules();
    /**
     * Entity names for which a save rejects a negative dialog sum. Entry types "income" and
     * "asset" are exempt from this check.
     */
    private final Set<String> CAN_NOT_NEGATIVE = Sets.newHashSet("tccit_dg_b105019_det", "tccit_dg_b105020_det", "tccit_dg_b105021_det",
            "tccit_beforetax_detail", "tccit_dg_b105038_det", "tccit_dg_a100000_7_det", "tccit_branch_share_detail",
            "tccit_recoup_deficit");
            
    /**
     * Custom-parameter keys for the organisation and the period bounds. The period values arrive
     * as strings and are parsed with DateUtils before they go into any query filter.
     */
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    private static final String RULEID = "ruleid";
    private static final String ITEMNUMBER = "itemnumber";

    /**
     * The card entry gets one row per tax-organisation and rule group, plus the manual row. The
     * list grid shows the fetch-detail records of the card that is currently chosen.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";

    /**
     * When the parent supplies a non-empty value under this key, a non-background save returns the
     * custom parameters to the parent. It then skips DraftLinkCalService and the parent refresh.
     */
    public static final String CLOSECALLBACK_KEY = "closecallback";
    /**
     * Model field that holds the dialog sum of amount plus adjustamount over all cards. The same
     * key is used when that sum is written back into the custom parameters.
     */
    public static final String TOTAL_RESULT_KEY = "adjustsumamount";
    /**
     * Panels in the right-hand area that showRightFlex switches on or off according to the
     * righttype parameter.
     */
    private static final String WSJTS = "entryentity1";
    private static final String QSMS = "flexpanelap2";

    //最初条目类型
    private static final String[] ENTRYTYPES = new String[]{"depreciate", "origin", "normal", "quick"};
    //固定的条目类型
    private final List<String> ENTRYTYPE = new ArrayList<>(Arrays.asList(ENTRYTYPES));
    /**
     * For these entry types, getAdjustData and deleteDetail also scope by tax organisation, and
     * appendCard copies the taxorg parameter onto the manual row.
     */
    private final List<String> YJ_YHXM = Lists.newArrayList("nontaxincome", "treducedincome", "incredincome", "incredpresent", "adddeduction");

    /**
     * Flags written into the parent's custom parameters on save. CAN_CALC_DRAFT carries the cached
     * ENABLE value back as a Boolean.
     */
    public static final String IS_CONFIRM_SAVE = "isConfirmSave";
    public static final String CAN_CALC_DRAFT = "canCalcDraft";

    /**
     * Written by setEnable and read when card cells are enabled. Its value is kept in the page
     * cache and handed to the parent as CAN_CALC_DRAFT on save.
     */
    private boolean ENABLE = true;

    private static final String TEMPLATETYPE = "qysdsnb";
    /**
     * A save runs as a background task only when the parent form's first plugin class name is a
     * key in this service's year-engine plugin mapper.
     */
    private static final BuilderYearEngineGraphService builderYearEngineGraphService = BuilderYearEngineGraphService.getInstance();

    /**
     * Card row clicks reach entryRowClick, which reloads the detail grid. Hyperlink clicks in the
     * detail grid reach hyperLinkClick, which opens the data-details page.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addRowClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LIST);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Builds the dialog from custom parameters only. The order of steps matters here: ENABLE must
     * be settled before any card row is created, because each row's editability is taken from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Chooses which right-hand panel is visible before any data is loaded. This step does not
        // depend on the card contents.
        showRightFlex();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setTip(customParams);

        // Supplies the entity numbers of the adjust-detail entity and the adjust-record entity.
        // Every query and save for this draft purpose goes through them.
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // ENABLE is cached as a string so that the save path can pass it to the parent even though
        // the value is computed only once, here.
        this.setEnable(customParams);
        this.getPageCache().put(CAN_CALC_DRAFT, String.valueOf(ENABLE));
        String itemnumber = (String) customParams.get(ITEMNUMBER);
        String entrytype = (String) customParams.get("entrytype");
        String entryname = (String) customParams.get("entryname");
        // When a parameter is absent, isExists110Rules counts as false and existsRules counts as
        // true. The no-rule decision then depends only on the two constant sets.
        Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        Boolean existsRules = (Boolean) customParams.getOrDefault("existsRules", Boolean.TRUE);

        // Saved adjust details are fetched once and matched to each card by tax organisation id,
        // rule id and entry type.
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain";
        //手工调整
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope);

        //处理调整记录
        this.doSetAdjustList(customParams, draftTypeObjectVo);

        // Items without rules get only the manual card, and the fetch-detail grid stays empty.
        if (this.isNoRullItem(entrytype, itemnumber, entryname, isExists110Rules, existsRules)) {
            this.appendCard(customParams, entrytype, itemnumber, adjustDetails, null, entryname);
            return;
        }
        // An empty result also occurs when entryname is blank. In either case the dialog falls
        // back to the single manual card with a sum taken from no details.
        DynamicObject[] genericObjects = this.loadDetailData(customParams, entryname);
        if (genericObjects.length == 0) {
            this.appendCard(customParams, entrytype, itemnumber, adjustDetails, null, entryname);
            return;
        }
        // Logs how many fetch-detail rows were found and each row id, so a card layout can be
        // traced back to the data.
        logger.info("genericObjects:" + genericObjects.length);
        for (DynamicObject genericObject : genericObjects) {
            logger.info("genericObjectid:" + genericObject.getString("id"));
        }

        //按组织规则分组
        Map<String, List<DynamicObject>> map =
                Arrays.stream(genericObjects).sorted(Comparator.comparing(d -> d.getLong("taxorg_id")))
                        .collect(Collectors.groupingBy(s -> s.getString("taxorg_id") + "_" + s.getString("ruleid_id")));
        // Values set between beginInit and endInit are loaded in initialisation mode. The
        // cross-updates in propertyChanged therefore do not recompute adjustamount or totalamount
        // for these loaded cards.
        this.getModel().beginInit();
        // 过滤掉不存在的规则id
        IDataEntityType type = Arrays.stream(genericObjects).map(s -> s.getDynamicObject("ruleid")).filter(Objects::nonNull)
                .map(DynamicObject::getDataEntityType).findFirst().orElse(null);
        // Rules are loaded from the entity type of the first non-null rule reference. When no
        // fetch row references a rule, type is null and no query runs, so the later lookup finds
        // nothing for any group.
        List<Long> ruleIds =
                Arrays.stream(genericObjects).filter(s -> s.getDynamicObject("ruleid") != null)
                        .map(s -> s.getDynamicObject("ruleid").getLong("id")).collect(Collectors.toList());
        DynamicObject[] rules = type == null ? new DynamicObject[0] : BusinessDataServiceHelper
                .load(type.getName(), MetadataUtil.getAllFieldToQuery(type.getName()), new QFilter[]{new QFilter("id", "in", ruleIds)});
        // Maps each loaded rule by id, so each group can find its rule without a second query.
        Map<Long, DynamicObject> ruleIdMapping = Arrays.stream(rules).collect(Collectors.toMap(s -> s.getLong("id"), s -> s));
        // Each group key has the form "taxorgId_ruleId", for example "101_5". A card row is
        // created for every group, even one whose rule cannot be resolved.
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
            String entrytype1 = entry.getValue().get(0).getString("entrytype");
            long ruleidId = entry.getValue().get(0).getLong("ruleid_id");
            DynamicObject rule = ruleIdMapping.get(ruleidId);
            // A group with rule id 0 or an unloaded rule keeps an empty card row. Only its enable
            // state is set below.
            if (ruleidId > 0 && rule != null) {
                this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
                //entrytype没有，需要添加
                this.getModel().setValue("entrytype", entrytype1, rowIndex);
                DynamicObject taxorg = entry.getValue().get(0).getDynamicObject("taxorg");
                this.getModel().setValue("taxorg", taxorg, rowIndex);
                this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
                // The item name comes from the depreciatetype of depreciation-style entry types.
                // Otherwise it comes from the first of standingbooks, itemchoicename or item that
                // the rule's type declares.
                if (ENTRYTYPE.contains(entrytype1)) {
                    this.getModel().setValue("itemname", rule.getDynamicObject("depreciatetype").getString("name"), rowIndex);
                } else if (rule.getDynamicObjectType().getProperties().containsKey("standingbooks")) {
                    this.getModel().setValue("itemname", rule.getDynamicObject("standingbooks").getString("name"), rowIndex);
                } else if (rule.getDynamicObjectType().getProperties().containsKey("itemchoicename")) {
                    this.getModel().setValue("itemname", rule.getDynamicObject("itemchoicename").getString("name"), rowIndex);
                } else {
                    this.getModel().setValue("itemname", rule.getDynamicObject("item").getString("name"), rowIndex);
                }
                this.getModel().setValue(ITEMNUMBER, itemnumber, rowIndex);
                // The amount sums only the group's own fetch rows. The adjustment is looked up
                // with the dialog's entrytype parameter rather than the group's stored entry type.
                this.getModel().setValue("amount", getAmount(taxorg, rule, entry.getValue()), rowIndex);
                this.getModel().setValue("adjustamount", getAdjustamount(taxorg, rule.getLong("id"), entrytype, adjustDetails), rowIndex);
                // 调整后金额 = 调整数 + 金额
                this.getModel().setValue("totalamount", getTotalamount(taxorg, rule, entrytype, adjustDetails, entry.getValue()), rowIndex);
                //调整说明.
                this.getModel().setValue("cardadjustexplain", getAdjustExplain(taxorg, rule.getLong("id"), entrytype, adjustDetails),
                        rowIndex);
            }
            //控制可编辑
            this.getView().setEnable(ENABLE, rowIndex, new String[]{"adjustamount"});
            // The same ENABLE value governs both editable money fields, so a locked draft freezes
            // the whole card.
            this.getView().setEnable(ENABLE, rowIndex, new String[]{"totalamount"});
        }

        // endInit closes initialisation mode. updateView then pushes the filled cards to the
        // client in one step.
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_CARD);

        // 添加最后一条记录
        this.appendCard(customParams, entrytype, itemnumber, adjustDetails, genericObjects, entryname);
        // The map holds at least one group here because genericObjects was not empty. With key
        // "101_5", the first detail load uses tax organisation 101 and rule 5.
        Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
        this.clearEntry(ENTRYENTITY_LIST);
        String taxorgid = first.getKey().split("_")[0];
        String ruleid = first.getKey().split("_")[1];
        // Loads the detail grid for the first group, so the grid matches the card that
        // afterBindData selects.
        this.setEntryentitylist(Long.valueOf(taxorgid), Long.valueOf(ruleid), entrytype, entryname);
        // 若是非调整情况，隐藏按钮
        this.setVisible(customParams);

    }

    /**
     * A noadjusttype value of "1" marks view-only mode. In that mode getAdjustamount returns zero
     * and getTotalamount returns the plain amount.
     */
    private boolean isNoAdjustType() {
        return "1".equals(getView().getFormShowParameter().getCustomParam("noadjusttype"));
    }

    /**
     * In view-only mode, hides the confirm and cancel buttons, the sum, the record area and the
     * per-card adjust panels, and locks totalamount on every card row.
     */
    private void setVisible(Map<String, Object> customParams) {
        if ("1".equals(customParams.get("noadjusttype"))) {
            this.getView().setVisible(false, "btncancel", "btnok");
            this.getView().setVisible(false, "sumamount", "labelap");
            this.getView().setVisible(false, "record");
            CardEntry entry = this.getControl(ENTRYENTITY_CARD);
            int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
            for (int i = 0; i < rowCount; i++) {
                entry.setChildVisible(false, i, "cardentryflexpanelap111", "cardentryflexpanelap1");
                entry.setChildEnable(false, i, "totalamount");
            }
        }
    }

    /**
     * The tip parameter names a Label control, and tipContent is its text. Nothing is added unless
     * both are non-blank.
     */
    private void setTip(Map<String, Object> customParams) {
        String tip = (String) customParams.get("tip");
        String tipContent = (String) customParams.get("tipContent");
        if (StringUtil.isNotBlank(tip) && StringUtil.isNotBlank(tipContent)) {
            Label control = this.getControl(tip);
            Tips tips = new Tips();
            tips.setContent(new LocaleString(tipContent));
            tips.setType("text");
            control.addTips(tips);
        }
    }

    /**
     * Fills the history grid from the adjust-record entity, using the same org, period, item and
     * entry-type filters as getAdjustData. The creator is set by id.
     */
    private void doSetAdjustList(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        String selectPrope = "adjusttype,itemname,taxorg,preadjust,postadjust,adjustexplain,creator,createtime";
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustRecord().getNumber(), selectPrope);

        if (adjustDetails == null || adjustDetails.length == 0) {
            return;
        }
        for (DynamicObject adjustDetail : adjustDetails) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("adjusttype", adjustDetail.get("adjusttype"), rowIndex);
            this.getModel().setValue("title", adjustDetail.get("itemname"), rowIndex);
            this.getModel().setValue("orgname", adjustDetail.get("taxorg"), rowIndex);
            this.getModel().setValue("preadjust", adjustDetail.get("preadjust"), rowIndex);
            this.getModel().setValue("postadjust", adjustDetail.get("postadjust"), rowIndex);
            this.getModel().setValue("adjustexplain", adjustDetail.get("adjustexplain"), rowIndex);
            this.getModel().setValue("creator", adjustDetail.get("creator_id"), rowIndex);
            this.getModel().setValue("createtime", adjustDetail.get("createtime"), rowIndex);
        }

    }


    /**
     * When showNotEditableTips is set, ENABLE is set to false and the status checks are skipped.
     */
    private void setEnable(Map<String, Object> customParams) {
        // An absent parameter becomes the string "null", which parses as false, so the status
        // checks below run.
        if (Boolean.parseBoolean(String.valueOf(customParams.get("showNotEditableTips")))) {
            ENABLE = false;
            this.getView().showTipNotification(ResManager
                    .loadKDString("该组织数据已提交/审核，不支持修改。", "DeductTZDetailFormPlugin_8", "taxc-tccit", new Object[0]));
            return;
        }

        // When draftpurpose is absent, it defaults to "nssb", which is the only purpose whose
        // declaration status can block editing.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        String orgid = (String) customParams.get(ORGID);
        String startDate = (String) customParams.get(SKSSQQ);
        String endDate = (String) customParams.get(SKSSQZ);
        List<Object> orgList = (List<Object>) customParams.get("orgList");
        // The first entry of orgList, when present, replaces orgid for both status queries.
        orgid = orgList != null && orgList.size() > 0 ? orgList.get(0).toString() : orgid;
        // For the "sjjt" purpose the declaration status is not queried and counts as editable.
        Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE : sbbDeclareStatusEnable(orgid, startDate, endDate);
        Boolean billStatus = draftStatusEnable(orgid, startDate, endDate, draftpurpose);
        ENABLE = sbbDeclareStatus && billStatus;

        // A locked draft shows its own message and returns. The declaration message below can
        // appear only when the draft itself is still editable.
        if (!billStatus) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("当前底稿已经提交或审核，不允许修改数据。", "DeductTZDetailFormPlugin_11", "taxc-tccit", new Object[0]));
            return;
        }

        if ("nssb".equals(draftpurpose) && !sbbDeclareStatus) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("对应的申报表已经提交或审核，不允许修改数据。", "DeductTZDetailFormPlugin_1", "taxc-tccit", new Object[0]));
        }

    }

    /**
     * Returns true when no declaration is found or when its billstatus is "A". The template code
     * depends on isDeclareByYear.
     */
    private Boolean sbbDeclareStatusEnable(String orgid, String startDate, String endDate) {
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, isDeclareByYear() ? "qysdsnb" : "qysdsjb", startDate, endDate, null);

        if (dyo != null) {
            return "A".equals(dyo.getString("billstatus"));
        }
        return Boolean.TRUE;
    }

    /**
     * Same rule for the draft: editable when no draft exists for the org, period and purpose, or
     * when its billstatus is "A".
     */
    private Boolean draftStatusEnable(String orgId, String startdate, String enddate, String draftpurpose) {
        String templatetype = isDeclareByYear() ? "draft_qysdsnb" : "draft_qysdsjb";
        DynamicObject object = StatusUtils.queryOne(templatetype, orgId, startdate, enddate, draftpurpose);
        if (object != null) {
            return "A".equals(object.getString("billstatus"));
        }
        return Boolean.TRUE;
    }

    /**
     * Looks two views up and checks whether that view's parent form id is "tccit_mainpage". A
     * missing parent or grandparent view counts as year-based.
     */
    private Boolean isDeclareByYear() {
        Optional<FormShowParameter> optional = Optional.ofNullable(this.getView().getParentView())
                .map(s -> s.getParentView()).map(s -> s.getFormShowParameter());
        if (optional.isPresent()) {
            return "tccit_mainpage".equals(optional.get().getParentFormId());
        }
        return Boolean.TRUE;
    }

    /**
     * Both panels start hidden. righttype "1" shows WSJTS, and "2" shows QSMS and fills qsy, sjlx
     * and jslj. Any other value leaves the detail grid as the right-hand content.
     */
    private void showRightFlex() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String righttype = (String) customParams.get("righttype");
        this.getView().setVisible(false, WSJTS, QSMS);
        if (righttype != null) {
            switch (righttype) {
                case "1":
                    this.getView().setVisible(true, WSJTS);
                    this.getView().setVisible(false, ENTRYENTITY_LIST, QSMS);
                    break;
                case "2":
                    this.getView().setVisible(true, QSMS);
                    this.getView().setVisible(false, ENTRYENTITY_LIST, WSJTS);
                    this.getModel().setValue("qsy", customParams.get("qsy"));
                    this.getModel().setValue("sjlx", customParams.get("sjlx"));
                    this.getModel().setValue("jslj", customParams.get("jslj"));
                    break;
                default:
                    break;
            }
        }
        this.getView().updateView("flexpanelap4");
    }

    /**
     * Matches itemnumber both with and without a trailing "_". Item "110" therefore also finds
     * "110_", which is the suffix appendCard gives the manual card. orgid must be a numeric
     * string, or parseLong throws.
     */
    private DynamicObject[] getAdjustData(Map<String, Object> customParams, String entryname, String selectPrope) {
        QFilter[] filters = null;
        // 手工调整
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));

        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);

        String itemnumber = (String) customParams.get(ITEMNUMBER);
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        String entrytype = (String) customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        // The branches are tried in order: hbfnszt "0", then declaration "2", then the entry-type
        // groups. Only the first match applies, and the first two restrict taxorg to orgList.
        if("0".equals(customParams.get("hbfnszt"))){
            List<Long> independOrgList=(List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg","in",independOrgList);
            filters = new QFilter[]{orgFilter,startFilter, endFilter, entrytypeFilter, itemnumberFilter,taxorgFilter};
        }else if ("2".equals(customParams.get("declaration"))) {
            List<Long> zjgFtzzList=(List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg","in",zjgFtzzList);
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,taxorgFilter};
        }else if (ENTRYTYPE.contains(customParams.get("entrytype")) || YJ_YHXM.contains(customParams.get("entrytype"))
                || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
            // Rule id and tax organisation each accept the given value or 0, so rows saved with
            // either left at 0 are also returned. Both parameters must hold numeric text here.
            String ruleid = (String) customParams.get(RULEID);
            QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
            Object taxorg = customParams.get("taxorg");
            QFilter taxorgFilter = new QFilter("taxorg", "in", new long[]{Long.parseLong(taxorg.toString()), 0L});
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter, taxorgFilter};
        } else if (Lists.newArrayList("xswsgcpsr", "xswsgcpzwgcpqrxssr", "xswwgcpyjmle", "zhdxswwgcpyjmle", "xswsgcpsr_mll",
                "xswsgcpzwgcpqrxssr_mll").contains(customParams.get("entrytype"))) {
            String ruleid = (String) customParams.get(RULEID);
            QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter};
        } else {
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
        }
        return BusinessDataServiceHelper.load(entryname, selectPrope, filters);
    }

    /**
     * A blank entryname returns an empty array, which afterCreateNewData treats the same as having
     * no fetch rows.
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams, String entryname) {
        if (StringUtil.isBlank(entryname)) {
            return new DynamicObject[0];
        }
        String selectProperties =
                "id,taxorg,taxaccountserialno,skssqq,table,amountfield,datadirection,amount,fetchamount,filtercondition,ruleid,entrytype";
        String entrytype = (String) customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);

        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        List<Object> orgList = (List<Object>) customParams.get("orgList");
        // A supplied orgList widens the organisation filter from the single orgid to every listed
        // organisation.
        orgFilter = orgList == null ? orgFilter : new QFilter("org", "in", orgList);

        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);

        String itemnumber = (String) customParams.get(ITEMNUMBER);
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));

        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);

        String ruleid = (String) customParams.get(RULEID);
        String taxorg = (String) customParams.get("taxorg");

        // A blank taxorg parameter filters on tax organisation 0.
        QFilter taxorgFilter = new QFilter("taxorg", "=", StringUtils.isNotBlank(taxorg) ? Long.parseLong(taxorg) : 0L);

        QFilter[] filters;
        // BY_RULES entities are filtered by rule id, except for items 30102, 30104 and 8010502. A
        // ruleid of "null" or empty becomes 0.
        if (BY_RULES.contains(entryname) && !"30102".equals(itemnumber) && !"30104".equals(itemnumber)
                && !"8010502".equals(itemnumber)) {
            QFilter ruleidFilter = new QFilter(RULEID, "=",
                    Long.valueOf((!"null".equals(ruleid) && StringUtil.isNotEmpty(ruleid)) ? ruleid : "0"));
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter};
            // For depreciation-style and YJ_YHXM types, the tax-organisation filter replaces the
            // organisation filter.
            if (ENTRYTYPE.contains(entrytype) || YJ_YHXM.contains(entrytype) ||
                    ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
                filters = new QFilter[]{taxorgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter};
            }
            // This entity is filtered by item number instead of rule, even though it sits in
            // BY_RULES.
            if ("tccit_setz_jmyhhz_detail".equals(entryname)) {
                filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
            }
        } else if ("dmsdse".equals(entrytype) && "tccit_rule_fetch_detail".equals(entryname)) {
            QFilter ruleidFilter = new QFilter(RULEID, "=",
                    Long.valueOf((!"null".equals(ruleid) && StringUtil.isNotEmpty(ruleid)) ? ruleid : "0"));
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter};
        } else {
            // For this entity, item "002" reads rows filed under "110" and "110_". This matches
            // the isExists110Rules test in isNoRullItem.
            if ("tccit_dg_a100000_1_det".equals(entryname) && "002".equals(itemnumber)) {
                itemnumberFilter = new QFilter(ITEMNUMBER, "in", Lists.newArrayList("110", "110_"));
            }
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
        }

		// Draft-type detail entities also carry the condition JSON and item number that
		// hyperLinkClick needs to open the details page.
		boolean isYjOrNb = isYjOrNb(entryname);
		if (isYjOrNb) {
			selectProperties += ",conditionjson,advancedconfjson,itemnumber";
		}
        String rulePurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
		List<QFilter> filtersList = new ArrayList<QFilter>(Arrays.asList(filters));
		// Rule-fetch details are limited to the draft purpose. For "nssb", rows whose purpose is a
		// single space also match.
		if ("tccit_rule_fetch_detail".equals(entryname)) {
			QFilter rulePurposeFilter = new QFilter("rulepurpose", "=", rulePurpose);
            if ("nssb".equals(rulePurpose)) {
				rulePurposeFilter = new QFilter("rulepurpose", "=", rulePurpose).or(new QFilter("rulepurpose", "=", " "));
			}
			filtersList.add(rulePurposeFilter);
		}
		logger.info("取数明细查询：entryname-{}，filtersList-{}", entryname, JSONObject.toJSONString(filtersList));

        return BusinessDataServiceHelper.load(entryname, selectProperties, filtersList.toArray(new QFilter[0]));
    }

    /**
     * Sums amount plus adjustamount over every card, the manual one included. Cards (100, 5) and
     * (0, -20) give 85.
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal totalamount = entryentitycard.stream().map(s -> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount"))).reduce(
                BigDecimal.ZERO, BigDecimal::add);
        return totalamount;
    }

    /**
     * In view-only mode no manual card is added, and only the dialog sum is set. Otherwise the
     * manual card's saved values are found by the localized manual title together with the entry
     * type.
     */
    private void appendCard(Map<String, Object> customParams, String entrytype, String itemnumber, DynamicObject[] adjustDetails,
            DynamicObject[] genericObjects, String entryname) {
        if ("1".equals(customParams.get("noadjusttype"))) {
            this.getModel().setValue("adjustsumamount", this.calcAdjustsumamount());
            return;
        }
        String titleName = ResManager.loadKDString("手工录入调整金额", "DeductTZDetailFormPlugin_2", "taxc-tccit", new Object[0]);
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(
                s -> s.getString("titlename").equals(titleName) && s.getString("entrytype").equals(entrytype)).findFirst();
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        // A null or non-numeric ruleid makes parseLong throw. The failure is logged and the manual
        // card falls back to rule 0.
        String ruleid = (String) customParams.getOrDefault(RULEID,"0");

        Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        Boolean existsRules = (Boolean) customParams.getOrDefault("existsRules", Boolean.TRUE);
        try {
            this.getModel().setValue(RULEID, Long.parseLong(ruleid), rowIndex);
        } catch (Exception e) {
            logger.error("发生异常",e);
            this.getModel().setValue(RULEID, 0L, rowIndex);
        }
        this.getModel().setValue("entrytype", entrytype, rowIndex);
        this.getModel().setValue("titlename", titleName, rowIndex);
        // The "_" suffix marks the manual card. Later queries and deletes match it through their
        // itemnumber-or-itemnumber_ filters.
        this.getModel().setValue(ITEMNUMBER, itemnumber + "_", rowIndex);
        this.getModel().setValue("amount", 0, rowIndex);
        this.getModel().setValue("cardadjustexplain", dynamicObject != null ? dynamicObject.getString("adjustexplain") : "", rowIndex);
        this.getModel()
                .setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO,
                rowIndex);

        // YJ_YHXM cards, and rule-based "yjother" cards, take the tax organisation from the
        // parameters. This lets getAdjustData's taxorg filter find them again.
        if (YJ_YHXM.contains(entrytype) || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
            this.getModel().setValue("taxorg", customParams.get("taxorg"), rowIndex);
        }
        // The no-rule case ignores fetch details. Both sumamount and the amount of the manual card
        // come from getOriginalTotalAmount.
        if (this.isNoRullItem(entrytype, itemnumber, entryname, isExists110Rules, existsRules)) {
            BigDecimal originalTotalAmount = getOriginalTotalAmount(itemnumber);
            this.getModel().setValue("amount", originalTotalAmount, rowIndex);
            // Without a saved manual detail the row total is the original amount. The dialog total
            // also falls back to the original amount.
            this.getModel().setValue("totalamount", dynamicObject != null ?
                    dynamicObject.getBigDecimal("adjustamount").add(originalTotalAmount) : originalTotalAmount, rowIndex);
            this.getModel().setValue("sumamount", originalTotalAmount);
            this.getModel().setValue(TOTAL_RESULT_KEY, dynamicObject == null ? originalTotalAmount : this.calcAdjustsumamount());
        } else if ("xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)) {
            if (adjustDetails.length > 0) {
                Optional<DynamicObject> objectOptional = Arrays.stream(adjustDetails).filter(
                        s -> StringUtil.equals(ruleid, s.getString(RULEID)) && s.getString("entrytype").equals(entrytype)).findFirst();

                if (objectOptional.isPresent()) {
                    DynamicObject adjustDetail = objectOptional.get();
                    this.getModel().setValue("adjustamount", adjustDetail.getBigDecimal("adjustamount"), rowIndex);
                    this.getModel().setValue("totalamount", adjustDetail.getBigDecimal("totalamount"), rowIndex);
                    this.getModel().setValue(TOTAL_RESULT_KEY, adjustDetail.getBigDecimal("totalamount"));
                }
            }
        } else {
            // Shows the fetch-detail total, rounded to two places, as sumamount. The dialog sum
            // covers all cards.
            this.getModel().setValue("sumamount", calcSumAmount(genericObjects));
            this.getModel().setValue(TOTAL_RESULT_KEY, this.calcAdjustsumamount());

        }
        //控制可编辑
        this.getView().setEnable(ENABLE, rowIndex, new String[]{"adjustamount"});
        this.getView().setEnable(ENABLE, rowIndex, new String[]{"totalamount"});
    }

    /**
     * Item "002" in the a100000_1 entity depends only on isExists110Rules, so with the default
     * false it is treated as rule-less. Any other item is rule-less if its entry type or item
     * number is listed, or if existsRules is false.
     */
    private boolean isNoRullItem(String entrytype, String itemnumber, String entryname, Boolean isExists110Rules,
            Boolean existsRules) {
        if ("002".equals(itemnumber) && "tccit_dg_a100000_1_det".equals(entryname)) {
            return !isExists110Rules;
        }
        return NORULELIST.contains(entrytype) || (NORULENUMBER.contains(itemnumber) && !"tccit_yj_profits_accdet".equals(entryname)
                && !"tccit_yj_profits_acc_sjjt".equals(entryname)) || !existsRules;
    }

    /**
     * Row total equals fetched amount plus saved adjustment. For example, 1200.00 and -200 give
     * 1000.00. In view-only mode it is the amount alone.
     */
    private BigDecimal getTotalamount(DynamicObject taxorg, DynamicObject rule, String entrytype, DynamicObject[] adjustDetails,
            List<DynamicObject> genericObjects) {
        BigDecimal adjustamount = getAdjustamount(taxorg, rule.getLong("id"), entrytype, adjustDetails);
        BigDecimal amount = this.getAmount(taxorg, rule, genericObjects);
        return isNoAdjustType() ? amount : amount.add(adjustamount);
    }

    /**
     * Takes the first saved detail that matches tax organisation id (0 when taxorg is null), rule
     * id and entry type. When nothing matches, the adjustment is zero.
     */
    private BigDecimal getAdjustamount(DynamicObject taxorg, Long ruleid, String entrytype, DynamicObject[] adjustDetails) {
        if (isNoAdjustType()) {
            return BigDecimal.ZERO;
        }
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
                .filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0L) && s.getLong(RULEID) == ruleid && s
                        .getString("entrytype").equals(entrytype)).findFirst();
        if (optional.isPresent()) {
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;

    }

    /**
     * Uses the same matching rule as getAdjustamount. It returns null instead of an empty string
     * when nothing matches.
     */
    private String getAdjustExplain(DynamicObject taxorg, Long ruleid, String entrytype, DynamicObject[] adjustDetails) {
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
                .filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0L) && s.getLong(RULEID) == ruleid && s
                        .getString("entrytype").equals(entrytype)).findFirst();
        return optional.map(dynamicObject -> dynamicObject.getString("adjustexplain")).orElse(null);

    }

    /**
     * A null or empty array gives zero. Otherwise amounts are summed and rounded HALF_UP to two
     * places, so 1.005 plus 2 gives 3.01.
     */
    private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
        if (genericObjects == null || genericObjects.length == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum =
                Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The item-specific key "originalamount_" plus the item number wins over the generic
     * "originalamount". Either value must parse as a BigDecimal, and when neither is set the
     * amount is zero.
     */
    private BigDecimal getOriginalTotalAmount(String rowtype) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("originalamount_" + rowtype);
        if (customParam != null) {
            return new BigDecimal(customParam.toString());
        }
        customParam = formShowParameter.getCustomParam("originalamount");
        if (customParam != null) {
            return new BigDecimal(customParam.toString());
        }
        return BigDecimal.ZERO;
    }

    /**
     * Sums only the rows whose rule id and tax-organisation id both match the card, rounded to two
     * places. A null taxorg matches rows with tax organisation 0.
     */
    private BigDecimal getAmount(DynamicObject taxorg, DynamicObject rule, List<DynamicObject> genericObjects) {
        BigDecimal sum =
                genericObjects.stream().filter(s -> s.getDynamicObject("ruleid").getLong("id") == rule.getLong("id")
                        && s.getLong("taxorg_id") == (taxorg != null ? taxorg.getLong("id") : 0L)).map(s -> s.getBigDecimal("amount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Only the first change in the set is read. The row's amount stays fixed, and the other money
     * field is derived from it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        //编辑调整金额时
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // With amount 500, entering adjustamount 30 sets totalamount to 530.
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            // With amount 500, entering totalamount 480 sets adjustamount to -20.
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Any edit to a card field recomputes the dialog sum. Setting that sum fires the
            // positive-integer check below.
            this.refreshAdjustSumAmount();
        }
        // 汇总
        if (TOTAL_RESULT_KEY.equals(name)) {
            // Runs only when the parent asked for a positive integer. A sum of 2.5 or -3 shows the
            // supplied message, and 4 shows a success tip on adjustamount.
            Boolean mustPositiveInteger = (Boolean) getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            if (mustPositiveInteger != null && mustPositiveInteger) {
                String notPositiveIntMsg = (String) getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();

                if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount",
                            notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount",
                            notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", "");
                    tip.setSuccess(true);
                    getView().showFieldTip(tip);
                }
            }
        }
    }

    /**
     * Recomputes the sum the same way calcAdjustsumamount does and writes it to the model, which
     * triggers propertyChanged for TOTAL_RESULT_KEY.
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue(TOTAL_RESULT_KEY, adjustsumamount);
    }

    /**
     * Handles only the "save" key of a Donothing operation. The draft and declaration status are
     * queried again here with orgid rather than the first orgList entry.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object orgid = customParams.get(ORGID);
            Object taxorg = customParams.get("taxorg");
            String entrytype = (String) customParams.get("entrytype");
            String columnType = (String) customParams.get("columnType");
            String ruleid = (String) customParams.get(RULEID);
            // draftpurpose has no default in this method. When it is absent, the declaration check
            // at the second status test does not apply.
            String draftpurpose = (String) customParams.get("draftpurpose");

            Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            Object entryname = customParams.get("entryname");
            BigDecimal totalValue = BigDecimal.ZERO;

            Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose)? Boolean.TRUE:
                    sbbDeclareStatusEnable((String) orgid, (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
            Boolean billStatus = draftStatusEnable((String) orgid, (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ), draftpurpose);

            // A locked draft stops the save before anything is written.
            if (!billStatus) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前底稿已经提交或审核，不允许修改数据。", "DkynsdeTZDetailFormPlugin_2", "taxc-tccit", new Object[0]));
                return;
            }

            if ("nssb".equals(draftpurpose) && !sbbDeclareStatus) {
                this.getView().showTipNotification(ResManager.loadKDString("对应的申报表已经提交或审核，不允许修改数据。",
                        "DkynsdeTZDetailFormPlugin_3", "taxc-tccit", new Object[0]));
                return;
            }

            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();

            // With no cards, validation and writing are skipped. An empty save and the return path
            // below still run.
            if (!CollectionUtils.isEmpty(entryentitycard)) {
                // The item number of the first card is used for the range rule and for the
                // deletes. On the manual card it carries the "_" suffix.
                String itemnumber = entryentitycard.get(0).getString(ITEMNUMBER);
                // 调整后金额整数位最多13位
                BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue(TOTAL_RESULT_KEY);
                // Counts integer digits without the sign. For example, -12345678901234.5 has 14
                // digits and is rejected.
                if (String.valueOf(adjustsumamount).replace("-", "").split("\\.")[0].length() > 13) {
                    this.getView().showErrorNotification(
                            String.format(ResManager
                                            .loadKDString("结果值为：“%s” ,整数位不允许超过13位，请重新调整。", "DeductTZDetailFormPlugin_5", "taxc-tccit",
                                                    new Object[0]),
                                    adjustsumamount));
                    return;
                }
                // A negative sum is refused only for CAN_NOT_NEGATIVE entities, and entry types
                // "income" and "asset" pass regardless.
                if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0 && CAN_NOT_NEGATIVE.contains(entryname) && !Arrays
                        .asList("income", "asset").contains(entrytype)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("调整后合计金额不可为负数。", "DeductTZDetailFormPlugin_6", "taxc-tccit", new Object[0]));
                    return;
                }
                // Head-count columns of this entity need a whole-number sum, so 3.5 is rejected.
                if ("tccit_dg_a301010201_det".equals(entryname) && "peopleamount".equals(columnType)) {
                    if (adjustsumamount.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("调整后人数必须为整数。", "DeductTZDetailFormPlugin_7", "taxc-tccit", new Object[0]));
                        return;
                    }
                }
                // These values must fall within 0 to 1. For example, 0.35 passes and 1.2 or -0.1
                // is rejected.
                boolean xiaoshu = "tccit_setz_jmyhhz_detail".equals(entryname) && "JMSE01101".equals(itemnumber);

                if (xiaoshu || "xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)) {
                    if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0 || BigDecimal.ONE.compareTo(adjustsumamount) < 0) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("调整数值范围是[0，1]。", "DeductTZDetailFormPlugin_10", "taxc-tccit", new Object[0]));
                        return;
                    }
                }

                //检查调整说明是否必填
                if (!TzDialogValidHelper.validTzsmMustInput(this, ENTRYENTITY_CARD, "cardadjustexplain", "totalamount", "amount")) {
                    return;
                }

                // The column-limit check in beforeSaveCheck runs only when the parent sets
                // savecheck to "true".
                Object savecheck = customParams.get("savecheck");
                if ("true".equals(String.valueOf(savecheck))) {
                    boolean jurisdictionCheckResult = this.beforeSaveCheck(customParams);
                    if (!jurisdictionCheckResult) {
                        return;
                    }
                }
                // 添加手工调整记录，
                this.addAdjustRecordAndWriteInfoDraft(entryentitycard);

                // Adjust records are written before the old details are deleted, because the
                // records read the previously saved adjustments as their pre-adjust values.
                // Deleting first would turn every pre value into zero.
                if ("0".equals(customParams.get("hbfnszt")) || "2".equals(customParams.get("declaration"))) {
                    // The declaration value makes the call resolve to the overload that deletes by
                    // tax organisations in orgList. The other call deletes by rule or tax
                    // organisation.
                    this.deleteDetail(orgid, entrytype, skssqq, skssqz, itemnumber, customParams.get("declaration"),
                            draftTypeObjectVo.getAdjustDetail().getNumber());
                } else {
                    this.deleteDetail(orgid, entrytype, skssqq, skssqz, itemnumber, ruleid,
                            draftTypeObjectVo.getAdjustDetail().getNumber(), taxorg != null ? taxorg.toString() : "0");
                }
                
                // Every old detail in scope was deleted above, so these new rows become the
                // complete set, with one per card.
                for (DynamicObject dynamicObject : entryentitycard) {
                    DynamicObject object =
                            new DynamicObject(EntityMetadataCache.getDataEntityType(draftTypeObjectVo.getAdjustDetail().getNumber()));
                    object.set(RULEID, dynamicObject.getLong(RULEID));
                    object.set("entrytype", dynamicObject.getString("entrytype"));
                    object.set("titlename", dynamicObject.getString("titlename"));
                    object.set("itemname", dynamicObject.getString("itemname"));
                    object.set(ITEMNUMBER, dynamicObject.getString(ITEMNUMBER));
                    object.set("amount", dynamicObject.getBigDecimal("amount"));
                    object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                    BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
                    // totalValue adds up the card totals and is passed to DraftLinkCalService. The
                    // dialog sum is what goes back to the parent.
                    totalValue = totalValue.add(totalamount);
                    object.set("totalamount", totalamount);
                    object.set("adjustexplain", dynamicObject.getString("cardadjustexplain"));
                    object.set("org", orgid);
                    object.set("taxorg", dynamicObject.getLong("taxorg_id"));
                    // A card without tax organisation falls back to orgid for declaration "2". It
                    // falls back to the taxorg parameter for depreciation-style types, and the
                    // later rule wins when both apply.
                    if ("2".equals(customParams.get("declaration")) && dynamicObject.getLong("taxorg_id") == 0) {
                        object.set("taxorg", orgid);
                    }
                    if (ENTRYTYPE.contains(dynamicObject.getString("entrytype")) && dynamicObject.getLong("taxorg_id") == 0) {
                        object.set("taxorg", taxorg);
                    }
                    object.set("skssqq", skssqq);
                    object.set("skssqz", skssqz);
                    datas.add(object);
                }

            }

            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue(TOTAL_RESULT_KEY);
			// Simple class name of the parent form's first plugin. It decides whether the
			// recalculation runs as a background task.
			String currentNodePluginName = getCurrentNodePluginSimpleName(this.getView());
			Map<String, IEngine> pluginMapper = builderYearEngineGraphService.getYearEnginePluginMapper();
			if (StringUtil.isNotBlank(currentNodePluginName)
					&& pluginMapper.containsKey(currentNodePluginName)) {
                // The task receives the sum and the parent page id. clientCallBack later uses that
                // id to find the view it refreshes.
                customParams.put(IS_CONFIRM_SAVE, "true");
                customParams.put("nodeName", currentNodePluginName);
                customParams.put(TOTAL_RESULT_KEY, adjustsumamount);
                customParams.put("parentPageId", this.getView().getParentView().getPageId());

                String taskName = ResManager.loadKDString("数据调整计算执行进度", "DeductTZDetailFormPlugin_14", "taxc-tccit"
                        , new Object[0]);
				String taskClassName = YearAdjustCalcTask.class.getName();
                // 调度后台任务
                String taskId = JobUtils.dispatch(this.getView(), customParams, taskName, taskClassName);
                this.getPageCache().put("taskId", taskId);
                this.getView()
                        .showLoading(new LocaleString(ResManager.loadKDString("请稍等......", "DeductTZDetailFormPlugin_15", "taxc-tccit"
                                , new Object[0])), 30000);
                // 每1000ms检测一次任务是否结束
                this.getView().addClientCallBack("saveCallBack", 1000);
			} else {
                // The close-callback path hands the sum back through returnDataToParent. It marks
                // the parent's parameters confirmed and passes on the edit flag.
                if (EmptyCheckUtils.isNotEmpty(customParams.get(CLOSECALLBACK_KEY))) {
                    customParams.put(TOTAL_RESULT_KEY, adjustsumamount);
					Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter()
							.getCustomParams();
                    parentCustomParams.put(IS_CONFIRM_SAVE, "true");
                    parentCustomParams.put(CAN_CALC_DRAFT, Boolean.valueOf(this.getPageCache().get(CAN_CALC_DRAFT)));
                    this.getView().returnDataToParent(customParams);
                } else {
                    // Recomputes the linked draft from the card totals, then copies columnType,
                    // ruleid and taxorg into the parent's parameters before refreshing it.
                    DraftLinkCalService.draftLinkCal(entrytype, String.valueOf(customParams.get(ITEMNUMBER)), totalValue,
                            Long.valueOf(String.valueOf(orgid)), (Date) skssqq, (Date) skssqz,
                            String.valueOf(customParams.getOrDefault("levytype", "")), String.valueOf(customParams.getOrDefault("columnType", "")),
                            null, draftTypeObjectVo);
					Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter()
							.getCustomParams();
					parentCustomParams.put("columnType",
							getView().getFormShowParameter().getCustomParams().get("columnType"));
					parentCustomParams.put(RULEID,
							getView().getFormShowParameter().getCustomParams().get(RULEID));
					parentCustomParams.put("taxorg",
							getView().getFormShowParameter().getCustomParams().get("taxorg"));
                    parentCustomParams.put(IS_CONFIRM_SAVE, "true");
                    parentCustomParams.put(CAN_CALC_DRAFT, Boolean.valueOf(this.getPageCache().get(CAN_CALC_DRAFT)));
                    IFormView subView = this.getView().getParentView();
                    subView.invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());

                    this.getView().returnDataToParent("true");
                }
                // Both non-task paths close at once. The task path closes only after
                // clientCallBack succeeds.
                this.getView().close();
			}
        }
    }
    
	/**
	 * Each poll reads the cached task id. A missing or unfinished task schedules another poll
	 * after 500 ms.
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		if (StringUtil.equals(e.getName(), "saveCallBack")) {
			// 获取任务信息
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get("taskId"));
			if (taskInfo != null && taskInfo.isTaskEnd()) {
				// 后台任务结束
				String data = taskInfo.getData();
				// A failed task, or one with blank data, shows an error and stops scheduling
				// further polls.
				if (taskInfo.isFailure() || StringUtil.isBlank(data)) {
					// 后台任务失败
					this.getView().showErrorNotification("Task Failure!");
				} else {
					// 后台任务成功，返回值不为空串
					Map<String, Object> customParams = (Map<String, Object>) SerializationUtils.fromJsonString(data,
							Map.class);
					String pageid = (String) customParams.get("parentPageId");
					IFormView childView = this.getView().getView(pageid);
					Map<String, Object> customParams1 = childView.getFormShowParameter().getCustomParams();
					customParams1.putAll(customParams);

					childView.invokeOperation("refresh");
					this.getView().sendFormAction(childView);
					this.getView().hideLoading(true);
					this.getView().close();
				}
			} else {
				this.getView().addClientCallBack("saveCallBack", 500);
			}
		}
    }

    /**
     * Rejects a negative sum first. Then items "7&..." check the parent's row index 7 and items
     * "15&..." check row index 16, requiring the other column plus the sum not to exceed
     * hjjecurrent.
     */
    private boolean beforeSaveCheck(Map<String, Object> customParams) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        String errorMeg = ResManager.loadKDString("本行须满足条件：（第2列+第3列）≤第1列。", "DeductTZDetailFormPlugin_12", "taxc-tccit",
                new Object[0]);
        String itemnumber = String.valueOf(customParams.get(ITEMNUMBER));
        BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue(TOTAL_RESULT_KEY);
        if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("调整后合计金额不可为负数。", "DeductTZDetailFormPlugin_13", "taxc-tccit", new Object[0]));
            return false;
        }
        // Parent cells hold formatted text. Commas, and the "<nolink>" marker in the total, are
        // stripped before parsing.
        String row7 = (String) parentModel.getValue("hjjecurrent", 7);
        if (itemnumber.equals("7&wsscurrent")) {
            String zzqcurrentStr = (String) parentModel.getValue("zzqcurrent", 7);
            BigDecimal zzqcurrent = new BigDecimal(zzqcurrentStr.replace(",", ""));
            BigDecimal hjjecurrent = new BigDecimal(row7.replace(",", "").replace("<nolink>", ""));
            // For example, zzqcurrent 1000 plus a sum of 2500 gives 3500, which exceeds a
            // hjjecurrent of 3000, so the save is refused.
            if (zzqcurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                this.getView().showErrorNotification(errorMeg);
                return false;
            }
        } else if (itemnumber.equals("7&zzqcurrent")) {
            String wsscurrentStr = (String) parentModel.getValue("wsscurrent", 7);
            BigDecimal wsscurrent = new BigDecimal(wsscurrentStr.replace(",", ""));
            BigDecimal hjjecurrent = new BigDecimal(row7.replace(",", "").replace("<nolink>", ""));
            if (wsscurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                this.getView().showErrorNotification(errorMeg);
                return false;
            }
        } else {
            // Other item numbers fall through both branches and pass.
            String row15 = (String) parentModel.getValue("hjjecurrent", 16);
            if (itemnumber.equals("15&wsscurrent")) {
                String zzqcurrentStr = (String) parentModel.getValue("zzqcurrent", 16);
                BigDecimal zzqcurrent = new BigDecimal(zzqcurrentStr.replace(",", ""));
                BigDecimal hjjecurrent = new BigDecimal(row15.replace(",", "").replace("<nolink>", ""));
                if (zzqcurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                    this.getView().showErrorNotification(errorMeg);
                    return false;
                }
            } else if (itemnumber.equals("15&zzqcurrent")) {
                String wsscurrentStr = (String) parentModel.getValue("wsscurrent", 16);
                BigDecimal wsscurrent = new BigDecimal(wsscurrentStr.replace(",", ""));
                BigDecimal hjjecurrent = new BigDecimal(row15.replace(",", "").replace("<nolink>", ""));
                if (wsscurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                    this.getView().showErrorNotification(errorMeg);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Writes one history record per card whose adjustment differs from the saved one. When at
     * least one record is written, the draft header is flagged as modified.
     */
    private void addAdjustRecordAndWriteInfoDraft(DynamicObjectCollection entryentitycard) {
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "DeductTZDetailFormPlugin_2", "taxc-tccit", new Object[0]);
        List<DynamicObject> saveList = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Object orgid = customParams.get(ORGID);
        Object taxorg = customParams.get("taxorg");
        Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        //手工调整
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,titlename";
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope);
        // Key is rule id, entry type, title and tax organisation joined without separators, such
        // as "5normalTitle101". When keys repeat, the first saved value is kept.
        Map<String, BigDecimal> adjustDetailMap =
                Arrays.asList(adjustDetails).stream().collect(Collectors.toMap(a -> this.getRuleCardKey(a).concat(a.getString("taxorg")),
                        a -> a.getBigDecimal("adjustamount"), (k, v) -> k));
        for (DynamicObject d : entryentitycard) {
            //使用规则id,条目类型和调整项名称作为调整记录分组的唯一性标识
            String key = this.getRuleCardKey(d);
            if (d.getDynamicObject("taxorg") != null) {
                key = key.concat(d.getDynamicObject("taxorg").getString("id"));
            } else {
                key = key.concat("0");
            }
            // A card with no earlier detail counts as having had a zero adjustment.
            BigDecimal preAdjustAmount = adjustDetailMap.get(key);
            preAdjustAmount = preAdjustAmount == null ? BigDecimal.ZERO : preAdjustAmount;
            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            // Unchanged cards produce no record, so re-saving identical values leaves the history
            // untouched.
            if (preAdjustAmount.compareTo(currentAdjustAmount) == 0) {
                continue;
            }
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getAdjustRecord().getNumber());
            // adjusttype 2 marks the manual card, and 1 marks a rule card.
            adjustObj.set("adjusttype", manualAdjust.equals(d.getString("titlename")) ? 2 : 1);
            adjustObj.set("ruleid", d.getLong(RULEID));
            adjustObj.set("entrytype", d.getString("entrytype"));
            adjustObj.set("titlename", d.getString("titlename"));
            adjustObj.set("itemname", d.getString("itemname"));
            adjustObj.set(ITEMNUMBER, d.getString(ITEMNUMBER));
            adjustObj.set("preadjust", preAdjustAmount);
            adjustObj.set("postadjust", currentAdjustAmount);
            adjustObj.set("adjustexplain", d.get("cardadjustexplain"));
            adjustObj.set("org", orgid);
            adjustObj.set("taxorg", d.getLong("taxorg_id"));
            // Uses the same tax-organisation fallbacks as the detail rows in beforeDoOperation.
            if ("2".equals(customParams.get("declaration")) && d.getLong("taxorg_id") == 0) {
                adjustObj.set("taxorg", orgid);
            }
            if (ENTRYTYPE.contains(d.getString("entrytype")) && d.getLong("taxorg_id") == 0) {
                adjustObj.set("taxorg", taxorg);
            }
            adjustObj.set("skssqq", skssqq);
            adjustObj.set("skssqz", skssqz);
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            saveList.add(adjustObj);

        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		if (!CollectionUtils.isEmpty(saveList)) {
            // Draft headers use startdate and enddate, except for "sjjt" drafts, which use skssqq
            // and skssqz. The header entity is chosen from the purpose.
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            QFilter dateFilter = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
            if ("sjjt".equals(draftpurpose)) {
                dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
            }
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
			QFilter taxFilter = new QFilter("templatetype", "in",
					Arrays.asList("draft_qysdsjb", "draft_qysdsnb"));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            DynamicObject draftMain = BusinessDataServiceHelper.loadSingle(entity, "id,ismodified",
                    new QFilter[] { orgFilter, dateFilter, taxFilter, draftPurposeFilter });
			// A missing draft header only skips the modified flag. The records are already saved.
			if (draftMain == null) {
				return;
			}
			draftMain.set("ismodified", 1);
			SaveServiceHelper.update(draftMain);
		}
    }

    /**
     * Concatenates without separators. The same key is built for saved details and cards so the
     * two can be compared.
     */
    private String getRuleCardKey(DynamicObject d) {
        return String.join("", d.getString(RULEID), d.getString("entrytype"), d.getString("titlename"));
    }

    /**
     * Deletes the adjust details for the period, organisation, entry type and item, or item plus
     * "_", limited to tax organisations in orgList.
     */
    private void deleteDetail(Object orgid, String entrytype, Object skssqq, Object skssqz, String itemnumber, Object declaration,
            String entityName) {
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        List<Object> orgList = (List<Object>) this.getView().getFormShowParameter().getCustomParams().get("orgList");
        DeleteServiceHelper.delete(entityName,
                new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz))
                        .and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("taxorg", "in", orgList))
                        .and(new QFilter("entrytype", "=", entrytype)).and(itemnumberFilter)});
    }

    /**
     * Ratio types delete by rule id and depreciation-style or YJ_YHXM types by tax organisation.
     * Other types delete every detail for the period, organisation, entry type and item.
     */
    private void deleteDetail(Object orgid, String entrytype, Object skssqq, Object skssqz, String itemnumber, String ruleid,
            String entityName, String taxorgid) {
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        if ("xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)) {
            QFilter ruleidFilter = new QFilter(RULEID, "=", Long.parseLong(ruleid));

            DeleteServiceHelper.delete(entityName,
                    new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz))
                            .and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("entrytype", "=", entrytype))
                            .and(itemnumberFilter).and(ruleidFilter)});
        } else if (ENTRYTYPE.contains(entrytype) || YJ_YHXM.contains(entrytype)) {
            DeleteServiceHelper.delete(entityName,
                    new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz))
                            .and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("entrytype", "=", entrytype))
                            .and(itemnumberFilter).and(new QFilter("taxorg", "=", Long.valueOf(taxorgid)))});
        } else {
            DeleteServiceHelper.delete(entityName,
                    new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz))
                            .and(new QFilter("org", "=", Long.valueOf(orgid.toString()))).and(new QFilter("entrytype", "=", entrytype))
                            .and(itemnumberFilter)});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The rule, tax organisation and entry type are read from the card model. The detail grid
        // is refilled with them.
        CardEntry cardEntry = (CardEntry) evt.getSource();
        int row = evt.getRow();
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Outside view-only mode the last card row is the manual row appended by appendCard. It
        // has no fetch details, so clicking it returns before the right-hand list is cleared, and
        // the list keeps the previous row's details.
        if (!isNoAdjustType() && entryentitycard.size() - 1 == row) {
            return;
        }
        this.clearEntry(ENTRYENTITY_LIST);
        Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
        Long taxorgid = (Long) cardEntry.getModel().getValue("taxorg_id");
        String entrytype = (String) cardEntry.getModel().getValue("entrytype");
        // A card without a rule or entry type leaves the detail grid empty, since it was already
        // cleared.
        if (ruleid == null || entrytype == null) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryname = (String) customParams.get("entryname");
        setEntryentitylist(taxorgid, ruleid, entrytype, entryname);
    }

    /**
     * Removes all rows of each named entry before it is refilled.
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    /**
     * A blank entryname leaves the grid empty. When the standbook key is present, orgList is
     * ignored and the organisation filter is dropped, leaving tax organisation as the scope.
     */
    private void setEntryentitylist(Long taxorgid, Long ruleid, String entrytype, String entryname) {
        if (StringUtil.isBlank(entryname)) {
            return;
        }
        QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        QFilter taxorgFilter = new QFilter("taxorg", "=", taxorgid);

        // Otherwise a supplied orgList replaces both the single organisation and the single tax
        // organisation with "in" filters over the list.
        List<Object> orgList = customParams.containsKey(RuleTypeEnum.STANDBOOK.getName()) ? null : (List<Object>) customParams.get("orgList");
        orgFilter = orgList == null ? orgFilter : new QFilter("org", "in", orgList);
        taxorgFilter = orgList == null ? taxorgFilter : new QFilter("taxorg", "in", orgList);

        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);

        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);

        String selectProperties =
                "taxaccountserialno,skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,entrytype";
		boolean isYjOrNb = isYjOrNb(entryname);
		if (isYjOrNb) {
			selectProperties += ",conditionjson,advancedconfjson,itemnumber";
		}
		// The exrate column is queried only when the detail entity declares that property.
		if (MetadataUtil.findProp(entryname, "exrate") != null) {
			selectProperties += ",exrate";
		}
        QFilter[] filters = new QFilter[]{orgFilter, taxorgFilter, startFilter, endFilter, ruleFilter, entrytypeFilter};
        if (customParams.containsKey(RuleTypeEnum.STANDBOOK.getName())) {
            filters = new QFilter[]{taxorgFilter, startFilter, endFilter, ruleFilter, entrytypeFilter};
        }
        String rulePurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
		List<QFilter> filtersList = new ArrayList<QFilter>(Arrays.asList(filters));
		if ("tccit_rule_fetch_detail".equals(entryname)) {
			QFilter rulePurposeFilter = new QFilter("rulepurpose", "=", rulePurpose);
            if ("nssb".equals(rulePurpose)) {
				rulePurposeFilter = new QFilter("rulepurpose", "=", rulePurpose).or(new QFilter("rulepurpose", "=", " "));
			}
			filtersList.add(rulePurposeFilter);
		}
		// Reads plain rows through QueryServiceHelper, since the grid needs only values and not
		// full entities.
		DynamicObjectCollection collection = QueryServiceHelper.query(entryname, selectProperties,
				filtersList.toArray(new QFilter[0]));
        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue(SKSSQQ, object.getDate(SKSSQQ), rowIndex);
            this.getModel().setValue("bizname", object.getString("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            // The detail's amount fills fetchamount, and its fetchamount fills fetchamount1, the
            // hyperlink column handled by hyperLinkClick.
            this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
            this.getModel().setValue("fetchamount1", object.get("fetchamount"), rowIndex);
            if (object.containsProperty("exrate")) {
                this.getModel().setValue("exrate", object.get("exrate"), rowIndex);
            }
            this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
            if (isYjOrNb) {
                this.getModel().setValue("conditionjson", object.get("conditionjson"), rowIndex);
                this.getModel().setValue("advancedconfjson", object.get("advancedconfjson"), rowIndex);
                this.getModel().setValue("detailitemnumber", object.get(ITEMNUMBER), rowIndex);
            }
            // The large-text control keeps its full text in a tag field. An empty condition is
            // replaced by a localized placeholder.
            LargeTextEdit largeTextEdit = this.getView().getControl("filtercondition");
            String tagPropName = largeTextEdit.getTagFieldKey();
            String largeText = (String) object.get("filtercondition");
            if (StringUtil.isEmpty(largeText)) {
                largeText = ResManager.loadKDString("过滤条件为空。", "DeductTZDetailFormPlugin_9", "taxc-tccit", new Object[0]);
            }
            this.getModel().setValue(tagPropName, largeText, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_LIST);
    }

    /**
     * Selects the first card after binding, so getTaxorgId finds a selected row when a detail
     * hyperlink is clicked.
     */
    @Override
    public void afterBindData(EventObject e) {

        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
        if (rowCount > 0) {
            entryentitycard.selectCard(0);
        }

    }

    /**
     * 获取当前节点插件的简单类名
     */
    private String getCurrentNodePluginSimpleName(IFormView view) {
        // Keeps the text after the last dot, so "a.b.FooPlugin" becomes "FooPlugin". It is null
        // when no plugin name is found.
        String currentNodePluginName = getCurrentNodePluginName(view);
        //当前节点插件的简单类名
        return StringUtil.isNotEmpty(currentNodePluginName) ? currentNodePluginName.substring(currentNodePluginName.lastIndexOf('.') + 1) : null;
    }

    /**
     * Returns the class of the first plugin configured on the parent form. It is null when there
     * is no parent view or the form has no plugins.
     */
    private String getCurrentNodePluginName(IFormView view) {
        //当前节点插件类名
        String pluginName = Optional.ofNullable(view.getParentView()).map(s -> s.getFormShowParameter().getFormId())
                .filter(Objects::nonNull).map(f -> FormMetadataCache.getFormConfig(f)).filter(s -> s.getPlugins().size() > 0).map(s -> {
                    String className = s.getPlugins().get(0).getClassName();
                    return className;
                }).orElseGet(() -> null);
        return pluginName;
    }


    /**
     * Only fetchamount1 links open details. The page gets the org, the selected card's tax
     * organisation, the period, the row's table id and field name, and the row's condition JSON.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("fetchamount1".equals(evt.getFieldName())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            long orgid = Long.parseLong(String.valueOf(customParams.get("orgid")));
            long taxorgid = this.getTaxorgId();
            Date skssqq = DateUtils.stringToDate2(String.valueOf(customParams.get("skssqq")));
            Date skssqz = DateUtils.stringToDate2(String.valueOf(customParams.get("skssqz")));
            int rowIndex = evt.getRowIndex();
            DynamicObject table = (DynamicObject) this.getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", rowIndex);
            String conditionJson = (String) this.getModel().getValue("conditionjson", rowIndex);
            String advancedconfjson = (String) this.getModel().getValue("advancedconfjson", rowIndex);
            String entryname = String.valueOf(customParams.get("entryname"));
            String itemnumber = (String) this.getModel().getValue("detailitemnumber", rowIndex);
            boolean viewDetails = isYjOrNb(entryname);
            DataDetailsOpenUtils.openDataDetailsPage(viewDetails, BaseTaxCategory.QYSDS, orgid, taxorgid, skssqq, skssqz, table.getLong("id"),
                    amountfield.getString("fieldname"), conditionJson, advancedconfjson, itemnumber, this.getView());
        }
    }

    /**
     * Returns 0 when no card is selected or the selected card has no tax organisation.
     */
    private long getTaxorgId() {
        long taxorgid = 0L;
        EntryGrid card = this.getControl(ENTRYENTITY_CARD);
        if (card.getSelectRows().length > 0) {
            int rowIndex = card.getSelectRows()[0];
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg", rowIndex);
            if (taxorg != null) {
                taxorgid = taxorg.getLong("id");
            }
        }
        return taxorgid;
    }

	/**
	 * True when the entity name is the detail entity of any NssbDraftTypeEnum or SjjtDraftTypeEnum
	 * value, or a key of the YearAccEngine entity mapping. An empty name is false.
	 */
	private boolean isYjOrNb(String entryname) {
		if (EmptyCheckUtils.isEmpty(entryname)) {
			return false;
		}
		for (NssbDraftTypeEnum nssbDraftTypeEnum : NssbDraftTypeEnum.values()) {
			if (nssbDraftTypeEnum.getDetail().equals(entryname)) {
				return true;
			}
		}
		for (SjjtDraftTypeEnum sjjtDraftTypeEnum : SjjtDraftTypeEnum.values()) {
			if (sjjtDraftTypeEnum.getDetail().equals(entryname)) {
				return true;
			}
		}
		if (YearAccEngine.getEntityItemMapping().containsKey(entryname)) {
			return true;
		}
		return false;
	}

}
