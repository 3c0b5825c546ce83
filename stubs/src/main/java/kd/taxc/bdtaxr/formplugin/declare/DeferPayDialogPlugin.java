// Stand-in for the tax base module's DeferPayDialogPlugin (deferred-payment dialog); callers here
// name it only as a logger's class.
package kd.taxc.bdtaxr.formplugin.declare;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DeferPayDialogPlugin extends AbstractFormPlugin {
}
