/*
 * Builds the sub-page grid of exempt income and reduction items for one sheet. Rows split on
 * reducename: sheet B105050 takes names in techId and every other sheet takes the rest. When
 * recalculation is allowed, calc clears the parent org's saved summary rows for the year unless
 * convertDyn is true, groups detail entries from tccit_getreduce_acc by bill number and year into
 * summary objects, and saves them. initData then reads the saved rows for the parent org and
 * period and adds a trailing total row, where packageData shows "——" in some columns. The
 * sheetname field chooses the summary table and filters for every step.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * 子页面：其中免税所得和减免税项表单插件
 *
 */
public class SonGetReduceFormPlugin extends AbstractEngine  implements HyperLinkClickListener, Observer {
    public static final String ITEM_NO = "itemno";
    public static final String ORGID = "orgid";
    public static final String PARENT_ORGID = "parentorgid";
    public static final java.lang.String SKSSQQ = "skssqq";
    public static final java.lang.String SKSSQZ = "skssqz";
    public static final String TCCIT_GETREDUCE_ACC = "tccit_getreduce_acc";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Columns whose display text packageData replaces with "——" on the total row; only contains is
     * used, so the insertion order does not matter.
     */
    public static final LinkedHashSet<String> needDeal=Sets.newLinkedHashSet(Lists.newArrayList("reducetype","reducename","reduceway","dnyhbl"));
    /**
     * Reduction-name IDs that separate B105050 rows from the rest: queries use "in" for that sheet
     * and "not in" otherwise, and setProperty skips the ratio-based jmsde for these names.
     */
    public static final Set<Long> techId= Sets.newHashSet(1064511039091315712L,1119482547752284160L);
    /**
     * 对应表名称，B105050与其他表对子页面的处理是一致的，只不过对应的字段填值情况不一样
     */
    private String sheetname;
    /**
     * Order matters: sheetname must be set before calc, since clearCurrentPeriod and getTableName
     * read the field, and recalculated rows are saved before initData reads them back.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        sheetname = (String) customParams.get("sheetname");
        if(canReCalc(customParams)){
            calc(customParams,true);
        }
        initData();
        EntryGrid entryGrid = this.getControl("entryentity");
        // The listener only affects how cells are rendered, so it is attached after the rows have
        // been filled.
        entryGrid.addPackageDataListener(this::packageData);
    }

    public SonGetReduceFormPlugin() {
    }

    /**
     * Lets the engine methods such as calcSummaryResult and deleteData run with the sheet chosen
     * up front, without afterCreateNewData having been called.
     */
    public SonGetReduceFormPlugin(String sheetname) {
        this.sheetname = sheetname;
    }

    @Override
    public void initialize() {
    }
    /**
     * Changes display text only; the model values of the total row stay as set. The total row is
     * recognised by its projectname matching the localized total label.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject d = e.getRowData();
        String projectname = d.getString("projectname");
        String key = columnDesc.getKey();
        if(ResManager.loadKDString("合计","SonGetReduceFormPlugin_0","taxc-tccit",new Object[]{}).equals(projectname)&&needDeal.contains(key)){
            e.setFormatValue("——");
        }
    }


    /**
     * Reads the parent org ID, which must be numeric text or parseLong throws, plus both period
     * bounds and a local sheetname taken from the params.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String sheetname = (String) customParams.get("sheetname");
        //过滤条件
        QFilter orgFilter = new QFilter(PARENT_ORGID, "=", orgid);
        // Both period bounds must match exactly, so rows saved for another period range are not
        // shown.
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter sheetFilter;
        if ("B105050".equals(sheetname)) {
            sheetFilter =new QFilter("reducename","in",techId);
        } else {
            sheetFilter =new QFilter("reducename","not in",techId);
        }
        //查询数据
        DynamicObjectCollection query = QueryServiceHelper.query(getTableName(sheetname),
                "*", new QFilter[]{orgFilter,dateFilter,sheetFilter},"reducename,xmsde desc");
        // With no saved rows the method returns before beginInit, so the grid is left as created
        // and gets no total row.
        if(CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model = this.getModel();
        //开始初始化
        model.beginInit();
        // Clears existing rows, then creates one row per record plus one for the total. For
        // example, 3 records give rows 0–2 for data and row 3 for the total.
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow("entryentity", query.size()+1);
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            model.setValue("sheetname", dynamicObject.getString("sheetname"), rowIndex);
            // Item numbers are 1-based row positions, not the stored itemno.
            model.setValue(ITEM_NO, rowIndex + 1, rowIndex);
            model.setValue("projectname", dynamicObject.getString("projectname"), rowIndex);
            model.setValue("reducename", dynamicObject.get("reducename"), rowIndex);
            model.setValue("income", formatData(dynamicObject.getBigDecimal("income")), rowIndex);
            model.setValue("cost", formatData(dynamicObject.getBigDecimal("cost")), rowIndex);
            model.setValue("relaxtax", formatData(dynamicObject.getBigDecimal("relaxtax")), rowIndex);
            model.setValue("qjfyfte", formatData(dynamicObject.getBigDecimal("qjfyfte")), rowIndex);
            model.setValue("nstz", formatData(dynamicObject.getBigDecimal("nstz")), rowIndex);
            model.setValue("xmsde", formatData(dynamicObject.getBigDecimal("xmsde")), rowIndex);
            // For B105050 the exempt and reduced split is computed only on the total row, so data
            // rows show "——" in those columns.
            if ("B105050".equals(sheetname)) {
                model.setValue("qzmssd", "——", rowIndex);
                model.setValue("qzjbsd", "——", rowIndex);
                model.setValue("jmsde", "——", rowIndex);
            } else {
                model.setValue("dnyhbl", dynamicObject.getString("dnyhbl"), rowIndex);
                model.setValue("jmsde", formatData(dynamicObject.getBigDecimal("jmsde")), rowIndex);
            }
            rowIndex++;
        }
        //结束初始化
        model.endInit();
        this.getView().updateView("entryentity");

        // The total row is written after endInit and updateView, outside the init block used for
        // the data rows.
        appendCountRow(query,model,rowIndex,sheetname);
    }

    /**
     * Each amount column of the total row is the sum of that field over all queried records.
     */
    private void appendCountRow(DynamicObjectCollection query, IDataModel model,int rowIndex ,String sheetname) {
        model.setValue("sheetname", sheetname, rowIndex);
        model.setValue(ITEM_NO, rowIndex + 1, rowIndex);
        model.setValue("projectname",ResManager.loadKDString("合计","SonGetReduceFormPlugin_0","taxc-tccit",new Object[]{}), rowIndex);

        model.setValue("income", formatData(getSum(query,"income")), rowIndex);
        model.setValue("cost", formatData(getSum(query,"cost")), rowIndex);
        model.setValue("relaxtax", formatData(getSum(query,"relaxtax")), rowIndex);
        model.setValue("qjfyfte", formatData(getSum(query,"qjfyfte")), rowIndex);
        model.setValue("nstz", formatData(getSum(query,"nstz")), rowIndex);
        BigDecimal xmsde = getSum(query,"xmsde");
        model.setValue("xmsde", formatData(xmsde), rowIndex);
        if ("B105050".equals(sheetname)) {
            // The threshold comes from the first record's yhfs: 5,000,000 when it equals the 500万
            // label, and 20,000,000 for any other value, including null.
            String yhfs = query.get(0).getString("yhfs");
            BigDecimal fiveOrTwenty;
            if(ResManager.loadKDString("500万以内100%，超500万部分50%。","SonGetReduceFormPlugin_1","taxc-tccit",new Object[]{}).equals(yhfs)){
                fiveOrTwenty = BigDecimal.valueOf(5000000);
            } else {
                fiveOrTwenty = BigDecimal.valueOf(20000000);
            }
            // These defaults stay when the summed xmsde is zero or negative.
            String qzmssd = "0.00";
            String qzjbsd = "0.00";
            String jmsde = "0.00";
            // Up to the threshold, the whole amount is exempt. Above it, the threshold is exempt
            // and the excess is halved. With xmsde 6,000,000 and a 5,000,000 threshold, qzjbsd is
            // 1,000,000.00 and jmsde is 1,000,000 × 0.5 + 5,000,000 = 5,500,000.00.
            if ( BigDecimal.ZERO.compareTo(xmsde)<0) {
                BigDecimal subtract = xmsde.subtract(fiveOrTwenty);
                if (subtract.compareTo(BigDecimal.ZERO) <= 0) {
                    qzmssd = formatData(xmsde);
                    jmsde = formatData(xmsde);
                } else {
                    qzmssd = formatData(fiveOrTwenty);
                    qzjbsd = formatData(subtract);
                    jmsde =  formatData(subtract.multiply(BigDecimal.valueOf(0.5)).add(fiveOrTwenty));
                }
            }
            model.setValue("qzmssd", qzmssd, rowIndex);
            model.setValue("qzjbsd",qzjbsd , rowIndex);
            model.setValue("jmsde", jmsde, rowIndex);
        } else {
            // Other sheets total jmsde as a plain sum of the per-row values.
            model.setValue("jmsde", formatData(getSum(query,"jmsde")), rowIndex);
        }
    }

    /**
     * Folds from ZERO, so an empty list gives 0.
     */
    private BigDecimal getSum(List<DynamicObject> value, String name) {
        return value.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    /**
     * Rounds half-up to two decimals before formatting, e.g. 1234.565 becomes "1234.57".
     */
    private String formatData(BigDecimal data) {
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return  DataFormat.formatMicrometer(text);
    }



    /**
     * Saves only a non-empty result. The collection is returned unchanged and is null when the
     * policy disables both flags.
     */
    protected DynamicObjectCollection calc(Map<String, Object> customParams, boolean needCalc) {
        // 获取计算结果
        DynamicObjectCollection sum = getCalSumResult(customParams);

        if (sum != null && sum.size() > 0) {
            // 保存数据
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        }
        return sum;
    }
    private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // With convertDyn true the saved rows are kept. Otherwise they are deleted before the
        // policy check, so a policy with yhsx1 and yhsx2 both false leaves the year empty.
        boolean convert = (boolean) (customParams.getOrDefault("convertDyn", false));
        if(!convert){
        clearCurrentPeriod(orgid, skssqq, sheetname);}
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        if (policy != null) {
            if(!policy.getBoolean("yhsx1")&&!policy.getBoolean("yhsx2")){
                return null;
            }
        }

        //取优惠明细中企业所得税旗下所有组织
        QFilter orgFilter = new QFilter("org", "in", OrgGroupService.getOrgIds(orgid,skssqq,skssqz));//组织
        // Only detail entries whose year equals January 1 of skssqq's year are read, so skssqz
        // does not widen the range.
        QFilter dateFilter = new QFilter("entryentity.year", "=", DateUtils.getFirstDateOfYear(skssqq));//当前选择年初的日期
        // Entries whose ratio is "——" are excluded.
        QFilter yhblFilter = new QFilter("entryentity.dnyhbl", "!=", "——");//优惠比例不为——
        QFilter reduceFilter;
        if ("B105050".equals(sheetname)) {
            reduceFilter =new QFilter("entryentity.nreducename","in",techId);
        } else {
            reduceFilter =new QFilter("entryentity.nreducename","not in",techId);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_GETREDUCE_ACC,
                "org,projectname,billno,entryentity.*,entryentity.nreducename,entryentity.nreducename.name",
                new QFilter[]{orgFilter,dateFilter,reduceFilter,yhblFilter});
        //根据单号分组
        Map<String, List<DynamicObject>> biilno = query.stream()
                .collect(Collectors.groupingBy(i -> i.getString("billno")));
        //最终聚合的数据
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int index = 1;
        // Each bill and year pair becomes one summary object, numbered 1, 2, 3… in map iteration
        // order. All rows share the filtered year, so each bill gives exactly one group.
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : biilno.entrySet()) {
            List<DynamicObject> value = stringListEntry.getValue();
            //根据年度分组
            Map<Date, List<DynamicObject>> collect = value.stream()
                    .collect(Collectors.groupingBy(i -> i.getDate("entryentity.year")));
            //每个年度与对应的数据聚合
            for (Map.Entry<Date, List<DynamicObject>> dateListEntry : collect.entrySet()) {
                List<DynamicObject> value1 = dateListEntry.getValue();
                //新建数据
                DynamicObject newdyo = BusinessDataServiceHelper.newDynamicObject(getTableName(sheetname));
                String billnoStr = stringListEntry.getKey();
                newdyo.set("billno",billnoStr);
                newdyo.set(ITEM_NO,index);
                //聚合同一个单号相同年度的数据
                setProperty(orgid,value1,newdyo,sheetname,skssqq,skssqz);
                sum.add(newdyo);
                index++;
            }
        }
        return sum;
    }

    /**
     * 聚合数据
     * @param value1 相同单号与相同年度的数据
     * @param newdyo 新数据
     * @param sheetname 表单名称，B105050与其他表的创建的entry字段不同,所以需要这个字段判断
     * @param skssqq 开始日期
     * @param skssqz 结束日期
     */
    private void setProperty(Long parentOrgId, List<DynamicObject> value1, DynamicObject newdyo, String sheetname, Date skssqq, Date skssqz) {
        // Identity fields come from the group's first row (org, year, project, reduction name,
        // ratio), while the amounts are summed over the whole group. orgid holds that row's org
        // and parentorgid holds the queried org.
        DynamicObject dynamicObject = value1.get(0);
        Object reducename = dynamicObject.get("entryentity.nreducename");
        String name = dynamicObject.getString("entryentity.nreducename.name");
        newdyo.set("orgid",dynamicObject.get("org"));
        newdyo.set(PARENT_ORGID,parentOrgId);
        newdyo.set("year",dynamicObject.get("entryentity.year"));
        newdyo.set("projectname",dynamicObject.get("projectname"));
        newdyo.set("reducename",reducename);
        newdyo.set("income",getSum(value1,"entryentity.income"));
        newdyo.set("cost",getSum(value1,"entryentity.cost"));
        newdyo.set("relaxtax",getSum(value1,"entryentity.relaxtax"));
        newdyo.set("qjfyfte",getSum(value1,"entryentity.qjfyfte"));
        newdyo.set("nstz",getSum(value1,"entryentity.nstz"));
        BigDecimal sumxmsde = getSum(value1,"entryentity.xmsde");
        newdyo.set("xmsde", sumxmsde);
        newdyo.set(SKSSQQ,skssqq);
        newdyo.set(SKSSQZ,skssqz);
        // With no reduction name, or "0", the object keeps only the amounts, without yhfs,
        // sheetname, dnyhbl or jmsde.
        if(reducename ==null||"0".equals(reducename.toString())){
            return;
        }
        newdyo.set("yhsxmc", name);
        // The ratio text maps to a yhfs label. "0.5" gives halved, "1" gives exempt, "0.5or1"
        // gives the 500万 label, and anything else gives the 2000万 label. appendCountRow later
        // reads this label to pick its threshold.
        String objectString = dynamicObject.getString("entryentity.dnyhbl");
        /**
         * 0.5,0.5or1,1和其他
         */

        if ("0.5".equals(objectString)) {
            newdyo.set("yhfs", ResManager.loadKDString("减半征收","SonGetReduceFormPlugin_2","taxc-tccit",new Object[]{}));
        } else if ("1".equals(objectString)){
            newdyo.set("yhfs", ResManager.loadKDString("免税","SonGetReduceFormPlugin_3","taxc-tccit",new Object[]{}));
        }  else if ("0.5or1".equals(objectString)) {
            newdyo.set("yhfs", ResManager.loadKDString("500万以内100%，超500万部分50%。","SonGetReduceFormPlugin_1","taxc-tccit",new Object[]{}));
        } else {
            newdyo.set("yhfs", ResManager.loadKDString("2000万以内100%，超2000万部分50%。","SonGetReduceFormPlugin_4","taxc-tccit",new Object[]{}));
        }
        newdyo.set("sheetname", sheetname);
        // For names outside techId, jmsde is summed xmsde × ratio, rounded half-up to two
        // decimals, or 0 when not positive. For example, 1,000,000 × 0.5 gives 500,000.00 and −200
        // × 1 gives 0. new BigDecimal needs the ratio to be plain numeric text.
        if(!techId.contains(reducename)) {
            String dnyhbl = dynamicObject.getString("entryentity.dnyhbl");
            newdyo.set("dnyhbl",dnyhbl);
            BigDecimal xmsde = sumxmsde.multiply(new BigDecimal(dynamicObject.getString("entryentity.dnyhbl")));
            newdyo.set("jmsde",xmsde.compareTo(BigDecimal.ZERO) > 0 ? xmsde.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        }
    }

    /**
     * 清理当前查询数据
     *
     * @param orgid
     * @param skssqq
     * @param sheetname
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, String sheetname) {

        // Only the year is matched, not the period bounds, so recalculating any period in a year
        // removes every row saved for that parent org, year and sheet.
        QFilter orgFilter = new QFilter("parentorgid", "=", orgid);
        QFilter dateFilter = new QFilter("year", "=", DateUtils.getFirstDateOfYear(skssqq));
        QFilter sheetFilter = new QFilter("sheetname", "=", sheetname);
        // Deletes this parent org's rows for the sheet whose year equals January 1 of skssqq's year.
        DeleteServiceHelper.delete(getTableName(sheetname), new QFilter[]{orgFilter,dateFilter,sheetFilter});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * Uses a six-argument clearCurrentPeriod, not the private three-argument one. The table
     * follows the sheetname field, and a null field gives tccit_getredu_sum01.
     */
    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        clearCurrentPeriod(null, Long.valueOf(Long.parseLong(orgId)),
                DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate), getTableName(sheetname), null);
    }

    /**
     * Recomputes and saves, just as on form creation.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams,true);
    }

    /**
     * Returns the aggregated objects without saving, though the year's saved rows are still
     * cleared unless convertDyn is true.
     */
    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        return getCalSumResult(customParams);
    }

    /**
     * Any value other than "B105050", including null, selects tccit_getredu_sum01.
     */
    private String getTableName(String sheetname) {
        if ("B105050".equals(sheetname)) {
            return "tccit_getredu_sum";
        } else {
            return "tccit_getredu_sum01";
        }
    }

}
