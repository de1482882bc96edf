// Stand-in for the platform's entity (form) metadata: findProperty finds the fields of its entries too.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = super.findProperty(name);
        for (IDataEntityProperty p : getProperties()) {
            if (property == null && p instanceof EntryProp) {
                property = ((EntryProp) p).getItemType().findProperty(name);
            }
        }
        return property;
    }
}
