/*
 * Runs three background jobs for one payroll calculation task and shows their progress on this
 * list form: the exception refresh, the comparison of this period's persons with the last
 * period's, and an overall check that calls the same comparison service. A click on a refresh
 * control starts a remote `hscs` service, shows the matching progress bar and percentage label,
 * and starts the bar. Each `onProgress` tick then reads a `CalPersonRefreshProgressInfo` from an
 * app-level cache. At 100 it hides the bar, restores the refresh control and reloads counts from
 * `hsas_caltaskexc` or `hsas_calpersondiff`. The task id always comes from the `payrolltaskdataid`
 * custom parameter. The comparison job's progress key is carried from the click to later ticks
 * through the page cache.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonViewBaseListPlugin;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * Acts as click handler for the refresh and count controls and as progress listener for all three
 * bars; the form view is the only state shared between callbacks, besides the page and app caches.
 */
public class CalPersonGetRefreshList extends AbstractCalPersonViewBaseListPlugin implements ProgresssListener {

    /**
     * Control keys for the exception refresh: the refresh control, its percentage label, and the
     * three count labels filled by `setExcCount`.
     */
    private static final String EXCEPTIONREFRESH = "exceptionrefresh";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    private static final String LABEL_ADDCOUNT = "addcount";
    private static final String LABEL_DELETECOUNT = "deletecount";
    private static final String LABEL_UPDATECOUNT = "updatecount";

    // 人员状态对比
    private static final String LABEL_PERIODADD = "periodadd";
    /**
     * Clicking the add or reduce label opens the salary-file list for that side of the period
     * comparison.
     */
    private static final String LABEL_PERIODREDUCE = "periodreduce";
    private static final String PERIODDIFFREFRESH = "perioddiffrefresh";
    private static final String PERIODPROGRESS = "periodprogress";
    /**
     * Page-cache slot holding the progress key returned by `compareCurrentPeriodDiff`, written by
     * the click that starts the job and read by every later tick; both comparison jobs share this
     * one slot.
     */
    private static final String CAL_PERSON_DIFF_PROGRESS_KEY = "calPersonDiffProgressKey";

    //整体推算数据核对
    private static final String TOTALPROGRESS = "totalprogress";
    /**
     * Starts the same comparison call as `PERIODDIFFREFRESH`; only the bar and labels it drives
     * differ.
     */
    private static final String TOTALREFRESH = "totalrefresh";

    @Override
    public void initialize() {
        // Each bar is looked up by key and skipped when `getControl` returns null, so `onProgress`
        // only fires for bars present on the form.
        super.initialize();
        // 假如你获得控件为自定义控件， 则告诉控件侦听其触发的事件。
        ProgressBar progress = this.getControl("progressbarap");
        if (null != progress) {
            progress.addProgressListener(this);
        }
        ProgressBar periodProgress = this.getControl(PERIODPROGRESS);
        if (null != periodProgress) {
            periodProgress.addProgressListener(this);
        }

        ProgressBar totalProgress = this.getControl(TOTALPROGRESS);
        if (null != totalProgress) {
            totalProgress.addProgressListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The to-be-added, deleted and updated count labels get no click listener here, so
        // clicking them does nothing in this plugin.
        this.addClickListeners(EXCEPTIONREFRESH, PERIODDIFFREFRESH, LABEL_PERIODADD, LABEL_PERIODREDUCE,
                TOTALREFRESH);
    }

    @Override
    public void afterBindData(EventObject evt) {
        // Every bar and its percentage and caption labels start hidden; they are shown only while
        // a job runs and hidden again when it reaches 100.
        this.getView().setVisible(Boolean.FALSE, new String[] {"progressbarap", PROGRESS_NUM_LABEL, "labelap5",
                "diffprogress", PERIODPROGRESS, "labelap7", TOTALPROGRESS, "countprogress", "labelap13"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case EXCEPTIONREFRESH:
                updateCalTaskExcData();
                break;
            // Both keys fall through to one method, which uses the key to pick the bar and labels.
            case PERIODDIFFREFRESH:
            case TOTALREFRESH:
                updateCalpersonPeriodDiffData(key);
                break;
            case LABEL_PERIODADD:
                opeanAddReducePage("currentperiodadd");
                break;
            case LABEL_PERIODREDUCE:
                opeanAddReducePage("currentperiodreduce");
                break;
            default:
                break;
        }
    }

    /**
     * Calls `compareCurrentPeriodDiff` with the task id and the refresh operation key, stores the
     * returned progress key in the page cache, shows the chosen bar at 0 and starts it. Its own
     * refresh control is hidden and the other one disabled. Both comparison jobs share one
     * page-cache slot, so a second start would overwrite the first job's key. Both controls come
     * back only when `setCalPersonDiffProgress` sees 100.
     */
    private void updateCalpersonPeriodDiffData(String key) {
        String progressName = PERIODPROGRESS;
        if (TOTALREFRESH.equals(key)) {
            progressName = TOTALPROGRESS;
        }
        ProgressBar progressBar = this.getControl(progressName);
        // The cast assumes the opener passed the task id as a `Long`.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String progressKey = (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "compareCurrentPeriodDiff",
                new Object[] {calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey()});
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Later ticks depend on this entry; without it they look up a null key and never find
        // progress.
        pageCache.put(CAL_PERSON_DIFF_PROGRESS_KEY, progressKey);
        if (TOTALREFRESH.equals(key)) {
            // 为设置页面显示，禁用刷新
            ((Label) this.getControl("countprogress")).setText("0");
            this.getView().setVisible(Boolean.TRUE, new String[] {"countprogress", TOTALPROGRESS, "labelap13"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"totalrefresh"});
            this.getView().setEnable(Boolean.FALSE, new String[] {PERIODDIFFREFRESH});
        } else {
            ((Label) this.getControl("diffprogress")).setText("0");
            this.getView().setVisible(Boolean.TRUE, new String[] {"diffprogress", PERIODPROGRESS, "labelap7"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"perioddiffrefresh"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"totalrefresh"});
        }
        // Resetting to 0 before `start()` keeps a finished earlier run from showing its old
        // percent; starting makes the bar raise `onProgress` events.
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * 打开增加和减少页面
     */
    private void opeanAddReducePage(String clickType) {
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_calrefreshlist", true);
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpersondiff");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        String fields = "id,entryentity.salaryfileid,entryentity.type";
        // Each returned row is one diff entry with a salary file id and a type. `add` rows fill
        // the add list and every other type, null included, goes to the reduce list. For example,
        // rows (101, `add`), (102, `reduce`), (103, null) give add [101] and reduce [102, 103].
        // Both lists are always passed, and `clickType` tells the opened list which to show.
        DynamicObjectCollection dataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Long> currentPeriodAddList = new ArrayList<Long>(10);
        List<Long> currentPeriodReduceList = new ArrayList<Long>(10);
        String excType = null;
        for (DynamicObject obj : dataList) {
            excType = obj.getString("entryentity.type");
            if ("add".equals(excType)) {
                currentPeriodAddList.add(obj.getLong("entryentity.salaryfileid"));
            } else {
                currentPeriodReduceList.add(obj.getLong("entryentity.salaryfileid"));
            }
        }
        form.setCustomParam("calTaskId", calTaskId);
        // The three exception-side id sets are passed empty because this page opens from the
        // period comparison, as `pageFromType` marks.
        form.setCustomParam("addFileHisIds", new HashSet<Long>(0));
        form.setCustomParam("updateFileIds", new HashSet<Long>(0));
        form.setCustomParam("delFileIds", new HashSet<Long>(0));
        form.setCustomParam("currentPeriodAddFileIds", currentPeriodAddList);
        form.setCustomParam("currentPeriodReduceFileIds", currentPeriodReduceList);
        form.setCustomParam("clickType", clickType);
        form.setCustomParam("pageFromType", "calPersonDiff");
        form.setCustomParam("calTaskName", getView().getFormShowParameter().getCustomParam("name"));
        form.setHasRight(true);
        form.setCaption(ResManager.loadKDString("核算人员与上期对比", "CalPersonGetRefreshList_0", "swc-hsas-formplugin",
                new Object[0]));
        this.getView().showForm(form);
    }

    /**
     * 刷新核算任务异常
     */
    private void updateCalTaskExcData() {
        // `createProgressInfo` runs before the service call. `setCalTaskExcProgress` looks up the
        // entry by the same task id and ignores ticks while none exists.
        ProgressBar progressBar = this.getControl("progressbarap");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 初始化缓存
        CalPersonListHelper.createProgressInfo(calTaskId);
        // The return value is not used: unlike the comparison job, this job's progress is found by
        // task id, so no key needs keeping in the page cache.
        SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList",
                new Object[] {calTaskId, new ArrayList<>(0), "updateandadd"});
        ((Label) this.getControl(PROGRESS_NUM_LABEL)).setText("0");
        this.getView().setVisible(Boolean.TRUE, new String[] {"progressbarap", PROGRESS_NUM_LABEL, "labelap5"});
        // Hiding the refresh control while the bar runs prevents a second start; it is shown again
        // when progress reaches 100.
        this.getView().setVisible(Boolean.FALSE, new String[] {EXCEPTIONREFRESH});
        progressBar.setPercent(0);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Dispatches on the key of the bar that fired, so one listener serves all three bars
        // registered in `initialize`.
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        switch (progressKey) {
            case "progressbarap":
                setCalTaskExcProgress(progressEvent);
                break;
            case PERIODPROGRESS:
            case TOTALPROGRESS:
                setCalPersonDiffProgress(progressEvent, progressKey);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the progress key from the page cache, maps it through `getCalPersonDiffProgresKey`
     * into the `cachekey_hsas_calperson_diff` app cache, then mirrors the progress to the matching
     * label and the event. For example, 40 sets the label to "40" and the bar to 40% and does
     * nothing more. 100 hides the bar, shows its refresh control, enables both refresh controls,
     * loads the counts and stops the bar.
     */
    private void setCalPersonDiffProgress(ProgressEvent progressEvent, String progress) {
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_diff");
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String progressKey = (String) pageCache.get(CAL_PERSON_DIFF_PROGRESS_KEY, String.class);
        CalPersonRefreshProgressInfo progressInfo = appCache.get(CalPersonHelper.getCalPersonDiffProgresKey(progressKey),
                CalPersonRefreshProgressInfo.class);
        // No progress entry yet: the tick changes nothing and the bar keeps running.
        if (progressInfo == null) {
            return;
        }
        if (TOTALPROGRESS.equals(progress)) {
            ((Label) this.getControl("countprogress")).setText(String.valueOf(progressInfo.getProgress()));
        } else {
            ((Label) this.getControl("diffprogress")).setText(String.valueOf(progressInfo.getProgress()));
        }
        progressEvent.setProgress(progressInfo.getProgress());
        // 根据进度条显示状态刷新
        if (progressInfo.getProgress() == 100) {
            if (TOTALPROGRESS.equals(progress)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {TOTALPROGRESS, "countprogress", "labelap13"});
                this.getView().setVisible(Boolean.TRUE, new String[] {TOTALREFRESH});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {PERIODPROGRESS, "diffprogress", "labelap7"});
                this.getView().setVisible(Boolean.TRUE, new String[] {PERIODDIFFREFRESH});
            }
            // Undoes the disable set in `updateCalpersonPeriodDiffData`, whichever job finished.
            this.getView().setEnable(Boolean.TRUE, new String[] {PERIODDIFFREFRESH, TOTALREFRESH});
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            // 设置界面上显示的数据
            setDiffCount(calTaskId);
            ProgressBar progressBar = this.getControl(progress);
            // Stopping the bar ends the ticks, so the finishing code above runs once per job.
            progressBar.stop();
        }
    }

    /**
     * 设置新增，减少的真实数据
     */
    private void setDiffCount(Long calTaskId) {
        // Reads the comparison record for the task; if none exists, all four counts show 0.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpersondiff");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        String fields = "id,currperiodadd,currperiodredu,preperiodcount,curperiodcount";
        DynamicObject excData = helper.queryOriginalOne(fields, new QFilter[] {filter});
        int addCount = 0;
        int delCount = 0;
        int curPeriodCount = 0;
        int prePeriodCount = 0;
        if (excData != null) {
            addCount = excData.getInt("currperiodadd");
            delCount = excData.getInt("currperiodredu");
            curPeriodCount = excData.getInt("curperiodcount");
            prePeriodCount = excData.getInt("preperiodcount");
        }
        Label addLabel = this.getControl(LABEL_PERIODADD);
        addLabel.setText(String.valueOf(addCount));

        Label delLabel = this.getControl(LABEL_PERIODREDUCE);
        delLabel.setText(String.valueOf(delCount));

        Label prePeriodCountLabel = this.getControl("preperiodcount");
        prePeriodCountLabel.setText(String.valueOf(prePeriodCount));

        Label curPeriodCountLabel = this.getControl("curperiodcount");
        curPeriodCountLabel.setText(String.valueOf(curPeriodCount));

        // A zero count is shown grey (`#bbbbbb`) and disabled so its list cannot be opened empty;
        // a non-zero count is shown blue (`#0000ff`) and enabled. For example, add 3 and reduce 0
        // give a blue, enabled add label and a grey, disabled reduce label. The previous and
        // current period totals are always grey and disabled.
        List<String> disableList = new ArrayList<>(2);
        List<String> enableList = new ArrayList<>(2);
        if (addCount == 0) {
            disableList.add(LABEL_PERIODADD);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODADD, "#bbbbbb");
        } else {
            enableList.add(LABEL_PERIODADD);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODADD, "#0000ff");
        }

        if (delCount == 0) {
            disableList.add(LABEL_PERIODREDUCE);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODREDUCE, "#bbbbbb");
        } else {
            enableList.add(LABEL_PERIODREDUCE);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODREDUCE, "#0000ff");
        }
        disableList.add("preperiodcount");
        disableList.add("curperiodcount");
        CalPersonListHelper.updateLabelStyle(this.getView(), "preperiodcount", "#bbbbbb");
        CalPersonListHelper.updateLabelStyle(this.getView(), "curperiodcount", "#bbbbbb");
        if (!disableList.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, disableList.toArray(new String[0]));
        }
        if (!enableList.isEmpty()) {
            this.getView().setEnable(Boolean.TRUE, enableList.toArray(new String[0]));
        }
    }

    /**
     * Same polling pattern as the comparison job, but the key comes straight from the task id
     * through `getRefreshPersonProgresKey` in the `cachekey_hsas_calperson_refresh` app cache. A
     * missing entry skips the tick, and 100 swaps the bar back to the refresh control, loads the
     * counts and stops the bar.
     */
    private void setCalTaskExcProgress(ProgressEvent progressEvent) {
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalPersonRefreshProgressInfo progressInfo = appCache
                .get(CalPersonHelper.getRefreshPersonProgresKey(payrolltaskId), CalPersonRefreshProgressInfo.class);
        if (progressInfo == null) {
            return;
        }
        ((Label) this.getControl(PROGRESS_NUM_LABEL)).setText(String.valueOf(progressInfo.getProgress()));
        progressEvent.setProgress(progressInfo.getProgress());
        // 根据进度条显示状态刷新
        if (progressInfo.getProgress() == 100) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"progressbarap", PROGRESS_NUM_LABEL, "labelap5"});
            this.getView().setVisible(Boolean.TRUE, new String[] {EXCEPTIONREFRESH});
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

            // 设置界面上显示的数据
            setExcCount(calTaskId);
            ProgressBar progressBar = this.getControl("progressbarap");
            // Stopping here ends the ticks, so `setExcCount` runs once per refresh.
            progressBar.stop();
        }

    }

    /**
     * 设置新增，删除，更新的真实数据
     */
    private void setExcCount(Long calTaskId) {
        // Reads the exception record for the task; when none exists, all three labels show 0.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskexc");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        String fields = "id,tobeadd,tobedel,tobeupdate";
        DynamicObject excData = helper.queryOriginalOne(fields, new QFilter[] {filter});
        int addCount = 0;
        int delCount = 0;
        int updateCount = 0;
        if (excData != null) {
            addCount = excData.getInt("tobeadd");
            delCount = excData.getInt("tobedel");
            updateCount = excData.getInt("tobeupdate");
        }
        Label addLabel = this.getControl(LABEL_ADDCOUNT);
        addLabel.setText(String.valueOf(addCount));

        Label delLabel = this.getControl(LABEL_DELETECOUNT);
        delLabel.setText(String.valueOf(delCount));

        Label updateLabel = this.getControl(LABEL_UPDATECOUNT);
        updateLabel.setText(String.valueOf(updateCount));
        // Same grey-and-disabled rule for zero counts and blue-and-enabled for others, applied to
        // the three exception counts; no click handling for them exists here, so this changes only
        // their look and enabled state.
        List<String> disableList = new ArrayList<>(3);
        List<String> enableList = new ArrayList<>(3);
        if (addCount == 0) {
            disableList.add(LABEL_ADDCOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_ADDCOUNT, "#bbbbbb");
        } else {
            enableList.add(LABEL_ADDCOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_ADDCOUNT, "#0000ff");
        }

        if (delCount == 0) {
            disableList.add(LABEL_DELETECOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_DELETECOUNT, "#bbbbbb");
        } else {
            enableList.add(LABEL_DELETECOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_DELETECOUNT, "#0000ff");
        }

        if (updateCount == 0) {
            disableList.add(LABEL_UPDATECOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_UPDATECOUNT, "#bbbbbb");
        } else {
            enableList.add(LABEL_UPDATECOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_UPDATECOUNT, "#0000ff");
        }
        if (!disableList.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, disableList.toArray(new String[0]));
        }
        if (!enableList.isEmpty()) {
            this.getView().setEnable(Boolean.TRUE, enableList.toArray(new String[0]));
        }
    }
}
