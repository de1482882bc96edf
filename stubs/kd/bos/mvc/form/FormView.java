// Stand-in for the platform's form view and its form engine: opening a form creates the view of its kind,
// creates and binds each plug-in named on the show parameter, then fires registerListener and
// afterCreateNewData. Page ids find the open views.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final List<FormView> OPENED = new ArrayList<>();

    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visibles = new LinkedHashMap<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        String formId = parameter.getFormId();
        this.model = new FormDataModel(formId != null && MetadataServiceHelper.exists(formId)
                ? MetadataServiceHelper.getDataEntityType(formId) : new MainEntityType(formId));
    }

    /** Opens a form: the view of its kind, its plug-ins created and bound, their events fired. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter)
                : parameter instanceof ReportShowParameter ? new ReportView(parameter) : new FormView(parameter);
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        PAGES.put(parameter.getPageId(), view);
        synchronized (OPENED) {
            OPENED.add(view);
        }
        for (String className : parameter.getCustPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + className, e);
            }
        }
        EventObject event = new EventObject(view);
        view.plugins.forEach(plugin -> plugin.registerListener(event));
        view.plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        view.afterCreated();
        return view;
    }

    /** The views opened since the last call, in order. */
    public static List<FormView> takeOpened() {
        synchronized (OPENED) {
            List<FormView> opened = new ArrayList<>(OPENED);
            OPENED.clear();
            return opened;
        }
    }

    protected void afterCreated() {
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * Any key gives an EntryGrid here, created on first use and then kept, whereas the platform's
     * view gives the control of the kind that the form's design places under that key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, EntryGrid::new);
    }

    @Override
    public void updateView(String key) {
        // the host shows the data as it stands whenever it is asked to
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
        }
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter);
        addAction("showForm", parameter.getFormId() + "@" + parameter.getPageId());
    }

    /** The commands for the client that this view has gathered; they are handed over once. */
    @Override
    public Object getActionResult() {
        List<Map<String, Object>> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    public void addAction(String action, Object value) {
        Map<String, Object> command = new LinkedHashMap<>();
        command.put(action, value);
        actions.add(command);
    }

    /** What the user sees: the form, its data, and what the plug-ins hid or set on controls. */
    public Map<String, Object> describe() {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("form", parameter.getFormId());
        description.put("pageId", parameter.getPageId());
        description.put("data", plain(model.getDataEntity(true)));
        if (!visibles.isEmpty()) {
            description.put("visible", visibles);
        }
        controls.values().stream().filter(c -> c instanceof EntryGrid && !((EntryGrid) c).getColumnProperties().isEmpty())
                .forEach(c -> description.put(c.getKey() + ".columns", ((EntryGrid) c).getColumnProperties()));
        return description;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(FormView::plain).collect(Collectors.toList());
        }
        return value;
    }
}
