// Stand-in for the tax base module's PageShowCommon: opens forms and bills from a view.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class PageShowCommon {
    /** Opens the form; its closing calls back the plug-in with the form id as action id. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        show(p, showType, view, customParams, plugin, formId);
    }

    /** Opens the form inside the container of the view. */
    public static void showForm(String targetKey, String formId, IFormView view, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setTargetKey(targetKey);
        show(p, ShowType.InContainer, view, customParams, null, null);
    }

    /** Opens the bill of the entity with the primary key in the status. */
    public static void showBill(ShowType showType, String entity, Long pk, IFormView view, Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        p.setStatus(status);
        show(p, showType, view, customParams, null, null);
    }

    /** Opens the list form of the bill entity; its closing calls back the plug-in, if any. */
    public static void showBillList(String listFormId, ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(listFormId);
        p.setBillFormId(billFormId);
        show(p, showType, view, customParams, plugin, billFormId);
    }

    /** Shows the form with the custom params, if any; its closing calls back the plug-in, if any, with the action id. */
    private static void show(FormShowParameter p, ShowType showType, IFormView view, Map<String, Object> customParams, IFormPlugin plugin, String actionId) {
        p.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        if (plugin != null) {
            p.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        view.showForm(p);
    }
}
