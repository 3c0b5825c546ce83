// Host runner step "cellClick" (stand-in for the tax base report template's cell hyperlink): a
// click on a report cell whose hyperLinkClick setting names a plug-in class calls that class's
// showDetailDialog(cellid, setting, reportView, reportPlugin), as the report page does.
//   {"cellClick": "<cell id>", "form": "<form id of the open report view>", "params": {"plugin": "<class>", ...}}
// The report page's part of the dialog's close ("cell_click_popup") prints the data returned.
package host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class CellClickStep implements Step {
    @Override
    public void run(Host host, JSONObject step) throws Exception {
        FormView.setSink(host::print);
        FormView view = step.getString("form") != null ? FormView.latest(step.getString("form")) : FormView.current();
        if (view == null) {
            throw new IllegalStateException("no open report view");
        }
        JSONObject setting = step.getJSONObject("params");
        AbstractFormPlugin report = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                host.print("report cell " + e.getActionId() + " returned " + Host.json(e.getReturnData()));
            }
        };
        report.setView(view);
        Object plugin = Class.forName(setting.getString("plugin")).getDeclaredConstructor().newInstance();
        host.print("cell click " + step.getString("cellClick") + " -> " + plugin.getClass().getSimpleName() + ".showDetailDialog");
        plugin.getClass().getMethod("showDetailDialog", String.class, JSONObject.class, IFormView.class, IFormPlugin.class)
                .invoke(plugin, step.getString("cellClick"), setting, view, report);
    }
}
