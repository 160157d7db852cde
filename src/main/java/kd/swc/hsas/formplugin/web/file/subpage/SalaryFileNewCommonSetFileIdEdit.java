/*
 * Edit plugin for a salary file sub-page that listens to item clicks on the advanced toolbar and
 * leaves afterCreateNewData with an empty body, so that step adds nothing. Its helper replaces the
 * page with a default empty page in the parent view: it shows the empty page in the container
 * named by the "targetFlex" custom parameter, removes this entity from the parent's cached
 * "pageids" map, pushes the parent's actions and closes itself.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.swc.hsas.business.salaryfile.DefaultEmptyPage;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class SalaryFileNewCommonSetFileIdEdit extends SWCDataBaseEdit {

    private static final String ADVBAR_CANCEL = "advbar_cancel";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (ADVBAR_CANCEL.equals(evt.getItemKey())) {
            insertNullPage();
        }
    }

    /**
     * The base class is not called here, so nothing runs when new data is created.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
    }

    /**
     * 插入空白页
     */
    private void insertNullPage() {
        IFormView view = this.getView();
        // 获取当前页面实体编码
        String pageNumber = view.getEntityId();
        // 拿到父级页面
        IFormView parentView = view.getParentView();
        // 获取当前页面自定义参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // 拿到目标容器的key
        String targetKey = String.valueOf(customParams.get("targetFlex"));
        // If "targetFlex" is absent, String.valueOf yields the text "null" as the container key.
        DefaultEmptyPage defaultEmptyPage = new DefaultEmptyPage(DefaultEmptyPageEnum.NEW_DATA_PAGE_TYPE,
                targetKey, ShowType.InContainer);
        defaultEmptyPage.getCustomParams().putAll(customParams);
        Object emptyPageShowMessage = customParams.get("emptyPageShowMessage");
        if (emptyPageShowMessage == null) {
            // A message passed by the caller in the custom params is kept; otherwise the message
            // is built from the "status" parameter and this entity id.
            defaultEmptyPage
                    .setShowMessage(DefaultEmptyPage.buildCardNameValue((String) customParams.get("status"), pageNumber));
        }
        parentView.showForm(defaultEmptyPage.getFormShowParameter());

        // The parent's cache maps entity ids to page ids; this entity's entry is dropped and the
        // map is written back, so later reads no longer find this page.
        SWCPageCache pageCache = new SWCPageCache(parentView);
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        pageIds.remove(pageNumber);

        pageCache.remove("pageids");
        pageCache.put("pageids", pageIds);
        // The parent's actions are sent before this view closes.
        view.sendFormAction(parentView);

        view.close();
    }
}
