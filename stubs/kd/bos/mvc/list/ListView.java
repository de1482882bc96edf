// Stand-in for the platform's list view: after opening, its plug-ins get setFilter with the default filters
// (the user's org when the list is isolated by org), and the list selects the bill's rows with the filters left.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.HostDatabase;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private List<QFilter> filters = new ArrayList<>();
    private List<Object> ids = new ArrayList<>();

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected void afterCreated() {
        ListShowParameter parameter = (ListShowParameter) this.parameter;
        QFilter mainOrgFilter = parameter.isIsolationOrg()
                ? new QFilter("org", "=", RequestContext.getOrCreate().getOrgId()) : null;
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(), mainOrgFilter);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).setFilter(event));
        filters = event.getAllFilters();
        ids = HostDatabase.rows(parameter.getBillFormId(), filters.toArray(new QFilter[0]), null, -1).stream()
                .map(row -> row.get("id")).distinct().collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> description = super.describe();
        description.put("filters", filters.stream().map(String::valueOf).collect(Collectors.toList()));
        description.put("ids", ids);
        return description;
    }
}
