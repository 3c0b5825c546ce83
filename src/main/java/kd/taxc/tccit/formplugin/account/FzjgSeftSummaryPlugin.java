/*
 * Builds a per-branch tax share summary for one org and tax period. getYjLastSbbid finds a
 * declaration id, and the branch rows tied to it are read. Each row's share is its fpbl times a
 * base amount taken from tccit_seft_hznsqy_summary, and the last row takes whatever rounding
 * leaves. calc clears the period, builds that record and saves it, while calcSummaryResult returns
 * the same rows as standalone entries without saving them. A row whose name contains a localized
 * label also rewrites items 3d and 5 of the hznsqy summary. buildForm then copies the saved record
 * into the form grid.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.DraftService;

/**
 * The overridden engine hooks are deleteData, getNodeDependentOn and calcSummaryResult.
 * calcSummery gives the same recalculation as form creation.
 */
public class FzjgSeftSummaryPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    private static final String ENTRYENTITY = "entryentity";
    private static final String ITEMNO = "itemno";
    private static final String AMOUNT = "amount";
    private static final String ORGID = "orgid";
    private static final String TCCIT_SEFT_FZJG_SUMMARY = "tccit_seft_fzjg_summary";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Source of branch rows, filtered by the declaration id in sbbid.
     */
    private static final String TCCIT_QYSDS_FZJGXX = "tccit_qysds_fzjgxx_dyn";
    private static final String TCCIT_SEFT_HZNSQY_SUMMARY = "tccit_seft_hznsqy_summary";
    /**
     * Entity type of the standalone rows that getCalEntryResult builds instead of adding them to a
     * summary record.
     */
    private static final String FZJP_ENTRYENTITY = "tccit_seft_fzjg_entry";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // canReCalc is inherited. When it returns false, the stored record for the period is only
        // displayed, not rebuilt.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        buildForm();
    }

    /**
     * 计算
     *
     * @param customParams
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * 填充字段
     */
    private void buildForm() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Custom params hold the org id and period bounds as strings. A missing org id makes
        // Long.parseLong throw NumberFormatException.
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));

        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));

        // Only the id is queried here. The full record, with its entryentity collection, is then
        // loaded by id.
        DynamicObject summary = QueryServiceHelper.queryOne(TCCIT_SEFT_FZJG_SUMMARY,
            "id", new QFilter[] {orgFilter, dateFilter});

        if (summary == null) {
            return;
        }

        summary = BusinessDataServiceHelper.loadSingle(summary.get("id"), TCCIT_SEFT_FZJG_SUMMARY);

        DynamicObjectCollection query = summary.getDynamicObjectCollection(ENTRYENTITY);
        // Header amounts are set only when the saved record has at least one row. With no rows,
        // the form keeps whatever it already shows.
        if (query.size() > 0) {
            IDataModel model = this.getModel();
            // Old grid rows are removed and exactly query.size() new rows are created, so
            // entryEntity.get(rowIndex) lines up with each saved row.
            model.deleteEntryData(ENTRYENTITY);
            model.batchCreateNewEntryRow(ENTRYENTITY, query.size());

            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            // Values are written straight onto the row objects through their properties, so
            // updateView at the end is needed to show them.
            DynamicObjectType dot = entryEntity.getDynamicObjectType();
            model.setValue("fzjgdydynssdse", summary.get("fzjgdydynssdse"));
            model.setValue("ynssdse", summary.get("ynssdse"));
            int rowIndex = 0;
            for (DynamicObject object : query) {
                DynamicObject data = entryEntity.get(rowIndex);
                // itemno is renumbered from 1 as a string, whatever the saved row held.
                dot.getProperty(ITEMNO).setValueFast(data, (rowIndex + 1) + "");
                dot.getProperty("yysr").setValueFast(data, object.get("yysr"));
                dot.getProperty("zgxc").setValueFast(data, object.get("zgxc"));
                dot.getProperty("zcze").setValueFast(data, object.get("zcze"));
                dot.getProperty("fpbl").setValueFast(data, object.get("fpbl"));
                dot.getProperty("fpsdse").setValueFast(data, object.get("fpsdse"));
                dot.getProperty("tyshxydm").setValueFast(data, object.get("tyshxydm"));
                dot.getProperty("fzjgmc").setValueFast(data, object.get("fzjgmc"));

                rowIndex++;
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 计算
     *
     * @param customParams 参数
     */
    private void calc(Map<String, Object> customParams) {
        // 获取计算结果
        DynamicObject summary = getCalSumResult(customParams);
        // The record is saved only when EmptyCheckUtils judges it non-empty.
        if (!EmptyCheckUtils.isNotEmpty(summary)) {
            return;
        }
        // 保存计算结果
        SaveServiceHelper.save(new DynamicObject[] {summary});
    }

    /**
     * 计算汇总结果
     *
     * @param customParams
     * @return
     */
    private DynamicObject getCalSumResult(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        // 查询一般纳税人信息表
        Object yjLastSbbid = getYjLastSbbid((String)customParams.get(ORGID), (String)customParams.get(SKSSQQ),
            (String)customParams.get(SKSSQZ));

        // The stored summary for this org and period is cleared before a new one is built, so a
        // recalculation replaces it rather than adding to it. The clearing happens even when no
        // declaration id is found.
        DraftService.clearCurrentPeriod(TCCIT_SEFT_FZJG_SUMMARY, orgid, skssqq, skssqz);

        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TCCIT_SEFT_FZJG_SUMMARY);

        // Without a declaration id, the new object comes back with no fields or rows set.
        if (yjLastSbbid == null) {
            return summary;
        }

        // Rows whose fzjgmc is "0" or a single space are skipped, and only rows of the found
        // declaration are read.
        QFilter qFilter = new QFilter("fzjgmc", QCP.not_equals, "0");
        qFilter = qFilter.and("fzjgmc", QCP.not_equals, " ").and("sbbid", QCP.equals, String.valueOf(yjLastSbbid));
        DynamicObjectCollection fzobjs = QueryServiceHelper.query(TCCIT_QYSDS_FZJGXX,
            "id,ewblxh,ewblname,sbbid,fzjgnsrsbh,fzjgmc,fzjgsrze,fzjggzze,fzjgzcze,fpbl,fpse,rownumber,xsmzdfjmfd,xsmzdfyhje,fzjgxsqyxyhqk",
            qFilter.toArray());
        // Looks for a share bill of this org whose period falls inside the tax period and whose
        // declaration is "2". Its participation flag picks the base amount for every row.
        QFilter filter =
            QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", orgid, skssqq, skssqz, "2");
        DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[] {filter});

        // 主体ID
        summary.set(ORGID, orgid);
        // 税款所属期
        summary.set(SKSSQQ, skssqq);
        summary.set(SKSSQZ, skssqz);
        // 汇总纳税分支机构应分摊初始早期应纳所得税额
        BigDecimal fzjgdydYnsdse = getFzjgdydYnsdse(orgid, skssqq, skssqz);
        // Header field fzjgdydynssdse holds the item 3c amount, and ynssdse holds item 3 rounded
        // to two places.
        summary.set("fzjgdydynssdse", fzjgdydYnsdse);
        BigDecimal ynssdse = getFzjgdydYnsdse(orgid, skssqq, skssqz,new BigDecimal("1"));
        summary.set("ynssdse",ynssdse);
        DynamicObjectCollection sum = summary.getDynamicObjectCollection(ENTRYENTITY);
        int index = 0;
        // Localized label that marks the row whose share also feeds item 3d.
        String fzjgmc = ResManager.loadKDString("（独立生产经营部门）","FzjgSeftSummaryPlugin_0","taxc-tccit",new Object[] {});
        int size = fzobjs.size();
        BigDecimal ftseSum = BigDecimal.ZERO;
        for (DynamicObject item: fzobjs) {
            DynamicObject entry = sum.addNew();
            entry.set("fzjgmc", item.get("fzjgmc"));
            entry.set("tyshxydm", item.get("fzjgnsrsbh"));
            entry.set("yysr", item.get("fzjgsrze"));
            entry.set("zgxc", item.get("fzjggzze"));
            entry.set("zcze", item.get("fzjgzcze"));
            entry.set("fpbl", item.get("fpbl"));
            BigDecimal multiply = BigDecimal.ZERO;
            // The share is base times fpbl, rounded to two places with mode 4 (half-up), and a
            // missing fpbl counts as zero. For example, base 1000.00 and fpbl 0.3333 give 333.33.
            if(Objects.nonNull(rate)&&rate.getBoolean("participation")) {
                multiply =
                        ynssdse.multiply(item.get("fpbl") == null ? BigDecimal.ZERO : item.getBigDecimal("fpbl"))
                                .setScale(2, 4);
            }else{
                multiply =
                        fzjgdydYnsdse.multiply(item.get("fpbl") == null ? BigDecimal.ZERO : item.getBigDecimal("fpbl"))
                                .setScale(2, 4);

            }
            entry.set("fpsdse", multiply);
            // 3d
            if (item.getString("fzjgmc") != null && item.getString("fzjgmc").contains(fzjgmc)) {
                updateZjgRow3d(entry.getBigDecimal("fpsdse"),customParams);
            }
            entry.set(ITEMNO, index+1 + "");
            // The last row is set to the base amount minus the shares of all earlier rows, so the
            // rows add up exactly to the base amount despite rounding. With 3c = 100.00 and fpbl 1/3
            // for each of three rows: 33.33, 33.33, then 100.00 - 66.66 = 33.34.
            if(size - 1 == index) {
                entry.set("fpsdse", (Objects.nonNull(rate)&&rate.getBoolean("participation") ? ynssdse : fzjgdydYnsdse).subtract(ftseSum));
            }else{
                // Only rows before the last add to ftseSum, which is the total the last row
                // subtracts from the base.
                ftseSum = multiply.add(ftseSum);
            }
            index++;
        }
        return summary;
    }

    /**
     * 计算汇总明细结果
     *
     * @param customParams
     * @return
     */
    private DynamicObjectCollection getCalEntryResult(Map<String, Object> customParams) {
        // Unlike getCalSumResult, nothing is cleared or saved here and no header amounts are kept.
        // Each row is a new FZJP_ENTRYENTITY object.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        // 查询一般纳税人信息表
        Object yjLastSbbid = getYjLastSbbid((String)customParams.get(ORGID), (String)customParams.get(SKSSQQ),
            (String)customParams.get(SKSSQZ));

        // With no declaration id, an empty collection is returned.
        if (yjLastSbbid == null) {
            return collection;
        }

        QFilter qFilter = new QFilter("fzjgmc", QCP.not_equals, "0");
        qFilter = qFilter.and("fzjgmc", QCP.not_equals, " ").and("sbbid", QCP.equals, String.valueOf(yjLastSbbid));
        DynamicObjectCollection fzobjs = QueryServiceHelper.query(TCCIT_QYSDS_FZJGXX,
            "id,ewblxh,ewblname,sbbid,fzjgnsrsbh,fzjgmc,fzjgsrze,fzjggzze,fzjgzcze,fpbl,fpse,rownumber,xsmzdfjmfd,xsmzdfyhje,fzjgxsqyxyhqk",
            qFilter.toArray());
        QFilter filter =
                QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", orgid, skssqq, skssqz, "2");
        DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[] {filter});

        // 汇总纳税分支机构应分摊初始早期应纳所得税额
        BigDecimal fzjgdydYnsdse = getFzjgdydYnsdse(orgid, skssqq, skssqz);
        BigDecimal ynssdse = getFzjgdydYnsdse(orgid, skssqq, skssqz,new BigDecimal("1"));
        int index = 0;
        String fzjgmc = ResManager.loadKDString("（独立生产经营部门）","FzjgSeftSummaryPlugin_0","taxc-tccit",new Object[] {});
        int size = fzobjs.size();
        BigDecimal ftseSum = BigDecimal.ZERO;
        for (DynamicObject item: fzobjs) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(FZJP_ENTRYENTITY);
            entry.set("fzjgmc", item.get("fzjgmc"));
            entry.set("tyshxydm", item.get("fzjgnsrsbh"));
            entry.set("yysr", item.get("fzjgsrze"));
            entry.set("zgxc", item.get("fzjggzze"));
            entry.set("zcze", item.get("fzjgzcze"));
            entry.set("fpbl", item.get("fpbl"));
            BigDecimal multiply = BigDecimal.ZERO;
            // Uses the same base choice and half-up rounding as getCalSumResult.
            if(Objects.nonNull(rate)&&rate.getBoolean("participation")) {
                multiply =
                        ynssdse.multiply(item.get("fpbl") == null ? BigDecimal.ZERO : item.getBigDecimal("fpbl"))
                                .setScale(2, 4);
            }else{
                multiply =
                        fzjgdydYnsdse.multiply(item.get("fpbl") == null ? BigDecimal.ZERO : item.getBigDecimal("fpbl"))
                                .setScale(2, 4);
            }
            entry.set("fpsdse", multiply);
            // 3d
            if (item.getString("fzjgmc") != null && item.getString("fzjgmc").contains(fzjgmc)) {
                updateZjgRow3d(entry.getBigDecimal("fpsdse"),customParams);
            }
            entry.set(ITEMNO, index+1 + "");
            // Same last-row rounding adjustment as getCalSumResult, so the rows sum exactly to the
            // chosen base.
            if(size - 1 == index) {
                entry.set("fpsdse", (Objects.nonNull(rate)&&rate.getBoolean("participation") ? ynssdse : fzjgdydYnsdse).subtract(ftseSum));
            }else{
                ftseSum = multiply.add(ftseSum);
            }
            index++;
            collection.add(entry);
        }
        return collection;
    }

    /**
     * 获取本企业及所有分支机构合并调整后应纳所得税额
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private BigDecimal getFzjgdydYnsdse(Long orgid, Date skssqq, Date skssqz) {
        // Reads the itemtype "3c" row for this org and exact period. It returns that amount
        // unrounded, or zero when there is no row.
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        QFilter qFilter = new QFilter("itemtype", QCP.equals, "3c");
        DynamicObject hznsqy_summary = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY, "itemtype,id,amount",
            new QFilter[] {orgFilter, dateFilter, qFilter});
        return Objects.isNull(hznsqy_summary) ? BigDecimal.ZERO : hznsqy_summary.getBigDecimal(AMOUNT);
    }

    /**
     * 获取项目3的应纳所得税额乘以比例
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param rate
     * @return
     */
    private BigDecimal getFzjgdydYnsdse(Long orgid, Date skssqq, Date skssqz,BigDecimal rate) {
        // Stays zero when no item 3 row exists for the org and period.
        BigDecimal amount = BigDecimal.ZERO;
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        QFilter qFilter = new QFilter("itemtype", QCP.equals, "3");
        DynamicObject hznsqy_summary = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY, "itemtype,id,amount",
                new QFilter[] {orgFilter, dateFilter, qFilter});
        if(hznsqy_summary!=null){
            // The item 3 amount is multiplied by rate and rounded half-up to two places. With rate
            // 1, 1234.565 becomes 1234.57.
            amount = hznsqy_summary.getBigDecimal(AMOUNT).multiply(rate).setScale(2, 4);
        }
        return amount;
    }

    /**
     * 更新分支机构合并应纳所得税额
     *
     * @param fpsdse
     */
    private void updateZjgRow3d(BigDecimal fpsdse,Map<String, Object> customParams) {
        // 主表不是一条记录
        // 企业所得税年度纳税申报表（A类）中的“3d.分支机构分摊的本企业应纳所得税额”【本企业汇总纳税分支机构分摊的所得税额】
        ArrayList<QFilter> qfilters =DraftService.getQfilters(customParams);
        // DraftService.getQfilters builds the filters from the custom params. Matching rows are
        // then loaded as full objects so they can be changed and saved.
        Object[] ids =
            QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, "id",
                qfilters.toArray(new QFilter[qfilters.size()])).stream()
                .map(s -> s.getLong("id"))
                .toArray();
        DynamicObject[] zjgSummarys =
            BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCCIT_SEFT_HZNSQY_SUMMARY));
        // Nothing is changed when no hznsqy summary rows match.
        if (zjgSummarys == null || zjgSummarys.length <= 0) {
            return;
        }
        // Rows are indexed by itemtype, and on a duplicate itemtype the later row wins.
        Map<String, DynamicObject> collect =
            Arrays.stream(zjgSummarys)
                .collect(Collectors.toMap(item -> item.getString("itemtype"), item -> item, (oldValue, newValue) -> newValue));
        DynamicObject object = collect.get("3d");
        // 3d is set before the amounts are read, so amount3d below already holds the new share.
        if (object != null) {
            object.set(AMOUNT, fpsdse);
        }
        // Each missing item counts as zero.
        BigDecimal amount3a = collect.get("3a") == null ? BigDecimal.ZERO : collect.get("3a").getBigDecimal(AMOUNT);
        BigDecimal amount3b = collect.get("3b") == null ? BigDecimal.ZERO : collect.get("3b").getBigDecimal(AMOUNT);
        BigDecimal amount3d = collect.get("3d") == null ? BigDecimal.ZERO : collect.get("3d").getBigDecimal(AMOUNT);
        // 4.分支机构所在地区二次分摊调减所得税额
        BigDecimal amount4 = collect.get("4") == null ? BigDecimal.ZERO : collect.get("4").getBigDecimal(AMOUNT);
        // 填报应退税款或应补税款的计算：5 = 3a + 3d + 3b + 4
        if(collect.get("5")!=null) {
            // For example, 3a 100.00, 3b -20.00, 3d 30.00 and 4 0.00 give 5 = 110.00. The save
            // happens only when item 5 exists, so without it the new 3d value is not stored
            // either.
            collect.get("5").set(AMOUNT, amount3a.add(amount3d).add(amount3b).add(amount4));
            SaveServiceHelper.save(zjgSummarys);
        }
    }

    /**
     * 按月、季度获取本期一般纳税人申报信息
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    private Object getYjLastSbbid(String orgid, String skssqq, String skssqz) {
        // The tax limit for "qysds" decides how far back the search start reaches.
        String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        if (StringUtil.equals(taxLimit, "ajsb")) {
            // With "ajsb", start moves to DateUtils.getFirstDateOfSeason of the period end. With
            // "aysb", it moves to the first day of the end's month. Any other value keeps skssqq.
            start = DateUtils.getFirstDateOfSeason(end);
        } else if (StringUtil.equals(taxLimit, "aysb")) {
            start = DateUtils.getFirstDateOfMonth(end);
        }
        DynamicObject dynamicObject =
            YbnsrService.queryYbnsr(orgid, "qysdsjb", DateUtils.format(start), skssqz, null);
        return dynamicObject == null ? null : dynamicObject.get("id");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * 删除数据
     *
     * @param model
     */
    @Override
    public void deleteData(EngineModel model) {
        // Org and period come from the engine model here, not from the form's custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Clears tccit_seft_fzjg_summary rows for that org and period through the inherited
        // clearCurrentPeriod.
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_seft_fzjg_summary", null);
    }

    @Override
    public Map<String,List<String>> getNodeDependentOn(){
        // Declares this node dependent on HznsqySeftSummaryPlugin, keyed by simple class names.
        // The calculation here reads items 3 and 3c from tccit_seft_hznsqy_summary and rewrites
        // items 3d and 5 there.
        return new HashMap<String,List<String>>(){{
            put(FzjgSeftSummaryPlugin.class.getSimpleName(), Collections.singletonList(HznsqySeftSummaryPlugin.class.getSimpleName()));
        }};
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Returns the computed branch rows without saving them.
        DynamicObjectCollection collection = getCalEntryResult(customParams);
        return collection;
    }
}
