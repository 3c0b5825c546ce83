/*
 * Runs a set of summary calculation engines for one organisation and tax period and turns their
 * results into dynamic-row models for a report template. globalDynrowQuery first builds one
 * parameter map in convert: the organisation, the formatted period dates, the extend params, an
 * organisation list taken from the year policy, and a policy object. The shared engines in
 * CAL_ENGINES are merged with those a subclass returns from registerEngine, and each engine's
 * calcSummaryResult receives that map. Each engine's result is then filtered through the region's
 * column set in DATA_COLUMNS and converted into string-valued cells. Both static maps are filled
 * once at class load and shared by every instance.
 */
package kd.taxc.tccit.formplugin.fetchdata;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.formplugin.account.AssetExpenseFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsLossTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetsReserveFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductPreferentialSummaryPlugin;
import kd.taxc.tccit.formplugin.account.FgyxjzzcFormPlugin;
import kd.taxc.tccit.formplugin.account.FhmstjdtzsyFormPlugin;
import kd.taxc.tccit.formplugin.account.FzjgSeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.GyjzbdsyTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HhqyhhrTZFormPlugin;
import kd.taxc.tccit.formplugin.account.IncomeOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.JmyhhzDgFormPlugin;
import kd.taxc.tccit.formplugin.account.MbyqndksjsdgFormPlugin;
import kd.taxc.tccit.formplugin.account.NonInsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.OtherSpecTZFormPlugin;
import kd.taxc.tccit.formplugin.account.PeriodTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QekcdgyxjzFormPlugin;
import kd.taxc.tccit.formplugin.account.QshczzyqrdgxsdtzdgFormPlugin;
import kd.taxc.tccit.formplugin.account.QyczjdynsTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SaleZkzrthTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SoftIcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SonGetReduceFormPlugin;
import kd.taxc.tccit.formplugin.account.SpecOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ThinkOfSellFormPlugin;
import kd.taxc.tccit.formplugin.account.ZcOtherTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ZczjtxFormPlugin;
import kd.taxc.tccit.formplugin.account.ZeroRatingFormPlugin;
import kd.taxc.tccit.formplugin.account.softIcQTFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

public abstract class AbstractQysdsnbDraftDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Key in the extend params whose value is read as the template id and cast to Long.
     */
    private static final String TEMPLATE_ID = "templateId";
    /**
     * Maps a dynamic region key, written as entity name, '#', region index, to the engine that
     * computes that region's rows. The engine instances are shared by every plugin instance and
     * every call.
     */
    private static final Map<String, Observer> CAL_ENGINES = new HashMap<>();
    /**
     * Per region key, the entity properties that become cells. A listed property that the result
     * entity lacks still produces a cell, with a null value.
     */
    private static final Map<String, Set<String>> DATA_COLUMNS = new HashMap<>();

    static {
        // The part before '#' must contain an underscore, because buildFetchRowList cuts it at the
        // last underscore to build the cell-key prefix.
        CAL_ENGINES.put("tccit_period_summary_1#1", new PeriodTZFormPlugin());
        CAL_ENGINES.put("tccit_seft_fzjg_entry_1#1", new FzjgSeftSummaryPlugin());
        CAL_ENGINES.put("tccit_dg_b105020_sum_1#1", new QekcdgyxjzFormPlugin());
        CAL_ENGINES.put("tccit_dg_b105019_sum_1#1", new FgyxjzzcFormPlugin());
        CAL_ENGINES.put("tccit_assets_loss_summary_1#1", new AssetsLossTZFormPlugin());
        CAL_ENGINES.put("tccit_assets_summary_1#1", new AssetsReserveFormPlugin());
        CAL_ENGINES.put("tccit_thinkofsell_summary_1#1", new ThinkOfSellFormPlugin());
        CAL_ENGINES.put("tccit_dg_b105060_sum_1#1", new MbyqndksjsdgFormPlugin());
        CAL_ENGINES.put("tccit_zctz_expense_sum_1#1", new AssetExpenseFormPlugin());
        CAL_ENGINES.put("tccit_zc_other_sum_1#1", new ZcOtherTZFormPlugin());
        CAL_ENGINES.put("tccit_income_other_sum_1#1", new IncomeOtherTZFormPlugin());
        // The same engine class is registered twice with different constructor arguments, giving
        // two separate regions that share one column layout.
        CAL_ENGINES.put("tccit_zczjtx_summary_1#1", new ZczjtxFormPlugin("B105046"));
        CAL_ENGINES.put("tccit_zczjtx_summary01_1#1", new ZczjtxFormPlugin("B105046-1"));
        // For this key the cell-key prefix becomes "tccit_dg_b105019_sum", because everything
        // after the last underscore ("account") is dropped.
        CAL_ENGINES.put("tccit_dg_b105019_sum_account#1", new FgyxjzzcFormPlugin());
        CAL_ENGINES.put("tccit_getredu_sum_1#1", new SonGetReduceFormPlugin("B105050"));
        CAL_ENGINES.put("tccit_getredu_sum01_1#1", new SonGetReduceFormPlugin("B105051"));
        CAL_ENGINES.put("tccit_deduct_other_sum_1#1", new DeductOtherTZFormPlugin());
        CAL_ENGINES.put("tccit_dg_b105037_sum_1#1", new FhmstjdtzsyFormPlugin());
        CAL_ENGINES.put("tccit_dg_b105036_sum_1#1", new QshczzyqrdgxsdtzdgFormPlugin());
        CAL_ENGINES.put("tccit_jmyhhz_summary_1#1", new JmyhhzDgFormPlugin());
        CAL_ENGINES.put("tccit_other_spec_sum_1#1", new OtherSpecTZFormPlugin());
        CAL_ENGINES.put("tccit_other_other_sum_1#1", new OtherOtherTZFormPlugin());
        CAL_ENGINES.put("tccit_setz_jmyhhz_summary_1#1", new DeductPreferentialSummaryPlugin());
        CAL_ENGINES.put("tccit_gyjzbdsy_summary_1#1", new GyjzbdsyTZFormPlugin());
        CAL_ENGINES.put("tccit_sale_zkzrth_summary_1#1", new SaleZkzrthTZFormPlugin());
        CAL_ENGINES.put("tccit_non_insurance_sum_1#1", new NonInsuranceTZFormPlugin());
        CAL_ENGINES.put("tccit_qyczjdyns_summary_1#1", new QyczjdynsTZFormPlugin());
        CAL_ENGINES.put("tccit_hhqyhhr_summary_1#1", new HhqyhhrTZFormPlugin());
        CAL_ENGINES.put("tccit_spec_other_sum_1#1", new SpecOtherTZFormPlugin());
        CAL_ENGINES.put("tccit_zero_rating_sum_ent_1#1",new ZeroRatingFormPlugin());
        CAL_ENGINES.put("tccit_dg_b105093mle_sum_1#1",new B105093_DGFormPlugin());
        CAL_ENGINES.put("tccit_soft_ic_jb_summary_1#1", new SoftIcTZFormPlugin());
        CAL_ENGINES.put("tccit_soft_ic_qt_summary_1#1", new softIcQTFormPlugin());
        // Column names must match property names on the entity that the engine returns, because
        // buildFetchRowList checks them with properties.containsKey.
        DATA_COLUMNS.put("tccit_period_summary_1#1",
                ImmutableSet.of("itemno", "itemname", "ruleid", "itemtype", "zzjeamount",
                        "payamount", "taxamount", "adjustamount"));
        DATA_COLUMNS.put("tccit_seft_fzjg_entry_1#1",
                ImmutableSet.of("itemno", "fpsdse", "fpbl", "tyshxydm", "fzjgmc", "yysr", "zgxc", "zcze"));
        DATA_COLUMNS.put("tccit_assets_loss_summary_1#1",
                ImmutableSet.of("itemno", "ruleid", "name", "itemtype", "zzje", "reserveverify",
                        "incomesum", "disposalincome", "damagesincome", "assetsbase", "original", "sumdepreciate", "abnormalincome",
                        "assetslossamount", "nstzje"));
        DATA_COLUMNS.put("tccit_assets_summary_1#1",
                ImmutableSet.of("itemno", "ruleid", "name", "itemtype", "zzje", "nstzje"));
        DATA_COLUMNS.put("tccit_thinkofsell_summary_1#1",
                ImmutableSet.of("itemno", "ruleid", "name", "itemtype", "producttype", "income",
                        "cost", "adjustamount"));
        DATA_COLUMNS.put("tccit_dg_b105060_sum_1#1",
                ImmutableSet.of("itemno", "name", "billno", "happenyear", "losstype",
                        "lossqiyetype", "yjjznx", "ksdqnd", "lossmoney", "flzcje", "ymbksje", "bnkmbksje", "syjnsdmb",
                        "syjwsdmb", "dnkjzyhndksje", "number"));
        DATA_COLUMNS.put("tccit_zctz_expense_sum_1#1",
                ImmutableSet.of("itemno", "itemtype", "ruleid", "itemname", "name", "zzje", "taxamount", "nstzje"));
        DATA_COLUMNS.put("tccit_zc_other_sum_1#1",
                ImmutableSet.of("itemno", "ruleid", "itemname", "zzje", "taxamount", "nstzje"));
        DATA_COLUMNS.put("tccit_income_other_sum_1#1",
                ImmutableSet.of("itemno", "ruleid", "itemname", "zzje", "taxamount", "nstzje"));
        DATA_COLUMNS.put("tccit_dg_b105019_sum_1#1",
                ImmutableSet.of("itemno", "name", "ruleid", "zzje", "ssje", "nstz"));
        DATA_COLUMNS.put("tccit_zczjtx_summary_1#1",
                ImmutableSet.of("itemno", "itemname", "itemtype", "zczzyz", "bnzjtxzzje", "ljzjtxzzje", "zcjsjc",
                        "bnsszjtxze", "ljsszjtxje", "nstz", "bnxsjszc", "bnjszjtxje", "ljjszjtxje", "jszjtxtxtje",
                        "ruleid", "sheetname"));
        DATA_COLUMNS.put("tccit_zczjtx_summary01_1#1",
                ImmutableSet.of("itemno", "itemname", "itemtype", "zczzyz", "bnzjtxzzje", "ljzjtxzzje", "zcjsjc",
                        "bnsszjtxze", "ljsszjtxje", "nstz", "bnxsjszc", "bnjszjtxje", "ljjszjtxje", "jszjtxtxtje",
                        "ruleid", "sheetname"));
        DATA_COLUMNS.put("tccit_dg_b105020_sum_1#1",
                ImmutableSet.of("itemno", "ruleid", "name", "itemname", "zzje", "ssje", "nstz", "itemnumber"));
        DATA_COLUMNS.put("tccit_dg_b105019_sum_account#1",
                ImmutableSet.of("itemno", "name", "ruleid", "zzje", "ssje", "nstz"));
        DATA_COLUMNS.put("tccit_getredu_sum_1#1",
                ImmutableSet.of("itemno", "projectname", "reducename", "income", "cost", "relaxtax", "qjfyfte", "nstz",
                        "xmsde", "dnyhbl", "jmsde"));
        DATA_COLUMNS.put("tccit_getredu_sum01_1#1",
                ImmutableSet.of("itemno", "projectname", "reducename", "income", "cost", "relaxtax", "qjfyfte", "nstz",
                        "xmsde", "dnyhbl", "jmsde"));
        DATA_COLUMNS.put("tccit_deduct_other_sum_1#1",
                ImmutableSet.of("itemno", "name", "itemtype", "zzje", "ssje", "nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_dg_b105037_sum_1#1",
                ImmutableSet.of("itemno", "billno", "tzbdname", "investtype", "cysytype", "mssrje",
                        "tzssyhje", "taxpayerid", "incost", "numorrate", "bizdate"));
        DATA_COLUMNS.put("tccit_dg_b105036_sum_1#1",
                ImmutableSet.of("itemno", "billno", "tzbdname", "investtype", "taxpayerid", "numorrate", "incost",
                        "transtype", "qddbtzzc", "czjstzbl", "czshcstzcb", "czqdzczcg", "ljwfplr", "xsmsyhdje",
                        "tzmsje", "tzhdmsyhje"));
        DATA_COLUMNS.put("tccit_jmyhhz_summary_1#1",
                ImmutableSet.of("itemno", "companytype", "taxorgname", "ftrate", "ftsde", "jmrate", "jmse"));
        DATA_COLUMNS.put("tccit_other_spec_sum_1#1",ImmutableSet.of("itemno","itemname","nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_other_other_sum_1#1",ImmutableSet.of("itemno","itemname","nstzje","ruleid"));
        // For this region, rows are numbered by mypkid instead of itemno (see getDyamicRowNoKey).
        DATA_COLUMNS.put("tccit_setz_jmyhhz_summary_1#1",
                ImmutableSet.of("itemno", "itemtype", "deductibleratio", "amountorratio", "canuse", "qualified", "mypkid", "myparentid"));
        DATA_COLUMNS.put("tccit_gyjzbdsy_summary_1#1",ImmutableSet.of("itemno","name","zzje","nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_sale_zkzrth_summary_1#1",ImmutableSet.of("itemno","name","jrdqsyje","ksqkcje","nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_non_insurance_sum_1#1",ImmutableSet.of("itemno","name","zzje","taxincome","nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_qyczjdyns_summary_1#1",ImmutableSet.of("itemno","itemname","tsczlx","ybswclzzje","ybswclssje","ybswclnstzje","tsswclzzje","tsswclssje","tsswclnstzje","nstzhjje","ruleid"));
        DATA_COLUMNS.put("tccit_hhqyhhr_summary_1#1",ImmutableSet.of("itemno","itemname","zzje","ssje","nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_spec_other_sum_1#1",ImmutableSet.of("itemno","itemname","nstzje","ruleid"));
        DATA_COLUMNS.put("tccit_zero_rating_sum_ent_1#1",ImmutableSet.of("itemno","orgid","incomedate","type","fiscalamount","zeroratingamount","year","incomeamount","payamount","expensingamount","balanceamount","financialamount","includedtaxamount"));
        DATA_COLUMNS.put("tccit_dg_b105093mle_sum_1#1",ImmutableSet.of("itemno","itemname","itemtype","srje","mll","yjmle","ruleid"));
        DATA_COLUMNS.put("tccit_soft_ic_jb_summary_1#1",
                ImmutableSet.of("itemno", "jmfs", "hlnd"));
        DATA_COLUMNS.put("tccit_soft_ic_qt_summary_1#1",
                ImmutableSet.of("itemno", "zbname","jesl"));
    }

    /**
     * Entry point of the list plugin: returns every region's rows for the given parameters in one
     * flat list.
     */
    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo params) {
        return convertDynamicRowListTemplate(params);
    }

    /**
     * Builds the parameters once, then runs every engine against the same map instance.
     */
    private List<DynamicRowModel> convertDynamicRowListTemplate(BussinessParamsVo params) {
        // 1.构造条件
        Map<String, Object> convert = convert(params);
        // This is put after the extend params are merged, so it overrides any value a caller
        // passed under the same key.
        convert.put("convertDyn",true);
        // Engines a subclass registers are merged into a per-call copy of the shared engines. A
        // key already present is replaced for this call only.
        Map<String, Observer> engines = new HashMap<>(CAL_ENGINES);
        engines.putAll(registerEngine());
        List<DynamicRowModel> dynamicRowModels = new ArrayList<>();
        // The merged map is a HashMap, so the order of the returned models follows hashing, not
        // registration. Every engine key is also looked up in DATA_COLUMNS to choose which
        // properties become cells.
        engines.forEach((dynamicRegionKey, observer) -> dynamicRowModels.addAll(
                convertResult(observer.calcSummaryResult(convert), DATA_COLUMNS.get(dynamicRegionKey),
                        getTemplateId(params), dynamicRegionKey)));
        return dynamicRowModels;
    }

    /**
     * Insertion order matters. orgid, skssqq and skssqz go in first, and the extend params merged
     * afterwards can replace them. orglist and policy go in last, so they always come from the
     * lookups below. The initial capacity of 4 only sizes the map and does not limit it.
     */
    protected Map<String, Object> convert(BussinessParamsVo params) {
        Map<String, Object> convert = new HashMap<>(4);
        String orgId = params.getOrgId();
        Date startDate = params.getStartDate(), endDate = params.getEndDate();
        convert.put("orgid", orgId);
        String skssqq = DateUtils.format(startDate);
        convert.put("skssqq", skssqq);
        String skssqz = DateUtils.format(endDate);
        convert.put("skssqz", skssqz);
        // A caller can pass extra engine inputs here, such as templateId or policyComfirmData.
        convert.putAll(params.getExtendParams());
        // The formatted date strings are passed on and parsed back with DateUtils.stringToDate2
        // inside getYearPolicyOrgList.
        convert.put("orglist", getYearPolicyOrgList(orgId, skssqq, skssqz, params.getExtendParams()));
        // 有已确认的政策数据时直接反序列化，否则按组织和期间查询
        String policyComfirmData = (String) convert.getOrDefault("policyComfirmData", "");
        // The cast requires policyComfirmData to be a String when present. A blank string falls
        // through to the database lookup by organisation and period.
        DynamicObject policy = StringUtils.isNotBlank(policyComfirmData)
                ? DynamicObjectUtils.serializeToDataEntity(policyComfirmData, "tccit_policy_confirm")
                : getPolicyCustomer(orgId, startDate, endDate);
        convert.put("policy", policy);
        return convert;
    }

    /**
     * 一条list对应模块下的一维动态行次
     * @param list
     * @param columns
     */
    protected List<DynamicRowModel> convertResult(DynamicObjectCollection list,
                                                  Set<String> columns, Long templateId, String dynamicRegionKey) {
        // Turns one engine result into models in two steps: first into rows of named cells keyed
        // by region, then into DynamicRowModel objects.
        Map<String,List<Map<String, Object>>> buildFetchRowList = buildFetchRowList(list, columns, dynamicRegionKey);
        return buildDynamicRowModelList(templateId, buildFetchRowList);
    }

    /**
     * 子类注册的计算引擎
     */
    protected abstract Map<String ,Observer> registerEngine();

    /**
     * Produces one model for each region entry, carrying the template id and using the region key
     * as its dynamic row number. Because buildFetchRowList always returns exactly one entry, each
     * region yields one model even when it has no rows. A null map yields an empty list.
     */
    private List<DynamicRowModel> buildDynamicRowModelList(Long templateId, Map<String,List<Map<String, Object>>> dataListMap) {
        List<DynamicRowModel> list = new ArrayList<>(8);
        if(null == dataListMap)return list;
        for (Map.Entry<String, List<Map<String, Object>>> entry : dataListMap.entrySet()){
            DynamicRowModel dynamicRowModel = new DynamicRowModel();// 行
            dynamicRowModel.setTemplateId(templateId);
            dynamicRowModel.setDynRowNo(entry.getKey());
            List<Map<String, String>> rowList = new ArrayList<>(8);
            entry.getValue().forEach(row -> {
                // Anonymous HashMap subclass whose initializer copies every cell of the row. Each
                // value is converted to a string with ObjectUtils.getStringByType, and the keys
                // are left unchanged.
                rowList.add(new HashMap<String, String>() {{
                     for (Map.Entry<String, Object> en : row.entrySet()) {
                        put(en.getKey(), ObjectUtils.getStringByType(en.getValue()));
                    }
                }});
            });
            dynamicRowModel.setRowList(rowList);
            list.add(dynamicRowModel);
        }
        return list;
    }

    /**
     * Turns each result object into a map from full cell key to raw value. Only the columns listed
     * for the region are read.
     */
    private Map<String,List<Map<String, Object>>> buildFetchRowList(DynamicObjectCollection list,
                                                                   Set<String> columns, String dynRowNo) {
        Map<String,List<Map<String, Object>>> map = new HashMap<>();
        List<Map<String, Object>> datas = new ArrayList<>(16);
        // A null or empty result still registers the region with an empty row list, so the region
        // keeps its model and it can be cleared.
        if(CollectionUtils.isEmpty(list)){
            map.put(dynRowNo,datas);
            return map;
        }
        // Example: for "tccit_period_summary_1#1", sheetNumber is "tccit_period_summary_1" and
        // substring is "tccit_period_summary". Row 3, column itemno then gets the key
        // "tccit_period_summary_1#3#tccit_period_summary_itemno". A part before '#' without an
        // underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
        String sheetNumber = dynRowNo.split("#")[0];
        String substring = sheetNumber.substring(0, sheetNumber.lastIndexOf("_"));
        for (int i = 0; i < list.size(); i++) {
            DynamicObject data = list.get(i);
            DataEntityPropertyCollection properties = data.getDataEntityType().getProperties();
            Map<String, Object> row = new HashMap<>(16);
            // The row number in each key comes from the entity's own field, not from the loop
            // position. Two objects with the same value therefore produce identical keys, each in
            // its own row map.
            int rowIndex = data.getInt(getDyamicRowNoKey(dynRowNo));
            // 实体上不存在的字段以 null 返回
            for (String column : columns) {
                String key = sheetNumber + "#" + rowIndex + "#" + substring + "_" + column;
                row.put(key,properties.containsKey(column) ? data.get(column) : null);
            }
            datas.add(row);
        }
        map.put(dynRowNo,datas);
        return map;
    }

    /**
     * A missing value returns null, and a value that is not a Long throws ClassCastException. If
     * the extend params themselves are null, the call throws NullPointerException, which check
     * rules out beforehand.
     */
    private Long getTemplateId(BussinessParamsVo params) {
        Map<String, Object> extendParams = params.getExtendParams();
        Long templateId = (Long) extendParams.get(TEMPLATE_ID);
        return templateId;
    }

    /**
     * Collects the tax organisation ids from the policy's tree entries. If the policy has no
     * entries, it falls back to the single orgId. If no policy is found, it returns an empty list.
     * Without confirmed data it uses YearPolicyService.getPolicy, not the query in
     * getPolicyCustomer that convert uses for the policy value.
     */
    private List<String> getYearPolicyOrgList(String orgId, String startdate, String enddate,
                                              Map<String, Object> extendParams) {
        List<String> orglist = new ArrayList<>();
        String policyComfirmData = (String) extendParams.getOrDefault("policyComfirmData", "");
        DynamicObject policy = StringUtils.isNotBlank(policyComfirmData)
                ? DynamicObjectUtils.serializeToDataEntity(policyComfirmData, "tccit_policy_confirm")
                : YearPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId)),
                        DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));

        if (policy != null) {
            DynamicObjectCollection treeentryentity = policy.getDynamicObjectCollection("treeentryentity");

            orglist = treeentryentity.stream().map(e -> e.getString("taxorg_id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
        }
        return orglist;
    }

    /**
     * Returns true only when the organisation, both dates, a non-empty extend-params map and a
     * template id are all present.
     */
    @Override
    public boolean check(BussinessParamsVo bussinessParamsVo) {
        return !checkBusinessParams(bussinessParamsVo);
    }

    /**
     * Returns true as soon as any required parameter is missing. The conditions are evaluated left
     * to right, so a null extend-params map is caught before its get call.
     */
    private boolean checkBusinessParams(BussinessParamsVo params) {
        Map<String, Object> extendParams = params.getExtendParams();
        return params.getOrgId() == null
                || params.getStartDate() == null
                || params.getEndDate() == null
                || EmptyCheckUtils.isEmpty(extendParams)
                || extendParams.get(TEMPLATE_ID) == null;
    }

    /**
     * Names the entity field that supplies each row's number within its region. Because of the
     * contains test, any region key containing the setz summary key selects mypkid. Subclasses can
     * override this method to number other regions by a different field.
     */
    protected String getDyamicRowNoKey(String dynRowNo){
        if (dynRowNo.contains("tccit_setz_jmyhhz_summary_1#1")) {
            return "mypkid";
        }
        return "itemno";
    }

    /**
     * Finds a confirmation record for the organisation whose stored period lies inside the given
     * one. Its start date must be on or after the period start, and its end date on or before
     * DateUtils.getDayLast of the period end. orgId must parse as a long.
     */
    private DynamicObject getPolicyCustomer(String orgId, Date skssqq, Date skssqz) {

        QFilter filterOrgId = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter filterStartDate = new QFilter("startdate", ">=", skssqq);
        QFilter filterEndDate = new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz));
        DynamicObject tccitPolicyconfirm = BusinessDataServiceHelper.loadSingleFromCache("tccit_policy_confirm",
                new QFilter[]{filterOrgId, filterStartDate, filterEndDate});

        return tccitPolicyconfirm;
    }
}
