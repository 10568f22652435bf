// Stand-in for the host platform's form runtime: opens a form by id, runs its plug-in with a view, a model and a page cache, and records what the form shows.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;

/**
 * One opened form. Open one with {@link #open(String, Map)} or {@link #open(FormShowParameter)}; forms its plug-in opens
 * are its children. Besides the schema's fields, metadata/&lt;formId&gt;.json may hold "controls" (key -&gt; button, label,
 * vector, container, tab:&lt;first page&gt;,..., toolbar, treeview, search, billlist, cardentry, entrygrid) and "operations"
 * (key -&gt; save, refresh, close, donothing, newentry:&lt;entry&gt;, deleteentry:&lt;entry&gt;; a button or toolbar item with an
 * operation's key runs it). A field's control follows its kind; any other key is a plain control.
 */
public class FormHost implements IFormView {

    static {
        // a data object goes to JSON as its field values, references as nested objects, entries as arrays
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (ObjectSerializer) (serializer, object, fieldName, fieldType, features) -> serializer.write(plain(object, 0)));
    }

    private final FormShowParameter parameter;
    private final FormHost parent;
    private final MainEntityType type;
    private final JSONObject layout;
    private final Model model;
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<FormHost> children = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private AbstractFormPlugin plugin;
    private Object returnData;
    private boolean closed;

    private FormHost(FormShowParameter parameter, FormHost parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        this.layout = type.getSchema();
        this.model = new Model();
    }

    /** Opens a form as a bill (status new) with these custom params. */
    public static FormHost open(String formId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    public static FormHost open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormHost open(FormShowParameter parameter, FormHost parent) {
        // custom params reach the form as JSON does: a data object as a JSONObject, a list as a JSONArray
        JSONObject params = JSON.parseObject(JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect));
        parameter.setCustomParams(params == null ? new JSONObject() : params);
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        FormHost host = new FormHost(parameter, parent);
        if (parent != null) {
            parent.children.add(host);
        }
        host.start();
        return host;
    }

    private void start() {
        if (type.getPlugin() != null) {
            try {
                plugin = (AbstractFormPlugin) Class.forName(type.getPlugin()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in of " + type.getName() + ": " + type.getPlugin(), e);
            }
            plugin.setView(this);
            plugin.initialize();
            plugin.registerListener(new EventObject(this));
        }
        load();
    }

    /** A bill not opened as new is loaded by its pkId, any other form gets new data; then the data is bound. */
    private void load() {
        Object pkId = null;
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getBillStatus() != BillOperationStatus.ADDNEW) {
            pkId = ((BillShowParameter) parameter).getPkId();
        }
        if (pkId != null) {
            DynamicObject stored = DataStore.load(type.getName(), pkId);
            if (stored == null) {
                throw new IllegalStateException(type.getName() + " has no record " + pkId);
            }
            model.reset(stored);
        } else {
            model.reset(new DynamicObject(type));
            if (plugin != null) {
                model.beginInit();
                plugin.afterCreateNewData(new EventObject(this));
                model.endInit();
            }
        }
        if (plugin != null) {
            plugin.beforeBindData(new EventObject(this));
            plugin.afterBindData(new EventObject(this));
        }
        for (String entry : model.entryParent.keySet()) {
            updateView(entry);
        }
    }

    // ---- what a user does

    /** a click on the control: the plug-in hears it if it listens to the key; an operation with the key runs */
    public void click(String key) {
        Control control = getControl(key);
        if (plugin != null && clickKeys.contains(key)) {
            plugin.click(new EventObject(control));
        }
        runBoundOperation(key);
    }

    public void customEvent(String eventName, String eventArgs) {
        if (plugin != null) {
            plugin.customEvent(new CustomEventArgs(this, eventName, eventArgs));
        }
    }

    public void runBoundOperation(String key) {
        if (layoutValue("operations", key) != null) {
            invokeOperation(key);
        }
    }

    // ---- what a run reads

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    /** the forms this one opened that are still open */
    public List<FormHost> getChildren() {
        return children;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** the field (header, entry or entry field) of the form's schema, or null */
    public DynamicProperty getProperty(String name) {
        return model.properties.get(name);
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    /** opens a child form and returns it */
    public FormHost show(FormShowParameter child) {
        if (child.getOpenStyle().getShowType() == ShowType.InContainer) {
            // a form shown in a container takes the place of the one shown there before
            children.removeIf(shown -> shown.parameter.getOpenStyle().getShowType() == ShowType.InContainer
                    && Objects.equals(shown.parameter.getOpenStyle().getTargetKey(), child.getOpenStyle().getTargetKey()));
        }
        return open(child, this);
    }

    // ---- the view

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** the open form with this page id: this one, a form it opened, or any other form opened from the same first form */
    @Override
    public IFormView getView(String pageId) {
        FormHost root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.find(pageId);
    }

    private FormHost find(String pageId) {
        if (parameter.getPageId().equals(pageId)) {
            return this;
        }
        for (FormHost child : children) {
            FormHost found = child.find(pageId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String spec = layoutValue("controls", key);
        if (spec == null) {
            DynamicProperty property = getProperty(key);
            spec = property == null ? "control" : property.getKind();
        }
        String[] kind = spec.split(":", 2);
        switch (kind[0]) {
            case "button":
                return new Button(key, this);
            case "label":
                return new Label(key, this);
            case "vector":
                return new Vector(key, this);
            case "container":
                return new Container(key, this);
            case "tab":
                return new Tab(key, this, kind.length > 1 ? kind[1].split(",")[0] : "");
            case "toolbar":
                return new Toolbar(key, this);
            case "treeview":
                return new TreeView(key, this);
            case "search":
                return new Search(key, this);
            case "billlist":
                return new BillList(key, this);
            case "cardentry":
                return new CardEntry(key, this);
            case "entry":
            case "entrygrid":
                return new EntryGrid(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "control":
                return new Control(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        return serviceType.isInstance(clientViewProxy) ? serviceType.cast(clientViewProxy) : null;
    }

    @Override
    public void showForm(FormShowParameter child) {
        show(child);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (plugin != null) {
            plugin.beforeClosed(new BeforeClosedEvent(this));
        }
        // A plug-in that cancels the BeforeClosedEvent does not stop the close in this stub,
        // unlike the platform, where a cancelled event keeps the form open.
        closed = true;
        if (parent != null) {
            parent.children.remove(this);
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    /** the data reaches the parent plug-in's closedCallBack when this form closes */
    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void invokeOperation(String operateKey) {
        String spec = layoutValue("operations", operateKey);
        String[] operation = (spec == null ? "donothing" : spec).split(":", 2);
        Object source = operateKey;
        if ("save".equals(operation[0])) {
            source = new Save();
        } else if ("refresh".equals(operation[0])) {
            source = new Refresh();
        } else if ("deleteentry".equals(operation[0])) {
            // with no row selected the delete stops before the plug-in is asked
            if (((EntryGrid) getControl(operation[1])).getSelectRows().length == 0) {
                return;
            }
            source = new DeleteEntry(operateKey, operation[1]);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        if (plugin != null) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return;
        }
        switch (operation[0]) {
            case "save":
                // The data goes straight to the store here, with no validation run, unlike the
                // platform's save operation, which runs its validators first and can refuse the
                // save.
                model.data = DataStore.save(model.data);
                if (parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(model.data.getPkValue());
                    ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.EDIT);
                }
                break;
            case "refresh":
                load();
                break;
            case "newentry":
                model.createNewEntryRow(operation[1]);
                break;
            case "deleteentry":
                model.deleteEntryRows(operation[1], ((EntryGrid) getControl(operation[1])).getSelectRows());
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        if (plugin != null) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(source, operateKey));
        }
    }

    /** shows an entry grid's rows again */
    @Override
    public void updateView(String key) {
        // Only an entry grid is shown again in this stub and any other key does nothing, unlike
        // the platform, which sends the field's or control's current value to the browser.
        if (model.entryParent.containsKey(key) && getControl(key) instanceof EntryGrid) {
            ((EntryGrid) getControl(key)).show();
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // Only recorded for a run to read; the platform sends the metadata on to the control in
        // the browser.
        controlMetadata.put(key, metadata);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key, enable));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        Arrays.stream(keys).forEach(key -> visible.put(key, show));
    }

    /**
     * Recorded in the notification list instead of shown in the browser as on the platform; error
     * and tip notifications land in the same list, so a run cannot tell them apart.
     */
    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored here; on the platform the tip stays shown for that long.
        notifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        // Recorded for a run to read instead of shown to the user as a message box.
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // Only the message, detail and listener are kept; the options, confirm type and button
        // names are ignored, while the platform builds the dialog's buttons from them. Nothing is
        // shown: the plug-in hears no answer until a run calls Confirm.answer.
        confirms.add(new Confirm(this, message, detail, listener));
    }

    // ---- layout and JSON

    private String layoutValue(String section, String key) {
        JSONObject values = layout.getJSONObject(section);
        return values == null ? null : values.getString(key);
    }

    private static Object plain(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (depth > 3) {
                return object.getPkValue();
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String name : new ArrayList<>(object.getValues().keySet())) {
                boolean declared = object.getDataEntityType().getProperty(name) != null;
                fields.put(name, plain(declared ? object.get(name) : object.getValues().get(name), depth + 1));
            }
            return fields;
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(plain(item, depth + 1)));
            return items;
        }
        return value;
    }

    /** A confirm the form showed; answering it tells the plug-in that asked. */
    public static class Confirm {

        private final FormHost view;
        private final String message;
        private final String detail;
        private final ConfirmCallBackListener listener;

        Confirm(FormHost view, String message, String detail, ConfirmCallBackListener listener) {
            this.view = view;
            this.message = message;
            this.detail = detail;
            this.listener = listener;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public void answer(MessageBoxResult result) {
            if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), result));
            }
        }
    }

    /**
     * The form's data: a data object of the form's type. A field is looked up in the header, then in the entries' rows,
     * then in their sub-entries' rows; a sub-entry's rows are those of its parent entry's current row.
     */
    private class Model implements IDataModel {

        private final Map<String, DynamicProperty> properties = new HashMap<>();
        /** field -> the entry whose rows hold it (null: the header) */
        private final Map<String, String> fieldEntry = new HashMap<>();
        /** entry -> the entry whose rows hold it (null: the header) */
        private final Map<String, String> entryParent = new HashMap<>();
        private final Map<String, Integer> currentRows = new HashMap<>();
        private DynamicObject data;
        private int init;

        Model() {
            Deque<Object[]> types = new ArrayDeque<>();
            types.add(new Object[] {type, null, 0});
            while (!types.isEmpty()) {
                Object[] next = types.poll();
                for (DynamicProperty property : ((DynamicObjectType) next[0]).getProperties()) {
                    properties.putIfAbsent(property.getName(), property);
                    boolean entry = "entry".equals(property.getKind());
                    Map<String, String> owners = entry ? entryParent : fieldEntry;
                    if (!owners.containsKey(property.getName())) {
                        owners.put(property.getName(), (String) next[1]);
                        if (entry && (int) next[2] < 3) {
                            types.add(new Object[] {property.getItemType(), property.getName(), (int) next[2] + 1});
                        }
                    }
                }
            }
        }

        void reset(DynamicObject newData) {
            data = newData;
            init = 0;
            currentRows.clear();
        }

        private DynamicProperty property(String name) {
            DynamicProperty property = properties.get(name);
            return property != null ? property : new DynamicProperty(name, "text", null, null, null, null);
        }

        private DynamicObjectCollection rows(String entry) {
            String parentEntry = entryParent.get(entry);
            DynamicObject owner = parentEntry == null ? data : row(parentEntry, getEntryCurrentRowIndex(parentEntry));
            return owner != null ? owner.getDynamicObjectCollection(entry) : new DynamicObjectCollection(property(entry).getItemType(), null);
        }

        private DynamicObject row(String entry, int row) {
            DynamicObjectCollection rows = rows(entry);
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }

        private DynamicObject holder(String name, int row) {
            String entry = fieldEntry.get(name);
            return entry == null ? data : row(entry, row);
        }

        private int currentRow(String name) {
            String entry = fieldEntry.get(name);
            return entry == null ? 0 : getEntryCurrentRowIndex(entry);
        }

        private boolean same(Object a, Object b) {
            if (a instanceof DynamicObject && b instanceof DynamicObject) {
                return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
            }
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            return Objects.equals(a, b);
        }

        private boolean firing() {
            return init == 0 && plugin != null;
        }

        @Override
        public MainEntityType getDataEntityType() {
            return type;
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        /**
         * The flag is ignored and the whole data object comes back; on the platform, true makes
         * sure the entries' rows are loaded as well.
         */
        @Override
        public DynamicObject getDataEntity(boolean includeEntry) {
            return data;
        }

        @Override
        public Object getValue(String name) {
            return getValue(name, currentRow(name));
        }

        @Override
        public Object getValue(String name, int row) {
            DynamicObject holder = holder(name, row);
            return holder == null ? null : holder.get(name);
        }

        @Override
        public void setValue(String name, Object value) {
            setValue(name, value, currentRow(name));
        }

        /** converts to the field's type; the row becomes its entry's current row; the plug-in hears of a change outside init */
        @Override
        public void setValue(String name, Object value, int row) {
            DynamicObject holder = holder(name, row);
            if (holder == null) {
                return;
            }
            if (fieldEntry.get(name) != null) {
                currentRows.put(fieldEntry.get(name), row);
            }
            Object oldValue = holder.get(name);
            holder.set(name, value);
            Object newValue = holder.get(name);
            if (firing() && !same(oldValue, newValue)) {
                plugin.propertyChanged(new PropertyChangedArgs(property(name), new ChangeData[] {new ChangeData(newValue)}));
            }
        }

        @Override
        public void setValue(String name, Object value, int row, int parentRow) {
            String parentEntry = entryParent.get(fieldEntry.get(name));
            if (fieldEntry.get(name) != null && parentEntry != null) {
                currentRows.put(parentEntry, parentRow);
            }
            setValue(name, value, row);
        }

        @Override
        public void beginInit() {
            init++;
        }

        @Override
        public void endInit() {
            init = Math.max(0, init - 1);
        }

        /** the stand-in keeps no change flag */
        @Override
        public void setDataChanged(boolean changed) {
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entry) {
            return rows(entry);
        }

        @Override
        public DynamicObject[] getEntryEntity(String entry, int start, int end) {
            DynamicObjectCollection rows = rows(entry);
            if (start < 0 || start >= rows.size()) {
                return new DynamicObject[0];
            }
            return rows.subList(start, Math.min(end, rows.size())).toArray(new DynamicObject[0]);
        }

        @Override
        public DynamicObject getEntryRowEntity(String entry, int row) {
            return row(entry, row);
        }

        @Override
        public int getEntryRowCount(String entry) {
            return rows(entry).size();
        }

        @Override
        public int getEntryCurrentRowIndex(String entry) {
            return currentRows.getOrDefault(entry, 0);
        }

        @Override
        public void setEntryCurrentRowIndex(String entry, int row) {
            currentRows.put(entry, row);
        }

        @Override
        public int createNewEntryRow(String entry) {
            return batchCreateNewEntryRow(entry, 1)[0];
        }

        @Override
        public int[] batchCreateNewEntryRow(String entry, int count) {
            DynamicObjectCollection rows = rows(entry);
            int[] indexes = new int[count];
            RowDataEntity[] added = new RowDataEntity[count];
            for (int i = 0; i < count; i++) {
                rows.addNew();
                indexes[i] = rows.size() - 1;
                added[i] = new RowDataEntity(indexes[i]);
            }
            if (firing() && count > 0) {
                plugin.afterAddRow(new AfterAddRowEventArgs(property(entry), added));
            }
            return indexes;
        }

        @Override
        public void deleteEntryData(String entry) {
            rows(entry).clear();
            if (controls.get(entry) instanceof EntryGrid) {
                ((EntryGrid) controls.get(entry)).rowsDeleted(new int[0]);
            }
        }

        /** the grid selects the row before the first deleted one; then the plug-in hears of the deletion */
        @Override
        public void deleteEntryRows(String entry, int[] rowIndexes) {
            DynamicObjectCollection rows = rows(entry);
            int[] deleted = Arrays.stream(rowIndexes).filter(row -> row >= 0 && row < rows.size()).distinct().sorted().toArray();
            for (int i = deleted.length - 1; i >= 0; i--) {
                rows.remove(deleted[i]);
            }
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                    rows.get(i).set("seq", i + 1);
                }
            }
            if (controls.get(entry) instanceof EntryGrid) {
                ((EntryGrid) controls.get(entry)).rowsDeleted(deleted);
            }
            if (firing() && deleted.length > 0) {
                plugin.afterDeleteRow(new AfterDeleteRowEventArgs(property(entry), deleted));
            }
        }
    }
}
