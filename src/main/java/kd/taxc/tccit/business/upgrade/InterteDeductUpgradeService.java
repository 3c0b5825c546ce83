/*
 * Moves every row of tccit_interte_deduct into tccit_salary_intededuct bills and marks each source
 * row with migration "1". A nonzero provisionmoney becomes a "zmjt" bill with that amount. A
 * nonzero actualpay becomes an "sjzf" bill whose pretaxdeductdate is the first day of the
 * accountdate's year. update() reads unmarked rows in pages, ordered by id, inside one requiresNew
 * transaction, then fails if any unmarked row remains. beforeExecuteSqlWithResult always sets
 * success to true and logs whatever message update() returns, including exception text.
 */
package kd.taxc.tccit.business.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class InterteDeductUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    public DynamicObject[] getCollection(Long num) {
        // Keyset paging: up to 500 unmarked rows with id above num, in id order. For example, a
        // page ending at id 9000 leads to the next query using id > 9000.
        DynamicObject[] load = BusinessDataServiceHelper.load("tccit_interte_deduct", "id,org,projectname,contractno,costcenter,accountdate,docnumber,status,provisionmoney,actualpay,remarks,migration", new QFilter[]{new QFilter("migration","!=","1").and("id",">",num)},"id",0,500);
        return load;
    }

    public String getNumber(DynamicObject bill) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The number comes from the code rule of the target bill type, evaluated against the bill
        // passed in.
        return codeRuleService.getNumber("tccit_salary_intededuct", bill, null);
    }

    public String update() {
        String s;
        // The handle is opened once for the whole migration; commit is called after each saved
        // page, and markRollback is called on any exception.
        try(TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] load = getCollection(0L);

                while (load.length>0) {
                    List<DynamicObject> oldList = new ArrayList<>(1000);
                    List<DynamicObject> newList = new ArrayList<>(1000);
                    DynamicObject end = null;
                    for (DynamicObject dynamicObject : load) {
                        // A row with both amounts nonzero yields two new bills and appears twice
                        // in oldList.
                        if (dynamicObject.getBigDecimal("provisionmoney").compareTo(BigDecimal.ZERO)!=0){
                            DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
                            newDynamicObject.set("accounttype", "zmjt");
                            newDynamicObject.set("money", dynamicObject.getBigDecimal("provisionmoney"));
                            dynamicObject.set("migration", "1");
                            oldList.add(dynamicObject);
                            newList.add(newDynamicObject);
                        }
                        if (dynamicObject.getBigDecimal("actualpay").compareTo(BigDecimal.ZERO)!=0){
                            DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
                            newDynamicObject.set("accounttype", "sjzf");
                            newDynamicObject.set("money", dynamicObject.get("actualpay"));
                            // Only actual-pay bills get pretaxdeductdate; provision bills leave it
                            // unset.
                            newDynamicObject.set("pretaxdeductdate", DateUtils.getFirstDateOfYear(dynamicObject.getDate("accountdate")));
                            dynamicObject.set("migration", "1");
                            oldList.add(dynamicObject);
                            newList.add(newDynamicObject);
                        }
                        // A row with both amounts zero has nothing to move and is marked as well.
                        if (!oldList.contains(dynamicObject)) {
                            dynamicObject.set("migration", "1");
                            oldList.add(dynamicObject);
                        }
                        end = dynamicObject;
                    }
                    // Every row in the page is added to oldList, so for a non-empty page this
                    // check always passes and both lists are saved.
                    if (!oldList.isEmpty()){
                        SaveServiceHelper.save(oldList.toArray(new DynamicObject[0]));
                        SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
                        h.commit();
                    }
                    if (null==end) {
                        load = new DynamicObject[0];
                    }else {
                        // The last id of the page becomes the cursor; the loop ends when a page
                        // comes back empty.
                        load = getCollection(end.getLong("id"));
                    }
                }
                // Every row read was marked, so a row left unmarked means a page failed to save.
                DynamicObject result = QueryServiceHelper.queryOne("tccit_interte_deduct","id",new QFilter[]{new QFilter("migration","!=","1")});
                // The exception is caught just below, so the rollback path runs and its text
                // becomes the returned log.
                if (null!=result) {
                    throw new Exception(ResManager.loadKDString("跨期扣除项目台账部分数据迁移失败。","InterteDeductUpgradeService_1","taxc-tccit",new Object[0]));
                }
                s = ResManager.loadKDString("跨期扣除项目台账数据迁移成功。","InterteDeductUpgradeService_0","taxc-tccit",new Object[0]);
            } catch (Exception e) {
                h.markRollback();
                // The caller receives the exception's text as the log, while success stays true.
                return e.toString();
            }
        }
        return s;
    }

    /**
     * Builds an unsaved target bill: a new id from DBUtils.getLongId, a billno from getNumber
     * applied to a fresh empty bill of the same type, status "A", cost type "qtkqkcxm", and fields
     * copied from the source. The caller sets accounttype and money.
     */
    public DynamicObject createNewDynamicObject(DynamicObject dynamicObject) {
        // 新增单据
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_salary_intededuct");
        long id = DBUtils.getLongId("tccit_salary_intededuct");
        newDynamicObject.set("id", id);
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("tccit_salary_intededuct"));
        newDynamicObject.set("billno", getNumber(bill));
        newDynamicObject.set("billstatus","A");
        newDynamicObject.set("org", dynamicObject.getLong("org.id"));
        newDynamicObject.set("projectname", dynamicObject.get("projectname"));
        newDynamicObject.set("costtype", "qtkqkcxm");
        newDynamicObject.set("costcenter", dynamicObject.get("costcenter"));
        newDynamicObject.set("accountdate", dynamicObject.getDate("accountdate"));
        newDynamicObject.set("contractno", dynamicObject.get("contractno"));
        newDynamicObject.set("docnumber", dynamicObject.get("docnumber"));
        newDynamicObject.set("remarks", dynamicObject.get("remarks"));
        return newDynamicObject;
    }
}
