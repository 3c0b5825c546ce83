/*
 * Validates one imported salary-deduction row and gives it a generated billno before the parent
 * class imports it. beforeImportData first fills billno from the code-rule service through
 * getNumber, then runs validate. validate checks the required fields, looks the organisation up in
 * bastax_taxorg, and enforces which optional fields go with accounttype and costtype. It reports
 * only by appending to importlogs and stops at its first failed rule after the required-field
 * pass. beforeImportData returns false only when org is empty; otherwise it returns the parent's
 * result.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 工资薪金扣除数据导入校验
 */
public class SalaryIntedeductImportPlugin extends ExtendIImportPlugin{
    private static final String TCCIT_SALARY_INTEDEDUCT = "tccit_salary_intededuct";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String ORG = "org";
    private static final String BILLNO = "billno";
    private static final String PROJECTNAME = "projectname";
    private static final String COSTTYPE = "costtype";
    private static final String ACCOUNTDATE = "accountdate";
    private static final String ACCOUNTTYPE = "accounttype";
        private static final String SALARYPAYTYPE = "salarypaytype";
    private static final String PRETAXDEDUCTDATE = "pretaxdeductdate";
    private static final String MONEY = "money";

    /**
     * Maps each required field key to the display name used in its missing-field message;
     * salarypaytype and pretaxdeductdate are not listed because validate checks them
     * conditionally.
     */
    private static final Map<String, String> MUSTINPUTMAP = new HashMap<>();
    static {
        MUSTINPUTMAP.put(ORG, ResManager.loadKDString("税务组织", "SalaryIntedeductImportPlugin_0", "taxc-tccit", new Object[0]));
        MUSTINPUTMAP.put(BILLNO, ResManager.loadKDString("业务编码", "SalaryIntedeductImportPlugin_1", "taxc-tccit", new Object[0]));
        MUSTINPUTMAP.put(PROJECTNAME, ResManager.loadKDString("业务名称", "SalaryIntedeductImportPlugin_2", "taxc-tccit", new Object[0]));
        MUSTINPUTMAP.put(COSTTYPE, ResManager.loadKDString("费用类型", "SalaryIntedeductImportPlugin_3", "taxc-tccit", new Object[0]));
        MUSTINPUTMAP.put(ACCOUNTDATE, ResManager.loadKDString("会计核算日期", "SalaryIntedeductImportPlugin_4", "taxc-tccit", new Object[0]));
        MUSTINPUTMAP.put(ACCOUNTTYPE, ResManager.loadKDString("核算类型", "SalaryIntedeductImportPlugin_5", "taxc-tccit", new Object[0]));
        MUSTINPUTMAP.put(MONEY, ResManager.loadKDString("金额", "SalaryIntedeductImportPlugin_6", "taxc-tccit", new Object[0]));
    }

    /**
     * billno is set before validate runs, so the required check on billno sees the generated
     * number, and any billno from the file is overwritten.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        /**
         * 业务编码生成
         */
        DynamicObject bill = new DynamicObject(EntityMetadataCache
                .getDataEntityType(TCCIT_SALARY_INTEDEDUCT));
        //获取业务编码
        data.put(BILLNO , getNumber(bill));

        validate(data, importlogs);

        // Only an empty org ends the import here; other validate findings stay in importlogs for
        // the caller.
        if(ObjectUtils.isEmpty(data.get(ORG))){
            return false;
        }
        return super.beforeImportData(data, option, importlogs);
    }

    /**
     * 业务编码获取
     */
    private String getNumber(DynamicObject bill) {
        // The number comes from the tccit_salary_intededuct code rule applied to a new, empty bill
        // of that type, so no value from the imported row reaches the rule.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(TCCIT_SALARY_INTEDEDUCT, bill, null);
    }
    /**
     * 数据校验，校验失败时写入导入日志
     */
    @SuppressWarnings("unchecked")
    private void validate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs){

        // Each missing required field gets its own message, so one row can log several at once
        // before the method stops.
        MUSTINPUTMAP.forEach((k, v) -> {
            if(ObjectUtils.isEmpty(data.get(k))){
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”字段尚未录入。", "SalaryIntedeductImportPlugin_7", "taxc-tccit", new Object[0]), v)));
            }
        });
        // Tests the whole list, so log entries already present when validate was called also stop
        // the remaining checks.
        if(!importlogs.isEmpty()){
            return ;
        }
        // org arrives as a map. Its number selects the tax organisation, and a name, when given,
        // must equal the stored org.name exactly.
        String orgnumber = String.valueOf(((Map<String, Object>) data.get(ORG)).get("number"));
        DynamicObject query = QueryServiceHelper.queryOne(BASTAX_TAXORG, "taxpayer,org.number,org.name",
                new QFilter[]{
                        new QFilter("org.number","=",orgnumber)});
        if(null == query){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“组织”数据不存在或者不符合字段筛选条件。", "SalaryIntedeductImportPlugin_8", "taxc-tccit", new Object[0])));
            return ;
        }
        Object orgname = ((Map<String, Object>) data.get(ORG)).get("name");
        if(null != orgname && !String.valueOf(orgname).equals(query.get("org.name"))){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“组织”数据不存在或者不符合字段筛选条件。", "SalaryIntedeductImportPlugin_9", "taxc-tccit", new Object[0])));
            return ;
        }

        //当前核算类型为“实际支付”，则必须录入“税前扣除年度”
        //当前核算类型不是“实际支付”，则不应录入“税前扣除年度”
        if("sjzf".equals(data.get(ACCOUNTTYPE))){
            // accounttype is compared with equals, so only the exact string "sjzf" enters this
            // branch; a null or any other value takes the else branch.
            if(ObjectUtils.isEmpty(data.get(PRETAXDEDUCTDATE))){
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请录入“税前扣除年度”的值。", "SalaryIntedeductImportPlugin_10", "taxc-tccit", new Object[0])));
                return;
            }
        }else if(!ObjectUtils.isEmpty(data.get(PRETAXDEDUCTDATE))){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前“核算类型”不是“实际支付”，无需填写税前扣除年度的值。", "SalaryIntedeductImportPlugin_11", "taxc-tccit", new Object[0])));
            return;
        }



        //当前费用类型为“工资薪金”且当前核算类型为“实际支付”，则必须录入“工资薪金支付类型”
        //否则不需录入工资薪金支付类型
        if("gzxj".equals(data.get(COSTTYPE))&&"sjzf".equals(data.get(ACCOUNTTYPE))){
            // Reached only after the pretaxdeductdate rule passed, so a row that breaks both rules
            // logs only the pretaxdeductdate message.
            if(ObjectUtils.isEmpty(data.get(SALARYPAYTYPE))){
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请录入“工资薪金支付类型”的值。", "SalaryIntedeductImportPlugin_12", "taxc-tccit", new Object[0])));
                return;
            }
        }else if(!ObjectUtils.isEmpty(data.get(SALARYPAYTYPE))){
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("该数据无需录入工资薪金支付类型。", "SalaryIntedeductImportPlugin_13", "taxc-tccit", new Object[0])));
            return;
        }
    }
}
