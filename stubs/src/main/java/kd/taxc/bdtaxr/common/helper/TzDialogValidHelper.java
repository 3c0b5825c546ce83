// Stand-in for the tax base module's TzDialogValidHelper: checks of an adjustment dialog's cards.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TzDialogValidHelper {
    /**
     * Every row of the entry whose total differs from its amount (an adjusted row) must have an
     * explanation; otherwise an error names the first such row and false is returned.
     */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String entryKey, String explainField, String totalField,
                                             String amountField) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal total = row.getBigDecimal(totalField);
            String explain = row.getString(explainField);
            if (total.compareTo(row.getBigDecimal(amountField)) != 0 && (explain == null || explain.trim().isEmpty())) {
                plugin.getView().showErrorNotification(String.format("第%d行已调整，请填写调整说明。", i + 1));
                return false;
            }
        }
        return true;
    }
}
