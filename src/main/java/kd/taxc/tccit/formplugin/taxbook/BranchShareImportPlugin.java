/*
 * Batch import for branch-share bills that only updates existing bills matched by id. save refuses
 * any import type other than "override". It then checks each row with validBillData, which runs
 * checkOrgAndPeriod and then checkAmount. A row that collects any message is logged as failed at
 * its start index and removed. The rows that are left are stamped with source, status, operator
 * and time and passed to the base save. Validation messages pile up in one StringBuilder per row,
 * one line each.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class BranchShareImportPlugin extends BatchImportPlugin {
    private static Log logger = LogFactory.getLog(BranchShareImportPlugin.class);

    private static final String ENTITY_NAME = "tccit_branch_share_bill";
    private static final String PERIOD = "period";
    private static final String ORG = "org";
    private static final String INCOME = "income";
    private static final String SALARY = "salary";
    private static final String ASSET = "asset";
    private static final String NUMBER = "number";
    /**
     * Maps a field key to its negative-amount message. Only salary is registered, and
     * validBillData checks only salary.
     */
    private static final Map<String, String> AMOUNT_CHECK = new HashMap<>();
    static {
        AMOUNT_CHECK.put(SALARY, ResManager.loadKDString("职工薪酬：金额不可为负数。", "BranchShareImportPlugin_1", "taxc-tccit", new Object[0]));
    }

    @Override
    public String getDefaultImportType(){
        // Import defaults to overriding existing records.
        return "override";
    }

    @Override
    public String getDefaultKeyFields(){
        // Incoming rows are matched to existing bills by id.
        return "id";
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger){
        Map<String, Object> option = this.ctx.getOption();
        // Any import type other than "override" refuses the whole batch with a failed result
        // before any row is checked.
        if(!option.get("importtype").toString().equals("override")){
            return this.mockResult(ResManager.loadKDString("不允许添加新数据，请选择更新已有数据。", "BranchShareImportPlugin_3", "taxc-tccit", new Object[0]));
        } else{
            // 业务规则校验
            Iterator<ImportBillData> it = rowdatas.iterator();
            while (it.hasNext()) {
                // A fresh builder per row, so messages from one row never leak into the next.
                StringBuilder message = new StringBuilder();
                ImportBillData data = it.next();
                validBillData(data, message);
                if (StringUtils.isNotBlank(message.toString())) {
                    // A failed row is logged at its start index and removed from the list, so
                    // super.save never receives it.
                    logger.log(data.getStartIndex(), message.toString()).fail();
                    it.remove();
                }

                // 来源于引入
                data.getData().put("datasource", "3");
                data.getData().put("datastatus", "1");
                RequestContext context = RequestContext.get();
                data.getData().put("operator", context.getUserName());
                data.getData().put("operatetime", DateUtils.formatHMS(new Date()));
            }
        }
        // super.save receives only the rows that passed validation.
        return super.save(rowdatas, logger);
    }

    // 校验
    private void validBillData(ImportBillData data, StringBuilder message) {
        // A null or empty row adds no message, so it passes validation.
        if (data == null || CollectionUtils.isEmpty(data.getData())) {
            return;
        }
        // 组织为空及可引入校验
        checkOrgAndPeriod(data, message);
        checkAmount(data, message, SALARY);
    }

    /**
     * Besides the sign check, this rejects a bill whose declaration is "2" and whose participation
     * is "false". A missing amount skips the sign check. If the org or the bill cannot be
     * found, only the sign check applies, and checkOrgAndPeriod reports the missing data.
     */
    private void checkAmount(ImportBillData data, StringBuilder message, String key) {
        // A missing amount is null and skips the sign check. Zero is allowed; only values below
        // zero are rejected.
        BigDecimal amount = data.getData().getBigDecimal(key);
        if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
            appendMsg(message, AMOUNT_CHECK.get(key));
        }

        Date period = data.getData().getDate(PERIOD);
        JSONObject org = data.getData().getJSONObject(ORG);
        if (org == null || period == null) {
            return;
        }
        // 税务组织
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString(NUMBER));
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData();

            // 可操作数据范围
            QFilter orgFilter = new QFilter(ORG, "=", taxMain.getLong("taxorg.id"));
            QFilter periodFilter = new QFilter(PERIOD, "=", period);
            // 查询单据
            DynamicObject obj = QueryServiceHelper.queryOne(ENTITY_NAME, "billstatus,declaration,participation", new QFilter[]{orgFilter, periodFilter});
            if(obj == null){
                return;
            }

            // Both values are compared as strings, so the message is added only for declaration
            // "2" together with participation "false".
            if("2".equals(obj.getString("declaration")) && "false".equals(obj.getString("participation"))){
                appendMsg(message, String.format(ResManager.loadKDString("税务组织“%s”为总机构，无需引入数据。", "BranchShareImportPlugin_4", "taxc-tccit", new Object[0]), org.get(NUMBER)));
            }
        }
    }

    /**
     * Reports a missing org and a missing period separately, so a row lacking both gets two lines.
     * Both must be present before the lookups run.
     */
    private void checkOrgAndPeriod(ImportBillData data, StringBuilder message){
        // 导入字段
        JSONObject org = data.getData().getJSONObject(ORG);
        Date period = data.getData().getDate(PERIOD);
        if (org == null) {
            appendMsg(message, ResManager.loadKDString("税务组织不可为空。", "BranchShareImportPlugin_8", "taxc-tccit", new Object[0]));
        }
        if (period == null) {
            appendMsg(message, ResManager.loadKDString("所属税期不可为空。", "BranchShareImportPlugin_9", "taxc-tccit", new Object[0]));
        }
        if (org == null || period == null) {
            return;
        }
        // 税务组织
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString(NUMBER));
        // A failed lookup passes its own message through and stops further checks.
        if (!result.isSuccess()) {
            appendMsg(message, result.getMessage());
            return;
        }

        // 税务组织主体不存在
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            appendMsg(message, String.format(ResManager.loadKDString("税务组织数据不存在，编码%s。", "BranchShareImportPlugin_5", "taxc-tccit", new Object[0]), org.get(NUMBER)));
            return;
        }

        DynamicObject taxMain = result.getData();

        // 可操作数据范围
        QFilter orgFilter = new QFilter(ORG, "=", taxMain.getLong("taxorg.id"));
        QFilter periodFilter = new QFilter(PERIOD, "=", period);

        // 存在单据
        if (!QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{orgFilter, periodFilter})) {
            appendMsg(message, String.format(ResManager.loadKDString("税务组织“%1$s”，所属税期“%2$s”，在分支机构税款分摊因素台账中不存在，请先查询台账生成组织和税期数据。", "BranchShareImportPlugin_6", "taxc-tccit", new Object[0]), org.get(NUMBER), period));
        }
        // The period must equal the first day of its own year, so any other day in the year fails.
        if(!period.equals(DateUtils.getFirstDateOfYear(period))){
            appendMsg(message, ResManager.loadKDString("请填列每年的1月1日。", "BranchShareImportPlugin_7", "taxc-tccit", new Object[0]));
        }
    }

    /**
     * Every message ends with a newline, so several errors on one row appear as separate lines.
     */
    private static void appendMsg(StringBuilder errors, String msg) {
        errors.append(msg).append("\n");
    }

    /**
     * Builds a failed ApiResult that carries only the message, used to refuse the whole batch.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }
}
