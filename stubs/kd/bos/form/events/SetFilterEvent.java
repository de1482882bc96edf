// Stand-in for the platform's list filter event: the list selects its rows with the filters left in it.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private QFilter mainOrgQFilter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter) {
        super(source);
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Every filter that the list selects its rows with. */
    public List<QFilter> getAllFilters() {
        List<QFilter> filters = new ArrayList<>(qFilters);
        if (mainOrgQFilter != null) {
            filters.add(mainOrgQFilter);
        }
        filters.addAll(customQFilters);
        return filters;
    }
}
