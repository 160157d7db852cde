/*
 * The paged grid of the result cover page (hsas_calresultcoverlist): an entry grid whose columns,
 * one per chosen salary item, are built at runtime by ResultCoverListPlugin, so it keeps the
 * field editors it is given.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class ResultCoverEntryGridControl extends EntryGrid {

    private final List<Control> items = new ArrayList<>(16);

    @Override
    public List<Control> getItems() {
        return items;
    }

    /** Ends building the grid: its field editors take the grid's view and entry. */
    public void endInit() {
        for (Control item : items) {
            item.setView(getView());
            if (item instanceof kd.bos.form.field.FieldEdit) {
                ((kd.bos.form.field.FieldEdit) item).setEntryKey(getEntryKey());
            }
        }
    }
}
