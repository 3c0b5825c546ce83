/*
 * Rewrites the saved filter conditions of year report rules as part of a platform upgrade. getRule
 * finds the rules attached to the child tree items of a fixed list of item numbers. upData walks
 * each rule's entries and hands every non-blank condition JSON to changedFilter, which drops or
 * renames filter fields. buildFilterCondition then compiles the remaining rows back into filter
 * text, and only rules with at least one rewritten entry are saved. Any failure becomes an
 * IllegalStateException, which beforeExecuteSqlWithResult reports as an unsuccessful upgrade.
 */
package kd.taxc.tccit.business.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description
 * 1.将汇缴折旧摊销规则中的筛选条件字段变更为新的字段，并移除不再使用的字段
 */
public class YearReportRuleUpgradeService implements IUpgradeService {

    /**
     * Rule entity that is read and saved; each rule carries an entryentity collection whose rows
     * hold conditionjson and filtercondition.
     */
    private static final String YEAR_RULE = "tccit_year_rule";

    /**
     * Entity whose metadata the rebuilt filter rows are compiled against, so renamed field names
     * must resolve on this entity rather than on the rule entity.
     */
    private static final String ZJTX_RULE = "tccit_tax_acce_diff";

    /**
     * Item tree entity; getRule matches on its number and parent fields.
     */
    private static final String TREEENTITY = "tpo_yearitems_tree";

    /**
     * Numbers of the tree items whose direct children select the rules to upgrade; rules pointing
     * at these items themselves are not matched.
     */
    private static String [] ZCZJTYPE = new String[]{"7010201","7010202","7010203","7010204","7010205","7010206"};


    private Log log = LogFactory.getLog(YearReportRuleUpgradeService.class);

    /**
     * Success is reported as FALSE when upData() fails; its exception message then becomes the log
     * text instead of the success message.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(Boolean.TRUE);
        try {
            // The message returned by upData is passed as the fallback text of the resource
            // lookup.
            result.setLog(ResManager.loadKDString(upData(),
                    "YearReportRuleUpgradeService_15", "YearReportRuleUpgradeService_0", new Object[0]));
        } catch (IllegalStateException e) {
            result.setSuccess(Boolean.FALSE);
            result.setLog(e.getMessage());
        }

        return result;
    }

    /**
     * Rewrites the filter rows of every rule entry and saves only the rules that changed. An
     * exception thrown before the update leaves every rule unsaved and is passed on to the caller.
     */
    public String upData()  {
        try {
            List<DynamicObject> rules = getRule();
            log.info("全部规则数量：{}", rules.size());
            List<DynamicObject> newList = new ArrayList<>();
            // 从类型开始查的，有数据直接使用，不去重
            for (DynamicObject rule : rules) {
                DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                // Entries with a blank conditionjson have no filter to rewrite, so they are
                // skipped and left as they are.
                List<DynamicObject> collect = entryentity.stream().filter(entiry -> StringUtil.isNotBlank(entiry.getString("conditionjson"))).collect(Collectors.toList());
                boolean change = false;
                for (DynamicObject dynamicObject : collect) {
                    String conditionJson = dynamicObject.getString("conditionjson");
                    // A null map means the condition needs no rewrite; otherwise the JSON and its
                    // compiled filter text are replaced together so the two stay consistent.
                    Map<String, String> resultMap = changedFilter(conditionJson);
                    if (resultMap != null) {
                        dynamicObject.set("conditionjson", resultMap.get("json"));
                        dynamicObject.set("filtercondition", resultMap.get("name"));
                        change = true;
                    }
                }
                rule.set("entryentity",entryentity);
                // A rule goes into the update only when at least one of its entries changed.
                if (change)
                    newList.add(rule);
            }

            // Single batch update for all changed rules; an empty array is passed when none
            // changed.
            SaveServiceHelper.update(newList.toArray(new DynamicObject[0]));
            return ResManager.loadKDString("汇缴折旧摊销数据升级成功。", "YearReportRuleUpgradeService_1",
                    "taxc-tccit", new Object[0]);
        } catch (Exception e) {
            // Any failure, wherever it arises in loading, rewriting or saving, is rethrown as
            // IllegalStateException, the one type beforeExecuteSqlWithResult catches.
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        }
    }

    private List<DynamicObject> getRule() {
        // First step: ids of the tree items whose number is in ZCZJTYPE.
        List<DynamicObject> typeList = QueryServiceHelper.query(TREEENTITY, "id", new QFilter[]{new QFilter("number","in",ZCZJTYPE)});
        List<Long> typeId = typeList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // Second step: their direct children only, so deeper descendants are never reached.
        List<DynamicObject> typeList1 = QueryServiceHelper.query(TREEENTITY, "id", new QFilter[]{new QFilter("parent","in",typeId)});
        List<Long> typeId1 = typeList1.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // Third step: ids of rules whose item is one of those children, then the full rule objects
        // with their entries, loaded so they can be edited and saved.
        List<DynamicObject> allLRuleList = QueryServiceHelper.query(YEAR_RULE, "id", new QFilter[]{new QFilter("item","in",typeId1)});
        DynamicObject[] load = BusinessDataServiceHelper.load(allLRuleList.stream().map(r -> r.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(YEAR_RULE));
        List<DynamicObject> rules = new ArrayList<>();
        CollectionUtils.addAll(rules, load);
        return rules;
    }

    /**
     * Returns null when every row is kept and none is renamed. Otherwise it returns a map with
     * json (the rewritten condition, or an empty string when no rows remain) and name (the filter
     * text of the remaining rows). Row order is preserved, and each row object is renamed in
     * place.
     */
    private Map<String,String> changedFilter(String conditionjson) {
        Map<String,String> result = new HashMap<>();
        JSONObject conditionjJson = JSONObject.parseObject(conditionjson);
        JSONArray newArr = new JSONArray();
        JSONArray filterRowArr = conditionjJson.getJSONArray("FilterRow");
        boolean changed = false;
        int arrSize = filterRowArr.size();
        for (int i = 0; i < arrSize; i++) {
            JSONObject jsonObject = filterRowArr.getJSONObject(i);
            String fieldName = jsonObject.getString("FieldName");
            // Switching on a null FieldName throws NullPointerException, which upData turns into a
            // failed upgrade.
            switch (fieldName) {
                // 这些字段不再使用，直接从筛选条件中移除
                case "cleandate":
                case "taxassetstype.number":
                case "enable":
                    // continue skips the add below, which is how these rows are dropped from the
                    // condition.
                    continue;
                case "taxassetstype.name":
                    jsonObject.put("FieldName", "swzclb");
                    changed = true;
                    break;
                case "remarks":
                case "jszjqc":
                    jsonObject.put("FieldName", "acceleratedepretype");
                    changed = true;
                    break;
                case "yfxcdwxzc":
                    jsonObject.put("FieldName", "assetdata.rdaddition");
                    changed = true;
                    break;
                case "zcstatus":
                    jsonObject.put("FieldName", "assetdata.assetstatus");
                    changed = true;
                    break;
                case "glqtnstzsx":
                    jsonObject.put("FieldName", "assetdata.nodepreciation");
                    changed = true;
                    break;
                default:
                    break;
            }
            newArr.add(jsonObject);
        }

        String filtercondition = buildFilterCondition(newArr);
        // Reached whenever no rows survive, because buildFilterCondition returns an empty string
        // for an empty array. This also covers a FilterRow that was already empty, which is then
        // still reported as changed.
        if (newArr.size() == 0 && StringUtil.isBlank(filtercondition)) {
            result.put("json","");
            result.put("name",filtercondition);
            return result;
        }

        // Example: rows [cleandate, zcstatus] leave one renamed row and give a new map. Rows
        // [cleandate, other] leave one row with changed false, but the size drop from 2 to 1 still
        // forces a rewrite. A single row [other] returns null.
        if (newArr.size() == arrSize && !changed)
            return null;

        // Other keys of the condition JSON are kept; only FilterRow is replaced.
        conditionjJson.put("FilterRow",newArr);
        result.put("json",conditionjJson.toJSONString());
        result.put("name",filtercondition);

        return result;
    }

    /**
     * Compiles the rows into the filter string stored as filtercondition; an empty array returns
     * an empty string without loading any metadata.
     */
    private String buildFilterCondition(JSONArray filterRowArr) {
        int size = filterRowArr.size();
        if (size == 0)
            return  "";
        List<SimpleFilterRow> filterRow = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = filterRowArr.getJSONObject(i);
            String fieldName = jsonObject.getString("FieldName");
            String logicCode = jsonObject.getString("Logic");
            String rightBracket = jsonObject.getString("RightBracket");
            String leftBracket = jsonObject.getString("LeftBracket");
            String compareType = jsonObject.getString("CompareType");
            JSONArray value = jsonObject.getJSONArray("Value");

            List<FilterValue> filterList = new ArrayList<>();
            // Each Value element must be a JSON object carrying Id and Value, or the cast below
            // fails.
            for (Object val : value) {
                FilterValue filterValue = new FilterValue();
                filterValue.setId(((JSONObject) val).getString("Id"));
                filterValue.setValue(((JSONObject) val).getString("Value"));
                filterList.add(filterValue);
            }
            SimpleFilterRow row = new SimpleFilterRow(leftBracket,compareType,fieldName,rightBracket,logicCode,filterList);

            filterRow.add(row);
        }
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setFilterRow(filterRow); //组装过滤条件
        filterCondition.createMetaData();       //创建元数据
        MainEntityType type = EntityMetadataCache.getDataEntityType(ZJTX_RULE);

        FilterBuilder  filterBuilder = new FilterBuilder(type,filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(Boolean.FALSE);

        return filterBuilder.getFilterObject().getFilter();
    }
}
