// Stand-in for the platform's form data model: a field set with a row index lives in the entry that the form's
// metadata gives it, else in the form's only entry. No property-change events run, so init mode changes nothing.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public FormDataModel(MainEntityType type) {
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return entryOf(name).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        entryOf(name).get(rowIndex).set(name, value);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    private DynamicObjectCollection entryOf(String field) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().findProperty(field) != null) {
                return dataEntity.getDynamicObjectCollection(property.getName());
            }
        }
        return dataEntity.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .map(v -> (DynamicObjectCollection) v).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entry holds " + field));
    }
}
