/*
 * Migrates salary ledger records from tccit_salary_account into tccit_salary_intededuct deduction
 * records during an upgrade. update loads unmigrated records in id order, 300 at a time, and turns
 * each into one to four new records through createNewDynamicObject. It marks each old record
 * migrated and saves both sets inside one transaction handle. After the loop it queries for any
 * record still unmigrated and treats one as failure, rolling back and returning the exception text
 * as the upgrade log.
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
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class SalaryAccountUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String versionNumber, String sectionName, String schemeFileName,
                                                    String type) {
        // The upgrade always reports success; whether the migration worked shows only in the
        // returned log text.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(update());
        return result;
    }

    /**
     * 获取一批数据
     *
     * @param num id
     * @return 数据
     */
    public DynamicObject[] getCollection(Long num) {
        // Sorted by id, starting at offset 0 and capped at 300 rows. The >= bound restarts at the
        // last id of the previous batch, and the migration filter drops that row because it has
        // already been saved as migrated.
        DynamicObject[] load = BusinessDataServiceHelper.load("tccit_salary_account",
                "id,org,projectorpart,accountyear,actualpay,lastyearpay,givemoney,actualpaynotax,remarks,migration",
                new QFilter[]{new QFilter("migration", "!=", "1").and("id", ">=", num)}, "id", 0, 300);
        return load;
    }

    public String getNumber(DynamicObject bill) {
        // Asks the code rule service for the next bill number of the deduction entity, with the
        // passed object as the rule's input.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber("tccit_salary_intededuct", bill, null);
    }

    /**
     * 更新数据
     */
    public String update() {

        /* 旧数据1条 => 新数据1-4条 表【tccit_salary_account】=>【tccit_salary_intededuct】。
           实际支付总是生成一条；以下金额为0时不生成:
                2.以前年度汇算清缴应支付部分
                3.为职工计提的年终奖金
                不征税的实际支付合计项 => 不征税收入列支*/

        try (TXHandle h = TX.requiresNew()) {
            try {
                // 每300条提交一次数据
                DynamicObject[] load = getCollection(0L);
                // Runs until a batch comes back empty. Each pass saves and commits, and saved rows
                // no longer match the migration filter, so every pass moves forward.
                while (load.length > 0) {
                    List<DynamicObject> oldList = new ArrayList<>(300);
                    List<DynamicObject> newList = new ArrayList<>(300 * 4);
                    DynamicObject end = null;

                    for (DynamicObject dynamicObject : load) {

                        // The actual-payment record is created for every old record even when
                        // actualpay is zero, with salary pay type "1" and the ledger year as
                        // pre-tax deduction date.
                        DynamicObject newDynamicObject0 = createNewDynamicObject(dynamicObject);
                        newDynamicObject0.set("money", dynamicObject.get("actualpay"));
                        newDynamicObject0.set("accounttype", "sjzf");
                        newDynamicObject0.set("salarypaytype", "1");
                        newDynamicObject0.set("pretaxdeductdate", dynamicObject.getDate("accountyear"));

                        // 旧数据更新
                        dynamicObject.set("migration", "1");
                        oldList.add(dynamicObject);
                        newList.add(newDynamicObject0);

                        // 以前年度汇算清缴应支付部分 ⇒ 赋值“预缴以前年度汇算已支付“
                        if (dynamicObject.getBigDecimal("lastyearpay").compareTo(BigDecimal.ZERO) != 0) {
                            // Zero amounts are skipped through compareTo. For example, actualpay
                            // 5000, lastyearpay 0, givemoney 1200 and actualpaynotax 0 give two
                            // new records: type "1" with 5000 and type "3" with 1200.
                            DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
                            newDynamicObject.set("money", dynamicObject.get("lastyearpay"));
                            newDynamicObject.set("accounttype", "sjzf");
                            newDynamicObject.set("salarypaytype", "2");
                            newDynamicObject.set("pretaxdeductdate", dynamicObject.getDate("accountyear"));
                            newList.add(newDynamicObject);
                        }

                        // 为职工计提的年终奖金 ⇒ 请补充预缴年度实际支付的职工计提年终奖金
                        if (dynamicObject.getBigDecimal("givemoney").compareTo(BigDecimal.ZERO) != 0) {
                            DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
                            newDynamicObject.set("money", dynamicObject.get("givemoney"));
                            newDynamicObject.set("accounttype", "sjzf");
                            newDynamicObject.set("salarypaytype", "3");
                            newDynamicObject.set("pretaxdeductdate", dynamicObject.getDate("accountyear"));
                            newList.add(newDynamicObject);
                        }

                        // 不征税的实际支付合计项 ⇒ 请补充实际支付合计项
                        if (dynamicObject.getBigDecimal("actualpaynotax").compareTo(BigDecimal.ZERO) != 0) {
                            // The non-taxable amount becomes a separate record of account type
                            // "bksqkc", with no salary pay type or deduction date set.
                            DynamicObject newDynamicObject = createNewDynamicObject(dynamicObject);
                            newDynamicObject.set("money", dynamicObject.get("actualpaynotax"));
                            newDynamicObject.set("accounttype", "bksqkc");
                            newList.add(newDynamicObject);
                        }

                        // After the loop this holds the batch's last, highest-id record, which
                        // seeds the next getCollection call.
                        end = dynamicObject;
                    }

                    // 有数据时进行保存并提交事务
                    if (!oldList.isEmpty()) {
                        // Old records marked "1" are saved before the new records, and the commit
                        // follows both saves.
                        SaveServiceHelper.save(oldList.toArray(new DynamicObject[0]));
                        SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
                        h.commit();

                    }
                    // 取出本次数据的最后一条元素，本次取到最后一次的id，下次在本次取到的id后取
                    if (null == end) {
                        load = new DynamicObject[0];
                    } else {
                        load = getCollection(end.getLong("id"));
                    }
                }
                // 检查是否仍有未迁移的数据
                DynamicObject result = QueryServiceHelper.queryOne("tccit_salary_account", "id",
                        new QFilter[]{new QFilter("migration", "!=", "1")});
                // Any remaining unmigrated record is turned into an exception so the catch below
                // rolls the transaction back.
                if (null != result) {
                    throw new Exception(ResManager.loadKDString("工资薪金台账部分数据迁移失败。", "SalaryAccountUpgradeService_1", "taxc-tccit"));
                }
            } catch (Exception e) {
                // The exception's toString text, not a localized message, becomes the upgrade log.
                h.markRollback();
                return e.toString();
            }
            return ResManager.loadKDString("工资薪金台账数据迁移成功。","SalaryAccountUpgradeService_0", "taxc-tccit");
        }
    }

    /**
     * 构建实体
     *
     * @param dynamicObject 旧数据
     * @return 新数据
     */
    public DynamicObject createNewDynamicObject(DynamicObject dynamicObject) {

        // Builds one unsaved deduction record holding the fields shared by every record derived
        // from an old ledger entry; callers then set money, account type and pay-type fields.
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_salary_intededuct");
        // 生成id
        long id = DBUtils.getLongId("tccit_salary_intededuct");
        // Each call draws its own id and bill number, so the records built from one old entry are
        // numbered separately.
        newDynamicObject.set("id", id);
        // An empty object of the deduction entity type is given to the code rule service instead
        // of the record being built.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("tccit_salary_intededuct"));
        newDynamicObject.set("billno", getNumber(bill));
        newDynamicObject.set("billstatus", "A");
        // Only the old organization's id is copied; the cost center comes from projectorpart and
        // the accounting date from the ledger year.
        newDynamicObject.set("org", dynamicObject.getLong("org.id"));
        newDynamicObject.set("projectname", ResManager.loadKDString("工资薪金", "SalaryAccountUpgradeService_2", "taxc-tccit"));
        newDynamicObject.set("costtype", "gzxj");
        newDynamicObject.set("costcenter", dynamicObject.get("projectorpart"));
        newDynamicObject.set("accountdate", dynamicObject.getDate("accountyear"));
        newDynamicObject.set("remarks", dynamicObject.get("remarks"));
        return newDynamicObject;
    }
}
