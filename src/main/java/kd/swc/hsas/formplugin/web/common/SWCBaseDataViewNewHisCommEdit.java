/*
 * Base edit-form plugin that opens a list in a new tab showing the earlier versions of the record
 * being edited, after the view-history operation succeeds. The record id comes from the model's id
 * field, and the list uses the generic list form for this view's entity. Filters keep only rows
 * whose boid equals that id and whose current-version flag is false. Subclasses can override
 * getViewEntity, openHisListPage or openHisListPageOne to change the entity, how the id is found
 * or how the page is built.
 */
package kd.swc.hsas.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;

/**      
 * @Description 查看历史数据版本的基础数据表单插件基础类
 */
public class SWCBaseDataViewNewHisCommEdit extends AbstractFormPlugin {
    

    private static final Log LOGGER = LogFactory.getLog(SWCBaseDataViewNewHisCommEdit.class);


    /**
     * 查看历史按钮
     */
    private static final String OP_VIEWHIS = "donothing_viewhis";

    protected String getViewIdProp() {
        return "id";
    }
    
    /**
     * 实体名称
     * 
     * @return 实体ID
     */
    protected String getViewEntity() {
        // By default this is the entity of the current view.
        IFormView view = this.getView();
        String entityId = view.getEntityId();
        return entityId;
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The event source is expected to be a FormOperate. Operation keys other than view history
        // do nothing.
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String key = formOperate.getOperateKey();
        switch (key) {
            case OP_VIEWHIS:
                // A failed operation opens nothing.
                if (args.getOperationResult().isSuccess()) {
                    openHisListPage();
                }
                break;
            
            default:
                break;
        }
    }

    /**
     * 打开历史数据版本列表
     */
    protected void openHisListPage() {
        Long id  = getSelectedPK();
        // An unsaved record (id 0) ends the action without opening a page.
        if (id == null || id.longValue() == 0L) {
            return;
        }

        openHisListPageOne(id);
    }

    protected void openHisListPageOne(final Long boId) {
        final ListShowParameter showParam = new ListShowParameter();
        // 使用新标签页
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Setting the parent page links the history tab to this form's page.
        showParam.setParentPageId(this.getView().getPageId());
        showParam.setBillFormId(this.getViewEntity());
        showParam.setFormId("bos_list");

        // These custom parameters tell the opened list to show the version-list page for the
        // business object given in boid.
        showParam.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        showParam.setCustomParam("option", "hisversioninfo");
        showParam.setCustomParam("boid", boId);

        String caption = this.getView().getFormShowParameter().getCaption();
        // When the caller gave no caption, the entity's configured caption in the current locale
        // is used instead.
        if (null == caption) {
            caption = FormMetadataCache.getFormConfig(this.getView().getEntityId()).getCaption().getLocaleValue();
        }
        final String str = ResManager.loadKDString("历史数据版本", "HisLineTimeTplFormEdit_0", "hrmp-hbp-formplugin");
        // For example, a caption Item becomes Item followed by the localized history-version
        // suffix.
        caption = caption + str;
        showParam.setCaption(caption);
        // 增加过滤，过滤出历史版本数据
        final QFilter qFilter1 = new QFilter("boid", "=", boId);
        // Together the two filters exclude the current version, so only past versions of this
        // object are listed.
        final QFilter qFilter2 = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParam.getListFilterParameter().getQFilters().add(qFilter1);
        showParam.getListFilterParameter().getQFilters().add(qFilter2);
        LOGGER.info("openHisListPageOne...{0}", boId);
        this.getView().showForm(showParam);
    }

    private Long getSelectedPK() {
        Long boId = getModel().getDataEntity().getLong("id");
        return boId;
    }

}
