// Stand-in for the platform's ExtendedDataEntity: a data object handed to validators, with its
// primary key.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }

    public DynamicObject getDataEntity() { return dataEntity; }

    public Object getBillPkId() { return dataEntity.getPkValue(); }
}
