// Stand-in for an entry property of the platform's entity metadata: the entry and its own fields.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {
    private final EntryType itemType;
    private final LocaleString displayName;

    public EntryProp(EntryType itemType, String displayName) {
        this.itemType = itemType;
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return itemType.getName();
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
