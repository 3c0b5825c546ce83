// Stand-in for the tax base module's AbstractCodeGetValueBasePlugin: a "custom plug-in" value in a
// formula. The formula runtime sets the context (the report's values) and calls query with the
// plug-in's parameters (codePluginParam0.., orgid, skssqq, skssqz); see
// CalFormulaContext.callCodePlugin.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;

public abstract class AbstractCodeGetValueBasePlugin {
    protected CalFormulaContext context = new CalFormulaContext();

    public void setContext(CalFormulaContext context) {
        this.context = context;
    }

    public abstract String query(Map<String, Object> params);
}
