/*
 * Controls the modify bar item and the edit action on a salary standard list page. After binding,
 * the status and isOnlyView custom parameters decide whether the advconbaritemapmodify bar item is
 * shown. A successful donothing_edit operation opens the hsas_salarystd_file list in a new main
 * tab. That list is filtered to the salaryfileId passed in by the caller, and its close callback
 * returns to this plugin.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 薪酬标准的列表插件
 *
 *
 */
public final class SalaryFileStdListTplPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SalaryFileStdListTplPlugin.class);
    /**
     * Key of the bar item that afterBindData hides or shows.
     */
    private static final String ADVBAR_MODIFY = "advconbaritemapmodify";

    @Override
    public void afterBindData(EventObject eventObject) {
        String statusJudge = (String) getView().getFormShowParameter().getCustomParam("status");
        logger.info("FileMultiDataListPlugin.afterBindData...statusJudge...1...statusJudge={}",statusJudge);

        String isOnlyView = (String) getView().getFormShowParameter().getCustomParam("isOnlyView");
        // isOnlyView true overrides any status with B, which hides the item.
        if ("true".equals(isOnlyView)) {
            logger.info("FileMultiDataListPlugin.afterBindData...2...isOnlyView={}",isOnlyView);
            statusJudge = "B";
        }
        logger.info("FileMultiDataListPlugin.afterBindData...statusJudge...3...statusJudge={}",statusJudge);
        // A null status becomes empty so the string switch does not throw; it then falls to the
        // default case and hides the item.
        if (statusJudge == null) {
            statusJudge = "";
        }
        /**
         *    只查看时设置按钮为不可见。
         */
        switch (statusJudge){
            case "A":
            case "B":
                showView();
                break;
            // Only status C shows the item; A, B and anything else hide it.
            case "C":
                getView().setVisible(true,ADVBAR_MODIFY);
                break;
            default:
                showView();
                break;
        }

    }

    private void showView() {
        getView().setVisible(false,ADVBAR_MODIFY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // A missing or failed result ends the method before any page is opened.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if ("donothing_edit".equals(operate.getOperateKey())) {
            Object salaryFileId = getView().getFormShowParameter().getCustomParam("salaryfileId");       //薪酬档案id
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("hsas_salarystd_file");
            showParameter.setHasRight(true);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getShowParameter().setCustomParam("salaryfileId",salaryFileId);
            ListFilterParameter listFilter = showParameter.getListFilterParameter();
            // salaryfileId goes through String.valueOf and Long.parseLong, so a Long or a numeric
            // string works. A missing value becomes the text null and throws
            // NumberFormatException.
            QFilter idFilter = new QFilter("salaryfile", "=", Long.parseLong(String.valueOf(salaryFileId)));
            listFilter.setFilter(idFilter);
            // The page id joins this page's id with the salary file id, so each file gets its own
            // tab page id.
            String pageId = getView().getPageId() + salaryFileId;
            showParameter.setPageId(pageId);
            CloseCallBack closeCallBack = new CloseCallBack("kd.swc.hsas.formplugin.web.file.SalaryFileStdListTplPlugin", "CloseCallBack_salarystd_file");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);

        }
    }
}
