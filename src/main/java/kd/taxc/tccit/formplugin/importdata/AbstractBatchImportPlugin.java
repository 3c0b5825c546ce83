/*
 * Base import plugin that checks imported bills and prepares them before the framework saves them.
 * Saving first hands the rows to the subclass's recombine, which can reshape them in place, and
 * then passes the same list to the inherited save. The other members are helpers. checkOrg
 * validates a tax organisation, the user's permission and the licence. validDate parses yyyy-MM-dd
 * text. getAllProperties and getComboItemMap read the bill's entity metadata for field labels and
 * combo options. hasMaxValue uses those labels to log every amount above MAX_VALUE. The regex and
 * division helpers check and compute numbers.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.common.utils.LocalDateUtils;

public abstract class AbstractBatchImportPlugin extends BatchImportPlugin {
    /**
     * Largest accepted amount: 13 integer digits and 2 decimals. largeMaxValue compares with
     * compareTo, so scale does not matter and 9999999999999.990 is still accepted.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");
    /**
     * 规则解析整数十位
     */
    public static final BigDecimal MAX_TEN_VALUE = new BigDecimal("9999999999");
    /**
     * 整数正则表达式
     */
    public static final String INT_REGEX = "^[1-9]\\d*|0$";
    /**
     * 浮点数正则表达式
     */
    public static final String DOUBLE_REGEX = "^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*$";

    /**
     * 金额字段大于等于14位，整数位超过13位，小数点后两位，错误提示信息类型
     */
    public static final String MSG_TYPE_1 = "1";

    /**
     * 字段整数位超过13位提示信息类型
     */
    public static final String MSG_TYPE_2 = "2";

    /**
     * 其他提示信息类型
     */
    public static final String MSG_TYPE_3 = "3";

    /**
     * 重新组装导入数据
     *
     * @param rowdatas
     * @param monitor
     */
    public abstract void recombine(List<ImportBillData> rowdatas, ImportLogger monitor);

    /**
     * 返回当前导入上下文的选项
     * @return
     */
    public Map<String, Object> getCurrentOption() {
        // ctx is the import context inherited from BatchImportPlugin, and its option map is
        // returned as it is.
        Map<String, Object> option = this.ctx.getOption();
        return option;
    }
    
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger monitor) {
        //保存前先重组数据
        recombine(rowdatas, monitor);
        // recombine has to run first, because the rows it changes in rowdatas are the ones this
        // parent save receives.
        return super.save(rowdatas, monitor);
    }

    public DataResultVo checkOrg(String orgNumber, String entityNum, String permItemId) {
        // The helper's data is the organisation id. Both null and 0 mean no tax organisation has
        // that number, and the check ends early with a not-found message.
        Long orgId = TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
        if (orgId == null || orgId == 0) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("税务组织编码为：“%s”的组织不存在。", "AbstractBatchImportPlugin_0", "taxc-tccit", new Object[0]), orgNumber));
        }

        // 判断是否具有权限
        Long userId = RequestContext.get().getCurrUserId();
        // A result of 0 is treated as no permission, and any other value lets the next check
        // proceed.
        Integer hasPermResult = PermissionServiceHelper.checkPermission(userId, orgId, "tccit", entityNum, permItemId);
        //判断税务组织是否已开通申报,是否已审核,是否可用
        if (TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId).getData().booleanValue() && hasPermResult != 0) {
            TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, "tccit");
            // A TRUE data from the licence check is handled as a failure and its message is
            // returned. A null result, FALSE or null data all count as passing.
            if (result != null && Boolean.TRUE.equals(result.getData())) {
                return DataResultVo.fail(result.getMessage());
            }
            return DataResultVo.ok();
        }
        return DataResultVo.fail(ResManager.loadKDString("当前税务组织未审核或不可用，无法引入数据。", "AbstractBatchImportPlugin_1", "taxc-tccit", new Object[0]));
    }

    /**
     * 校验日期格式是否正确
     *
     * @param datestr
     * @param name
     * @param rowIndex
     * @return
     */
    public DataResultVo validDate(String datestr, String name, Integer rowIndex) {
        // Empty input fails with an empty message and no row index. A bad format, by contrast,
        // carries a named message and rowIndex.
        if (StringUtil.isEmpty(datestr)) {
            return DataResultVo.fail("");
        }
        Date date;
        try {
            // The pattern needs hyphens and two-digit month and day, so 2024-01-05 parses while
            // 2024/01/05 or 2024-1-5 falls into the catch.
            LocalDate parse = LocalDate.parse(datestr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            date = LocalDateUtils.localDate2Date(parse);
        } catch (DateTimeParseException e) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("“%s”日期格式不正确。", "AbstractBatchImportPlugin_4", "taxc-tccit", new Object[0]), name), rowIndex);
        }
        // On success the converted Date is the payload and the message is empty.
        return DataResultVo.success("", date);
    }

    /**
     * 获取一条数据下所有实体下的字段key-name映射
     * @param billdata
     * @return
     */
    public Map<String, String> getAllProperties(ImportBillData billdata) {
        ImportEntityMapping entityMapping = billdata.getEntityMapping();
        DynamicObjectType entityType = entityMapping.getEntityType();
        MainEntityType dateEntityType = MetadataServiceHelper.getDataEntityType(entityType.getName());
        // The map stays empty if no entity metadata is found under the mapping's entity name.
        Map<String, String> result = new HashMap<>(16);
        if (dateEntityType != null) {
            DataEntityPropertyCollection properties = dateEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                // Entry (collection) properties add the fields of their item type, so columns in
                // detail rows get labels too.
                if (property instanceof DynamicCollectionProperty) {
                    DynamicObjectType dynamicCollectionItemPropertyType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection dynamicProperties = dynamicCollectionItemPropertyType.getProperties();
                    for (IDataEntityProperty dynamicProperty : dynamicProperties) {
                        if (dynamicProperty.getDisplayName() != null) {
                            result.put(dynamicProperty.getName(), dynamicProperty.getDisplayName().getLocaleValue());
                        }
                    }
                }
                // The property itself is added after its child fields. Fields without a display
                // name are skipped, and when a name repeats, the one met last wins.
                if (property.getDisplayName() != null) {
                    result.put(property.getName(), property.getDisplayName().getLocaleValue());
                }
            }
        }
        return result;
    }

    /**
     * 获取下拉字段的value-name映射
     *
     * @param billdata
     * @param comboItem
     * @return
     */
    public Map<String, String> getComboItemMap(ImportBillData billdata, String comboItem) {
        // The map stays empty when metadata is missing or no combo field matches comboItem.
        Map<String, String> result = new HashMap<>(16);
        ImportEntityMapping entityMapping = billdata.getEntityMapping();
        DynamicObjectType entityType = entityMapping.getEntityType();
        MainEntityType dateEntityType = MetadataServiceHelper.getDataEntityType(entityType.getName());
        if (dateEntityType != null) {
            DataEntityPropertyCollection properties = dateEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof DynamicCollectionProperty) {
                    DynamicObjectType dynamicCollectionItemPropertyType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection dynamicProperties = dynamicCollectionItemPropertyType.getProperties();
                    for (IDataEntityProperty dynamicProperty : dynamicProperties) {
                        // The first ComboProp with this name inside any entry ends the search.
                        if (dynamicProperty.getName().equals(comboItem) && dynamicProperty instanceof ComboProp) {
                            List<ValueMapItem> comboItems = ((ComboProp) dynamicProperty).getComboItems();
                            // Each item's stored value maps to its localized label. Two items
                            // sharing one value would make Collectors.toMap throw
                            // IllegalStateException.
                            return comboItems.stream().collect(Collectors.toMap(m -> m.getValue(), m -> m.getName().getLocaleValue()));
                        }
                    }
                } else {
                    // At the top level only non-collection properties are matched; collection
                    // properties are searched through their item type above.
                    if (property.getName().equals(comboItem) && property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        return comboItems.stream().collect(Collectors.toMap(m -> m.getValue(), m -> m.getName().getLocaleValue()));
                    }
                }
            }
        }

        return result;
    }

    /**
     * 大于最大值校验
     *
     * @param amount
     * @return
     */
    public boolean largeMaxValue(BigDecimal amount) {
        // Null counts as within range. For example, 9999999999999.99 returns false and
        // 10000000000000.00 returns true.
        return amount != null && amount.compareTo(MAX_VALUE) > 0;
    }

    /**
     * 获取提示区分
     *
     * @param name
     * @param msgType
     * @return
     */
    private String getMsgTips(String name, String msgType) {
        // MSG_TYPE_1 gives the field format message (13 integer digits, 2 decimals). MSG_TYPE_2
        // gives the calculation-rule message. MSG_TYPE_3 or any other type falls through to a
        // similar format message that omits the word for field.
        if (MSG_TYPE_1.equals(msgType)) {
            return String.format(ResManager.loadKDString("字段“%s”数值格式不正确，数值限制为整数13位，小数2位。", "AbstractBatchImportPlugin_5", "taxc-tccit", new Object[0]), name);
        } else {
            if (MSG_TYPE_2.equals(msgType)) {
                return String.format(ResManager.loadKDString("根据计算规则，字段“%s”整数位超过13位字符，请修改。", "AbstractBatchImportPlugin_6", "taxc-tccit", new Object[0]), name);
            }
        }
        return String.format(ResManager.loadKDString("“%s”数值格式不正确，数值限制为整数13位，小数2位。", "AbstractBatchImportPlugin_7", "taxc-tccit", new Object[0]), name);
    }


    /**
     * 大于最大值错误提示
     *
     * @param billdata 导入项
     * @param logger   错误日志
     * @param msgType  消息类型
     * @return
     */
    public boolean hasMaxValue(ImportBillData billdata, ImportLogger logger, String msgType) {
        // Header values are logged at the bill's start index. Every oversize value is logged, not
        // only the first, and the method returns true if any was found.
        int index = billdata.getStartIndex();
        Map<String, String> allProperties = getAllProperties(billdata);
        ImportEntityMapping entityMapping = billdata.getEntityMapping();
        JSONObject data = billdata.getData();
        boolean hasMax = false;
        Map<String, ImportEntityMapping.ColInfo> cols = entityMapping.getCols();
        for (Map.Entry<String, ImportEntityMapping.ColInfo> entry : cols.entrySet()) {
            ImportEntityMapping.ColInfo value = entry.getValue();
            // Only columns whose mapped property type is BigDecimal are checked.
            if (value.getProperty().getPropertyType().equals(BigDecimal.class)) {
                BigDecimal bigDecimal = data.getBigDecimal(entry.getKey());
                if (largeMaxValue(bigDecimal)) {
                    String msg = getMsgTips(allProperties.get(entry.getKey()), msgType);
                    logger.log(index, msg).fail();
                    hasMax = true;
                }
            }
        }
        //明细数据
        Map<String, ImportEntityMapping> entries = entityMapping.getEntries();
        for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
            String key = entry.getKey();
            ImportEntityMapping value = entry.getValue();
            cols = value.getCols();
            for (Map.Entry<String, ImportEntityMapping.ColInfo> infoEntry : cols.entrySet()) {
                ImportEntityMapping.ColInfo value1 = infoEntry.getValue();
                if (value1.getProperty().getPropertyType().equals(BigDecimal.class)) {
                    // An entry's rows are read from the bill data under the entry key, as a
                    // JSONArray of row objects.
                    JSONArray jsonArray = (JSONArray) data.get(key);
                    // The row index restarts at the bill's start index for each column. So the
                    // third row of a bill starting at 5 logs at 7, and a row with two oversize
                    // columns is logged twice at the same index.
                    int rowIndex = billdata.getStartIndex();
                    for (Object o : jsonArray) {
                        JSONObject jsonObject = (JSONObject) o;
                        BigDecimal bigDecimal = jsonObject.getBigDecimal(infoEntry.getKey());
                        if (largeMaxValue(bigDecimal)) {
                            String msg = getMsgTips(allProperties.get(infoEntry.getKey()), msgType);
                            logger.log(rowIndex, msg).fail();
                            hasMax = true;
                        }
                        rowIndex++;
                    }
                }
            }
        }
        return hasMax;
    }


    public boolean isInteger(String str) {
        // String.matches needs the whole string to match, so "0" and "120" pass while "012", "-5"
        // and "1.0" fail.
        return str != null && str.matches(INT_REGEX);
    }

    public boolean isNumeric(String str) {
        // This reads as (not null and matches the decimal pattern) or isInteger. "12.5", "12." and
        // "0.25" pass as decimals, integers pass through isInteger, and signed values such as
        // "-1.5" fail.
        return str != null && str.matches(DOUBLE_REGEX) || isInteger(str);
    }

    /**
     * 大数除法
     *
     * @param dividend 被除数
     * @param divisor 除数
     * @param decimalPlaces 小数位
     * @param roundingMode 舍入模式
     * @return
     */
    public BigDecimal bigDecimalDivide(BigDecimal dividend, BigDecimal divisor, int decimalPlaces, int roundingMode){
        // A zero on either side returns BigDecimal.ZERO with scale 0 instead of dividing. This
        // also avoids the ArithmeticException that a zero divisor would raise.
        if (dividend.compareTo(BigDecimal.ZERO) == 0 || divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // roundingMode is one of BigDecimal's int rounding constants. For example, 10 / 3 with 2
        // places and ROUND_HALF_UP gives 3.33.
        return dividend.divide(divisor, decimalPlaces, roundingMode);
    }


}
