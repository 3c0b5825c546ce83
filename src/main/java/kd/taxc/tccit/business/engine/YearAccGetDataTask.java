/*
 * Splits a list of account rules into batches of two and turns each batch into accounting-caliber
 * detail data. getValue returns the batches, and executor handles one batch. For each rule with an
 * item, executor resolves a target entity through YearAccEngine and runs AccountingCaliberService.
 * The results go into the shared saveDetails list rather than into the return value.
 */
package kd.taxc.tccit.business.engine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.AccountingCaliberService;

/**
 * 按科目规则分批获取会计口径明细数据
 */
public class YearAccGetDataTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(YearAccGetDataTask.class);
    private List<DynamicObject> ruleList;
    /**
     * Results from every executor call collect here. The copy-on-write list lets several batches
     * call add at the same time.
     */
    private CopyOnWriteArrayList<List<DynamicObject>> saveDetails;
    private EngineModel model;
    private Long taxOrgid;
    private YearAccEngine yearAccEngine;
    /**
     * Example: five rules are split into batches of sizes 2, 2 and 1.
     */
    private static final int SQL_SIZE = 2; // 每批处理的规则数量

    public YearAccGetDataTask(List<DynamicObject> ruleList, CopyOnWriteArrayList<List<DynamicObject>> saveDetails,
                              EngineModel model, Long taxOrgid, YearAccEngine yearAccEngine) {
        this.ruleList = ruleList;
        this.saveDetails = saveDetails;
        this.model = model;
        this.taxOrgid = taxOrgid;
        this.yearAccEngine = yearAccEngine;
    }

    public List<List<DynamicObject>> getValue() {
        // Lists.partition keeps rule order in consecutive sublists, and only the last one can be
        // shorter than SQL_SIZE.
        return Lists.partition(ruleList, SQL_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> list) {
        AccountingCaliberService accountingCaliber = new AccountingCaliberService();
        for (DynamicObject rule : list) {
            // A fresh serial number is drawn for every rule, including rules that are skipped
            // later.
            String serialno = UUID.randomUUID().toString();
            String type = rule.getString("type");
            DynamicObject item = rule.getDynamicObject("item");
            // A rule without an item is skipped, because the item number is needed to resolve the
            // entity name.
            if (item == null) {
                continue;
            }
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            String entityname = yearAccEngine.getEntityName(rule.getDynamicObject("item").getString("number"), type);
            logger.info("YearAccGetDataTask saveDetails entityname=" + entityname);
            // A blank entity name means the rule adds nothing to saveDetails.
            if (StringUtil.isNotBlank(entityname)) {
                saveDetails.add(accountingCaliber.execute(model, taxOrgid, entryentity, serialno, entityname));
            }
        }
        // Always returns an empty list, so callers must read saveDetails instead.
        return new ArrayList<>(0);
    }
}
