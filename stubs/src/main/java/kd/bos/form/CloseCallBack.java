// Stand-in for the platform's CloseCallBack: names the plug-in and action id whose
// closedCallBack runs when the child form opened with it closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() { return plugin; }

    public String getActionId() { return actionId; }
}
