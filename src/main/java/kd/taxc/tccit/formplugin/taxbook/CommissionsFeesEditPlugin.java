/*
 * Calculates the deductible commission fee on a bill as its fields change. A new bill gets
 * datasource "hand" if it has none. Changing type resets the amounts and loads rate from the tax
 * assist data for that type. Each change to contractamount or rate recomputes deductlimit from
 * their product, and each change to zzje, nonallowedamount or deductlimit recomputes ssje as the
 * smaller of zzje minus nonallowedamount and deductlimit. A nonallowedamount larger than zzje is
 * refused and set back to its old value.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

public class CommissionsFeesEditPlugin extends ExtendAbstractBillPlugin {
    private final static Log logger = LogFactory.getLog(CommissionsFeesEditPlugin.class);


    /**
     * Type "1" and type "2" select the assist numbers QTQYYJSXF and FQWTJWXSYJSXF. For any other
     * type the rate is left as it was.
     */
    public static final String TYPE = "type";
    public static final String VALUE1 = "1";
    public static final String VALUE2 = "2";


    public static final String NONALLOWEDAMOUNT = "nonallowedamount";
    public static final String ZZJE = "zzje";
    public static final String DEDUCTLIMIT = "deductlimit";
    public static final String RATE = "rate";
    public static final String CONTRACTAMOUNT = "contractamount";
    public static final String SSJE = "ssje";
    public static final String DATASOURCE = "datasource";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String datasource = (String) this.getModel().getValue(DATASOURCE);
        // Only a null datasource is replaced, so a value the bill already has is kept.
        if (datasource == null) {
            this.getModel().setValue(DATASOURCE, "hand");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (TYPE.equals(name)) {
            String newValue = (String) (e.getChangeSet()[0].getNewValue());
            // All four amounts are set to zero before the new rate is loaded, so no figure from
            // the previous type remains.
            this.getModel().setValue(ZZJE, BigDecimal.ZERO);
            this.getModel().setValue(CONTRACTAMOUNT, BigDecimal.ZERO);
            this.getModel().setValue(DEDUCTLIMIT, BigDecimal.ZERO);
            this.getModel().setValue(SSJE, BigDecimal.ZERO);

            if (VALUE1.equals(newValue)) {
                setRate(getModel(),"QTQYYJSXF");
            }
            if (VALUE2.equals(newValue)) {
                setRate(getModel(),"FQWTJWXSYJSXF");
            }


        }
        if (NONALLOWEDAMOUNT.equals(name)) {
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal zzje = (BigDecimal) getModel().getValue(ZZJE);
            // Checked only when both values are present. For example, zzje 100 with
            // nonallowedamount 120 shows a tip, restores the old value and returns before ssje is
            // recalculated. Lowering zzje later is not checked here.
            if (newValue != null && zzje != null && newValue.compareTo(zzje) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("“账载金额”须满足条件：账载金额≥不允许扣除金额。", "CommissionsFeesEditPlugin_0", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            }
        }
        if (CONTRACTAMOUNT.equals(name) || RATE.equals(name)) {
            BigDecimal value = (BigDecimal) this.getModel().getValue(CONTRACTAMOUNT);
            BigDecimal rate = (BigDecimal) this.getModel().getValue(RATE);
            // deductlimit is contractamount times rate, with 2 passed to the helper. For example,
            // 10000 × 0.15 gives 1500.
            this.getModel().setValue(DEDUCTLIMIT, BigDecimalUtil.multiplyObject(value, rate, 2));
        }
        if (ZZJE.equals(name) || NONALLOWEDAMOUNT.equals(name) || DEDUCTLIMIT.equals(name)) {
            // Null amounts count as zero.
            BigDecimal zzje = Optional.ofNullable((BigDecimal) this.getModel().getValue(ZZJE)).orElseGet(() -> {
                return BigDecimal.ZERO;
            });
            BigDecimal nonallowedamount = Optional.ofNullable((BigDecimal) this.getModel().getValue(NONALLOWEDAMOUNT)).orElseGet(() -> {
                return BigDecimal.ZERO;
            });
            BigDecimal deductlimit = Optional.ofNullable((BigDecimal) this.getModel().getValue(DEDUCTLIMIT)).orElseGet(() -> {
                return BigDecimal.ZERO;
            });
            // For example, zzje 2000, nonallowedamount 300 and deductlimit 1500 give min(1700,
            // 1500) = 1500.
            BigDecimal ssje = BigDecimalUtil.min(BigDecimalUtil.subtractObject(zzje, nonallowedamount), deductlimit);
            this.getModel().setValue(SSJE, ssje);
        }
    }

    /**
     * Reads fvalue1 from the assist record with the given number, treats it as a percentage and
     * divides it by 100, rounding HALF_UP to 2 decimals. So 15 becomes 0.15 and 12.5 becomes 0.13.
     * A value that cannot be converted is logged and the rate set to 0; no record or an empty
     * value sets "0".
     */
    public static void setRate(IDataModel model,String assistNumber) {
        DynamicObject query = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value"
                , new QFilter[]{
                        new QFilter("number", "=", assistNumber)
                });
        if (query!=null && StringUtils.isNotEmpty(query.getString("value"))){
            try {
                model.setValue(RATE, query.getBigDecimal("value").divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
            } catch (Exception ex) {
                logger.info("税务辅助数据配置有误，请检查。{}", assistNumber, ex);
                model.setValue(RATE, 0);
            }
        }else {
            // 未匹配到辅助数据时税率置为0
            model.setValue(RATE, "0");
        }
    }

    /**
     * Puts the previous value back at the row of the first change-set entry, which undoes the
     * rejected edit.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // 撤销更新
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
    }
}
