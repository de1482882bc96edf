// Stand-in for the platform's value of a multi-select base-data field: the selected records.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
        super(new DynamicObjectType("mulbasedata"));
    }
}
