// Stand-in for the host platform's entry grid: its selected rows (the model's current row follows them) and the rows as shown after the package-data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.mvc.form.FormHost;

public class EntryGrid extends Control {

    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, FormHost view) {
        super(key, view);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** what a user's selection does: rows past the end are left out, the first selected row becomes the current row */
    public void selectRows(int... rows) {
        select(rows);
        fireSelectRowsChanged(Arrays.stream(selectRows).boxed().collect(Collectors.toList()));
    }

    protected void select(int... rows) {
        int count = view.getModel().getEntryRowCount(getKey());
        selectRows = Arrays.stream(rows).filter(row -> row >= 0 && row < count).toArray();
        if (selectRows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(getKey(), selectRows[0]);
        }
    }

    protected void fireSelectRowsChanged(List<Integer> newRows) {
        SelectRowsEvent event = new SelectRowsEvent(this, newRows);
        new ArrayList<>(selectListeners).forEach(listener -> listener.selectRowsChange(event));
    }

    /** after rows are deleted the row before the first deleted one is selected, if any row is left */
    public void rowsDeleted(int[] rows) {
        int first = Arrays.stream(rows).min().orElse(0);
        select(view.getModel().getEntryRowCount(getKey()) == 0 ? new int[0] : new int[] {Math.max(first - 1, 0)});
    }

    /** shows the entry's rows: each cell's value passes the package-data listeners, with the column's field edit as source */
    public void show() {
        shownRows.clear();
        for (DynamicObject row : view.getModel().getEntryEntity(getKey())) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (DynamicProperty property : row.getDataEntityType().getProperties()) {
                if (!"entry".equals(property.getKind())) {
                    PackageDataEvent event = new PackageDataEvent(view.getControl(property.getName()), row, row.get(property.getName()));
                    packageDataListeners.forEach(listener -> listener.accept(event));
                    shown.put(property.getName(), event.getFormatValue());
                }
            }
            shownRows.add(shown);
        }
    }

    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }
}
