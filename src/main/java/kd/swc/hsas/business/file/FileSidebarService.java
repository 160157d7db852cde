// Product service for the salary-file sidebar: builds the container that holds a history list and
// shows that list in it with the filters given when the container was built.
package kd.swc.hsas.business.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;

public final class FileSidebarService {

    /** Filters of the list built for each page, kept for this request until the list is shown. */
    private static final ThreadLocal<Map<String, QFilter[]>> PAGE_FILTERS = ThreadLocal.withInitial(HashMap::new);

    private FileSidebarService() {
    }

    /** Container metadata for the list of pageName, keyed containerKey; the filters wait for showEntryHisPage. */
    public static FlexPanelAp createFlexpanelAp(QFilter[] filters, String pageName, String pageKey, String containerKey) {
        PAGE_FILTERS.get().put(pageName, filters);
        FlexPanelAp container = new FlexPanelAp();
        container.setKey(containerKey);
        container.setName(new LocaleString(pageKey));
        return container;
    }

    /** Shows the history list of pageName inside the container, with the filters given for it. */
    public static void showEntryHisPage(IFormView view, String pageName, String containerKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(pageName);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        parameter.setHasRight(true);
        QFilter[] filters = PAGE_FILTERS.get().remove(pageName);
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters()
                .addAll(Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        view.showForm(parameter);
    }
}
