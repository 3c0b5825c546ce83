/*
 * Fills a special-policy form from an organisation's tax-subject record and shows each
 * qualification card with its own icon. Subclasses call initCommonData with an entity name, org id
 * and period strings. It writes the period, org and status onto the model, loads the tax subject,
 * sets the declare type (also cached in the parent page), and looks for an existing record for the
 * same org and period. Only when no record exists, or the operateType custom parameter is
 * "recalc", does it copy the subject's header fields and the qualification rows that overlap the
 * period, then call initCustom. afterBindData and setChildVisible later act on those entry rows by
 * index.
 */
package kd.taxc.tccit.formplugin.policy;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc: 专项政策
 */
public abstract class AbstractPolicyPlugin extends AbstractEngine {
    private static Log LOGGER = LogFactory.getLog(AbstractPolicyPlugin.class);
    protected static final String ENTRY = "apitudeentryentity";

    /**
     * Header properties copied from the tax-subject record in initAptitude; the entry name is also
     * listed, but the entry branch there is tested first, so rows are never copied as a plain
     * value.
     */
    protected static final String[] TCTB_FIELDS = new String[]{"registertype", "codeandname", "accountingstandards","apitudeentryentity"};

    //资质列表
    protected Map<String, String> ICONS = new HashMap<String, String>() {{
        put("1", "/icons/pc/other/cwy_kjl_36_36.png");
        put("2", "/icons/pc/other/swy_ckl_36_36.png");
        put("3", "/icons/pc/other/swy_shbzl_36_36.png");
        put("4", "/icons/pc/other/swy_qtl_36_36.png");
        put("5", "/icons/pc/other/swy_nsxydj_36_36.png");

    }};

    @Override
    public void afterBindData(EventObject e) {
        // Cards are addressed by position, so index must advance once per row in the same order as
        // the entry collection.
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        int index = 0;
        for (DynamicObject object : dynamicObject.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> propertiesMap = new HashMap<>();
            Map<String, Object> pmap = new HashMap<>();
            propertiesMap.put("src", ICONS.get(object.getString("apitudetype")));
            pmap.put("imageap1", propertiesMap);
            client.invokeControlMethod(ENTRY, "setCustomProperties", new Object[]{index++, pmap});
        }
    }

    public abstract void initCustom(String orgid, String startDate, String endDate, DynamicObject dTctb);

    /**
     * orgid must parse as a long or a NumberFormatException is thrown before any model value is
     * set; isYear true means no deadline filter is used.
     */
    protected void initCommonData(String entity, String orgid, String startDate, String endDate, Boolean isYear) {
        long totalStart = System.currentTimeMillis();
        LOGGER.info("[initCommonData] 开始执行, entity={}, orgid={}, startDate={}, endDate={}, isYear={}",
                entity, orgid, startDate, endDate, isYear);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        QFilter deadlineFilter = null;
        // When isYear is true, deadlineFilter stays null and the queries below leave it out of
        // their filter arrays.
        if (!isYear) {
            deadlineFilter = DeadlineService.getQFilter(start, end);
        }
        QFilter periodFilter = new QFilter("startdate", "=", start).and(new QFilter("enddate", "=", end));
        getModel().setValue("startdate", start);
        getModel().setValue("enddate", end);
        getModel().setValue("orgid", orgid);
        getModel().setValue("status", "1");
        long step1Start = System.currentTimeMillis();
        DynamicObject org = OrgGroupService.loadTaxMainByOrgId(orgid);
        LOGGER.info("[initCommonData] loadTaxMainByOrgId 耗时: {}ms", System.currentTimeMillis()-step1Start);
        // With no tax subject, illegal is set to null, and the same null later stops
        // initialisation after the error message.
        getModel().setValue("illegal", org != null ? org.get("restrictbanindustry") : null);
        if ("tccit_seasonal_policy".equals(entity)) {
            long step2Start = System.currentTimeMillis();
            String yjprofitslogic = (String) SystemParamUtil.getAppParameter("tccit", "yjprofitslogic", Long.parseLong(orgid));
            LOGGER.info("[initCommonData] getAppParameter(yjprofitslogic) 耗时: {}ms", System.currentTimeMillis()-step2Start);
            // A blank or missing app parameter falls back to "bnlje".
            getModel().setValue("yjprofitslogic", StringUtil.isBlank(yjprofitslogic) ? "bnlje" : yjprofitslogic);
        }

        long step3Start = System.currentTimeMillis();
        // Runs before the existence check, so the declare type is refreshed even when a saved
        // record is found.
        initDeclareCompanyType(orgid, endDate);
        LOGGER.info("[initCommonData] initDeclareCompanyType 耗时: {}ms", System.currentTimeMillis()-step3Start);
        DynamicObject dObj = null;
        long step4Start = System.currentTimeMillis();
        if ("tccit_seasonal_policy".equals(entity)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // Records with a different draft purpose are not matched; an absent draftpurpose
            // parameter is treated as "nssb".
            QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose", "nssb"));
            dObj = QueryServiceHelper.queryOne(entity, "id", deadlineFilter == null ? new QFilter[]{orgFilter, periodFilter, draftpurposeFilter} : new QFilter[]{orgFilter, periodFilter, deadlineFilter, draftpurposeFilter});
        } else {
            dObj = QueryServiceHelper.queryOne(entity, "id", deadlineFilter == null ? new QFilter[]{orgFilter, periodFilter} : new QFilter[]{orgFilter, periodFilter, deadlineFilter});
        }
        LOGGER.info("[initCommonData] QueryServiceHelper.queryOne 耗时: {}ms, dObj={}",
                System.currentTimeMillis()-step4Start, dObj != null ? "已存在" : "不存在");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String operateType = "";
        if(customParams!=null){
            operateType = (String)customParams.getOrDefault("operateType","");
        }
        // A saved record for this org and period blocks re-copying unless the caller asked for
        // "recalc".
        if (null == dObj || "recalc".equals(operateType)) {
            DynamicObject dTctb = org;
            // Values already written above (period, org, status, declare type) stay on the model
            // when this early return is taken.
            if (null == dTctb) {
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    parentView.showErrorNotification(ResManager.loadKDString("信息不全导致初始化失败，请到“基础设置>税务组织管理>纳税主体信息”页面完善相关税务信息。", "AbstractPolicyPlugin_0", "taxc-tccit", new Object[0]));
                    // Pushes the notification to the parent page's client; without a parent view
                    // the return is silent apart from the log.
                    this.getView().sendFormAction(parentView);
                }
                LOGGER.info("[initCommonData] 组织信息为空，提前返回, 总耗时: {}ms", System.currentTimeMillis()-totalStart);
                return;
            }
            long step5Start = System.currentTimeMillis();
            initAptitude(entity, dTctb, startDate, endDate);
            LOGGER.info("[initCommonData] initAptitude 耗时: {}ms", System.currentTimeMillis()-step5Start);
            //子类实现特有的逻辑
            long step6Start = System.currentTimeMillis();
            initCustom(orgid, startDate, endDate, org);
            LOGGER.info("[initCommonData] initCustom 耗时: {}ms", System.currentTimeMillis()-step6Start);
        }
        LOGGER.info("[initCommonData] 执行完成, 总耗时: {}ms", System.currentTimeMillis()-totalStart);

    }

    /**
     * Walks the main entity's properties once. Listed header fields get the subject's value; a
     * basedata field gets the referenced object's id, and is left untouched when the value is not
     * a DynamicObject, such as null.
     */
    private void initAptitude(String entity, DynamicObject dTctb, String startDate, String endDate) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        EntityType entityType = (EntityType) mainEntityType.getAllEntities().get(ENTRY);
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            if (!ENTRY.equals(property.getName())) {
                if (Arrays.asList(TCTB_FIELDS).contains(property.getName())) {
                    Object object = dTctb.get(property.getName());
                    if (property instanceof BasedataProp) {
                        if (object instanceof DynamicObject) {
                            DynamicObject dyo = (DynamicObject) object;
                            getModel().setValue(property.getName(), dyo.get("id"));
                        }
                    } else {
                        getModel().setValue(property.getName(), object);
                    }
                }
            } else {
                // Existing rows are cleared first, so a recalc replaces rather than appends. A row
                // is skipped when it starts after endDate or ends before startDate; a null end
                // date counts as open-ended and keeps the row. The start date is read without a
                // null check, so every subject row needs one.
                DynamicObjectCollection entryRows = dTctb.getDynamicObjectCollection(ENTRY);
                getModel().deleteEntryData(ENTRY);
                for (DynamicObject d : entryRows) {
                    Date apitudestartdate = d.getDate("apitudestartdate");
                    Date apitudeenddate = d.getDate("apitudeenddate");
                    if (apitudestartdate.compareTo(DateUtils.stringToDate(endDate)) > 0 || (apitudeenddate != null && apitudeenddate.compareTo(DateUtils.stringToDate(startDate)) < 0)) {
                        continue;
                    }
                    // createNewEntryRow returns the new row's index, used below to fill that row.
                    int index = getModel().createNewEntryRow(ENTRY);
                    for (IDataEntityProperty entityProperty : propertyCollection) {
                        // id, exporttype and creditrating are never copied, and only properties
                        // present on both the form's entry and the subject's row type are set.
                        if (!entityProperty.getName().equals("id") && !entityProperty.getName().equals("exporttype") && !entityProperty.getName().equals("creditrating")) {
                            if (d.getDynamicObjectType().getProperties().containsKey(entityProperty.getName())) {
                                getModel().getEntryRowEntity(ENTRY, index).set(entityProperty.getName(), d.get(entityProperty.getName()));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows the prioritytion field on a card only when that row's yxsy flag is true; the card
     * index follows row order, as in afterBindData.
     */
    public void setChildVisible() {
        DynamicObjectCollection aptitudeCollection = getModel().getEntryEntity(ENTRY);
        int aptitudeIndex = 0;
        CardEntry aptitudeEntry = this.getControl(ENTRY);
        for (DynamicObject object : aptitudeCollection) {
            boolean yxsy = object.getBoolean("yxsy");
            aptitudeEntry.setChildVisible(yxsy, aptitudeIndex++, new String[]{"prioritytion"});
        }
    }

    /**
     * Uses the first group returned for "qysds" and "2" as of endDate; with none found the declare
     * type falls back to "100".
     */
    private void initDeclareCompanyType(String orgid, String endDate) {
        DynamicObjectCollection objects = OrgGroupService.getOrgGroup(orgid, endDate, "qysds", "2");
        if (CollectionUtils.isNotEmpty(objects)) {
            DynamicObject dynamicObject = objects.get(0);
            this.setDeclareTypeAndCache(dynamicObject.getString("kdqjyqylx"));
        } else {
            this.setDeclareTypeAndCache("100");
        }

    }

    /**
     * Mirrors the value into the parent page cache under "declaretype" so the parent can read it;
     * with no parent view only the model is set.
     */
    private void setDeclareTypeAndCache(String declaretype) {
        this.getModel().setValue("declaretype", declaretype);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put("declaretype", declaretype);
        }

    }
}
