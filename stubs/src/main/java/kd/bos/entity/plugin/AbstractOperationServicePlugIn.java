// Stand-in for the platform's AbstractOperationServicePlugIn: base of operation plug-ins; the
// hooks run by kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {}

    public void endOperationTransaction(EndOperationTransactionArgs e) {}
}
