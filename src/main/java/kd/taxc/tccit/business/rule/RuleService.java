/*
 * Reads and saves tax rule records through the platform ORM. The lookup methods merge rules shared
 * to an org through share plans (tccit_sbx_shareplan) with the org's own "private" rules. They
 * then hand each RuleTypeEnum to queryRulesByType, which loads full objects and drops rules whose
 * org is not enabled and, unless asked otherwise, disabled rules. saveRule numbers a rule and
 * flattens year-rule sub-entries into one entry. It then saves the rule in its own transaction and
 * mirrors its header into tccit_all_rule_config under the same id. The class also builds the year
 * custom rule plugin proxy and checks whether an entity name is base data.
 */
package kd.taxc.tccit.business.rule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.taxc.tccit.extpoint.IYearCustomRuleExtService;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.common.utils.DynamicRuleTypeConstantUtils;
import kd.taxc.tccit.formplugin.year.rule.DefaultYearCustomRuleExtService;

import org.apache.commons.collections.CollectionUtils;

public class RuleService {
    /**
     * Entity holding one summary row per saved rule; saveRule writes it with the same id as the
     * rule it mirrors.
     */
    public final static String TCCIT_ALL_RULE_CONFIG = "tccit_all_rule_config";
    /**
     * Key of the entry that collectData fills; the per-type entries are this key plus a suffix
     * from DynamicYearRuleEnum.
     */
    private static final String ENTITY_KEY = "entryentity";
    /**
     * Value emptyStr returns in place of empty strings, so those fields are stored as a single
     * space.
     */
    public static final String SPACE_STRING = " ";
    public static final String RULE_TYPE = "type";

    /**
     * Queries tccit_year_rule rows for one org, type and rule type, sorted by id. A non-blank
     * keyword such as "tax" adds one condition: name like "%tax%" or item.name like "%tax%". A
     * blank keyword adds no name filter.
     */
    public static DynamicObjectCollection getYearRule(String keyword,Long orgId,String type,String ruleType){
        List<QFilter> filterList = new ArrayList<>();
        if (StringUtils.isNotBlank(keyword)){
            QFilter q1 = new QFilter("name","like",'%'+keyword+'%');
            QFilter q2 = new QFilter("item.name","like",'%'+keyword+'%');
            filterList.add(q1.or(q2));
        }
        filterList.add(new QFilter("org","=",orgId));
        filterList.add(new QFilter("type","=",type));
        filterList.add(new QFilter("ruletype","=",ruleType));

        DynamicObjectCollection rules = QueryServiceHelper.query(
                "tccit_year_rule",
                "id,type,ruletype,costtype,item,enable,name,modifytime",
                filterList.toArray(new QFilter[0]), "id");
        return rules;
    }

    /**
     * Multi-org lookup with no rule purpose or levy type checks; every share-plan rule id is kept
     * whatever its record holds. Passing FALSE makes queryRulesByType drop disabled rules after
     * loading. Only the list for the requested type is returned, and for ALL that is the combined
     * list.
     */
    public static List<DynamicObject> getSharingAndOrgRules(List<Long> orglist, RuleTypeEnum type) {
        List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.in, orglist));
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type", sbxPlanQfilters.toArray(new QFilter[]{}));
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            // Groups shared rule ids by the share-plan entry's type string; queryRulesByType looks
            // them up by enum name, then by enum value.
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<>());
            ids.add(sharingRule.getLong("ruleid"));
        }
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", QCP.in, orglist));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));

        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        // ALL expands to every concrete type except ALL and ALL_HJ_RULES, each queried in turn;
        // each call also appends to the ALL bucket, so result.get(ALL) ends up as their union.
        if (RuleTypeEnum.ALL == type) {
            Arrays.stream(RuleTypeEnum.values()).filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e).forEach(ruleTypeEnum -> {
                queryRulesByType(ruleTypeEnum, Boolean.FALSE, rulePublicIdMap, filterList, result);
            });
        } else {
            queryRulesByType(type, Boolean.FALSE, rulePublicIdMap, filterList, result);
        }
        return result.get(type);
    }

    /**
     * Shortcut with no excluded plan, disabled rules left out and the levy type fixed to "czzs".
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, RuleTypeEnum type,String rulepurpose) {
        return getSharingAndOrgRules(orgid, null, type, Boolean.FALSE,rulepurpose,"czzs");
    }

    /**
     * Same lookup as the map form, but returns only the list stored under the requested type.
     */
    public static List<DynamicObject> getSharingAndOrgRuleList(Long orgid, RuleTypeEnum type,String rulepurpose,String levytype) {
        return getSharingAndOrgRules(orgid,null,
                type,Boolean.FALSE,rulepurpose,levytype).get(type);
    }
    /**
     * The types queried depend on levy type: "czzs" gives INCOME, DEPRECIATE, PROFITS and
     * YJ_OTHER; any other value gives only INCOME and PROFITS. Each call returns a new map that
     * also carries an ALL key, and putAll replaces that key on every pass, so the returned ALL
     * entry holds only the last type's rules.
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getAllSharingAndOrgRuleList(Long orgid,String rulepurpose,String levytype) {
        List<RuleTypeEnum> ruleTypeEnums;
        if ("czzs".equals(levytype)){
            ruleTypeEnums =  Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.DEPRECIATE, RuleTypeEnum.PROFITS,RuleTypeEnum.YJ_OTHER);
        }else{
            ruleTypeEnums =  Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.PROFITS);
        }

        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>();
        for (RuleTypeEnum type : ruleTypeEnums) {
            ruleMap.putAll(getSharingAndOrgRules(orgid,null,
                    type,Boolean.FALSE,rulepurpose,levytype));
        }
        return ruleMap;
    }
    /**
     * Multi-org form of the method above; for "czzs" it also queries FBSX, five types in all.
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getAllSharingAndOrgRuleList(List<Long> orgids,String rulepurpose,String levytype) {
        List<RuleTypeEnum> ruleTypeEnums;
        if ("czzs".equals(levytype)){
            ruleTypeEnums =  Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.DEPRECIATE, RuleTypeEnum.PROFITS,RuleTypeEnum.YJ_OTHER,RuleTypeEnum.FBSX);
        }else{
            ruleTypeEnums =  Arrays.asList(RuleTypeEnum.INCOME, RuleTypeEnum.PROFITS);
        }

        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>();
        for (RuleTypeEnum type : ruleTypeEnums) {
            ruleMap.putAll(getSharingAndOrgRules(orgids,null,
                    type,Boolean.FALSE,rulepurpose,levytype));
        }
        return ruleMap;
    }

    /**
     * Main single-org lookup. A null or 0 excludingPlanId excludes no plan. Shared ids come from
     * the org's share plans and are vetted per type. Private rules must belong to the org with
     * ruletype "private". Both sets are then loaded per type by queryRulesByType into a map keyed
     * by type, which also holds an ALL entry.
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgid, Long excludingPlanId, RuleTypeEnum type, Boolean includingDisable,String rulepurpose,String levytype) {
        List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.equals, orgid));
        if (excludingPlanId != null && excludingPlanId != 0L) {
            sbxPlanQfilters.add(new QFilter("id", QCP.not_equals, excludingPlanId));
        }
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type", sbxPlanQfilters.toArray(new QFilter[]{}));
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>(16);
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            // computeIfAbsent runs before the checks below, so a type key exists in the map even
            // when every one of its shared ids is rejected.
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<>());
            // DEPRECIATE and YJ_OTHER keep a shared rule only if its record's rulepurpose contains
            // the given purpose. PROFITS and INCOME also need levytype to match exactly. Any other
            // type, including ALL, keeps every shared id. This costs one exists query per
            // share-plan row.
            if(type == RuleTypeEnum.DEPRECIATE || type == RuleTypeEnum.YJ_OTHER){
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")),
                        new QFilter("rulepurpose",QCP.like, "%"+rulepurpose+"%")});
                if(exists){
                    ids.add(sharingRule.getLong("ruleid"));
                }
            }else if(type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME){
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")),
                        new QFilter("rulepurpose",QCP.like, "%"+rulepurpose+"%"),
                        new QFilter("levytype",QCP.equals, levytype)});
                if(exists){
                    ids.add(sharingRule.getLong("ruleid"));
                }
            }else{
                ids.add(sharingRule.getLong("ruleid"));
            }

        }
        // Private rules are filtered by org and ruletype "private". The rule purpose filter
        // applies only to the four typed cases, and the levy type filter only to PROFITS and
        // INCOME. enable=true is added unless includingDisable is true.
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", QCP.equals, orgid));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));
        if(type == RuleTypeEnum.INCOME || type == RuleTypeEnum.DEPRECIATE || type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.YJ_OTHER){
            filterList.add(new QFilter("rulepurpose",QCP.like, "%"+rulepurpose+"%"));
        }
        if(type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME){
            filterList.add(new QFilter("levytype",QCP.equals, levytype));
        }

        if (!includingDisable) {
            filterList.add(new QFilter("enable", QCP.equals, true));
        }

        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        // filterList is shared by every per-type query in this loop; with ALL none of the purpose
        // or levy filters above were added.
        if (RuleTypeEnum.ALL == type) {
            Arrays.stream(RuleTypeEnum.values()).filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e).forEach(ruleTypeEnum -> {
                queryRulesByType(ruleTypeEnum, includingDisable, rulePublicIdMap, filterList, result);
            });
        } else {
            queryRulesByType(type, includingDisable, rulePublicIdMap, filterList, result);
        }
        return result;
    }

    /**
     * Same steps as the single-org method, except share plans and private rules match any org in
     * orgids through an in filter.
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgids, Long excludingPlanId, RuleTypeEnum type, Boolean includingDisable,String rulepurpose,String levytype) {
        List<QFilter> sbxPlanQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.in, orgids));
        if (excludingPlanId != null && excludingPlanId != 0L) {
            sbxPlanQfilters.add(new QFilter("id", QCP.not_equals, excludingPlanId));
        }
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type", sbxPlanQfilters.toArray(new QFilter[]{}));
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>(16);
        for (DynamicObject sharingRule : sharingRules) {
            String ruletype = sharingRule.getString("type");
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruletype, k -> new ArrayList<>());
            if(type == RuleTypeEnum.DEPRECIATE|| type == RuleTypeEnum.YJ_OTHER){
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")),
                        new QFilter("rulepurpose",QCP.like, "%"+rulepurpose+"%")});
                if(exists){
                    ids.add(sharingRule.getLong("ruleid"));
                }
            }else if(type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME){
                boolean exists = QueryServiceHelper.exists(type.getEntry(), new QFilter[]{new QFilter("id", QCP.equals, sharingRule.getLong("ruleid")),
                        new QFilter("rulepurpose",QCP.like, "%"+rulepurpose+"%"),
                        new QFilter("levytype",QCP.equals, levytype)});
                if(exists){
                    ids.add(sharingRule.getLong("ruleid"));
                }
            }else{
                ids.add(sharingRule.getLong("ruleid"));
            }

        }
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", QCP.in, orgids));
        filterList.add(new QFilter("ruletype", QCP.equals, "private"));
        if(type == RuleTypeEnum.INCOME || type == RuleTypeEnum.DEPRECIATE || type == RuleTypeEnum.PROFITS|| type == RuleTypeEnum.YJ_OTHER){
            filterList.add(new QFilter("rulepurpose",QCP.like, "%"+rulepurpose+"%"));
        }
        if(type == RuleTypeEnum.PROFITS || type == RuleTypeEnum.INCOME){
            filterList.add(new QFilter("levytype",QCP.equals, levytype));
        }
        if (!includingDisable) {
            filterList.add(new QFilter("enable", QCP.equals, true));
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        if (RuleTypeEnum.ALL == type) {
            Arrays.stream(RuleTypeEnum.values()).filter(e -> RuleTypeEnum.ALL != e && RuleTypeEnum.ALL_HJ_RULES != e).forEach(ruleTypeEnum -> {
                queryRulesByType(ruleTypeEnum, includingDisable, rulePublicIdMap, filterList, result);
            });
        } else {
            queryRulesByType(type, includingDisable, rulePublicIdMap, filterList, result);
        }
        return result;
    }

    /**
     * Collects shared ids for one type. ALL_HJ_RULES takes the ids of every type; any other type
     * looks them up by enum name, then by enum value, else uses an empty list. It then adds the
     * type's private ids, loads everything and filters it. Results go in under the type and are
     * also appended to the ALL bucket.
     */
    private static void queryRulesByType(RuleTypeEnum ruleTypeEnum, Boolean includingDisable, Map<String, List<Long>> rulePublicIdMap, List<QFilter> filterList, Map<RuleTypeEnum, List<DynamicObject>> result) {
        List<Long> ids = new ArrayList<>();
        if (ruleTypeEnum == RuleTypeEnum.ALL_HJ_RULES) {
            for (Map.Entry<String, List<Long>> entry : rulePublicIdMap.entrySet()) {
                ids.addAll(entry.getValue());
            }
        } else {
            // getOrDefault returns the list stored in rulePublicIdMap itself, so the private ids
            // added below are appended to that map's list as well.
            ids = rulePublicIdMap.getOrDefault(ruleTypeEnum.getName(), rulePublicIdMap.getOrDefault(ruleTypeEnum.getVal(), new ArrayList<>()));
        }

        // The type filter is added for this query only and removed right after, because the caller
        // reuses filterList across types. The removal takes the last element, which relies on this
        // filter being the one just appended.
        if (null != ruleTypeEnum.getVal()) {
            filterList.add(new QFilter("type", QCP.equals, ruleTypeEnum.getVal()));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ruleTypeEnum.getEntry(), "id", filterList.toArray(new QFilter[]{}));
        if (null != ruleTypeEnum.getVal()) {
            filterList.remove(filterList.size() - 1);
        }
        List<Long> privateids = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        ids.addAll(privateids);
        List<DynamicObject> rules = new ArrayList<>();
        // Loads shared and private ids together as full objects using the type entity's metadata.
        DynamicObject[] rulearray = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(ruleTypeEnum.getEntry()));
        CollectionUtils.addAll(rules, rulearray);
        // Keeps only rules whose org has enable equal to "1"; this applies to shared rules as
        // well, which the query never filtered by org state.
        rules.removeIf(rule -> !"1".equals(rule.getDynamicObject("org").getString("enable")));
        // Shared rules were never checked for enable in any query, so disabled ones are removed
        // here after loading.
        if (!includingDisable) {
            rules.removeIf(rule -> !rule.getBoolean("enable"));
        }
        result.put(ruleTypeEnum, new ArrayList<>(rules));

        // This is how ALL accumulates: each per-type call appends its rules to one shared list.
        List<DynamicObject> objects = result.computeIfAbsent(RuleTypeEnum.ALL, r -> new ArrayList<>());
        objects.addAll(new ArrayList(rules));
    }

    /**
     * Assigns a number from the code rule service using the form id and org id before saving. A
     * year rule also gets its per-type entries merged into entryentity. Inside a new transaction
     * it saves the rule, copies the saved header into a fresh config object, then inserts it or
     * updates it depending on whether a config row with the rule's id exists.
     */
    public static DynamicObject saveRule(DynamicObject ruleObject,String issystem) {
        String formId = ruleObject.getDataEntityType().getName();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_ALL_RULE_CONFIG);

        // 设置编号
        String number = CodeRuleServiceHelper.getNumber(formId, ruleObject, ruleObject.getString("org.id"));
        ruleObject.set("number", number);
        if ("tccit_year_rule".equals(formId)) {
            setYearRule(ruleObject);
        }
        // requiresNew runs these saves in their own transaction, separate from any caller
        // transaction. Any failure marks it for rollback and is rethrown as KDBizException
        // carrying only the message.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // copy 属性 进入到所有规则实体
                DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{ruleObject});
                if (objs != null && objs.length > 0) {
                    DynamicObject obj = objs[0];
                    copyAndSetObject(obj,dynamicObject, formId,issystem);
                    Long id = obj.getLong("id");
                    // The existence check uses the rule's id, because copyAndSetObject carries
                    // that id onto the config object.
                    if (!QueryServiceHelper.exists(TCCIT_ALL_RULE_CONFIG, id)) {
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    } else {
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }

                    // Returns the object that was passed in, not the array element returned by
                    // save.
                    return ruleObject;
                }
            } catch (Throwable t) {
                h.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }
        return ruleObject;

    }

    /**
     * 处理各类型年度规则数据
     */
    private static void setYearRule(DynamicObject obj) {
        Object item = obj.get("item");
        // A missing item gives ""; otherwise the item's number goes through String.valueOf, so a
        // null number becomes "null".
        String itemName = String.valueOf(item == null ? "" : ((DynamicObject) item).get("number"));
        collectData(itemName, obj);

    }

    /**
     * 收集不同类型规则的收集配置，并汇总到一个收集页内
     */
    private static void collectData(String item, DynamicObject obj) {
        // The list of per-type sub-entries comes from the rule's type and the item number; when it
        // is empty, entryentity is left unchanged.
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(obj.getString("type"),item);
        DynamicObjectCollection firstCollection = obj.getDynamicObjectCollection(ENTITY_KEY);
        if (CollectionUtils.isEmpty(ruleTypes)){
            return;
        }
        for (DynamicYearRuleEnum ruleEnum: ruleTypes) {
            String suffix = ruleEnum.getMetadatasuffix();
            // A blank suffix would make the key equal ENTITY_KEY, the target collection itself, so
            // such entries are skipped.
            if (StringUtil.isBlank(suffix)){
                continue;
            }
            DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection(ENTITY_KEY+suffix);
            if (entryEntity.size() == 0){
                continue;
            }
            String projectType = ruleEnum.getProjecttype();
            // Each row of a suffixed entry becomes a new row appended to entryentity, keeping the
            // source row id. Fields are read as name plus suffix, and projecttype comes from the
            // enum. Existing rows in entryentity are not cleared first.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject pageEntityObject = entryEntity.get(i);
                DynamicObject ruleObject = firstCollection.addNew();
                ruleObject.set("id",pageEntityObject.get("id"));
                ruleObject.set("bizname",pageEntityObject.get("bizname"+suffix));
                ruleObject.set("projecttype",projectType);
                ruleObject.set("table",pageEntityObject.get("table"+suffix));
                ruleObject.set("amountfield",pageEntityObject.get("amountfield"+suffix));
                ruleObject.set("absolute",pageEntityObject.get("absolute"+suffix));
                ruleObject.set("datatype",pageEntityObject.get("datatype"+suffix));
                ruleObject.set("datadirection",pageEntityObject.get("datadirection"+suffix));
                // String fields pass through emptyStr, so empty source values are stored as a
                // single space.
                ruleObject.set("filtercondition",emptyStr(pageEntityObject.getString("filtercondition"+suffix)));
                ruleObject.set("conditionjson",emptyStr(pageEntityObject.getString("conditionjson"+suffix)));
                ruleObject.set("advancedconf",emptyStr(pageEntityObject.getString("advancedconf"+suffix)));
                ruleObject.set("advancedconfjson",emptyStr(pageEntityObject.getString("advancedconfjson"+suffix)));
                ruleObject.set("vatrate",emptyStr(pageEntityObject.getString("vatrate"+suffix)));
                ruleObject.set("exratejson",emptyStr(pageEntityObject.getString("exratejson"+suffix)));
            }
        }
    }

    /**
     * 参数非空判断，转化为对应参数的值
     */
    private static Object emptyStr(String cs){
        // Empty as judged by StringUtil.isEmpty becomes SPACE_STRING; any other text is returned
        // unchanged.
        if (StringUtil.isEmpty(cs)){
            return SPACE_STRING;
        }
        return cs;
    }
    /**
     * Copies the source's non-entry fields onto the config object, then sets item and itemtype
     * according to the rule's form. Profit, FBSX, depreciation and YJ other forms use
     * tpo_yearitems_tree; preferential uses tpo_discount_tree; standing book uses
     * tpo_standingbook_tree. Finally it sets the group and the issystem flag.
     */
    private static void copyAndSetObject(DynamicObject source, DynamicObject target, String formId,String issystem) {
        // copy 属性
        BeanCopyUtils.copyDynamicObjectWithoutEntity(source, target);
        // 设置项目类型
        if (Arrays.asList(new String[]{RuleTypeNodeEnum.PROFITS.getFormId(),RuleTypeNodeEnum.FBSX.getFormId()}).contains(formId)) {
            target.set("itemtype", "tpo_yearitems_tree");
        }
        // 设置项目值
        if (RuleTypeNodeEnum.PREFERENTIAL.getFormId().equals(formId)) {
            // For the preferential form, item is the id of the chosen itemchoicename object; the
            // depreciation and standing book branches below do the same with depreciatetype and
            // standingbooks.
            target.set("item", source.getDynamicObject("itemchoicename").getLong("id"));
            target.set("itemtype", "tpo_discount_tree");
        }
        if (RuleTypeNodeEnum.DEPRECIATION.getFormId().equals(formId)){
            target.set("item",source.getDynamicObject("depreciatetype").getLong("id"));
            target.set("itemtype","tpo_yearitems_tree");
        }
        if(RuleTypeNodeEnum.YJOTHER.getFormId().equals(formId)){
            target.set("itemtype","tpo_yearitems_tree");
        }

        if (RuleTypeNodeEnum.STANDINGBOOK.getFormId().equals(formId)) {
            target.set("item", source.getDynamicObject("standingbooks").getLong("id"));
            target.set("itemtype", "tpo_standingbook_tree");
        }

        // 设置分组
        Long groupId = "tccit_year_rule".equals(formId) ? RuleTypeNodeEnum.getGroupId(formId, source.getString("type")) : RuleTypeNodeEnum.getGroupId(formId);
        target.set("group", groupId);
        // 设置是否是系统内
        target.set("issystem", issystem);
    }
    /**
     * Creates a new proxy on each call for extension point "TCCIT_YEAR_CUSTOM_RULE", with
     * DefaultYearCustomRuleExtService as the default implementation.
     */
    public static PluginProxy<IYearCustomRuleExtService> getYearCoustomRuleExtServices(){
        PluginProxy<IYearCustomRuleExtService> pluginProxy = PluginProxy.create(new DefaultYearCustomRuleExtService(), IYearCustomRuleExtService.class, "TCCIT_YEAR_CUSTOM_RULE");
        return pluginProxy;
    }

    /**
     * 判断是否为F7类型
     */
    public static boolean isF7(String itemType) {
        // The result is true only when creating an object of itemType succeeds and its entity type
        // is a BasedataEntityType.
        boolean isF7 = false;
        // This branch does not return, so a null itemType still reaches newDynamicObject below.
        if(itemType==null){
            isF7=false;
        }
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(itemType);
            IDataEntityType type = dynamicObject.getDataEntityType();
            isF7 = type instanceof BasedataEntityType;
        } catch (Exception e) {
            isF7 = false;
        }
        return isF7;
    }
}
