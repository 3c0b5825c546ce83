/*
 * Shared base for tax-adjustment form plugins and engines. It highlights grid cells that have
 * adjustment records and sums adjustment amounts by organisation, tax period, entry type, rule and
 * item. After data binding, afterBindData scans each grid named by getEntryName. For every column
 * from linkAmountCellNames, the hook createParams supplies a parameter map, and createFilter turns
 * it into a query against the adjustment record entity; cells with a match get a background
 * colour. The getCellAmount methods read the same orgid, skssqq, skssqz and convertDyn keys, and
 * canReCalc decides from declaration and draft bill status whether a recalculation may run.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;

/**
 * 纳税调整公共引擎
 */
public abstract class AbstractEngine extends AbstractFormPlugin implements IEngine {

        /**
         * Shared logger; calcForTXHandle writes any task failure here before marking rollback and
         * rethrowing.
         */
        private static final Log LOGGER = LogFactory.getLog(AbstractEngine.class);

    public static final String YEAR_ADJUST_CALL_BACK = "yearAdjustCallBack";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    private static final String[] ENTRYTYPES = new String[]{"depreciate", "origin", "normal", "quick"}; // 需要按规则判断过滤的类型

    /**
     * Mutable list copy of ENTRYTYPES, used only for the membership test in createFilter.
     */
    private final List<String> ENTRYTYPE = new ArrayList<>(Arrays.asList(ENTRYTYPES)); // 需要按规则判断过滤的类型

    /**
     * Further entry types that, like ENTRYTYPE, make createFilter add both the rule and the
     * tax-organisation conditions.
     */
    private final List<String> YJ_YHXM = Lists.newArrayList("nontaxincome", "treducedincome", "incredincome", "incredpresent");

    protected static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Empty default, so an engine run through this class itself does nothing.
     */
    @Override
    public void runEngine(EngineModel model) {
    }

    /**
     * Any Throwable from the task is logged, the transaction is marked for rollback and the
     * Throwable is rethrown to the caller.
     */
    protected void calcForTXHandle(Runnable runnable) {
        // The task runs inside the TX.required handle, and try-with-resources closes the handle
        // whether the task ends normally or fails.
        try (TXHandle h = TX.required()){
            try {
                runnable.run();
            } catch (Throwable e) {
                LOGGER.error(e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Recalculation is allowed only when the declaration status is enabled, the draft status is
     * enabled and the call is not a confirm-save. draftpurpose defaults to "nssb" when the key is
     * absent.
     */
    public Boolean canReCalc(Map<String, Object> customParams) {
        String orgid = (String) customParams.get(ORGID);
        String skssqq = (String) customParams.get(SKSSQQ);
        String skssqz = (String) customParams.get(SKSSQZ);
        String templatetype = (String) customParams.get("templatetype");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");
        boolean isConfirmSave = "true".equals(customParams.get("isConfirmSave"));
        // For "sjjt" the declaration status counts as enabled without any lookup; any other
        // purpose queries the declaration record. Example: "sjjt" with draft billstatus "A" and no
        // isConfirmSave gives true.
        Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE : sbbDeclareStatusEnable(orgid, skssqq, skssqz, templatetype);
        Boolean billStatus = draftStatusEnable(orgid, skssqq, skssqz ,draftpurpose ,templatetype);
        // isConfirmSave counts only when the stored value equals the String "true"; a Boolean TRUE
        // does not match the string comparison.
        return sbbDeclareStatus && billStatus && !isConfirmSave;
    }

    @Override
    public void afterBindData(EventObject e) {
        String adjustRecordNumber = NssbDraftTypeEnum.ADJUST_RECORD.getNumber();
        // getEntryName may return several grid keys separated by commas, and each is marked on its
        // own; the default "entryentity" gives a single grid.
        for (String entryName : getEntryName().split(",")) {
            markEditCells(entryName, adjustRecordNumber);
        }
    }

    /**
     * Default grid key for afterBindData. There is no setter, so a different grid list needs
     * getEntryName overridden.
     */
    private String entryName = "entryentity";

    public String getEntryName() {
        return entryName;
    }

    /**
     * 取关联金额列名称列表
     *
     * @param entryName 分录名（如entryentity_cc）
     * @return 列名称列表
     */
    public Set<String> linkAmountCellNames(String entryName) {
        // The default has no linked columns, which makes markEditCells return at once;
        // highlighting appears only when this method returns column names.
        return Sets.newHashSet();
    }

    /**
     * 构建查询条件
     *
     * @param customParams 参数
     * @return 查询过滤条件
     */
    private QFilter [] createFilter(Map<String, Object> customParams){
        // Null or empty params yield an empty filter array instead of any org or period condition.
        if (customParams != null && !customParams.isEmpty()){
            QFilter[] filters = null;
            Object orgid = customParams.get(ORGID);
            // orgid must be a numeric String, since it is cast and parsed to long. Dates here use
            // stringToDate, while the amount methods below use stringToDate2.
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String)orgid));
            Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
            Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
            String itemnumber = (String) customParams.get("itemnumber");
            // An item number also matches the same number with a trailing underscore, e.g. "A01"
            // selects records stored as "A01" or "A01_".
            QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"));
            String entrytype = (String) customParams.get("entrytype");
            QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);

            // Branch order matters: hbfnszt "0" is tested before declaration "2", and both
            // restrict taxorg to the supplied orgList instead of applying rule conditions.
            if ("0".equals(customParams.get("hbfnszt"))) {
                List<Long> independOrgList = (List<Long>) customParams.get("orgList");
                QFilter taxorgFilter = new QFilter("taxorg", "in", independOrgList);
                filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
            } else if ("2".equals(customParams.get("declaration"))) {
                List<Long> zjgFtzzList = (List<Long>) customParams.get("orgList");
                QFilter taxorgFilter = new QFilter("taxorg", "in", zjgFtzzList);
                filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
            } else {
                // Rule-bound entry types are the ENTRYTYPE and YJ_YHXM members, plus "yjother"
                // only when isByRule is the String "true".
                if (ENTRYTYPE.contains(customParams.get("entrytype")) || YJ_YHXM.contains(customParams.get("entrytype")) ||
                        ("yjother".equals(customParams.get("entrytype")) && "true".equals(customParams.get("isByRule")))) {
                    String ruleid = (String) customParams.get("ruleid");
                    // Records with ruleid 0 also match, e.g. ruleid "123" selects rows stored with
                    // 123 or 0; the taxorg condition below uses the same pattern.
                    QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0});
                    Object taxorg = customParams.get("taxorg");
                    QFilter taxorgFilter = new QFilter("taxorg", "in", new long[]{Long.parseLong(taxorg.toString()), 0});
                    filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter, taxorgFilter};
                } else if (Lists.newArrayList("xswsgcpsr", "xswsgcpzwgcpqrxssr", "xswwgcpyjmle", "zhdxswwgcpyjmle",
                        "xswsgcpsr_mll","xswsgcpzwgcpqrxssr_mll").contains(customParams.get("entrytype"))) {
                    String ruleid = (String) customParams.get("ruleid");
                    QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0});
                    filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter};
                } else {
                    // Any other entry type is filtered only by org, period, entry type and item
                    // number.
                    filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
                }
            }
            return filters;
        }
        return new QFilter[]{};
    }


    /**
     * 构建查询数据条件
     *
     * @param row    行数据
     * @param column 列名称
     * @return 查询条件
     */
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Default returns null, which markEditCells treats as no lookup for that cell; an override
        // must supply the keys createFilter reads, such as orgid, skssqq, skssqz, itemnumber and
        // entrytype.
        return null;
    }


    /**
     * 标记有纳税调整记录的单元格
     *
     * @param entryName            分录标识
     * @param adjustRecordNumber 纳税调整记录实体标识
     */
    protected void markEditCells(String entryName, String adjustRecordNumber) {
        if (StringUtil.isBlank(entryName) || StringUtil.isBlank(adjustRecordNumber)) {
            return;
        }
        Set<String> columns = linkAmountCellNames(entryName);
        if (columns.isEmpty()) {
            return;
        }
        // 取分录数据行
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryName);
        // A null row ends the scan of all remaining rows in this grid, not only the current one.
        for (int rowIndex = 0; rowIndex < entryentity.size(); rowIndex++) {
            DynamicObject row = entryentity.get(rowIndex);
            if (row == null) {
                return;
            }
            for (String column : columns) {
                Map<String, Object> params = null;
                Object cell = row.get(column);
                // A cell is skipped when it is null, when its text starts with "<nolink>", or when
                // createParams returns null; the assignment inside the condition runs only after
                // the first two checks pass.
                if (cell == null || cell.toString().startsWith("<nolink>") || (params = createParams(row, column)) == null) {
                    continue;
                }
                // One query per linked cell; only the existence of a record matters, so entrytype
                // is the only field selected.
                DynamicObjectCollection editRowList = QueryServiceHelper.query(adjustRecordNumber, "entrytype", createFilter(params));
                // 有纳税调整记录，加背景颜色
                if (!CollectionUtils.isEmpty(editRowList)) {
                    setBackColorForCell(entryName, rowIndex, column);
                }
            }
        }
    }

    /**
     * Each call sends a one-element style list for exactly one row and column, always with the
     * same light green.
     */
    private void setBackColorForCell(String entryName, int rowIndex, String column) {
        EntryGrid entryGrid = getView().getControl(entryName);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(column);
        cellStyle.setBackColor("#DCFAE4");
        entryGrid.setCellStyle(Collections.singletonList(cellStyle));
    }

    protected Boolean sbbDeclareStatusEnable(String orgid, String startDate, String endDate, String templatetype) {
        // "qysdsnb_dg" selects the qysdsnb declaration type; anything else, including null,
        // selects qysdsjb. With no record the status counts as enabled; otherwise only billstatus
        // "A" enables it.
        String type = "qysdsnb_dg".equals(templatetype) ? "qysdsnb" : "qysdsjb";
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        if (dyo != null) {
            return "A".equals(dyo.getString("billstatus"));
        }
        return Boolean.TRUE;
    }
    protected Boolean draftStatusEnable(String orgId, String startdate, String enddate, String draftpurpose ,String templatetype) {
        // Same rule for drafts: "qysdsnb_dg" selects draft_qysdsnb, any other value selects
        // draft_qysdsjb, and the lookup also filters on draftpurpose.
        String type = "qysdsnb_dg".equals(templatetype) ? "draft_qysdsnb" : "draft_qysdsjb";
        DynamicObject object = StatusUtils.queryOne(type, orgId, startdate, enddate ,draftpurpose);
        if (object != null) {
            return "A".equals(object.getString("billstatus"));
        }
        return Boolean.TRUE;
    }

    /**
     * The cell amount is the sum of amount in detailEntity plus the sum of adjustamount in
     * tccit_adjust_detail, rounded to two places HALF_UP. Example: 10.004 + 2.001 = 12.005, which
     * gives 12.01. columnType and rowType are not read, and a null ruleId or itemnumber leaves out
     * that condition.
     */
    protected BigDecimal getCellAmount(Map<String, Object> customParams, String columnType, String entrytype,
                                       String rowType, String itemnumber,Long ruleId, String detailEntity) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter,startFilter,endFilter,entrytypeFilter);

        Optional.ofNullable(ruleId).ifPresent(r->filters.add(new QFilter("ruleid", QCP.equals, r)));
        Optional.ofNullable(itemnumber).ifPresent(r->filters.add(new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"))));
        boolean convert = (boolean) customParams.getOrDefault("convertDyn",false);
        // The datastatus condition is added only if detailEntity declares that property:
        // convertDyn true selects "0", otherwise "1" or a single space.
        if (EntityMetadataCache.getDataEntityType(detailEntity).getProperties().containsKey("datastatus")) {
            if (convert){
                filters.add(new QFilter("datastatus", QCP.equals, "0"));
            }else {
                filters.add(new QFilter("datastatus", QCP.equals, "1").or(new QFilter("datastatus", QCP.equals, " ")));
            }
        }
        DynamicObjectCollection deductTzDetails = QueryServiceHelper.query(detailEntity,"amount,fetchamount", filters.toArray(new QFilter[0]));
        // An empty result sums to BigDecimal.ZERO, so the method never returns null.
        BigDecimal amount = deductTzDetails.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        // This condition is appended regardless of the metadata check above, so the
        // tccit_adjust_detail query always carries a datastatus match under the same convertDyn
        // rule.
        if (convert){
            filters.add(new QFilter("datastatus", QCP.equals, "0"));
        }else {
            filters.add(new QFilter("datastatus", QCP.equals, "1").or(new QFilter("datastatus", QCP.equals, " ")));
        }
        DynamicObjectCollection adjustDetails = QueryServiceHelper.query("tccit_adjust_detail","ruleid,entrytype,adjustamount,totalamount", filters.toArray(new QFilter[0]));
        BigDecimal adjustamount = adjustDetails.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return amount.add(adjustamount).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
    /**
     * List variant: it matches entry types, rules and item numbers with IN (without the underscore
     * form for items), then merges both query results into one DraftAmountDto per matching key
     * through setAmount.
     */
    protected List<DraftAmountDto> getCellAmountList(Map<String, Object> customParams, List<String> entrytype,
                                                     List<String> itemnumber,List<Long> ruleId, String detailEntity) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.in, entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter,startFilter,endFilter,entrytypeFilter);

        if (CollectionUtils.isNotEmpty(ruleId)){
            filters.add(new QFilter("ruleid", QCP.in, ruleId));
        }
        if (CollectionUtils.isNotEmpty(itemnumber)){
            filters.add(new QFilter("itemnumber", QCP.in, itemnumber));
        }
        boolean convert = (boolean) customParams.getOrDefault("convertDyn",false);
        if (EntityMetadataCache.getDataEntityType(detailEntity).getProperties().containsKey("datastatus")) {
            if (convert){
                filters.add(new QFilter("datastatus", QCP.equals, "0"));
            }else {
                filters.add(new QFilter("datastatus", QCP.equals, "1").or(new QFilter("datastatus", QCP.equals, " ")));
            }
        }
        DynamicObjectCollection deductTzDetails = QueryServiceHelper.query(detailEntity,"ruleid,entrytype,itemnumber,amount,fetchamount", filters.toArray(new QFilter[0]));
        // Both queries share one filter list, so the adjust-detail query gets a datastatus
        // condition only when detailEntity has that property.
        DynamicObjectCollection adjustDetails = QueryServiceHelper.query("tccit_adjust_detail","ruleid,entrytype,itemnumber,adjustamount,totalamount", filters.toArray(new QFilter[0]));
        List<DraftAmountDto> amountList = new ArrayList<>(16);
        setAmount(deductTzDetails,"amount",amountList);
        setAmount(adjustDetails,"adjustamount",amountList);
        // Rounding happens after merging, so each total is rounded once rather than per row.
        amountList.forEach(e->e.setAmount(e.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
        return amountList;
    }
    /**
     * Merges rows into amountList in place. A row joins the first DTO with the same entrytype
     * whose rule matches (a blank or "0" row ruleid matches any rule) and whose item matches (a
     * blank row item matches any; otherwise the DTO item equals the row item or the row item plus
     * "_"). Example: row ("normal", "0", "A", 5) joins DTO ("normal", "7", "A_", 10), giving 15.
     */
    private void setAmount(DynamicObjectCollection objectCollection, String amountKey,List<DraftAmountDto>  amountList) {
        if (StringUtil.isBlank(amountKey)){
            // A blank key falls back to the "amount" field.
            amountKey = "amount";
        }
        for (DynamicObject object : objectCollection) {
            BigDecimal amount = object.getBigDecimal(amountKey);
            String entrytype = object.getString("entrytype");
            String ruleid = object.getString("ruleid");
            String itemnumber = object.getString("itemnumber");
            DraftAmountDto draftAmountDto = amountList.stream().filter(e -> e.getEntrytype().equals(entrytype)
                    && (StringUtil.isBlank(ruleid) || "0".equals(ruleid) || e.getRuleId().equals(ruleid))
                    && (StringUtil.isBlank(itemnumber) || itemnumber.equals(e.getItemnumber()) || e.getItemnumber().equals(itemnumber + "_"))
            ).findFirst().orElse(null);
            // An unmatched row starts a new DTO carrying its own amount, entry type, rule and
            // item.
            if (draftAmountDto == null) {
                draftAmountDto = new DraftAmountDto();
                draftAmountDto.setAmount(amount);
                draftAmountDto.setEntrytype(entrytype);
                draftAmountDto.setRuleId(ruleid);
                draftAmountDto.setItemnumber(itemnumber);
                amountList.add(draftAmountDto);
                continue;
            }

            BigDecimal newAmount = amount.add(draftAmountDto.getAmount());
            draftAmountDto.setAmount(newAmount);
        }
    }

    /**
     * Same filters as getCellAmount, but only detailEntity is read, as fully loaded objects, and
     * the sum is returned without rounding; an empty load gives ZERO.
     */
    protected BigDecimal getCellAmountOnlyDetail(Map<String, Object> customParams, String columnType, String entrytype,
                                       String rowType, String itemnumber,Long ruleId, String detailEntity) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter,startFilter,endFilter,entrytypeFilter);

        Optional.ofNullable(ruleId).ifPresent(r->filters.add(new QFilter("ruleid", QCP.equals, r)));
        Optional.ofNullable(itemnumber).ifPresent(r->filters.add(new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"))));
        boolean convert = (boolean) customParams.getOrDefault("convertDyn",false);
        if (EntityMetadataCache.getDataEntityType(detailEntity).getProperties().containsKey("datastatus")) {
            if (convert){
                filters.add(new QFilter("datastatus", QCP.equals, "0"));
            }else {
                filters.add(new QFilter("datastatus", QCP.equals, "1").or(new QFilter("datastatus", QCP.equals, " ")));
            }
        }
        DynamicObject[] deductTzDetails = BusinessDataServiceHelper.load(detailEntity,"amount,fetchamount", filters.toArray(new QFilter[0]));
        BigDecimal amount = Arrays.stream(deductTzDetails).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        return amount;
    }

    /**
     * Default reports no node dependencies, returning a fresh empty map on each call.
     */
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>(16) {

        };
    }

    /**
     * True only when the value's text is exactly "false"; a missing key becomes "null" and so
     * gives false.
     */
    protected boolean checkPolicyCofirmParams(Map<String, Object> params, String confirmKey) {
        return StringUtil.equals("false", String.valueOf(params.get(confirmKey)));
    }

    protected void clearCurrentPeriod(Map<String, Object> customParams,Long orgid,Date skssqq, Date skssqz,String summaryEntryName, Set<String> itemTypes) {
        // With convertDyn true nothing is deleted; a null customParams is handled like convertDyn
        // false.
        if (customParams != null){
            boolean convert = (boolean) customParams.getOrDefault("convertDyn",false);
            if (convert){
                return;
            }
        }
        List<QFilter> filters = new ArrayList<>(16);
        if (itemTypes !=null && !itemTypes.isEmpty()){
            new QFilter("itemtype", "in", itemTypes);
        }
        // Rows in summaryEntryName are deleted when orgid matches and both skssqq and skssqz equal
        // the given dates.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        filters.add(orgFilter);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq)
                .and(new QFilter("skssqz", QCP.equals, skssqz));
        filters.add(dateFilter);
        DeleteServiceHelper.delete(summaryEntryName, filters.toArray(new QFilter[0]));
    }

}
