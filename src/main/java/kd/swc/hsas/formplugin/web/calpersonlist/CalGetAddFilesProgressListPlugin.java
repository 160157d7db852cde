/*
 * Shows a modal progress dialog for gathering the persons that can be added to a payroll task,
 * reading progress from a shared app cache entry keyed by the "payrolltaskdataid" custom
 * parameter. After binding, start() starts the bar and shows the cached percent. The bar then
 * calls onProgress on each tick, which reads the same entry, updates the labels and calls
 * finishTask at 100. When the view closes, beforeClosed checks the cancel flag that beforeClick
 * leaves in the page cache. Unless the user cancelled, it either opens the add-person list in the
 * parent view or moves unfinished work to a background task.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class CalGetAddFilesProgressListPlugin extends SWCDataBaseList implements ProgresssListener {
    private static final String BTN_CLOSE = "btnclose";
    private static final String BTN_MIN = "btnok";
    private static final String PROGRESS_AP = "progressap";
    private static final String FINISH_AP = "finishap";
    private static final String ONGET_AP = "ongetap";
    private static final String AFTERGET_AP = "aftergetap";

    /**
     * 新增核算人员后初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject eventObject){
        // These stay hidden while progress runs; finishTask shows the close button and either the
        // finish panel or the after-get panel.
        this.getView().setVisible(Boolean.FALSE,FINISH_AP,AFTERGET_AP,BTN_CLOSE);
    }

    @Override
    public void initialize() {
        super.initialize();

        ProgressBar progress = this.getControl("progressbarap");
        // Without this registration the bar's ticks never reach onProgress, so progress would not
        // advance and finishTask would not run on completion.
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both buttons get click listeners, but only "btncancel" is handled in beforeClick and
        // click.
        this.addClickListeners("btncancel", BTN_MIN);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 开始获取可添加
        start();

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String clkKey = ((Control) evt.getSource()).getKey();
        // 点击取消操作
        if (SWCStringUtils.equals(clkKey, "btncancel")){
            // This must happen before click closes the view, because beforeClosed treats a
            // non-empty "cancel" entry as a user cancel and then neither opens the list nor starts
            // a background task.
            this.getView().getPageCache().put("cancel", "true");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control itemControl = (Control) evt.getSource();

        String itemKey = itemControl.getKey();
        if (SWCStringUtils.equals(itemKey, "btncancel")) {

            ProgressBar progressBar = this.getControl("progressbarap");
            // Polling stops before the view closes. If the dialog was opened for a scheduled task
            // ("sch_taskid"), that task is then confirmed as COMPLETED.
            progressBar.stop();
            getView().close();
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            if (!SWCObjectUtils.isEmpty(taskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
            }
        }
    }

    /**
     * 开始
     */
    private void start() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();

        // The region name is passed as written. The entry key comes from
        // CalPersonHelper.getPersonProgresKey(payrolltaskId), and onProgress and beforeClosed
        // repeat the same lookup.
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(payrolltaskId),
                CalGetCouldAddPersonProgressInfo.class);

        // If the cache has no entry yet, the bar keeps running from its start and the labels are
        // left unchanged.
        if (progressInfo != null) {
            // A job that is already complete when the dialog opens is finished at once, so
            // finishTask may close the view before the first tick.
            if (progressInfo.getPercent() == 100) {
                finishTask(progressInfo);
                progressBar.setPercent(progressInfo.getPercent());
            } else {
                progressBar.setPercent(progressInfo.getPercent());
            }

            Label taglabel = this.getControl("percent");
            taglabel.setText(ResManager.loadKDString("{0}%", "CalGetAddFilesProgressListPlugin_0", "swc-hsas-formplugin", progressInfo.getPercent()));

            // 进度条下方显示耗时
            Label timeLabel = this.getControl("timelabel");
            // The last argument is true only at 100 percent; the helper uses it together with the
            // start and end dates to fill the elapsed-time label.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), progressInfo.getPercent() == 100);
        }
    }


    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(payrolltaskId),
                CalGetCouldAddPersonProgressInfo.class);
        // With no entry, the event's progress is not set, so the bar keeps waiting for the next
        // tick.
        if (progressInfo == null){
            return;
        }
        // 进度条下方显示耗时
        Label timeLabel = this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), progressInfo.getPercent() == 100);

        Label taglabel = this.getControl("percent");
        taglabel.setText(ResManager.loadKDString("{0}%", "CalGetAddFilesProgressListPlugin_0", "swc-hsas-formplugin", progressInfo.getPercent()));

        // The percent written to the event is what moves the bar.
        progressEvent.setProgress(progressInfo.getPercent());

        // Reaching 100 ends polling here, because finishTask stops the bar.
        if (progressInfo.getPercent() == 100) {
            finishTask(progressInfo);
        }
    }

    private void finishTask(CalGetCouldAddPersonProgressInfo progressInfo) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();

        // When no file ids were found, the dialog stays open with the finish panel and only the
        // close button. When ids exist, the count is shown and the view is closed, which leads
        // beforeClosed to open the add-person list.
        if (SWCListUtils.isEmpty( progressInfo.getFileIds())) {
            getView().setVisible(Boolean.TRUE, FINISH_AP, BTN_CLOSE);
            getView().setVisible(Boolean.FALSE, PROGRESS_AP, "btncancel", "btnok");

        } else {
            getView().setVisible(Boolean.TRUE, BTN_CLOSE, AFTERGET_AP);
            getView().setVisible(Boolean.FALSE, "btncancel", "btnok", ONGET_AP, "btnok");

            Label taglabel = this.getControl("taglabel");
            // The number of file ids fills {0}; for example, 3 ids produce a count of 3 in the
            // label.
            taglabel.setText(ResManager.loadKDString("获取成功可添加{0}人", "CalGetAddFilesProgressListPlugin_1", "swc-hsas-formplugin", progressInfo.getFileIds().size()));

            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        String isCancel = getView().getPageCache().get("cancel");
        // An empty flag means the view is closing for any reason other than the cancel button,
        // such as finishTask, the close button or the window.
        if (SWCStringUtils.isEmpty(isCancel)) {
            ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
            Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            Boolean isHasTask = (Boolean)this.getView().getFormShowParameter().getCustomParam("isHasTask");
            // A missing "isHasTask" parameter counts as false.
            boolean hasTask = isHasTask != null && isHasTask;
            CalGetCouldAddPersonProgressInfo progressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(payrolltaskId),
                    CalGetCouldAddPersonProgressInfo.class);
            // A finished job with at least one file id opens the list and then confirms any
            // scheduled task as COMPLETED.
            if (progressInfo != null && progressInfo.getPercent() == 100 && ! SWCListUtils.isEmpty(progressInfo.getFileIds())) {
               // 如果当前进度100打开可添加人员列表
                showAddPersonPage();
                String taskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
                if (SWCStringUtils.isNotEmpty(taskId)) {
                    HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "COMPLETED");
                }
            } else if (progressInfo != null && progressInfo.getPercent() < 100 && SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid")) && !hasTask) {
                // 如果没完成进度开启后台任务
                toBackground();
            }
        }
    }

    private void showAddPersonPage() {
        // 获取可添加关联人员
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The list is built for "hsas_enableaddpersonf7new" but is shown as form
        // "hsas_addpersontreelist". Its close callback sends the "addcalperson" action to
        // CalPersonOperateList.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_enableaddpersonf7new", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersontreelist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        form.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        form.setCustomParam("option", "hisversioninfo");
        form.setCloseCallBack(new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonOperateList", "addcalperson"));
        // The list is opened on the parent view because this dialog is closing. sendFormAction
        // then pushes the parent's pending actions to the client.
        this.getView().getParentView().showForm(form);
        getView().sendFormAction(this.getView().getParentView());
    }

    // 切换后台的逻辑
    private void toBackground() {
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        // The background task receives the payroll task id and name through these params.
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", payrolltaskId);
        params.put("calTaskName", calTaskName);
        IFormView mainView = this.getView().getMainView();
        // Without a main view, no background task is created and the work is not switched.
        if (mainView != null) {
            HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
            // The task is tied to the main page and the parent page ids, and its title includes
            // the calculation task name.
            final String bgTaskId =
                    instance.createBaskgroundTask("swc_hsas_getcanaddperson", ResManager.loadKDString("获取可添加核算人员_{0}", "CalGetAddFilesProgressListPlugin_2", "swc-hsas-formplugin", calTaskName),
                            true, mainView.getPageId(), this.getView().getParentView().getPageId(), params);
            instance.showBaskgroundTask(bgTaskId);
        }
    }
}
