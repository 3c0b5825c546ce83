// Stand-in for the platform's IFormPlugin: the hooks a form runs on its plug-ins, in the order
// kd.bos.mvc.form.FormView calls them (setView, initialize, registerListener, preOpenForm,
// loadData or afterCreateNewData, afterLoadData, beforeBindData, afterBindData; then events).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    default void initialize() {}

    default void registerListener(EventObject e) {}

    default void preOpenForm(PreOpenFormEventArgs e) {}

    default void loadData(LoadDataEventArgs e) {}

    default void afterCreateNewData(EventObject e) {}

    default void afterLoadData(EventObject e) {}

    default void afterCopyData(EventObject e) {}

    default void beforeBindData(EventObject e) {}

    default void afterBindData(EventObject e) {}

    default void propertyChanged(PropertyChangedArgs e) {}

    default void click(EventObject e) {}

    default void beforeItemClick(BeforeItemClickEvent e) {}

    default void itemClick(ItemClickEvent e) {}

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {}

    default void afterDoOperation(AfterDoOperationEventArgs e) {}

    default void closedCallBack(ClosedCallBackEvent e) {}

    default void confirmCallBack(MessageBoxClosedEvent e) {}

    default void beforeClosed(BeforeClosedEvent e) {}

    default void clientCallBack(ClientCallBackEvent e) {}

    /** Form import (host.ImportSteps): all parsed rows, before any is checked. */
    default void initImportData(InitImportDataEventArgs e) {}

    /** Form import: one parsed row; cancel it with messages. */
    default void beforeImportData(BeforeImportDataEventArgs e) {}
}
