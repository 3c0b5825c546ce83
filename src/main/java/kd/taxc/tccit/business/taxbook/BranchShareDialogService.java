/*
 * Recalculates branch-share data for the year before a given period and writes the summed income,
 * salary and asset amounts back to the matching tccit_branch_share_bill records. save runs doSave
 * inside a required transaction and marks it for rollback on any error. For each row, doSave reads
 * the org hierarchy from the row's merge scheme and picks the orgs to process. It clears the
 * engine's data for those orgs, reruns the engine for each org, then sums
 * tccit_branch_share_detail amounts per field. The other public methods build org id lists from a
 * scheme id, using the same filter for orgs enabled at the start of the period's year.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.formplugin.taxbook.engine.BranchShareEngine;

public class BranchShareDialogService {

    private static final Log logger = LogFactory.getLog(BranchShareDialogService.class);
    // 引擎
    private static final BranchShareEngine engine = new BranchShareEngine();

    // 分摊数据在引擎中的字段名称集合
    private final List<String> fieldNameList = Arrays.asList("income", "salary", "asset");

    /**
     * If doSave throws, the transaction is marked for rollback and the original throwable is
     * rethrown to the caller. The handle is closed by try-with-resources in both outcomes.
     */
    public void save(Date period, DynamicObjectCollection entryentity) {
        try (TXHandle handle = TX.required()) {
            try {
                doSave(period, entryentity);
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * The period is shifted back one year. For example, a period in year N gives skssqq and skssqz
     * as the first and last day of year N-1. Every deletion, engine run and detail query for the
     * rows uses that range.
     */
    public void doSave(Date period, DynamicObjectCollection entryentity) {
        // 处理上一年度期间
        Date year = DateUtils.addYear(period, -1);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(year);
        String skssqq = DateUtils.format(firstDateOfYear);
        String skssqz = DateUtils.format(lastDateOfYear);
        List<DynamicObject> saveObjects = new ArrayList<>(entryentity.size());
        String date = DateUtils.formatHMS(new Date());
        RequestContext context = RequestContext.get();
        // 查询明细单
        Object[] billids = entryentity.stream().map(v -> v.getLong("billid")).collect(Collectors.toList()).toArray();
        // All bills are loaded in one call and matched back to their rows by id further down. A
        // row whose bill is not found is computed but not saved.
        DynamicObject[] objCol = BusinessDataServiceHelper.load(
                billids, MetadataServiceHelper.getDataEntityType("tccit_branch_share_bill"));
        // 合并方案id
        Set<Long> sumschemeid = entryentity.stream().map(v -> v.getLong("sumschemeid"))
                .collect(Collectors.toSet());
        // 合并方案
        DynamicObject[] IndependentAndSubOrg = BusinessDataServiceHelper.load(
                sumschemeid.toArray(), MetadataServiceHelper.getDataEntityType("tctb_org_group_latest"));


        // 循环数据
        for (DynamicObject dyo : entryentity) {
            long billid = dyo.getLong("billid");
            // 当前组织id
            String orgid = dyo.getString("org.id");
            // 需要执行分支机构数据的组织
            List<Long> sonOrgids = new ArrayList<>();
            // A row whose scheme is not among the loaded schemes is logged and skipped. Nothing is
            // deleted or calculated for it.
            Optional<DynamicObject> first = Arrays.stream(IndependentAndSubOrg).filter(v -> v.getLong("id") == dyo.getLong("sumschemeid")).findFirst();
            if (!first.isPresent()) {
                logger.info("IndependentAndSubOrg无id相同的数据{}", dyo.getLong("sumschemeid"));
                continue;
            }

            DynamicObject orgGroupLatest = first.get();
            DynamicObjectCollection orgrow = orgGroupLatest.getDynamicObjectCollection("orgrow");
            List<Long> rowOrgIds = orgrow.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
            // 过滤不在年度期间内的组织
            List<Long> enableOrgIds = BranchTaxbookBusinessService.filterEnableOrg(rowOrgIds, DateUtils.addYear(firstDateOfYear, 1));
            // Orgs are kept only if filterEnableOrg accepts them for the first day of the period's
            // own year (the previous year's first day plus one year).
            List<DynamicObject> enableOrg = orgrow.stream().filter(e -> enableOrgIds.contains(e.getLong("orgid.id")))
                    .collect(Collectors.toList());
            // 主体是否为独立法人
            Boolean isIndependentOrg = Objects.equals("0", dyo.getString("hbfnszt")) && "true".equals(dyo.getString("shareid"));
            // 纳税申报
            String declaration = dyo.getString("declaration");

            // Declaration "2" selects the head-org branch. Declaration "3" selects the summary
            // branch further down.
            Boolean isHeadOrg = "2".equals(declaration);
            // The independent-org path uses only the sub-orgs from getIndependentAndSubOrgSingle.
            // Unlike the other paths, it does not add the row's own org.
            if (isIndependentOrg) {
                // 独立法人：独立法人取其二级或二级以下的非独立纳税人的组织数据
                List<Long> independentAndSubOrg = getIndependentAndSubOrgSingle(orgrow, firstDateOfYear);
                sonOrgids.addAll(independentAndSubOrg);
            } else {
                if ("3".equals(declaration)) {
                    // 汇总申报：取二级组织数据
                    sonOrgids = enableOrg.stream().filter(o -> o.getLong("parentid.id") == dyo.getLong("org.id")).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
                } else if (isHeadOrg) {
                    // 下级及下下级组织
                    List<Long> secondLevelOrg = enableOrg.stream().filter(o -> Boolean.FALSE.equals(o.getBoolean("shareid")) && o.getLong("parentid.id") == dyo.getLong("org.id")).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
                    // Takes one more level down: enabled rows whose parent is a second-level org.
                    // For example, head H with non-shared children A and B, and A with child A1,
                    // gives [A, B, A1] before H itself is appended.
                    List<Long> thirdLevelOrg = enableOrg.stream().filter(o -> secondLevelOrg.contains(o.getLong("parentid.id"))).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());

                    sonOrgids.addAll(secondLevelOrg);
                    sonOrgids.addAll(thirdLevelOrg);
                }
                // 加上自己
                sonOrgids.add(Long.parseLong(orgid));
            }

            // 删除引擎中的数据
            if (sonOrgids.size() > 0) {
                // Clears the year's engine data for the whole selected org set in one call, before
                // the per-org runs below. With an empty set, neither deletion nor any engine run
                // happens.
                EngineModel engineModel = new EngineModel(orgid, skssqq, skssqz);
                engineModel.getCustom().put("taxorgids", sonOrgids);
                engineModel.getCustom().put("isIndependentOrg", isIndependentOrg);
                engineModel.getCustom().put("isHeadOrg", isHeadOrg);
                engine.deleteData(engineModel);
            }
            // 组织集合，为营利组织生产min数据和汇总数据，需要传递营利组织的taxorgid
            for (Long taxorgid : sonOrgids) {
                // 数据计算
                EngineModel engineModel = new EngineModel(!isIndependentOrg && !isHeadOrg ? orgid : taxorgid.toString(), skssqq, skssqz);
                // When the row is neither an independent org nor a head org (the summary path),
                // each model is keyed by the row's own org and only the "taxorgid" varies.
                // Otherwise each model is keyed by the taxorgid itself.
                engineModel.getCustom().put("taxorgid", taxorgid);
                engine.runEngine(engineModel);
            }

            // 取数
            QFilter taxorgFilter = new QFilter("taxorg", "in", sonOrgids);
            // Details are matched on the exact first and last day of the year, so rows stored with
            // other period bounds are not summed.
            QFilter startFilter = new QFilter("skssqq", "=", firstDateOfYear);
            QFilter endFilter = new QFilter("skssqz", "=", lastDateOfYear);
            QFilter itemnumberFilter = new QFilter("itemnumber", "in", BranchShareEngine.ITEMNUMBERLIST);

            // The bill is updated in memory here and saved in one batch at the end.
            Optional<DynamicObject> idfirst = Arrays.stream(objCol).filter(v -> v.getLong("id") == billid).findFirst();
            if (idfirst.isPresent()) {
                DynamicObject obj = idfirst.get();

                // Runs one detail query for each field name in fieldNameList, which means three
                // loads per bill. Each query filters on the entry type with the same name as the
                // field.
                for (String fieldName : fieldNameList) {
                    QFilter entrytypeFilter = new QFilter("entrytype", "=", fieldName);
                    QFilter[] filters = new QFilter[]{taxorgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
                    DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load("tccit_branch_share_detail",
                            "amount,fetchamount", filters);
                    // 累加金额
                    BigDecimal amount = Arrays.stream(deductTzDetails).map(s -> s.getBigDecimal("amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // With no matching details the sum stays zero and is stored as 0.00. Otherwise
                    // it is rounded half-up to two decimals, so 10.005 becomes 10.01.
                    amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
                    obj.set(fieldName, amount);
                }
                obj.set("datastatus", "1");
                obj.set("datasource", "1");
                obj.set("operator", context.getUserName());
                obj.set("operatetime", date);
                saveObjects.add(obj);
            }
        }
        // All touched bills are written in a single update. If no bill matched, no save is made.
        if (saveObjects.size() > 0) {
            SaveServiceHelper.update(saveObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 独立法人：
     * 独立法人取其二级或二级以下的非独立纳税人的组织数据(顶层尾部的独立纳税人组织不取)
     *
     * @param schemaId
     * @param firstDateOfYear
     * @return
     */
    public List<Long> getIndependentAndSubOrg(Object schemaId, Date firstDateOfYear) {
        // A null scheme id returns an empty list without loading anything.
        if (schemaId == null) {
            return new ArrayList<>(0);
        }
        DynamicObject orgGroupLatest = BusinessDataServiceHelper.loadSingle(
                schemaId, "tctb_org_group_latest");
        DynamicObjectCollection orgrow = orgGroupLatest.getDynamicObjectCollection("orgrow");
        return getIndependentAndSubOrgSingle(orgrow, firstDateOfYear);
    }

    /**
     * 通过一个方案的组织，判断需要执行的分支机构的组织
     * 1.独立法人主体下级的独立纳税人组织的信息
     * 2.独立法人主体下级的独立纳税人组织的下级分支机构的信息
     *
     * @return 需要执行的分支机构的组织的id
     */
    public List<Long> getIndependentAndSubOrgSingle(DynamicObjectCollection orgrow, Date firstDateOfYear) {
        // Starts from enabled rows that are at level "2" and have "shareid" true. It keeps those
        // that bastax_taxorg marks with "istaxpayer" "0", then appends enabled rows whose parent
        // is one of them. For example, level-2 orgs A (non-taxpayer) and B (taxpayer), with
        // children A1 and B1, give [A, A1].
        List<Long> rowOrgIds = orgrow.stream().map(e -> e.getLong("orgid.id"))
                .collect(Collectors.toList());
        List<Long> enableOrgIds = BranchTaxbookBusinessService.filterEnableOrg(rowOrgIds, DateUtils.addYear(firstDateOfYear, 1));
        List<DynamicObject> enableOrg = orgrow.stream().filter(e -> enableOrgIds.contains(e.getLong("orgid.id")))
                .collect(Collectors.toList());
        // 二级组织
        List<Object> collecnt = enableOrg.stream().filter(a -> "2".equals(a.getString("levelname")) && Boolean.TRUE.equals(a.getBoolean("shareid"))).map(s -> s.get("orgid.id")).collect(Collectors.toList());
        // 二级组织中的非纳税人组织
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxorg", "org.id",
                new QFilter[]{new QFilter("org.id", "in", collecnt), new QFilter("istaxpayer", "=", "0")});
        // 二级组织
        List<Long> secondNoTaxpayerOrg = query.stream().map(s -> s.getLong("org.id")).collect(Collectors.toList());
        // Only direct children of the kept level-2 orgs are added; deeper descendants are not.
        List<Long> thirdLevelOrg = enableOrg.stream().filter(o -> secondNoTaxpayerOrg.contains(o.getLong("parentid.id"))).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        secondNoTaxpayerOrg.addAll(thirdLevelOrg);
        return secondNoTaxpayerOrg;
    }

    /**
     * @param firstDateOfYear 年度首日
     * @return 合并方案下的一级总机构及其独立征税的二级组织
     */
    public List<Long> getZjgFtzzList(Object schemaId, Date firstDateOfYear){
        // A null scheme id, or a scheme with no enabled row of declaration "2" at level "1",
        // returns an empty list.
        if (schemaId == null) {
            return new ArrayList<>(0);
        }
        DynamicObject orgGroupLatest = BusinessDataServiceHelper.loadSingle(
                schemaId, "tctb_org_group_latest");
        DynamicObjectCollection orgrow = orgGroupLatest.getDynamicObjectCollection("orgrow");
        List<Long> rowOrgIds = orgrow.stream().map(e -> e.getLong("orgid.id"))
                .collect(Collectors.toList());
        List<Long> enableOrgIds = BranchTaxbookBusinessService.filterEnableOrg(rowOrgIds, DateUtils.addYear(firstDateOfYear, 1));
        List<DynamicObject> enableOrg = orgrow.stream().filter(e -> enableOrgIds.contains(e.getLong("orgid.id")))
                .collect(Collectors.toList());
        // Only the first matching row is used as the head, even if several rows match.
        Optional<Long> first = enableOrg.stream().filter(a -> "2".equals(a.getString("declaration")) && "1".equals(a.getString("levelname"))).map(s -> s.getLong("orgid.id")).findFirst();
        if (!first.isPresent()){
            return new ArrayList<>(0);
        }
        Long head = first.get();
        // Takes the enabled non-shared rows directly under the head, then their children. The head
        // is appended last, so with H over A and B, and A over A1, the result is [A, B, A1, H].
        List<Long> secondLevelOrg = enableOrg.stream().filter(o -> Boolean.FALSE.equals(o.getBoolean("shareid")) && head.equals(o.getLong("parentid.id"))).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        List<Long> thirdLevelOrg = enableOrg.stream().filter(o -> secondLevelOrg.contains(o.getLong("parentid.id"))).map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
        secondLevelOrg.addAll(thirdLevelOrg);
        secondLevelOrg.add(head);
        return secondLevelOrg;
    }

}
