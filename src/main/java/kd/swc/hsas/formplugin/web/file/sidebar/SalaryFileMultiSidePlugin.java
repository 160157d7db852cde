/*
 * Embeds a list of history records into the panelconstant container of a multi-tab sidebar page.
 * The list form comes from the currentRelatePage custom param, and the filter comes from the
 * record's boid. The boid is taken from the page's own params or, failing that, from the parent's
 * pk id, and is then cached back into the params. The list is rebuilt at bind time, on the
 * donothing_refresh operation, and whenever isshowlogicdelete changes; that field decides whether
 * records with datastatus -2 are hidden.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.FileSidebarService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 侧栏：薪酬档案多页签页面插件
 *
 */
public final class SalaryFileMultiSidePlugin extends AbstractFormPlugin {

    private static final String TAB_NEW = "donothing_new";
    private static final String OP_REFRESH = "donothing_refresh";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();

        switch (operate.getOperateKey()) {
            case OP_REFRESH: {
                // The refresh operation rebuilds the list with the current value of the
                // show-logical-delete field.
                Boolean isShowLogicDelete = (Boolean)this.getModel().getValue("isshowlogicdelete");
                createAndEmbedList(isShowLogicDelete);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean isShowLogicDelete = (Boolean)this.getModel().getValue("isshowlogicdelete");
        // 是否是第一次打开
        if (null != isShowLogicDelete) {
            createAndEmbedList(isShowLogicDelete);
        }
    }

    /**
     * 创建并且嵌入动态列表
     * 
     * @param isShowLogicDelete
     */
    private void createAndEmbedList(boolean isShowLogicDelete) {
        IFormView view = this.getView();

        // 获取关联页面
        String pageName = (String)view.getFormShowParameter().getCustomParam("currentRelatePage");

        // 进入页面关联对象id
        if (!SWCStringUtils.isEmpty(pageName)) {
            QFilter qFilter = getQFilter(view, isShowLogicDelete);

            // 创建动态列表
            String pageKey = pageName;
            FlexPanelAp flexPanelAp =
                FileSidebarService.createFlexpanelAp(new QFilter[] {qFilter}, pageName, pageKey, "panelconstant");
            // 更新容器
            this.getView().updateControlMetadata("panelconstant", flexPanelAp.createControl());

            // 嵌入列表
            FileSidebarService.showEntryHisPage(view, pageName, "panelconstant");
        }
    }

    private QFilter getQFilter(IFormView view, boolean isShowLogicDelete) {
        QFilter qFilter = null;
        // 关联对象id
        Object boId = view.getFormShowParameter().getCustomParam("boid");
        // Fallback: the parent's pk id is used when the page was opened without a boid.
        if (boId == null) {
            // 说明该表单无关联任何数据，从父页面获取关联的boId
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                FormShowParameter parentFormShowParameter = parentView.getFormShowParameter();
                // If the parent's show parameter is not a BaseShowParameter, a null filter is
                // returned; a missing parent also leaves boId null.
                if (!(parentFormShowParameter instanceof BaseShowParameter)) {
                    return qFilter;
                }
                BaseShowParameter baseShowParameter = (BaseShowParameter)parentFormShowParameter;
                Object parentPkId = baseShowParameter.getPkId();
                // The pk id is written into this page's params and cached, so later rebuilds find
                // the boid directly and skip the parent lookup.
                view.getFormShowParameter().setCustomParam("boid", parentPkId);
                view.cacheFormShowParameter();
                boId = parentPkId;
            }
        }
        // A string boid is parsed to a long, for example "123" becomes 123L, so the filter
        // compares numbers.
        if (boId instanceof String) {
            boId = Long.parseLong((String)boId);
        }
        if (null != boId) {
            // 为历史多版本增加对应的过滤条件
            qFilter = new QFilter("boid", "=", boId);
            // The history-version condition is added to the same boid filter.
            BaseDataHisHelper.addHisVerFilter(qFilter);
            // When logical deletes are hidden, rows with datastatus "-2" are excluded.
            if (!isShowLogicDelete) {
                qFilter.and(new QFilter("datastatus", "!=", "-2"));
            }
        }
        return qFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (SWCStringUtils.equals("isshowlogicdelete", e.getProperty().getName())) {
            // 根据是否展示逻辑删除来刷新列表
            createAndEmbedList((boolean)e.getChangeSet()[0].getNewValue());
        }
    }
}
