// Stand-in for the platform's CloseCallBack: names the plug-in (or the plug-in class, found among
// the plug-ins of the page that is called back) and action id whose closedCallBack runs when the
// child form opened with it closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = null;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() { return plugin; }

    public String getClassName() { return className; }

    public String getActionId() { return actionId; }
}
