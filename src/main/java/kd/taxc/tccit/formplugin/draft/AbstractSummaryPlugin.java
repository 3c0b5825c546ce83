/*
 * Builds a tax declaration summary table. When new data is created it may recompute an amount for
 * each item type listed by the subclass's DraftSummaryEnum, replace the stored summary rows for
 * the organisation and period, and then load those rows into the entry grid in enum order.
 * Subclasses must provide getDraftSummaryEnum and usually override calcAmount, setAmountCell,
 * getTitles or putCustomParams to change how cells are computed and shown. During a calculation,
 * getOne, both query-based getSum methods and calcCellAmount write amounts into dataMap under the
 * key "rowType&columnType", and the row-summing getSum reads them back. The custom parameters must
 * carry orgid, skssqq and skssqz as strings, and afterCreateNewData runs calc before buildForm so
 * the grid shows freshly saved rows.
 */
package kd.taxc.tccit.formplugin.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.CalAmount;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * 申报表汇总表基类
 * 需要其他汇总表继承自该类，如果有有汇总的区别可以新建一个子类继承自该类，方便扩展
 * 由于配置的参数不一致需要数据源提供自定义参数
 * 梳理自定义参数的规则：
 *      取orgid和skssqq-skssqz作为基础查询参数
 */
public abstract class AbstractSummaryPlugin extends AbstractEngine implements Observer, CalAmount
        ,HyperLinkClickListener {
    protected static final String ENTRYENTITY="entryentity";
    protected static final String ITEMNO="itemno";
    protected static final String ITEMTYPE="itemtype";
    protected static final String AMOUNT="amount";
    protected static final String ORGID="orgid";
    protected static final String SKSSQQ="skssqq";
    protected static final String SKSSQZ="skssqz";
    /**
     * Form id of the modal detail dialog that a clicked hyperlink cell opens.
     */
    protected static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Cache of amounts computed in the current calculation, keyed by getKey. calc clears it first
     * so values from an earlier period never feed into the row sums.
     */
    protected Map<String, BigDecimal> dataMap=new HashMap<>(128);
    private static Log logger = LogFactory.getLog(AbstractSummaryPlugin.class);
    
    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Hyperlink clicks in the entry grid come back to hyperLinkClick, and package-data events
        // go to packageData, which does nothing unless a subclass overrides it.
        entryGrid.addHyperClickListener(this);
        entryGrid.addPackageDataListener(event -> packageData(event));
    }
    /**
     *  表体行标题超链接统一可以联查所取的源单
     *  注意需要其他汇总表超链接需要区别对待，子类建一个区别对待的公共基类
     *  处理超链接可能出现的几种情况，本公式汇总的表汉某一行会汇总本表或调用其他表计算的明细
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The item type is read through the grid's model without a row index, and the clicked
        // column comes from the event's field name.
        String itemtype = String.valueOf(itemsEntity.getModel().getValue(ITEMTYPE));
        String columnType= evt.getFieldName();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The dialog receives the current form's custom parameters (organisation and period) plus
        // the clicked column and item type, so it can query the same scope.
        customParams.put("columnType",columnType);
        customParams.put("itemnumber",itemtype);
        // Hook that lets a subclass add parameters before the dialog opens.
        putCustomParams(customParams);
        showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * 可自定义添加参数
     * @param customParams
     */
    protected void putCustomParams(Map<String, Object> customParams){}

    /**
     * 明细弹出界面
     * @param showFormParam
     * @param formId
     */
    private void showForm(Map<String, Object> showFormParam, String formId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        /* 弹框效果 */
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        /* 新增效果 */
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParams(showFormParam);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 可取用该方法获取数据
     * @param e
     */
    protected void packageData(PackageDataEvent e){}

    /**
     * 表体行标题转换超链接
     * 由于汇总表会统一处理超链接，需要超链接的单元。前端显示时需要<nolink>+所转内容-超链接
     * @param data
     * @return
     */
    protected String formatData(BigDecimal data,String rowtype){
        StringBuilder link=new StringBuilder("<nolink>");
        // A null amount is shown as "0"; otherwise it is rounded to two places with HALF_UP
        // (1234.567 becomes "1234.57") and then passed to DataFormat.formatMicrometer.
        String text=data==null?"0": DataFormat.formatMicrometer(data.setScale(2, RoundingMode.HALF_UP).toString());
        // Only row types returned by getTitles get the "<nolink>" prefix. Because the default set
        // is empty, the base class never adds the prefix.
        if (getTitles().contains(rowtype)){
            return link.append(text).toString();
        }else{
            return text;
        }
    }

    /**
     * 可以配置超链接单元的备注名，默认都需要联查
     * @return
     */
    protected Set<String> getTitles(){
        return new HashSet<>(0);
    }
    /**
     * 申报表每一行所属内容替换成基础资料枚举entryentity
     * 默认汇总表一行，由申报表的一个项目汇总而来，子类可以复写覆盖任意规则
     * @return  需要获取全部itemype的枚举列表，可以包含多个独立行的明细
     */
    protected ArrayList<String> getItemTypes(){
        return getDraftSummaryEnum().getItemTypes();
    }

    /**
     * 汇总表包含若干个就保存若干个，配置枚举提供
     * @return
     */
    protected String getSummaryName(){
        return getDraftSummaryEnum().getBill();
    }
    protected BigDecimal getOne(String rowType, String columnType,String entityName, String selectFields, QFilter[] qFilters, String targetAttr) {
        // A missing row yields ZERO, and the value is cached under its cell key either way.
        DynamicObject one = QueryServiceHelper.queryOne(entityName, selectFields, qFilters);
        BigDecimal  amount= one != null ? one.getBigDecimal(targetAttr) : BigDecimal.ZERO;
        dataMap.put(getKey(rowType,columnType),amount);
        return amount;
    }
    protected BigDecimal getSum(String rowType, String columnType,String entityName, String selectFields, QFilter[] qFilters, String targetAttr) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, qFilters);
        // Only the first returned row is read, so a null or empty result gives ZERO.
        BigDecimal  amount=  query != null&&query.size()!=0 ? query.get(0).getBigDecimal(targetAttr) : BigDecimal.ZERO;
        dataMap.put(getKey(rowType,columnType),amount);
        return amount;
    }
    protected BigDecimal getSum(String rowType, String columnType,String entityName, String selectFields, QFilter[] qFilters, ArrayList<String> targetAttr) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, qFilters);
        BigDecimal  amount=  BigDecimal.ZERO;
        // Adds each named attribute of the first row; for example, attributes a=10 and b=5 give
        // 15, and an empty result gives ZERO.
        if (EmptyCheckUtils.isNotEmpty(query)){
            for (String attr : targetAttr) {
                amount=amount.add(query.get(0).getBigDecimal(attr));
            }
        }
        dataMap.put(getKey(rowType,columnType),amount);
        return amount;
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Whether to recalculate is decided from the custom parameters; either way buildForm then
        // shows what is stored for the period.
        OpenDraftService.getPolicyCustomer(customParams);
        //是否重新计算
        boolean canReCalc = canReCalc(customParams);
        if (canReCalc) {
            calc(customParams);
        }
        //创建新数据显示数据
        buildForm();
    }

    /**
     * 支持外部调用计算
     * @param customParams
     */
    @Override
    public void calcSummery(Map<String, Object> customParams){
        // Lets callers outside the form run the same calculate-and-save step without refreshing
        // the grid.
        calc(customParams);
    }

    protected void buildForm(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // parseLong throws if orgid is missing or not numeric, and the dates must be strings that
        // DateUtils can parse.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter itemTypeQfilter = new QFilter(ITEMTYPE, "in", getItemTypes());
        QFilter orgidQfilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // Reads stored summary rows that match the configured item types, the organisation and
        // exactly this period. With no rows the grid is left untouched.
        DynamicObjectCollection query = QueryServiceHelper.query(getSummaryName(), " * ", new QFilter[]{itemTypeQfilter,orgidQfilter,dateFilter}, "itemtype asc");
        if (CollectionUtils.isEmpty(query)){
            return;
        }
        List<DynamicObject> collect = dataSort(query);
        IDataModel model = getModel();
        DynamicObjectCollection entitys = model.getEntryEntity(ENTRYENTITY);
        int index = 0;
        // An empty grid gets one new row per record. Otherwise existing rows are overwritten by
        // position, so the grid must already hold at least as many rows as there are records.
        boolean newRow = entitys.size() <= 0 ? true : false;
        for (DynamicObject one : collect) {
            DynamicObject newData = newRow ? entitys.addNew() : entitys.get(index);
            String itemtype = one.getString(ITEMTYPE);
            newData.set(ITEMNO, itemtype);
            newData.set(ITEMTYPE, itemtype);
            // Subclasses override this to change how the amount cell is filled, for example to
            // show link text.
            setAmountCell(newData,one,itemtype);
            index++;
        }
        // Refreshes the grid so the values set directly on the entry rows appear.
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 重写单元格填写方式，可以重写显示的形式。比如联查超链接显示的形式
     * @param newData 申报表行
     * @param one 查询到的汇总表数据
     * @param itemtype
     */
    protected  void setAmountCell(DynamicObject newData,DynamicObject one,String itemtype){
        // By default the stored amount is copied into the row unchanged.
        newData.set(AMOUNT, one.getBigDecimal(AMOUNT));
    }

    /**
     * 该方法是将数据行数进行排序，原理是根据汇总表的itemtype 作为value 依次排列
     * 注意：主要为了一张申报表，各行的itemtype不一样，也可能只是递增。由item来定，值就是递增，一个枚举包含各种itemType参照主表
     * @param query
     * @return
     */
    protected List<DynamicObject> dataSort(DynamicObjectCollection query){
        ArrayList<String> items=getItemTypes();
        // Orders records by each item type's position in getItemTypes; with the list [A,B,C],
        // records C and A come out as A, C. A type missing from the list gets index -1 and sorts
        // first.
        List<DynamicObject> collect = query.stream().sorted((x, y) ->Integer.compare(items.indexOf(x.getString(ITEMTYPE)), items.indexOf(y.getString(ITEMTYPE))) ).collect(Collectors.toList());
        return collect;
    }
    protected void calc(Map<String, Object> customParams) {
        // Clears amounts cached by a previous run before this run's cell calculations refill the
        // map.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        DynamicObjectCollection sum=new DynamicObjectCollection();
        ArrayList<String> itemTypes = getItemTypes();
        // Builds one new summary record per item type, and calcCellAmount also caches each amount
        // for later row sums.
        for (String itemtype : itemTypes) {
            DynamicObject taxCurrentPeriodTaxationAmount = BusinessDataServiceHelper.newDynamicObject(getSummaryName());
            taxCurrentPeriodTaxationAmount.set(ITEMNO,  itemtype);
            taxCurrentPeriodTaxationAmount.set(ITEMTYPE, itemtype);
            taxCurrentPeriodTaxationAmount.set(AMOUNT, calcCellAmount(itemtype,AMOUNT,customParams));
            taxCurrentPeriodTaxationAmount.set(ORGID,orgid);
            taxCurrentPeriodTaxationAmount.set(SKSSQQ, skssqq);
            taxCurrentPeriodTaxationAmount.set(SKSSQZ, skssqz);
            sum.add(taxCurrentPeriodTaxationAmount);
        }
        // Deleting the period's rows and saving the new ones share one transaction. If either
        // fails, the rollback keeps the old rows, and the error is logged and rethrown.
        try (TXHandle txHandle = TX.required()) {
            try {
                clearCurrentPeriod(orgid, skssqq, skssqz,getSummaryName());
                //保存
                SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("save  error", e);
                throw e;
            }
        }
    }
    /**
     * Gives subclasses the same organisation and exact-period filters, to use when querying their
     * source data.
     */
    protected ArrayList<QFilter> getBaseQfilters(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgidQfilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        return Lists.newArrayList(orgidQfilter, dateFilter);
    }

    protected static String getKey(String rowType, String columnType) {
        // For example, row "A" and column "amount" give the key "A&amount".
        return rowType+"&"+columnType;
    }

    public Object calcCellAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Only BigDecimal results are cached; other result types are returned but never reach the
        // row sums.
        Object result = calcAmount(rowType, columnType, customParams);
        if (result instanceof BigDecimal){
            dataMap.put(getKey(rowType,columnType), (BigDecimal) result);
        }
        return  result;
    }

    //获取可以使用的entrytype的范围
    protected String getEntrytype(Map<String, Object> customParams) {
        // Returns an empty string unless a subclass overrides it.
        return "";
    }

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // The default gives ZERO, so unless a subclass overrides it every saved row has amount 0.
        return BigDecimal.ZERO;
    }

    /**
     * 汇总表对应的枚举
     * @return
     */
    public abstract DraftSummaryEnum getDraftSummaryEnum();
    /***************************************************工具类*****************************************************/
    /**
     * 清除数据
     * @param orgid
     * @param skssqq
     * @param skssqz
     */
    protected void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz,String entityName) {
        QFilter orgidQfilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        // Deletes every row of the entity for this organisation and period, whatever its item
        // type.
        DeleteServiceHelper.delete(entityName,new QFilter[]{orgidQfilter,dateFilter});
    }
    /**
     * 按行汇总已计算的金额
     **/
    protected BigDecimal getSum(ArrayList<String> itemtypes,String columnType){
        BigDecimal amount=BigDecimal.ZERO;
        for (String itemtype : itemtypes) {
            String key = getKey(itemtype, columnType);
            // Sums the cached amounts of the given rows in one column and treats any uncached cell
            // as zero; for example, A=3, B uncached and C=2 give 5.
            amount=amount.add(dataMap.get(key)==null?BigDecimal.ZERO:dataMap.get(key));
        }
        return amount;
    }
}
