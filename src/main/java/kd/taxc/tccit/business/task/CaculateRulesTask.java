/*
 * Counts, for each project entry, how many of an organization's rules sit on that entry's child
 * items, and stores the count as a string in the entry's "rulesnum" field. getValue splits the
 * input into batches of 40 for the task framework, and executor handles one batch at a time. For a
 * batch, executor loads the rules once through getrules and loads the child rows of every entry in
 * one query through getChildList. It then asks getNumStr for each entry's count. With a null org,
 * getrules returns an empty collection, so every count comes out "0".
 */
package kd.taxc.tccit.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class CaculateRulesTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(CaculateRulesTask.class);

    private DynamicObjectCollection list;
    private DynamicObject org;
    private boolean showdisable;

    public CaculateRulesTask(DynamicObjectCollection list,DynamicObject org,boolean showdisable) {
        this.list = list;
        this.org = org;
        this.showdisable = showdisable;
    }

    /**
     * Guava's partition gives consecutive sublists of at most 40 entries each. For example, 95
     * entries become batches of 40, 40 and 15.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(this.list, 40);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> ex) {
        List<DynamicObject> list = new ArrayList<>(ex.size());
        // Passing null for the item list turns qFilter5 into "1=1", so no item restriction
        // applies. The rule query runs once per batch, not once per entry.
        DynamicObjectCollection getAllRules = getrules(null, org ,showdisable);
        // One query covers every id in the batch. Entries with no child rows are simply absent
        // from the returned map.
        Map<Long, List<DynamicObject>> idMaps = getChildList(ex.stream().map(s -> s.getLong("id")).collect(Collectors.toList()));
        for (DynamicObject entry : ex) {
            Long Id = entry.getLong("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");
            entry.set("id",Id);
            entry.set("projname",name);
            entry.set("parentid",parentid);
            // The count is stored as a String, not a number, so readers of "rulesnum" must parse
            // it.
            entry.set("rulesnum",getNumStr(getAllRules,idMaps,Id));
            list.add(entry);
        }
        return list;
    }

    /**
     * Returns "0" when the entry has no child rows. Otherwise it counts the rules whose "item" is
     * one of the entry's child ids. For example, children 11 and 12 with rules on items 11, 11 and
     * 13 give "2".
     */
    private String getNumStr(DynamicObjectCollection getAllRules, Map<Long, List<DynamicObject>> idMaps, Long Id) {
        String num ="0";
        List<DynamicObject> dynamicObjects = idMaps.get(Id);
        if(dynamicObjects!=null){
            List<Long> childList = dynamicObjects.stream().map(s -> s.getLong("childid")).collect(Collectors.toList());

            // Each rule row is counted at most once, because contains only tests membership.
            // Repeated child ids therefore do not inflate the count. The cost grows with the
            // number of rules times the number of children.
            long currentunm = getAllRules.stream().filter(s -> childList.contains(s.getLong("item"))).count();
            num = String.valueOf(currentunm);
        }
        return num;
    }



    /**
     * Groups tccit_rule_nbchild rows by "entryid" so getNumStr can look up the child rows of an
     * entry by its id.
     */
    private  Map<Long, List<DynamicObject>> getChildList(List<Long> ids){
        QFilter qFilter = new QFilter("entryid", "in", ids);
        DynamicObjectCollection dyos = QueryServiceHelper.query("tccit_rule_nbchild","entryid,childid",new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> entryid = dyos.stream().collect(Collectors.groupingBy(s -> s.getLong("entryid")));
        return entryid;
    }

    /**
     * 获取所有规则
     * @param number
     * @return
     */
    private static DynamicObjectCollection getrules(List<Long> number,DynamicObject org,boolean showdisable){
        // Starts empty and stays empty when org is null. In that case no queries run and callers
        // see zero rules.
        DynamicObjectCollection rules = new DynamicObjectCollection();
        if (null != org){
            // Only share-plan rule entries whose type is in this list contribute shared rule ids.
            ArrayList<String> yearlist = Lists.newArrayList("income", "period", "ajust", "srajust", "zcajust", "dsale",
                    "other","ssyh","tssx");
            ArrayList<Long> ruleids = new ArrayList<>();
            List<QFilter> sbxPlanQfilters = Lists.newArrayList(
                    new QFilter("orgentity.org", "=", org.get("id")).and(new QFilter("ruleentity.type", "in", yearlist)));

            // Collects the ids of rules shared to the organization through share plans. These ids
            // feed qFilter7, which matches rules the organization does not own privately.
            DynamicObjectCollection sharingRules = QueryServiceHelper.query("tccit_sbx_shareplan",
                    "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type",
                    sbxPlanQfilters.toArray(new QFilter[0]));
            for (DynamicObject sharingRule : sharingRules) {
                Long ruleid = sharingRule.getLong("ruleid");
                ruleids.add(ruleid);
            }
            QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
            QFilter qFilter4 = new QFilter("ruletype", "=", "private");
            // A null item list yields the always-true "1=1" filter. Otherwise rules are limited to
            // the given items.
            QFilter qFilter5 = number == null ? QFilter.of("1=1") : new QFilter("item", "in", number);
            QFilter qFilter6 = new QFilter("enable", "in", "1");
            QFilter qFilter7 = new QFilter("id", "in", ruleids);

            DynamicObjectCollection rule;
            // When showdisable is true, rules are returned whatever their enable state. When it is
            // false, the else branch adds qFilter6 to both the private-rule side and the
            // shared-rule side of the condition.
            if(showdisable){
                QFilter[] allfilter = {qFilter3.and(qFilter4).and(qFilter5).or(qFilter7).and(qFilter5)};
                rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", allfilter);
                rules.addAll(rule);
            }else {
                QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                rule = QueryServiceHelper.query("tccit_year_rule", "id,enable,ruletype,name,modifytime,item", enalbefilter);
                rules.addAll(rule);
            }
        }
        return  rules;
    }

}
