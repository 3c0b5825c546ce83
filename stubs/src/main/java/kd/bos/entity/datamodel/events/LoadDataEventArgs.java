// Stand-in for the platform's LoadDataEventArgs: raised when a model loads its stored row; a
// plug-in may hand over the data object to use instead. The source is the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {
    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object model, DynamicObject dataEntity) {
        super(model);
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }
}
