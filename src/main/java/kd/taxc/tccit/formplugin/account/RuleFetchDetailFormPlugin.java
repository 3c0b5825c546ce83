/*
 * Shows the fetch-rule cards behind one cell of a tax draft in a dialog, lets the user adjust each
 * card, and saves the result. When the page is created, the form's custom parameters are read and
 * editability is decided from the status of the draft and the declaration. Fetched detail rows are
 * then grouped into one card per tax org and rule, and a manual-adjustment card is added after
 * them. Clicking a card reloads the lower detail list, and editing adjustamount or totalamount
 * keeps the two consistent and refreshes adjustsumamount. On the Donothing "save" operation the
 * summed result is checked, adjustment records are written, the old adjustment detail rows are
 * replaced, and the totals go back to the parent view. The ENABLE field is set once during
 * creation and then read by every card row built after it.
 */
package kd.taxc.tccit.formplugin.account;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FieldTip.FieldTipsLevel;
import kd.bos.form.FieldTip.FieldTipsTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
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
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.datadetails.DataDetailsOpenUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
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
 * getDraftTypeObjectVo(customParams) supplies the entity numbers of the adjustment detail table
 * and the adjustment record table, and every adjustment query, delete and save below goes through
 * those two numbers.
 */
public class RuleFetchDetailFormPlugin extends AbstractFormPlugin
        implements RowClickEventListener, IDraftTypeObserver, HyperLinkClickListener {

    /**
     * Used only when the ruleid parameter of the manual card cannot be parsed as a number.
     */
    private static Log logger = LogFactory.getLog(RuleFetchDetailFormPlugin.class);

    /**
     * Entry types treated as having no fetch rules: in isNoRullItem, any entrytype in this set
     * makes the dialog show only the manual card, whatever the item number.
     */
    private final Set<String> NORULELIST = Sets.newHashSet("ywzdf_sr", "ggxcf_sr", "xwqyyhdg_quarter1",
            "xwqyyhdg_quarter2", "xwqyyhdg_quarter3", "xwqyyhdg_quarter4", "xwqyyhdg_yearavg", "dksszbj_jtbl",
            "dksszbj_dksszbjye", "dksszbj_dksszbj", "dksszbj_nstzje", "kxssl","yqxsyfzjxccpdclbf","xekc_6a","xekc_6b","xekc_6c");
    /**
     * Item numbers treated as having no rules, except under the two tccit_yj_profits entity names
     * that isNoRullItem excludes.
     */
    private final Set<String> NORULENUMBER = Sets.newHashSet("001", "001_01", "001_03", "001_04", "001_05", "002",
            "002_01", "002_02","003");
    /**
     * Detail entity names whose rows loadDetailData filters by ruleid instead of by itemnumber;
     * read from YearAccEngine once for each plugin instance.
     */
    private final Set<String> BY_RULES = YearAccEngine.getByRules();

    /**
     * Detail entity names for which save rejects a negative adjustsumamount, unless entrytype is
     * income or asset.
     */
    private final Set<String> CAN_NOT_NEGATIVE = Sets.newHashSet("tccit_dg_b105019_det",
            "tccit_dg_b105020_det",
            "tccit_dg_b105021_det",
            "tccit_beforetax_detail",
            "tccit_dg_b105038_det",
            "tccit_dg_a100000_7_det",
            "tccit_branch_share_detail",
            "tccit_recoup_deficit");
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ITEMNUMBER = "itemnumber";
    /**
     * The card entry holds one card per tax org and rule plus the manual card; the list entry
     * below shows the fetched detail rows of the selected card.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";

    // 关闭回调标识
    public static final String CLOSECALLBACK_KEY = "closecallback";

    // 调整合计金额关联字段
    public static final String TOTAL_RESULT_KEY = "adjustsumamount";

    /**
     * Right-hand panels picked by the righttype parameter in showRightFlex; both start hidden.
     */
    private static final String WSJTS = "entryentity1";
    private static final String QSMS = "flexpanelap2";

    /**
     * For these entry types the card item name comes from the rule's depreciatetype. Adjustment
     * queries and deletes are also narrowed to one tax org, and saved rows without a tax org take
     * the taxorg parameter. ENTRYTYPE copies the array into a list for contains checks.
     */
    private static final String[] ENTRYTYPES = { "depreciate", "origin", "normal", "quick", };


    private final List<String> ENTRYTYPE = new ArrayList<>(Arrays.asList(ENTRYTYPES));

    /**
     * Entry types handled like ENTRYTYPE for tax org filtering. For these, the manual card also
     * takes its taxorg from the parameters.
     */
    private final List<String> YJ_YHXM = Lists.newArrayList("nontaxincome", "treducedincome", "incredincome",
            "incredpresent", "adddeduction");

    public static final String IS_CONFIRM_SAVE = "isConfirmSave";
    public static final String CAN_CALC_DRAFT = "canCalcDraft";
    // 页面是否可修改
    private boolean ENABLE = true;
    // 申报基准期类型-查询申报表是否提交 使用
    private static final String TEMPLATETYPE = "qysdsnb";

    private static final BuilderYearEngineGraphService builderYearEngineGraphService = BuilderYearEngineGraphService
            .getInstance();

    /**
     * Both controls must exist on the form with these exact types, because the casts and listener
     * registration run before any data is bound.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry entity = (CardEntry) this.getControl(ENTRYENTITY_CARD);
        entity.addRowClickListener(this);

        EntryGrid entryentitylist = (EntryGrid) this.getControl(ENTRYENTITY_LIST);
        entryentitylist.addHyperClickListener(this);
    }

    /**
     * setEnable runs before any card is built, because each card row copies ENABLE into its enable
     * state. The adjustment detail rows are loaded once and shared by every card. The method
     * leaves early, with only the manual card, when the item has no rules or no detail rows were
     * fetched.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 显示右侧表单 wsjts | qsms
        showRightFlex();
        // 获取所有参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // 提示
        setTip(customParams);

        // 获取对应的单据类型
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        // 设置页面是否可编辑
        setEnable(customParams);

        // Defaults to an empty string, so the equals checks and the itemnumber + "_" filters
        // further on never see null.
        String itemnumber = (String) customParams.getOrDefault(ITEMNUMBER, "");
        String entrytype = (String) customParams.get("entrytype");
        String entryname = (String) customParams.get("entryname");

        // B105093 的 8010501 行换用对应的类型
        if ("tccit_dg_b105093_det".equals(entryname) && "8010501".equals(itemnumber)) {
            // Only this entity and row pair is remapped. The new value is written back into
            // customParams because getAdjustData and loadDetailData read entrytype from that map
            // rather than from the local variable.
            if ("xswsgcpsr".equals(entrytype)) {
                entrytype = "xswwgcpyjmle";
            }
            if ("xswsgcpzwgcpqrxssr".equals(entrytype)) {
                entrytype = "zhdxswwgcpyjmle";
            }
            customParams.put("entrytype", entrytype);
        }

        // A missing isExists110Rules counts as false, and a missing existsRules counts as true, so
        // rules are assumed to exist unless the caller says otherwise.
        Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        Boolean existsRules = (Boolean) customParams.getOrDefault("existsRules", Boolean.TRUE);

        // 申报请求参数
        String declareRequestStr = (String) customParams.getOrDefault("declareRequestData", "");
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(declareRequestStr,
                DeclareRequestModel.class);

        // 查询所有调整行数据
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain";
        // Filtered by org, period, item number (with or without a trailing underscore), entrytype
        // and datastatus. Each card then picks its own row from this array by tax org, rule and
        // entrytype.
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustDetail().getNumber(),
                selectPrope, requestModel);

        // 设置调整记录列表
        doSetAdjustList(customParams, draftTypeObjectVo, requestModel);

        // 无规则项目
        if (isNoRullItem(entrytype, itemnumber, entryname, isExists110Rules, existsRules)) {
            // 新建手工调整卡片
            appendCard(customParams, entrytype, itemnumber, adjustDetails, null, entryname);

            // Runs after the card is appended, so that in read mode the new row is hidden and
            // locked as well.
            setVisible(customParams);

            return;
        }

        // Which filters apply depends on whether entryname is in BY_RULES; see loadDetailData.
        DynamicObject[] genericObjects = loadDetailData(customParams, entryname, requestModel);

        // With nothing fetched, the page shows only the manual card. genericObjects is passed as
        // null, and calcSumAmount turns that into a sumamount of 0.
        if (genericObjects.length == 0) {
            appendCard(customParams, entrytype, itemnumber, adjustDetails, null, entryname);
            setVisible(customParams);
            return;
        }

        /* 卡片 */
        Map<String, List<DynamicObject>> map = Arrays.stream(genericObjects)
                .sorted(Comparator
                        .comparing(d -> d.getLong("taxorg_id")))
                .collect(Collectors
                        .groupingBy(s -> s.getString("taxorg_id") + "_" + s.getString("ruleid_id")));
        // The rows were grouped just above by keys such as "1001_2002" (taxorg_id, then
        // ruleid_id). Within a group, rows keep ascending taxorg_id order. groupingBy builds a
        // HashMap, so the cards come out in that map's order. beginInit and endInit bracket the
        // bulk fill of card rows.
        getModel().beginInit();
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = iterator.next();

            // 行索引
            int rowIndex = getModel().createNewEntryRow("entryentitycard");

            // Every row in a group shares taxorg and rule, so the group's first row supplies
            // entrytype, rule and taxorg for the whole card.
            String entrytype1 = entry.getValue().get(0).getString("entrytype");
            DynamicObject rule = entry.getValue().get(0).getDynamicObject("ruleid");
            // A group whose rule reference is null still gets a card row, but only its enable
            // flags are set.
            if (null != rule) {
                // 规则id
                rule = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("id"),
                        rule.getDataEntityType().getName());
                // The rule is reloaded by id and entity name so that the name and item references
                // read below are available on it.
                getModel().setValue("ruleid", rule.getLong("id"), rowIndex);

                getModel().setValue("entrytype", entrytype1, rowIndex);

                // 所属机构
                DynamicObject taxorg = entry.getValue().get(0).getDynamicObject("taxorg");
                getModel().setValue("taxorg", taxorg, rowIndex);
                // 事项名称
                getModel().setValue("titlename", rule.getString("name"), rowIndex);
                // 项目名称 itemname
                if (ENTRYTYPE.contains(entrytype1)) {
                    // The item name comes from the first source that applies: depreciatetype for
                    // ENTRYTYPE types; otherwise standingbooks or itemchoicename when the rule's
                    // type declares that property; otherwise item.
                    getModel().setValue("itemname", rule.getDynamicObject("depreciatetype").getString("name"), rowIndex);
                } else if (rule.getDynamicObjectType().getProperties().containsKey("standingbooks")) {
                    getModel().setValue("itemname", rule.getDynamicObject("standingbooks").getString("name"), rowIndex);
                } else if (rule.getDynamicObjectType().getProperties().containsKey("itemchoicename")) {
                    getModel().setValue("itemname", rule.getDynamicObject("itemchoicename").getString("name"), rowIndex);
                } else {
                    getModel().setValue("itemname", rule.getDynamicObject("item").getString("name"), rowIndex);
                }
                // 代码
                getModel().setValue("itemnumber", itemnumber, rowIndex);
                // 填报金额总计
                getModel().setValue("amount", getAmount(taxorg, rule, entry.getValue()), rowIndex);
                // 调整金额
                getModel().setValue("adjustamount",
                        getAdjustamount(taxorg, rule.getLong("id"), entrytype, adjustDetails), rowIndex);
                // 调整合计金额
                getModel().setValue("totalamount",
                        getTotalamount(taxorg, rule, entrytype, adjustDetails, entry.getValue()), rowIndex);

                // 调整说明
                getModel().setValue("cardadjustexplain",
                        getAdjustExplain(taxorg, rule.getLong("id"), entrytype, adjustDetails), rowIndex);
            }
            // adjustamount and totalamount on each rule card are editable only when setEnable left
            // ENABLE true.
            getView().setEnable(ENABLE, rowIndex, "adjustamount");
            getView().setEnable(ENABLE, rowIndex, "totalamount");
        }

        getModel().endInit();
        // The rule cards are pushed to the client before appendCard adds the manual card at the
        // end of the same entry.
        getView().updateView(ENTRYENTITY_CARD);
        // Outside view-only mode the manual adjustment card is appended after the rule cards.
        // entryRowClick then treats the last row as the manual card and shows no details for it.
        appendCard(customParams, entrytype, itemnumber, adjustDetails, genericObjects, entryname);

        // 默认显示第一张卡片单据明细
        Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
        // The initial list shows the first group in map order. afterBindData later selects card 0
        // and fires entryRowClick, which clears the list and reloads it from that card.
        clearEntry(ENTRYENTITY_LIST);
        // The key is split back into ids. For example, "1001_2002" gives taxorgid 1001 and ruleid
        // 2002, because numeric ids contain no underscore.
        String taxorgid = first.getKey().split("_")[0];
        String ruleid = first.getKey().split("_")[1];
        setEntryentitylist(Long.valueOf(taxorgid), Long.valueOf(ruleid), entrytype, entryname);

        setVisible(customParams);
    }

    /**
     * Opens tccit_rule_fetch_dialog as a modal for one cell of the given view. Org and period come
     * from that view's declareRequestData, which must parse to a model with an org id. Every entry
     * of params is then copied over these values, and the close callback "cell_click_popup" goes
     * to the given plugin.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The page cache keys cells with "_" in place of "#". For example, cellid "A#1" is looked
        // up as "A_1", while the unreplaced cellid is what goes into the dialog's parameters.
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        /* 校验是否回显 */
        if (!CollectionUtils.isEmpty(updateMap)) {
            // A value cached earlier for this cell replaces params' cellvalue, so the dialog opens
            // with the last edited value rather than the one the caller passed.
            if (updateMap.containsKey(replaceCellId)) {
                params.put("cellvalue", updateMap.get(replaceCellId).toString());
            }
        }
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString(
                (String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put(ORGID, declareModel.getOrgId().toString());
        customParams.put(SKSSQQ, declareModel.getSkssqq());
        customParams.put(SKSSQZ, declareModel.getSkssqz());
        customParams.put("operation", params.getString("operation"));

        // Runs after the org and period entries, so a key in params with the same name overrides
        // them; operation is copied again here.
        Iterator<Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> entry = iterator.next();
            customParams.put(entry.getKey(), entry.getValue());
        }

        customParams.put("cellid", cellid);

        FormShowParameter param = new FormShowParameter();
        param.setFormId("tccit_rule_fetch_dialog");
        param.setCustomParams(customParams);
        // The caption changes only when the caller supplies customCaption; otherwise the dialog
        // keeps its own caption.
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    /**
     * When noadjusttype is "1", cards carry no adjustment: getAdjustamount returns 0,
     * getTotalamount returns the fetched amount, appendCard adds no manual card, and entryRowClick
     * does not treat the last card as the manual one.
     */
    private boolean isNoAdjustType() {
        return "1".equals(getView().getFormShowParameter().getCustomParam("noadjusttype"));
    }

    /**
     * 只读时隐藏按钮并锁定卡片
     */
    private void setVisible(Map<String, Object> customParams) {

        String operation = (String) customParams.get("operation");
        String drillDetailReadOnlyStr = (String) customParams.get("locked");

        // Only the "read" operation changes the page; in every other operation the buttons and
        // card panels stay as built.
        if ("read".equals(operation)) {
            // 隐藏确定按钮
            getView().setVisible(false, "btnok");
            // 调整合计金额 | 标签
            getView().setVisible(false, "sumamount", "labelap");
            // 调整记录
            getView().setVisible(false, "record");

            // 隐藏并锁定卡片上的调整区域
            CardEntry entry = (CardEntry) getControl("entryentitycard");
            int rowCount = getModel().getEntryRowCount("entryentitycard");
            // Loops over every card, including the manual card appended before this runs, hiding
            // its adjustment panel and disabling totalamount.
            for (int i = 0; i < rowCount; i++) {
                entry.setChildVisible(false, i, "cardentryflexpanelap111");
                entry.setChildEnable(false, i, "totalamount", "cardentryflexpanelap1");
            }
        }
    }

    // 设置提示

    private void setTip(Map<String, Object> customParams) {
        String tip = (String) customParams.get("tip");
        String tipContent = (String) customParams.get("tipContent");

        // tip names a Label control on this form. Both values must be non-blank; otherwise no tip
        // is added.
        if (StringUtil.isNotBlank(tip) && StringUtil.isNotBlank(tipContent)) {
            Label tipLabel = this.getControl(tip);
            Tips tips = new Tips();
            tips.setContent(new LocaleString(tipContent));
            tips.setType("text");
            tipLabel.addTips(tips);
        }
    }

    /**
     * Fills the "entryentity" grid with one row for each saved adjustment record. It uses the same
     * org, period, item, entrytype and datastatus filters as the cards, so records made under edit
     * and under other operations are listed separately.
     */
    private void doSetAdjustList(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo,
            DeclareRequestModel requestModel) {
        // 查询所有调整记录
        String selectPrope = "adjusttype,itemname,taxorg,preadjust,postadjust,adjustexplain,creator,createtime";
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustRecord().getNumber(),
                selectPrope, requestModel);

        // No records leaves the grid empty.
        if (adjustDetails == null || adjustDetails.length == 0) {
            return;
        }
        // 生成每张调整记录明细
        for (DynamicObject a : adjustDetails) {
            // 行索引
            int rowIndex = getModel().createNewEntryRow("entryentity");

            // creator is set from the raw creator_id rather than from the referenced object, so
            // the grid field resolves the user itself.
            getModel().setValue("adjusttype", a.get("adjusttype"), rowIndex);
            // 事项名称
            getModel().setValue("title", a.get("itemname"), rowIndex);
            // 机构 orgname
            getModel().setValue("orgname", a.get("taxorg"), rowIndex);
            // 调整前金额
            getModel().setValue("preadjust", a.get("preadjust"), rowIndex);
            // 调整后金额
            getModel().setValue("postadjust", a.get("postadjust"), rowIndex);
            // 调整说明
            getModel().setValue("adjustexplain", a.get("adjustexplain"), rowIndex);
            // 修改人
            getModel().setValue("creator", a.get("creator_id"), rowIndex);
            // 修改时间
            getModel().setValue("createtime", a.get("createtime"), rowIndex);
        }

    }

    /**
     * 根据底稿和申报表状态判断页面是否可编辑
     *
     */
    private void setEnable(Map<String, Object> customParams) {

        // 数据不可编辑时给出提示，卡片不可修改
        if (Boolean.parseBoolean(String.valueOf(customParams.get("showNotEditableTips")))) {
            // Boolean.parseBoolean(String.valueOf(...)) accepts Boolean.TRUE or the text "true" in
            // any case, while null becomes "null" and counts as false. Once this applies, the page
            // is locked without querying any bill status.
            ENABLE = false;
            getView().showTipNotification(ResManager.loadKDString("该组织数据已提交/审核，不支持修改。",
                    "DeductTZDetailFormPlugin_8", "taxc-tccit", new Object[] {}));
            return;
        }

        // 判断当前修改数据的状态
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        // The org, start and end values are strings in the parameter map; they are passed as-is to
        // the status queries.
        String orgid = (String) customParams.get("orgid");
        String startDate = (String) customParams.get(SKSSQQ);
        String endDate = (String) customParams.get(SKSSQZ);

        List<Object> orgList = (List<Object>) customParams.get("orgList");

        // A non-empty orgList replaces orgid with its first element's text for both status checks.
        orgid = (orgList != null && orgList.size() > 0) ? orgList.get(0).toString() : orgid;

        // templateId defaults to "0" and only matters to sbbDeclareStatusEnable's choice between
        // yearly and quarterly declaration.
        String templateId = String.valueOf(customParams.getOrDefault("templateId", "0"));
        // 申报表提交状态支持单月和年度
        Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE
                : sbbDeclareStatusEnable(orgid, startDate, endDate, templateId);
        // 草稿提交状态 年度和单月
        Boolean billStatus = draftStatusEnable(orgid, startDate, endDate, draftpurpose);

        // The page is editable only when both the declaration and the draft allow it. For example,
        // a draft with billstatus "A" whose declaration is not in "A" gives ENABLE false.
        ENABLE = sbbDeclareStatus && billStatus;

        // The draft check comes first, so its message wins when both checks block.
        if (!billStatus) {
            getView().showTipNotification(ResManager.loadKDString("当前底稿已经提交或审核，不允许修改数据。",
                    "DeductTZDetailFormPlugin_11", "taxc-tccit", new Object[] {}));
            return;
        }
        // The declaration message appears only for nssb. For sjjt, sbbDeclareStatus is always
        // TRUE. For any other purpose, a blocked declaration locks the page without a message.
        if ("nssb".equals(draftpurpose) && !sbbDeclareStatus) {
            getView().showTipNotification(ResManager.loadKDString("对应的申报表已经提交或审核，不允许修改数据。",
                    "DeductTZDetailFormPlugin_1", "taxc-tccit", new Object[] {}));
            return;
        }
    }

    /**
     * Returns TRUE when no declaration bill is found. When a bill exists, the page is editable
     * only if its billstatus is "A".
     */
    private Boolean sbbDeclareStatusEnable(String orgid, String startDate, String endDate, String templateId) {
        /* 按年度或按季度查询对应的申报表 */
        boolean isDeclareByYear = this.isDeclareByYear() || "2107528789608147968".equals(templateId);

        // Queries the qysdsnb declaration when declaring by year or when templateId matches the
        // fixed id above; otherwise it queries qysdsjb.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, isDeclareByYear ? TEMPLATETYPE : "qysdsjb", startDate,
                endDate, null);

        /* dyo null 表示未申报 */
        if (null != dyo) {
            return "A".equals(dyo.getString("billstatus"));
        }

        return Boolean.TRUE;
    }

    /**
     * Same rule as sbbDeclareStatusEnable, applied to the draft bill for this draftpurpose: no
     * bill means editable, and an existing bill must be in billstatus "A".
     */
    private Boolean draftStatusEnable(String orgId, String startdate, String enddate, String draftpurpose) {
        String templatetype = this.isDeclareByYear() ? "draft_qysdsnb" : "draft_qysdsjb";
        DynamicObject object = StatusUtils.queryOne(templatetype, orgId, startdate, enddate, draftpurpose);

        if (object != null) {
            return "A".equals(object.getString("billstatus"));
        }

        return Boolean.TRUE;
    }

    /**
     * 判断申报表是否为按年度
     */
    private Boolean isDeclareByYear() {
        // Looks two levels up, at the grandparent view's show parameter. Declaring by year means
        // that view was opened from tccit_mainpage.
        Optional<FormShowParameter> optional = Optional.ofNullable(this.getView().getParentView())
                .map(s -> s.getParentView())
                .map(s -> s.getFormShowParameter());
        // Without a parent or grandparent view, optional is empty and the method falls through to
        // yearly.
        if (optional.isPresent()) {
            return "tccit_mainpage".equals(optional.get().getParentFormId());
        }
        // 取不到上级页面时按年度处理
        return Boolean.TRUE;
    }

    /**
     * 显示右边文案说明
     */
    private void showRightFlex() {
        // Reads the same custom parameter map that afterCreateNewData later reads, before any card
        // is built.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String righttype = (String) customParams.get("righttype");
        // Both panels are hidden first, so a null or unknown righttype shows neither panel and
        // leaves the detail list visible.
        getView().setVisible(false, WSJTS, QSMS);
        if (righttype != null) {
            switch (righttype) {
                // "1" shows WSJTS and hides the detail list.
                case "1":
                    // wsjts
                    getView().setVisible(true, WSJTS);
                    // 隐藏明细列表和 qsms
                    getView().setVisible(false, ENTRYENTITY_LIST, QSMS);
                    break;
                // "2" shows QSMS, hides the detail list, and copies qsy, sjlx and jslj from the
                // parameters into the header fields.
                case "2":
                    // qsms
                    getView().setVisible(true, QSMS);
                    // 隐藏明细列表和 wsjts
                    getView().setVisible(false, ENTRYENTITY_LIST, WSJTS);
                    getModel().setValue("qsy", customParams.get("qsy"));
                    getModel().setValue("sjlx", customParams.get("sjlx"));
                    getModel().setValue("jslj", customParams.get("jslj"));
                    break;
                default:
                    break;
            }
        }
        // Refreshes the container panel so the visibility changes and copied values reach the
        // client together.
        getView().updateView("flexpanelap4");
    }

    /**
     * 查询调整数据
     * 
     * @param customParams
     * @return
     */
    private DynamicObject[] getAdjustData(Map<String, Object> customParams, String entryname, String selectPrope,
            DeclareRequestModel requestModel) {
        // Builds filters in this order: hbfnszt "0", or declaration "2", limits taxorg to orgList.
        // Otherwise, ENTRYTYPE, YJ_YHXM or yjother with isByRule adds ruleid in {ruleid, 0} and
        // taxorg in {taxorg, 0}. The listed sales entry types add only the ruleid filter, and any
        // other type adds it only when ruleid is non-blank.
        QFilter[] filters = null;
        Object orgid = customParams.get(ORGID);
        // orgid must be a numeric string; Long.parseLong throws on anything else, including null.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        // 开始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        // 结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        // 代码
        String itemnumber = (String) customParams.getOrDefault("itemnumber", "");

        // Matches both "X" and "X_", because the manual card is saved with its item number plus
        // "_". For example, "101" finds rows "101" and "101_".
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, itemnumber)
                .or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"));
        // 百分比表头
        String entrytype = (String) customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);

        // 查询时添加独立纳税人条件
        if ("0".equals(customParams.get("hbfnszt"))) {
            List<Long> independOrgList = (List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg", QCP.in, independOrgList);
            filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
                    taxorgFilter };
        } else {
            if ("2".equals(customParams.get("declaration"))) {
                // 按传入的组织列表过滤所属机构
                List<Long> zjgFtzzList = (List<Long>) customParams.get("orgList");
                QFilter taxorgFilter = new QFilter("taxorg", QCP.in, zjgFtzzList);
                filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
                        taxorgFilter };
            } else if (ENTRYTYPE.contains(customParams.get("entrytype"))
                    || YJ_YHXM.contains(customParams.get("entrytype"))
                    || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
                // 规则ID
                String ruleid = (String) customParams.get(RULEID);
                // The extra 0 in each in-list lets rows saved with no rule, or with no tax org,
                // come back along with the rule's own rows.
                QFilter ruleidFilter = new QFilter("ruleid", QCP.in, new long[] { Long.parseLong(ruleid), 0 });
                Object taxorg = customParams.get("taxorg");
                // The taxorg parameter must be present here; its toString is parsed as a long.
                QFilter taxorgFilter = new QFilter("taxorg", QCP.in, new long[] { Long.parseLong(taxorg.toString()), 0 });
                filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
                        ruleidFilter, taxorgFilter };
            } else if (Lists.newArrayList("xswsgcpsr", "xswsgcpzwgcpqrxssr", "xswwgcpyjmle", "zhdxswwgcpyjmle",
                    "xswsgcpsr_mll", "xswsgcpzwgcpqrxssr_mll").contains(customParams.get("entrytype"))) {
                // 规则ID
                String ruleid = (String) customParams.get(RULEID);
                QFilter ruleidFilter = new QFilter("ruleid", QCP.in, new long[] { Long.parseLong(ruleid), 0 });
                filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
                        ruleidFilter };
            } else {
                // 规则ID
                String ruleid = (String) customParams.get(RULEID);
                // With a blank ruleid, rows of every rule for this item and entrytype are
                // returned.
                if (StringUtil.isBlank(ruleid)) {
                    filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter };
                } else {
                    QFilter ruleidFilter = new QFilter(RULEID, QCP.in, new long[] { Long.parseLong(ruleid), 0 });
                    filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter,
                            ruleidFilter };
                }
            }

        }
        // Copied into a mutable list so the datastatus filter can be added to whichever branch was
        // taken.
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        // 编辑状态查询 datastatus 为 0 的数据，其余查询为 1 的数据
        String operation = (String) customParams.get("operation");
        // Edit mode reads datastatus "0", which is what this dialog saves; every other operation
        // reads "1". For example, an adjustment just saved shows up again only under "edit".
        String datastatus = "edit".equals(operation) ? "0" : "1";
        filterList.add(new QFilter("datastatus", QCP.equals, datastatus));

        return BusinessDataServiceHelper.load(entryname, selectPrope, filterList.toArray(new QFilter[0]));
    }

    /**
     * Loads the fetched detail rows that the cards are built from. The entity name is the caller's
     * entryname, and datastatus follows the same edit/"0", otherwise "1" rule as getAdjustData.
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams, String entryname,
            DeclareRequestModel requestModel) {
        QFilter[] filters;
        String selectProperties = "taxorg,taxaccountserialno,skssqq,table,amountfield,datadirection,amount,fetchamount,filtercondition,ruleid,entrytype";
        // 百分比表头
        String entrytype = (String) customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);
        // 组织
        Object orgid = customParams.get(ORGID);
        // orgid must be numeric text. When orgList is present, the equality filter is replaced by
        // "org in orgList".
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        List<Object> orgList = (List<Object>) customParams.get("orgList");
        orgFilter = orgList == null ? orgFilter : new QFilter("org", QCP.in, orgList);

        // 开始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        String itemnumber = (String) customParams.get(ITEMNUMBER);
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, QCP.equals, itemnumber)
                .or(new QFilter(ITEMNUMBER, QCP.equals, itemnumber + "_"));
        // 结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        String ruleid = (String) customParams.get(RULEID);
        String taxorg = (String) customParams.get("taxorg");
        // A blank taxorg parameter gives a filter on tax org 0.
        QFilter taxorgFilter = new QFilter("taxorg", QCP.equals, StringUtils.isNotBlank(taxorg) ? Long.parseLong(taxorg) : 0L);
        // In BY_RULES entities, except for item numbers 30102, 30104 and 8010502 and the two named
        // entities, rows are matched by rule instead of item number. A ruleid of "null" or empty
        // becomes 0.
        if (BY_RULES.contains(entryname) && !"30102".equals(itemnumber) && !"30104".equals(itemnumber)
                && !"8010502".equals(itemnumber)
                && !Arrays.asList("tccit_yh_taxcredit_det", "tccit_setz_jmyhhz_detail").contains(entryname)) {
            QFilter ruleidFilter = new QFilter(RULEID, QCP.equals, "null".equals(ruleid) || StringUtil.isEmpty(ruleid) ? 0L : Long.valueOf(ruleid));
            // 所属机构/主管机构
            filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter };
            // For ENTRYTYPE, YJ_YHXM and yjother with isByRule, the tax org filter takes the place
            // of the org filter.
            if (ENTRYTYPE.contains(entrytype) || YJ_YHXM.contains(entrytype)
                    || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
                filters = new QFilter[] { taxorgFilter, startFilter, endFilter, entrytypeFilter, ruleidFilter };
            }
        } else {
            // A100000 的 002 行按 110、110_ 项目查询
            if ("tccit_dg_a100000_1_det".equals(entryname) && "002".equals(itemnumber)) {
                // Row 002 of A100000 reads the rows saved under item 110 and 110_ instead of its
                // own number.
                itemnumberFilter = new QFilter(ITEMNUMBER, QCP.in, Lists.newArrayList("110", "110_"));
            }

            filters = new QFilter[] { orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter };
        }

        // 预缴或年报明细需要额外字段：conditionjson,advancedconfjson,itemnumber
        boolean isYjOrNb = isYjOrNb(entryname);
        // Prepaid and annual detail entities carry these extra fields; other entities are queried
        // without them.
        if (isYjOrNb) {
            selectProperties += ",conditionjson,advancedconfjson,itemnumber";
        }

        List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        // 编辑状态查询 datastatus 为 0 的数据，其余查询为 1 的数据
        String operation = (String) customParams.get("operation");
        String datastatus = "edit".equals(operation) ? "0" : "1";
        filterList.add(new QFilter("datastatus", QCP.equals, datastatus));

        // An empty array, not null, comes back when nothing matches; afterCreateNewData checks its
        // length.
        return BusinessDataServiceHelper.load(entryname, selectProperties, filterList.toArray(new QFilter[0]));
    }

    /**
     * 计算调整合计金额
     */
    private Object calcAdjustsumamount() {

        // Sums amount + adjustamount over every card; with no cards the result is 0. For example,
        // cards (100, 20) and (0, -5) give 115.
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        // 调整合计金额=原填报+调整金额
        BigDecimal totalamount = entryentitycard.stream().map(s -> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        return totalamount;
    }

    /**
     * 新增手工录入调整卡片
     * 
     * @param customParams
     * @param entrytype
     * @param itemnumber
     * @param adjustDetails
     * @param genericObjects
     * @param entryname
     */
    private void appendCard(Map<String, Object> customParams, String entrytype, String itemnumber,
            DynamicObject[] adjustDetails, DynamicObject[] genericObjects, String entryname) {

        // 无调整类型时只计算调整合计金额
        if ("1".equals(customParams.get("noadjusttype"))) {
            // With noadjusttype "1" no manual card is created; only adjustsumamount is set, from
            // the rule cards already in the entry.
            getModel().setValue(TOTAL_RESULT_KEY, calcAdjustsumamount());
            return;
        }

        // 手工录入调整金额
        String titleName = ResManager.loadKDString("手工录入调整金额", "DeductTZDetailFormPlugin_2", "taxc-tccit",
                new Object[] {});
        // 从调整记录中获取手工录入调整数据
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(
                s -> s.getString("titlename").equals(titleName) && s.getString("entrytype").equals(entrytype))
                .findFirst();
        // The previous manual row is found by its localized title and entrytype; the first match
        // is used.
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;

        // 行索引
        int rowIndex = getModel().createNewEntryRow("entryentitycard");
        // ruleid defaults to "0" when the parameter is missing.
        String ruleid = (String) customParams.getOrDefault("ruleid", "0");

        Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", Boolean.FALSE);
        Boolean existsRules = (Boolean) customParams.getOrDefault("existsRules", Boolean.TRUE);
        // A non-numeric ruleid, such as "null", is logged and stored as 0 rather than stopping the
        // page.
        try {
            // 规则id
            getModel().setValue("ruleid", Long.parseLong(ruleid), rowIndex);
        } catch (Exception e) {
            logger.error("发生异常", e);
            getModel().setValue("ruleid", 0l, rowIndex);
        }

        // entrytype
        getModel().setValue("entrytype", entrytype, rowIndex);
        // 事项名称
        getModel().setValue("titlename", titleName, rowIndex);
        // 代码
        getModel().setValue("itemnumber", itemnumber + "_", rowIndex);
        // 填报金额默认为0
        getModel().setValue("amount", 0, rowIndex);

        // Without a previous manual row, the explanation is empty and both totalamount and
        // adjustamount start at 0.
        getModel().setValue("cardadjustexplain", null != dynamicObject ? dynamicObject.getString("adjustexplain") : "",
                rowIndex);
        // 调整合计金额
        getModel().setValue("totalamount",
                null != dynamicObject ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        // 调整金额
        getModel().setValue("adjustamount",
                null != dynamicObject ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);

        // Only these entry types set a tax org on the manual card; on other cards the value stays
        // empty and saves as 0 unless a fallback applies at save.
        if (YJ_YHXM.contains(entrytype)
                || ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
            // 所属机构
            getModel().setValue("taxorg", customParams.get("taxorg"), rowIndex);
        }

        // 无规则项目查询调整明细获取原金额
        if (isNoRullItem(entrytype, itemnumber, entryname, isExists110Rules, existsRules)) {
            // Items without rules take their original amount from tccit_adjust_detail, or from the
            // cellvalue parameter when no row exists.
            BigDecimal originalTotalAmount = getOriginalTotalAmount(customParams, itemnumber, entrytype);
            getModel().setValue("amount", originalTotalAmount, rowIndex);

            // 调整合计 = 调整金额+原填报金额
            getModel().setValue("totalamount",
                    null != dynamicObject ? dynamicObject.getBigDecimal("adjustamount").add(originalTotalAmount)
                            : originalTotalAmount,
                    rowIndex);
            getModel().setValue("sumamount", originalTotalAmount);
            // Without a previous manual row the sum is just the original. Otherwise it is
            // recalculated over all cards; in the example above it is 100 + 20 = 120.
            getModel().setValue(TOTAL_RESULT_KEY,
                    dynamicObject == null ? originalTotalAmount : calcAdjustsumamount());

        } else if (!"xswsgcpsr_mll".equals(entrytype) && !"xswsgcpzwgcpqrxssr_mll".equals(entrytype)) {
            // sumamount is the sum of fetched amounts, rounded to 2 places; adjustsumamount
            // includes every card's adjustment.
            getModel().setValue("sumamount", calcSumAmount(genericObjects));
            getModel().setValue(TOTAL_RESULT_KEY, calcAdjustsumamount());
        } else {
            // 毛利率项目直接取调整记录
            if (adjustDetails.length > 0) {
                // Gross-margin entry types take their previous adjustment by ruleid text and
                // entrytype. adjustsumamount is then set to that row's totalamount instead of
                // being summed. Without a match, the values set above stay.
                Optional<DynamicObject> objectOptional = Arrays.stream(adjustDetails)
                        .filter(s -> StringUtil.equals(ruleid, s.getString("ruleid"))
                                && s.getString("entrytype").equals(entrytype))
                        .findFirst();
                if (objectOptional.isPresent()) {
                    DynamicObject adjustDetail = objectOptional.get();
                    // 调整金额
                    getModel().setValue("adjustamount", adjustDetail.getBigDecimal("adjustamount"), rowIndex);
                    // 调整合计金额
                    getModel().setValue("totalamount", adjustDetail.getBigDecimal("totalamount"), rowIndex);
                    getModel().setValue(TOTAL_RESULT_KEY, adjustDetail.getBigDecimal("totalamount"));
                }
            }
        }

        // The manual card follows ENABLE like the rule cards.
        getView().setEnable(ENABLE, rowIndex, "adjustamount");
        getView().setEnable(ENABLE, rowIndex, "totalamount");
    }

    /**
     * 无规则项目判定
     * 
     * @param entrytype
     * @param itemnumber
     * @param entryname
     * @return
     */
    private boolean isNoRullItem(String entrytype, String itemnumber, String entryname, Boolean isExists110Rules,
            Boolean existsRules) {
        // A100000 的 002 行按是否存在 110 规则判断
        if ("002".equals(itemnumber) && "tccit_dg_a100000_1_det".equals(entryname)) {
            // Row 002 of A100000 counts as rule-less only when no 110 rules exist.
            return !isExists110Rules;
        } else {
            // && binds tighter than ||, so the result is true when entrytype is in NORULELIST, or
            // itemnumber is in NORULENUMBER outside the two profits entities, or existsRules is
            // false. For example, "001" under tccit_yj_profits_accdet with rules present gives
            // false.
            return NORULELIST.contains(entrytype)
                    || NORULENUMBER.contains(itemnumber)
                            && !"tccit_yj_profits_accdet".equals(entryname)
                            && !"tccit_yj_profits_acc_sjjt".equals(entryname)
                    || !existsRules;
        }

    }

    /**
     * The fetched amount plus the card's saved adjustment, or the fetched amount alone when
     * noadjusttype is "1". For example, 250.00 + -30 gives 220.00.
     */
    private BigDecimal getTotalamount(DynamicObject taxorg, DynamicObject rule, String entrytype,
            DynamicObject[] adjustDetails, List<DynamicObject> genericObjects) {
        // 获取调整金额
        BigDecimal adjustamount = getAdjustamount(taxorg, rule.getLong("id"), entrytype, adjustDetails);
        // 获取填报金额
        BigDecimal amount = getAmount(taxorg, rule, genericObjects);
        // adjustamount + amount
        return isNoAdjustType() ? amount : amount.add(adjustamount);
    }

    /**
     * Matches the adjustment row by tax org id (0 when the card has no taxorg), rule id and
     * entrytype; the first match wins. No match, or noadjusttype "1", gives 0.
     */
    private BigDecimal getAdjustamount(DynamicObject taxorg, Long ruleid, String entrytype,
            DynamicObject[] adjustDetails) {
        if (isNoAdjustType()) {
            return BigDecimal.ZERO;
        }
        // 按所属机构、规则和类型匹配调整数据
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0L)
                && s.getLong("ruleid") == ruleid && s.getString("entrytype").equals(entrytype)).findFirst();
        if (optional.isPresent()) {
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Uses the same match as getAdjustamount, but returns the saved explanation, or null when no
     * row matches.
     */
    private String getAdjustExplain(DynamicObject taxorg, Long ruleid, String entrytype, DynamicObject[] adjustDetails) {
        // 按所属机构、规则和类型匹配调整数据
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0L)
                && s.getLong("ruleid") == ruleid && s.getString("entrytype").equals(entrytype)).findFirst();
        return optional.map(dynamicObject -> dynamicObject.getString("adjustexplain")).orElse(null);
    }

    // 计算金额总计
    private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
        // Null and empty both give 0, which is what appendCard relies on when nothing was fetched.
        if (genericObjects == null || genericObjects.length == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,
                BigDecimal::add);

        // Rounds half up to 2 places. For example, 1.005 + 2 gives 3.01.
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取原始金额
     *
     */
    private BigDecimal getOriginalTotalAmount(Map<String, Object> customParams, String itemnumber,
            String entrytype) {

        // 没有调整明细时取单元格的值，为空则为0
        DynamicObjectCollection results = getSDTZOriginalAmount(customParams, itemnumber, entrytype);

        // With no adjustment rows, cellvalue is used, or "0" when it is absent. Its text must be a
        // plain decimal that new BigDecimal accepts.
        if (results.size() == 0) {
            Object o = customParams.get("cellvalue");
            if (o == null)
                o = "0";
            BigDecimal value = new BigDecimal(String.valueOf(o));
            return value;
        }

        // Adds the amount of every matching row, whatever its rule or datastatus.
        BigDecimal originalamount = results.stream().map(a -> a.getBigDecimal("amount"))
                .collect(Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));

        return originalamount;
    }

    /**
     * Always reads the fixed tccit_adjust_detail entity, not the draft type's adjustment detail
     * entity.
     */
    private DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams, String itemnumber,
            String entrytype) {
        List<QFilter> qFilters = getTzQFilters(customParams, itemnumber, entrytype);

        return QueryServiceHelper.query("tccit_adjust_detail", "id,amount,totalamount",
                qFilters.toArray(new QFilter[qFilters.size()]));
    }

    /**
     * Filters only on org, period, item number X or X_, and entrytype; rule, tax org and
     * datastatus are not filtered. orgid must be numeric text.
     */
    private List<QFilter> getTzQFilters(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = new ArrayList<>(8);
        Object orgid = customParams.get(ORGID);
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        qFilters.add(new QFilter("org", QCP.equals, Long.parseLong((String) orgid)));
        qFilters.add(new QFilter("skssqq", QCP.equals, skssqq));
        qFilters.add(new QFilter("skssqz", QCP.equals, skssqz));
        qFilters.add(new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_")));
        qFilters.add(new QFilter("entrytype", QCP.equals, entrytype));
        return qFilters;
    }

    /**
     * Adds the amounts of the group's rows whose rule id and taxorg_id match; a card with no
     * taxorg matches taxorg_id 0. The result is rounded half up to 2 places.
     */
    private BigDecimal getAmount(DynamicObject taxorg, DynamicObject rule, List<DynamicObject> genericObjects) {
        // 汇总该规则和所属机构的取数金额
        BigDecimal sum = genericObjects.stream()
                .filter(s -> s.getDynamicObject("ruleid").getLong("id") == rule.getLong("id")
                        && s.getLong("taxorg_id") == (taxorg != null ? taxorg.getLong("id") : 0L))
                .map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, with its row index.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Editing either card amount derives the other and then refreshes the page total. For
        // example, amount 100 and adjustamount 20 give totalamount 120, and setting totalamount to
        // 90 gives adjustamount -10.
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // 调整合计金额=调整金额+填报金额
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);

                getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            // 调整金额=调整合计金额-填报金额
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);

                getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Recalculated after either edit, so adjustsumamount always reflects the cards as they
            // now stand.
            refreshAdjustSumAmount();
        } else if ("adjustsumamount".equals(name)) {
            // When the caller sets mustPositiveInt, a fractional or negative adjustsumamount gets
            // a field tip and a notification but does not stop editing. Zero and positive whole
            // numbers get a success tip instead.
            Boolean mustPositiveInteger = (Boolean) getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            if (mustPositiveInteger != null && mustPositiveInteger) {
                String notPositiveIntMsg = (String) getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                // 判断调整合计金额是否为整数
                if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    // 调整金额
                    FieldTip tip = new FieldTip(FieldTipsLevel.Info, FieldTipsTypes.others, "adjustamount",
                            notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    FieldTip tip = new FieldTip(FieldTipsLevel.Info, FieldTipsTypes.others, "adjustamount",
                            notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else {
                    FieldTip tip = new FieldTip(FieldTipsLevel.Info, FieldTipsTypes.others, "adjustamount", "");
                    tip.setSuccess(true);
                    getView().showFieldTip(tip);
                }
            }
        }
    }

    /**
     * 刷新调整合计金额
     */
    private void refreshAdjustSumAmount() {

        // Same sum as calcAdjustsumamount: amount + adjustamount over every card, written straight
        // into adjustsumamount.
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        // 调整合计金额==原填报+调整金额
        BigDecimal adjustsumamount = entryentitycard.stream()
                .map(s -> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        getModel().setValue(TOTAL_RESULT_KEY, adjustsumamount);
    }

    /**
     * Acts only on a Donothing operation with key "save". Every check that fails shows a message
     * and returns before anything is written.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        if (args.getSource() instanceof Donothing
                && "save".equals(((Donothing) args.getSource()).getOperateKey())) {

            // 获取所有参数
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object orgid = customParams.get(ORGID);
            Object taxorg = customParams.get("taxorg");
            String entrytype = (String) customParams.get("entrytype");
            String columnType = (String) customParams.get("columnType");
            String ruleid = (String) customParams.get("ruleid");
            String draftpurpose = (String) customParams.get("draftpurpose");

            // 开始日期
            Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            // 结束日期
            Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            Object entryname = customParams.get("entryname");

            String templateId = String.valueOf(customParams.getOrDefault("templateId", "0"));
            // Status is checked again at save time, using the orgid parameter itself rather than
            // the first orgList entry that setEnable prefers.
            Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE
                    : sbbDeclareStatusEnable((String) orgid,
                            (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ), templateId);
            Boolean billStatus = draftStatusEnable(((String) orgid), (String) customParams.get(SKSSQQ),
                    (String) customParams.get(SKSSQZ), draftpurpose);

            if (!billStatus) {
                getView().showTipNotification(ResManager.loadKDString("当前底稿已经提交或审核，不允许修改数据。",
                        "DkynsdeTZDetailFormPlugin_2", "taxc-tccit", new Object[] {}));
                return;
            }
            if ("nssb".equals(draftpurpose) && !sbbDeclareStatus) {
                getView().showTipNotification(ResManager.loadKDString("对应的申报表已经提交或审核，不允许修改数据。",
                        "DkynsdeTZDetailFormPlugin_3", "taxc-tccit", new Object[] {}));
                return;
            }
            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
            DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();

            // 获取调整合计金额 保存
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(entryentitycard)) {
                // Taken from the first card, which is a rule card when any exist. It scopes the
                // deletes and the JMSE01101 check.
                String itemnumber = entryentitycard.get(0).getString(ITEMNUMBER);

                BigDecimal adjustsumamount = (BigDecimal) getModel().getValue(TOTAL_RESULT_KEY);
                // Counts the integer digits after dropping the sign. For example,
                // -12345678901234.5 has 14 digits and is rejected, while 13 digits pass.
                if (String.valueOf(adjustsumamount).replace("-", "").split("\\.")[0].length() > 13) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("结果值为：“%s” ,整数位不允许超过13位，请重新调整。",
                                    "DeductTZDetailFormPlugin_5", "taxc-tccit", new Object[] {}), adjustsumamount));
                    return;
                }
                // Zero passes; only values below zero are rejected for these entities.
                if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0 && CAN_NOT_NEGATIVE.contains(entryname)
                        && !Arrays.asList("income", "asset").contains(entrytype)) {
                    getView().showErrorNotification(ResManager.loadKDString("调整后合计金额不可为负数。",
                            "DeductTZDetailFormPlugin_6", "taxc-tccit", new Object[] {}));
                    return;
                }

                // Applies only to the peopleamount column of A301010201. For example, 12.5 is
                // rejected and 12 passes.
                if ("tccit_dg_a301010201_det".equals(entryname) && "peopleamount".equals(columnType)
                        && adjustsumamount.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    getView().showErrorNotification(ResManager.loadKDString("调整后人数必须为整数。",
                            "DeductTZDetailFormPlugin_7", "taxc-tccit", new Object[] {}));
                    return;
                }
                boolean xiaoshu = "tccit_setz_jmyhhz_detail".equals(entryname) && "JMSE01101".equals(itemnumber);
                // The range is inclusive. For example, 0, 0.35 and 1 pass, while -0.01 and 1.2 are
                // rejected.
                if ((xiaoshu || "xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype)) && (BigDecimal.ZERO.compareTo(adjustsumamount) > 0 || BigDecimal.ONE.compareTo(adjustsumamount) < 0)) {
                    getView().showErrorNotification(ResManager.loadKDString("调整数值范围是[0，1]。",
                            "DeductTZDetailFormPlugin_10", "taxc-tccit", new Object[] {}));
                    return;
                }
                // The helper checks the cards' explanations against their totalamount and amount;
                // a false result stops the save.
                if (!TzDialogValidHelper.validTzsmMustInput(this, ENTRYENTITY_CARD, "cardadjustexplain", "totalamount",
                        "amount")) {
                    return;
                }
                // The extra check runs only when savecheck reads as "true".
                Object savecheck = customParams.get("savecheck");
                if ("true".equals(String.valueOf(savecheck)) && !beforeSaveCheck(customParams)) {
                    return;
                }
                // 增加调整记录，并设置底稿为已修改
                addAdjustRecordAndWriteInfoDraft(entryentitycard);

                // 删除旧的调整明细后重新保存
                if (!"0".equals(customParams.get("hbfnszt")) && !"2".equals(customParams.get("declaration"))) {
                    // Records are written before the delete, because
                    // addAdjustRecordAndWriteInfoDraft reads the old rows as the before-adjustment
                    // amounts. In this branch the delete is scoped by rule or tax org; otherwise
                    // the orgList overload removes rows whose taxorg is in orgList.
                    deleteDetail(orgid, entrytype, skssqq, skssqz, itemnumber, ruleid,
                            draftTypeObjectVo.getAdjustDetail().getNumber(),
                            taxorg != null ? taxorg.toString() : "0");
                } else {
                    deleteDetail(orgid, entrytype, skssqq, skssqz, itemnumber, customParams.get("declaration"),
                            draftTypeObjectVo.getAdjustDetail().getNumber());
                }
                // Each card, manual card included, becomes a new adjustment detail row with
                // datastatus "0". Together these replace the rows just deleted.
                for (DynamicObject dynamicObject : entryentitycard) {
                    DynamicObject object = BusinessDataServiceHelper
                            .newDynamicObject(draftTypeObjectVo.getAdjustDetail().getNumber());
                    object.set(RULEID, dynamicObject.getLong(RULEID));
                    object.set("entrytype", dynamicObject.getString("entrytype"));
                    // For B105093 with item 8010501_, the two sales types are saved under the same
                    // remapped types that afterCreateNewData uses when loading.
                    if ("tccit_dg_b105093_det".equals(entryname) && "8010501_".equals(itemnumber)) {
                        if ("xswsgcpsr".equals(dynamicObject.getString("entrytype"))) {
                            object.set("entrytype", "xswwgcpyjmle");
                        }
                        if ("xswsgcpzwgcpqrxssr".equals(dynamicObject.getString("entrytype"))) {
                            object.set("entrytype", "zhdxswwgcpyjmle");
                        }
                    } else {
                        object.set("entrytype", dynamicObject.getString("entrytype"));
                    }
                    object.set("titlename", dynamicObject.getString("titlename"));
                    // 项目名称
                    object.set("itemname", dynamicObject.getString("itemname"));
                    // 代码
                    object.set(ITEMNUMBER, dynamicObject.getString(ITEMNUMBER));
                    // 填报金额
                    object.set("amount", dynamicObject.getBigDecimal("amount"));
                    // 调整金额
                    object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                    // 调整合计金额
                    object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
                    object.set("adjustexplain", dynamicObject.getString("cardadjustexplain"));
                    object.set("org", orgid);
                    // 所属机构
                    object.set("taxorg", dynamicObject.getLong("taxorg_id"));

                    // declaration 为 2 且没有所属机构时，所属机构取组织
                    if ("2".equals(customParams.get("declaration"))
                            && dynamicObject.getLong("taxorg_id") == 0) {
                        object.set("taxorg", orgid);
                    }
                    // 百分比表头没有所属机构时，取参数中的所属机构
                    if (ENTRYTYPE.contains(dynamicObject.getString("entrytype"))
                            && dynamicObject.getLong("taxorg_id") == 0) {
                        object.set("taxorg", taxorg);
                    }

                    object.set("skssqq", skssqq);
                    object.set("skssqz", skssqz);
                    object.set("datastatus", "0");

                    datas.add(object);
                }

            }

            // Runs even when there are no cards, saving an empty array before control is handed
            // back to the parent.
            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            BigDecimal adjustsumamount = (BigDecimal) getModel().getValue(TOTAL_RESULT_KEY);

            // Reads the totals from the card rows as they stand when the save runs.
            doSaveOperate();
        }
    }

    /**
     * Hands the result back to the parent view and closes. For example, cards (100, 20) and (0,
     * -5) return adjustsumamout "115" and adjustamount "15" in this view's own custom parameter
     * map.
     */
    private void doSaveOperate() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object cellId = customParams.get("cellid");
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        // 调整合计金额==原填报+调整金额
        BigDecimal adjustsumamount = entryentitycard.stream()
                .map(s -> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 调整金额合计
        BigDecimal cardadjustamount = entryentitycard.stream().map(a -> a.getBigDecimal("adjustamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 缓存卡片页面录入信息
        cacheCardData(cellId);

        // 数据回调进项目录入页面
        customParams.put("adjustsumamout", adjustsumamount.toString());
        // 调整金额合计
        customParams.put("adjustamount", cardadjustamount.toString());
        getView().returnDataToParent(customParams);
        // Sending the form action after returnDataToParent pushes the parent's pending updates to
        // the client before this dialog closes.
        getView().sendFormAction(getView().getParentView());
        getView().close();
    }

    /**
     * 缓存卡片数据
     * 
     * @param cellId
     */
    private void cacheCardData(Object cellId) {
        // Needs both a parent and a grandparent view. The grandparent's updateCellEntityMap
        // entries are merged into the parent's, and both maps are written back to the parent cache
        // as JSON.
        IPageCache parentCache = getView().getParentView().getPageCache();
        Map<String, String> updateCellMap = getUpdateCellMapFromCache(parentCache, "updateCellMap");
        Map<String, String> updateCellEntityMap = getUpdateCellMapFromCache(parentCache, "updateCellEntityMap");

        if (getUpdateCellMapFromCache(getView().getParentView().getParentView().getPageCache(),
                "updateCellEntityMap") != null) {
            updateCellEntityMap.putAll(getUpdateCellMapFromCache(getView().getParentView().getParentView().getPageCache(),
                    "updateCellEntityMap"));
        }

        // 缓存数据
        parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
        parentCache.put("updateCellEntityMap", JsonUtil.toJson(updateCellEntityMap));
    }

    /**
     * 新建汇总Dto
     * 
     * @return
     */
    private RuleFetchCellSummaryDto doCreateSummaryDto() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        BigDecimal sumLastAmount = (BigDecimal) getModel().getValue("sumlastamount");
        BigDecimal sumAdjustAmount = (BigDecimal) getModel().getValue("sumadjustamount");
        Long rulefetchmainid = (Long) getModel().getValue("rulefetchmainid");
        String ruletable = (String) getModel().getValue("ruletable");
        String ruleid = (String) getModel().getValue("ruleid");
        String ruleitem = (String) getModel().getValue("ruleitem");
        String cellid = (String) customParams.get("cellid");
        String dynamicUniqueValue = (String) customParams.getOrDefault("dynamicuniquevalue", "");
        return new RuleFetchCellSummaryDto(rulefetchmainid, ruletable, ruleid, ruleitem, cellid, sumAdjustAmount,
                sumLastAmount, dynamicUniqueValue);

    }

    /**
     * 新建卡片Dto
     * 
     * @param i
     * @return
     */
    private RuleFetchCardDto doCreateCardDto(int i) {
        String cardName = (String) getModel().getValue("cardname", i);
        Long ruleId = (Long) getModel().getValue("cardruleid", i);

        DynamicObject fetchOrg = (DynamicObject) getModel().getValue("fetchorg", i);
        String cardRuleName = (String) getModel().getValue("cardrulename", i);
        BigDecimal adjustAmount = (BigDecimal) getModel().getValue("cardadjustamount", i);
        BigDecimal totalAmount = (BigDecimal) getModel().getValue("cardtotalamount", i);

        String adjustExplain = (String) getModel().getValue("cardadjustexplain", i);

        return new RuleFetchCardDto(cardName, ruleId.toString(), cardRuleName,
                fetchOrg == null ? 0L : fetchOrg.getLong("id"), adjustAmount, totalAmount, adjustExplain);

    }

    /**
     * 从缓存中获取更新项
     *
     */
    private Map<String, String> getUpdateCellMapFromCache(IPageCache parentCache, String key) {

        String updateCellListStr = parentCache.get(key);
        // A missing or empty cache entry gives a new empty map, so callers can add to the result
        // without a null check.
        return StringUtils.isEmpty(updateCellListStr) ? new HashMap<>()
                : JsonUtil.fromJson(updateCellListStr, Map.class);

    }

    /**
     * Polls a scheduled task whose id is in the page cache.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (StringUtil.equals(e.getName(), "saveCallBack")) {
            // 任务id
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask((String) this.getPageCache().get("taskId"));

            // A finished task's data must be a JSON map. It is merged into the parameters of the
            // view named by parentPageId, which is then refreshed. Until the task ends, the check
            // repeats every 500 ms.
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                // 参数
                Map<String, Object> customParams = SerializationUtils.fromJsonString(data, Map.class);
                String pageid = (String) customParams.get("parentPageId");
                IFormView childView = getView().getView(pageid);
                Map<String, Object> customParams1 = childView.getFormShowParameter().getCustomParams();

                customParams1.putAll(customParams);

                childView.invokeOperation("refresh");
                // 保存的调整金额回显
                getView().sendFormAction(childView);
                getView().hideLoading(true);
                getView().close();
            } else {
                // 任务未结束，稍后再次查询
                this.getView().addClientCallBack("saveCallBack", 500);
            }
        }
    }

    /**
     * 保存前的校验
     *
     */
    private boolean beforeSaveCheck(Map<String, Object> customParams) {
        // The parent grid holds hjjecurrent, zzqcurrent and wsscurrent columns. Item "7&..." reads
        // row index 7, item "15&..." reads row index 16, and any other item passes once the
        // non-negative check succeeds.
        IDataModel parentModel = getView().getParentView().getModel();

        String errorMeg = ResManager.loadKDString("本行须满足条件：（第2列+第3列）≤第1列。", "DeductTZDetailFormPlugin_12",
                "taxc-tccit", new Object[] {});

        String itemnumber = String.valueOf(customParams.get(ITEMNUMBER));
        // 调整后合计金额
        BigDecimal adjustsumamount = (BigDecimal) getModel().getValue(TOTAL_RESULT_KEY);
        // Negative totals are rejected here for every item that reaches this check, not only the
        // entities in CAN_NOT_NEGATIVE.
        if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("调整后合计金额不可为负数。",
                    "DeductTZDetailFormPlugin_13", "taxc-tccit", new Object[] {}));
            return false;
        }
        // 获取待校验的数据
        String row7 = (String) parentModel.getValue("hjjecurrent", 7);

        // Commas and the "<nolink>" marker are stripped before parsing. For example, zzqcurrent
        // "1,000", hjjecurrent "<nolink>3,000" and an adjusted 2500 give 3500 > 3000, which is
        // rejected.
        if (itemnumber.equals("7&wsscurrent")) {
            String zzqcurrentStr = (String) parentModel.getValue("zzqcurrent", 7);

            BigDecimal zzqcurrent = new BigDecimal(zzqcurrentStr.replace(",", ""));
            BigDecimal hjjecurrent = new BigDecimal(row7.replace(",", "").replace("<nolink>", ""));

            if (zzqcurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                getView().showErrorNotification(errorMeg);
                return false;
            }

        } else if (itemnumber.equals("7&zzqcurrent")) {
            String wsscurrentStr = (String) parentModel.getValue("wsscurrent", 7);

            BigDecimal wsscurrent = new BigDecimal(wsscurrentStr.replace(",", ""));

            BigDecimal hjjecurrent = new BigDecimal(row7.replace(",", "").replace("<nolink>", ""));

            if (wsscurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                getView().showErrorNotification(errorMeg);
                return false;
            }
        } else {
            // Rows numbered 15 are read from index 16 of the parent grid.
            String row15 = (String) parentModel.getValue("hjjecurrent", 16);

            if (itemnumber.equals("15&wsscurrent")) {
                String zzqcurrentStr = (String) parentModel.getValue("zzqcurrent", 16);

                BigDecimal zzqcurrent = new BigDecimal(zzqcurrentStr.replace(",", ""));
                BigDecimal hjjecurrent = new BigDecimal(row15.replace(",", "").replace("<nolink>", ""));

                if (zzqcurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                    getView().showErrorNotification(errorMeg);
                    return false;
                }

            } else if (itemnumber.equals("15&zzqcurrent")) {
                String wsscurrentStr = (String) parentModel.getValue("wsscurrent", 16);

                BigDecimal wsscurrent = new BigDecimal(wsscurrentStr.replace(",", ""));

                BigDecimal hjjecurrent = new BigDecimal(row15.replace(",", "").replace("<nolink>", ""));

                if (wsscurrent.add(adjustsumamount).compareTo(hjjecurrent) > 0) {
                    getView().showErrorNotification(errorMeg);
                    return false;
                }

            }
        }

        // Reached when the item is not one of the four checked forms, or the sum stays within
        // hjjecurrent.
        return true;
    }

    /**
     * 增加调整记录，并设置底稿为已修改
     * 
     * @param entryentitycard 调整数据
     */
    private void addAdjustRecordAndWriteInfoDraft(DynamicObjectCollection entryentitycard) {
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "DeductTZDetailFormPlugin_2", "taxc-tccit",
                new Object[] {});
        // 新建调整记录数据

        List<DynamicObject> saveList = new ArrayList<>();

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        Object orgid = customParams.get(ORGID);
        Object taxorg = customParams.get("taxorg");
        Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // 申报请求参数
        String declareRequestStr = (String) customParams.getOrDefault("declareRequestData", "");
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(declareRequestStr,
                DeclareRequestModel.class);
        // 查询所有调整行数据
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,titlename";
        // Reads the adjustment rows that are still stored, before beforeDoOperation deletes them,
        // so they give the before-adjustment amounts.
        DynamicObject[] adjustDetails = getAdjustData(customParams, draftTypeObjectVo.getAdjustDetail().getNumber(),
                selectPrope, requestModel);
        // Keyed by ruleid + entrytype + titlename + taxorg text. When two rows share a key, the
        // merge function keeps the first.
        Map<String, BigDecimal> adjustDetailMap = Arrays.asList(adjustDetails).stream().collect(
                Collectors.toMap(a -> getRuleCardKey(a).concat(a.getString("taxorg")),
                        a -> a.getBigDecimal("adjustamount"), (k, v) -> k));

        // Builds the same key for each card, with the tax org id or "0" when the card has none.
        // For example, rule 12, type quick, title T and tax org 1001 give "12quickT1001".
        for (DynamicObject d : entryentitycard) {
            String key = getRuleCardKey(d);
            if (d.getDynamicObject("taxorg") != null) {
                key = key.concat(d.getDynamicObject("taxorg").getString("id"));
            } else {
                key = key.concat("0");
            }
            BigDecimal preAdjustAmount = adjustDetailMap.get(key);
            // A card with no saved row counts as having had an adjustment of 0 before.
            preAdjustAmount = preAdjustAmount == null ? BigDecimal.ZERO : preAdjustAmount;

            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            // 调整金额无变化，不需记录
            if (preAdjustAmount.compareTo(currentAdjustAmount) == 0) {
                // An unchanged amount produces no record. For example, 20 saved and 20.00 entered
                // compare equal and are skipped.
                continue;
            }
            DynamicObject adjustObj = BusinessDataServiceHelper
                    .newDynamicObject(draftTypeObjectVo.getAdjustRecord().getNumber());
            // 调整类型
            adjustObj.set("adjusttype", manualAdjust.equals(d.getString("titlename")) ? 2 : 1);
            // 规则ID
            adjustObj.set(RULEID, d.getLong(RULEID));
            adjustObj.set("entrytype", d.getString("entrytype"));
            // 事项名称
            adjustObj.set("titlename", d.getString("titlename"));
            // 项目名称
            adjustObj.set("itemname", d.getString("itemname"));
            // 代码
            adjustObj.set(ITEMNUMBER, d.getString(ITEMNUMBER));

            // 原金额
            adjustObj.set("preadjust", preAdjustAmount);
            // 现调整金额
            adjustObj.set("postadjust", currentAdjustAmount);
            // 调整说明
            adjustObj.set("adjustexplain", d.get("cardadjustexplain"));
            adjustObj.set("org", orgid);
            // 所属机构
            adjustObj.set("taxorg", d.getLong("taxorg_id"));
            // declaration 为 2 且没有所属机构时，所属机构取组织
            if ("2".equals(customParams.get("declaration")) && d.getLong("taxorg_id") == 0) {
                adjustObj.set("taxorg", orgid);
            }
            // 百分比表头没有所属机构时，取参数中的所属机构
            if (ENTRYTYPE.contains(d.getString("entrytype")) && d.getLong("taxorg_id") == 0) {
                adjustObj.set("taxorg", taxorg);
            }
            adjustObj.set("skssqq", skssqq);
            adjustObj.set("skssqz", skssqz);
            // Every record carries the current user and time, and datastatus "0" like the detail
            // rows.
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("datastatus", "0");
            saveList.add(adjustObj);
        }

        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

        // The draft is marked modified only when at least one record was saved.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(saveList)) {
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            // nssb and other purposes match the draft by startdate and enddate; sjjt drafts match
            // on skssqq and skssqz instead.
            QFilter dateFilter = new QFilter("startdate", QCP.equals, skssqq).and("enddate", QCP.equals, skssqz);

            if ("sjjt".equals(draftpurpose)) {
                dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(SKSSQZ, QCP.equals, skssqz);
            }

            // 设置为已修改
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
            // Either a quarterly or an annual draft matches, as long as org, dates and purpose
            // agree.
            QFilter taxFilter = new QFilter("templatetype", QCP.in,
                    Arrays.asList("draft_qysdsjb", "draft_qysdsnb"));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", QCP.equals, draftpurpose);
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            DynamicObject draftMain = BusinessDataServiceHelper.loadSingle(entity, "id,ismodified",
                    new QFilter[] { orgFilter, dateFilter, taxFilter, draftPurposeFilter });
            // When no draft main row matches, the records stay saved and nothing is marked.
            if (draftMain == null) {
                return;
            }
            draftMain.set("ismodified", 1);
            SaveServiceHelper.update(draftMain);
        }
    }

    /**
     * 拼接卡片对应的key
     * 
     * @param d
     * @return
     */
    private String getRuleCardKey(DynamicObject d) {
        // Concatenated with no separator. For example, "12", "quick" and "Title" give
        // "12quickTitle".
        return String.join("", d.getString(RULEID), d.getString("entrytype"),
                d.getString("titlename"));
    }

    /**
     * 删除旧的调整明细数据
     * 
     * @param orgid
     * @param entrytype
     * @param skssqq
     * @param skssqz
     * @param itemnumber
     * @param declaration
     * @param entityName 明细表
     */
    @SuppressWarnings({ "unchecked" })
    private void deleteDetail(Object orgid, String entrytype, Object skssqq, Object skssqz, String itemnumber,
            Object declaration, String entityName) {

        // 百分比表头
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, QCP.equals, itemnumber)
                .or(new QFilter(ITEMNUMBER, QCP.equals, itemnumber + "_"));

        // Deletes rows in the period, org, entrytype and item X or X_ whose taxorg is in the
        // dialog's orgList.
        List<Object> orgList = (List<Object>) getView().getFormShowParameter().getCustomParams().get("orgList");

        DeleteServiceHelper.delete(entityName,
                new QFilter[] {
                        new QFilter(SKSSQQ, QCP.equals, skssqq).and(
                                SKSSQZ, QCP.equals, skssqz).and("org", QCP.equals, Long.valueOf(orgid.toString()))
                                        .and("taxorg", QCP.in, orgList).and("entrytype", QCP.equals, entrytype)
                                        .and(itemnumberFilter) });

    }

    /**
     * 删除旧的调整明细数据
     * 
     * @param orgid
     * @param entrytype
     * @param skssqq
     * @param skssqz
     * @param itemnumber 表头编号
     * @param ruleid
     * @param entityName 明细表单
     * @param taxorgid   所属机构
     */
    private void deleteDetail(Object orgid, String entrytype, Object skssqq, Object skssqz, String itemnumber,
            String ruleid, String entityName, String taxorgid) {

        // 百分比表头
        QFilter itemnumberFilter = new QFilter(ITEMNUMBER, QCP.equals, itemnumber)
                .or(new QFilter(ITEMNUMBER, QCP.equals, itemnumber + "_"));
        // A non-blank ruleid, or a gross-margin type, deletes only that rule's rows. ENTRYTYPE and
        // YJ_YHXM types delete one tax org's rows, and anything else deletes every row of the item
        // and entrytype.
        if ("xswsgcpsr_mll".equals(entrytype) || "xswsgcpzwgcpqrxssr_mll".equals(entrytype) || StringUtil.isNotBlank(ruleid)) {
            QFilter ruleidFilter = new QFilter(RULEID, QCP.equals, Long.parseLong(ruleid));
            DeleteServiceHelper.delete(entityName,
                    new QFilter[] {
                            new QFilter(SKSSQQ, QCP.equals, skssqq).and(
                                    SKSSQZ, QCP.equals, skssqz).and("org", QCP.equals, Long.valueOf(orgid.toString()))
                                    .and("entrytype", QCP.equals, entrytype).and(itemnumberFilter)
                                    .and(ruleidFilter) });

        } else if (ENTRYTYPE.contains(entrytype) || YJ_YHXM.contains(entrytype)) {
            DeleteServiceHelper.delete(entityName,
                    new QFilter[] {
                            new QFilter(SKSSQQ, QCP.equals, skssqq).and(
                                    SKSSQZ, QCP.equals, skssqz).and("org", QCP.equals, Long.valueOf(orgid.toString()))
                                    .and("entrytype", QCP.equals, entrytype).and(itemnumberFilter).and(
                                            "taxorg", QCP.equals, Long.valueOf(taxorgid)) });
        } else {
            DeleteServiceHelper.delete(entityName,
                    new QFilter[] {
                            new QFilter(SKSSQQ, QCP.equals, skssqq).and(
                                    SKSSQZ, QCP.equals, skssqz).and("org", QCP.equals, Long.valueOf(orgid.toString()))
                                    .and("entrytype", QCP.equals, entrytype).and(itemnumberFilter) });
        }

    }

    /*
     * 卡片点击事件：按卡片的规则、所属机构和类型刷新取数明细列表
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Uses the card entry that raised the click, which is the one registered in
        // registerListener.
        CardEntry cardEntry = (CardEntry) evt.getSource();
        int row = evt.getRow();
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Outside view-only mode the last card is the manual card, which has no fetch details.
        // When it is the only card, the list stays empty.
        if (!isNoAdjustType() && entryentitycard.size() - 1 == row) {// 最后一张为手工调整卡片，没有明细
            return;
        }
        // The list is cleared only after the manual-card check, so clicking the manual card leaves
        // the previous rule card's details in place.
        clearEntry(ENTRYENTITY_LIST);
        // Read without a row index, so the values come from the card entry's current row.
        Long ruleid = (Long) cardEntry.getModel().getValue("ruleid");
        Long taxorgid = (Long) cardEntry.getModel().getValue("taxorg_id");
        String entrytype = (String) cardEntry.getModel().getValue("entrytype");
        // Cards whose rule or entrytype is null show an empty list.
        if (ruleid != null && entrytype != null) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String entryname = (String) customParams.get("entryname");

            setEntryentitylist(taxorgid, ruleid, entrytype, entryname);
        }
    }

    /**
     * 清除所有行
     * 
     * @param entryNames:如果有多个明细表，入参传对应的集合名称
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            getModel().deleteEntryData(entry);
        }
    }

    /**
     * 根据卡片行所绑定的规则id和所属机构加载取数明细
     * 
     * @param ruleid
     * @param entrytype
     */
    @SuppressWarnings("unchecked")
    private void setEntryentitylist(Long taxorgid, Long ruleid, String entrytype, String entryname) {
        QFilter ruleFilter = new QFilter(RULEID, QCP.equals, ruleid);
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 组织
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        QFilter taxorgFilter = new QFilter("taxorg", QCP.equals, taxorgid);
        // Standing-book fetches ignore orgList. Otherwise a present orgList replaces both the org
        // and the taxorg filters with "in orgList".
        List<Object> orgList = (List<Object>) (customParams.containsKey(RuleTypeEnum.STANDBOOK.getName()) ? null
                : customParams.get("orgList"));
        orgFilter = orgList == null ? orgFilter : new QFilter("org", QCP.in, orgList);
        taxorgFilter = orgList == null ? taxorgFilter : new QFilter("taxorg", QCP.in, orgList);
        // 开始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        // 结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        // 预缴或年报明细另外查询 conditionjson,advancedconfjson,itemnumber
        String selectProperties = "taxaccountserialno,skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,entrytype";
        boolean isYjOrNb = isYjOrNb(entryname);
        if (isYjOrNb) {
            selectProperties += ",conditionjson,advancedconfjson,itemnumber";
        }
        // exrate is selected only when the detail entity declares it, and copied only when the row
        // carries it.
        if (MetadataUtil.findProp(entryname, "exrate") != null) // 部分明细表没有汇率字段
        {
            selectProperties += ",exrate";
        }
        // 编辑状态查询 datastatus 为 0 的数据，其余查询为 1 的数据
        String operation = (String) customParams.get("operation");
        String datastatus = "edit".equals(operation) ? "0" : "1";
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, datastatus);

        QFilter[] filters = { orgFilter, taxorgFilter, startFilter, endFilter, ruleFilter, entrytypeFilter,
                datastatusFilter };
        // 台账取数不过滤组织和数据状态
        if (customParams.containsKey(RuleTypeEnum.STANDBOOK.getName())) {
            // Standing-book fetches drop the org and datastatus filters and keep tax org, period,
            // rule and entrytype.
            filters = new QFilter[] { taxorgFilter, startFilter, endFilter, ruleFilter, entrytypeFilter };
        }

        DynamicObjectCollection collection = QueryServiceHelper.query(entryname, selectProperties, filters);

        getModel().beginInit();

        // 新建条目
        DynamicObject object;
        for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext();) {
            object = iterator.next();

            int rowIndex = getModel().createNewEntryRow("entryentitylist");

            getModel().setValue("skssqq", object.getDate(SKSSQQ), rowIndex);
            getModel().setValue("bizname", object.getString("bizname"), rowIndex);
            getModel().setValue("table", object.get("table"), rowIndex);
            getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            getModel().setValue("absolute", object.get("absolute"), rowIndex);
            getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            // The detail's amount fills fetchamount, and its fetchamount fills fetchamount1, the
            // column whose hyperlink opens the data details page.
            getModel().setValue("fetchamount", object.get("amount"), rowIndex);
            getModel().setValue("fetchamount1", object.get("fetchamount"), rowIndex);
            if (object.containsProperty("exrate")) {
                getModel().setValue("exrate", object.get("exrate"), rowIndex);
            }
            getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
            if (isYjOrNb) {
                getModel().setValue("conditionjson", object.get("conditionjson"), rowIndex);
                getModel().setValue("advancedconfjson", object.get("advancedconfjson"), rowIndex);
                getModel().setValue("detailitemnumber", object.get("itemnumber"), rowIndex);
            }

            // The full filter text goes into the large-text control's tag field; an empty
            // condition shows a localized placeholder instead.
            LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl("filtercondition");
            String tagPropName = largeTextEdit.getTagFieldKey();
            String largeText = (String) object.get("filtercondition");
            if (StringUtil.isEmpty(largeText)) {
                largeText = ResManager.loadKDString("过滤条件为空。", "DeductTZDetailFormPlugin_9", "taxc-tccit", new Object[] {});
            }
            getModel().setValue(tagPropName, largeText, rowIndex);
        }
        getModel().endInit();
        // Sends the rebuilt list to the client after the init block ends.
        getView().updateView(ENTRYENTITY_LIST);

    }

    @Override
    public void afterBindData(EventObject e) {
        // Selects the first card and fires its row click, so the list always matches the selected
        // card. When that card is the manual one, nothing is loaded.
        CardEntry entryentitycard = (CardEntry) this.getControl(ENTRYENTITY_CARD);
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY_CARD);
        if (rowCount > 0) {
            // 默认选中第一行
            entryentitycard.selectCard(0);
            // 触发行单击事件
            entryentitycard.entryRowClick(0);
        }
    }

    private String getCurrentNodePluginSimpleName(IFormView view) {
        String currentNodePluginName = getCurrentNodePluginName(view);
        return StringUtil.isNotEmpty(currentNodePluginName)
                ? currentNodePluginName.substring(currentNodePluginName.lastIndexOf('.') + 1)
                : null;
    }

    private String getCurrentNodePluginName(IFormView view) {
        String pluginName = Optional.ofNullable(view.getParentView()).map(s -> s.getFormShowParameter().getFormId())
                .filter(Objects::nonNull)
                .map(f -> FormMetadataCache.getFormConfig(f))
                .filter(s -> s.getPlugins().size() > 0)
                .map(s -> {
                    String className = s.getPlugins().get(0).getClassName();
                    return className;
                })
                .orElseGet(() -> null);
        return pluginName;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the fetchamount1 column opens the details page. The tax org comes from the selected
        // card, and the table and amount field come from the clicked detail row; both must be set.
        if ("fetchamount1".equals(evt.getFieldName())) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            long orgid = Long.parseLong(String.valueOf(customParams.get(ORGID)));
            long taxorgid = getTaxorgId();
            Date skssqq = DateUtils.stringToDate2(String.valueOf(customParams.get(SKSSQQ)));
            Date skssqz = DateUtils.stringToDate2(String.valueOf(customParams.get(SKSSQZ)));

            int rowIndex = evt.getRowIndex();
            DynamicObject table = (DynamicObject) getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject) getModel().getValue("amountfield", rowIndex);
            String conditionJson = (String) getModel().getValue("conditionjson", rowIndex);
            String advancedconfjson = (String) getModel().getValue("advancedconfjson", rowIndex);
            String entryname = String.valueOf(customParams.get("entryname"));
            String itemnumber = (String) getModel().getValue("detailitemnumber", rowIndex);
            // Prepaid and annual entities open the page in detail mode, with the condition JSON
            // and item number read from the row.
            boolean viewDetails = isYjOrNb(entryname);
            DataDetailsOpenUtils.openDataDetailsPage(viewDetails, BaseTaxCategory.QYSDS, orgid, taxorgid, skssqq,
                    skssqz,
                    table.getLong("id"), amountfield.getString("fieldname"), conditionJson, advancedconfjson,
                    itemnumber, getView());
        }
    }

    /**
     * Uses the first selected card. No selection, or a card with no taxorg, gives 0.
     */
    private long getTaxorgId() {
        long taxorgid = 0l;
        EntryGrid card = (EntryGrid) getControl(ENTRYENTITY_CARD);
        if (card.getSelectRows().length > 0) {
            int rowIndex = card.getSelectRows()[0];
            DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg", rowIndex);
            if (taxorg != null) {
                taxorgid = taxorg.getLong("id");
            }
        }
        return taxorgid;
    }

    /**
     * True when entryname is the detail entity of any NssbDraftTypeEnum or SjjtDraftTypeEnum
     * constant, or a key of YearAccEngine's entity-item mapping. An empty name gives false.
     */
    private boolean isYjOrNb(String entryname) {
        if (EmptyCheckUtils.isEmpty(entryname)) {
            return false;
        }
        for (NssbDraftTypeEnum nssbDraftTypeEnum : NssbDraftTypeEnum
                .values()) {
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
