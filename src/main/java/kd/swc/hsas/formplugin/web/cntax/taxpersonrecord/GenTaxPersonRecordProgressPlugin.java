/*
 * Drives a progress dialog that watches background generation of tax person or withholding
 * declaration records. It reads a cached TaxDeclareGenProgressInfo whose key is built from the
 * taskId and uuId passed to the form. Each tick of a progress bar calls onProgress, which picks
 * the generation query or the sending query by the bar's key. When generation finishes (status 2
 * or 100%), stopProgress switches to the finished layout; in isTaxDirtCal mode it also starts the
 * second bar, which reads a separate cache key. Closing early hands the task to a background-task
 * ball; closing after completion refreshes the parent list views.
 */
package kd.swc.hsas.formplugin.web.cntax.taxpersonrecord;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 明细数据生成进度插件
 
 */
public class GenTaxPersonRecordProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Used for a warning when the record detail id is missing on click, and for info lines when
     * generation stops.
     */
    private static Log log = LogFactory.getLog(GenTaxPersonRecordProgressPlugin.class);
    private static final String KEY_VIEW_GENRECORD = "view_genrecord";
    /**
     * Key of the generation progress bar, used by initialize, afterBindData,
     * setValueToProgressPage and stopProgress; the send bar is always referenced by its literal
     * key "sendprogress".
     */
    private static final String ADDPROGRESSBARAP = "addprogressbarap";
    private static final String KEY_OK = "btn_ok";
    private static final String KEY_AFTERADDAP = "afteraddap";
    private static final String KEY_ONADDAP = "onaddap";
    private static final String KEY_ADDAP = "addap";
    private static final String KEY_BTNMIN = "btn_min";

    @Override
    public void registerListener(EventObject eventObject) {
        // Only the view button is registered, so click handles nothing else; btn_ok and btn_min
        // get no click handling in this class.
        this.addClickListeners(new String[]{KEY_VIEW_GENRECORD});
    }

    @Override
    public void initialize() {
        // Both bars register this plugin as their listener, so onProgress receives ticks from
        // either one and must branch on the source key.
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.addProgressListener(this);
        ProgressBar sendProgressBar = this.getControl("sendprogress");
        sendProgressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The isTaxDirtCal flag chooses which panel group to hide; in this mode stopProgress later
        // starts the send bar after generation ends.
        Boolean isTaxDirtCal = (Boolean) parameter.getCustomParam("isTaxDirtCal");
        if(isTaxDirtCal != null && isTaxDirtCal) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7", "flexpanelap13"});
        }
        // OK stays hidden until stopProgress shows it at the end of generation.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_OK});
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        // Starting the bar begins the periodic ticks that arrive in onProgress.
        progressBar.start();
        // Sets the in-progress layout; afteraddap and the view button appear only when
        // stopProgress runs.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_AFTERADDAP, KEY_VIEW_GENRECORD});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_ONADDAP, KEY_ADDAP});
        Boolean isAuto = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAuto");
        if (isAuto != null && isAuto) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"addcountap"});
        }

        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        String uuId = (String) this.getView().getFormShowParameter().getCustomParam("uuId");
        // The same cache key (template "cache_gentaxpersonrecord_key_%s" plus taskId and uuId) is
        // read again in click, beforeClosed and queryAndSetAddProgressDetails. Passing a null
        // event fills the page once before the first tick and writes the percentage straight onto
        // the bar.
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        if (progress != null) {
            this.setValueToProgressPage(null, progress);
        }
        String dataFormId = (String) this.getView().getFormShowParameter().getCustomParam("dataFormId");
        // The title changes only for the hsas_taxwithholddcl form; isZeroDcl picks between two
        // titles, and any other dataFormId keeps the form's own title.
        boolean isTaxWithholdDcl = "hsas_taxwithholddcl".equals(dataFormId);
        Boolean isZeroDcl = (Boolean)this.getView().getFormShowParameter().getCustomParam("isZeroDcl");
        if(isTaxWithholdDcl) {
            if (Boolean.TRUE.equals(isZeroDcl)) {
                this.getView().setFormTitle(ResManager.getLocaleString("生成个税零申报名单", "TaxWithholdListPlugin_9", "swc-hsas-formplugin"));
            } else {
                this.getView().setFormTitle(ResManager.getLocaleString("生成个税申报数据", "TaxWithholdListPlugin_3", "swc-hsas-formplugin"));
            }
        }

    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The event source is the ticking bar; its key routes generation ticks and send ticks to
        // different cache entries.
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        if (StringUtils.equals(progressKey, ADDPROGRESSBARAP)) {
            //查询明细生成进度
            queryAndSetAddProgressDetails(progressEvent);
        } else if(StringUtils.equals(progressKey, "sendprogress")){
            queryAndSetTaxPersonSend(progressEvent);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Rereads the cache entry so the detail id reflects the latest state; if it has no record
        // detail id, it logs a warning and leaves the dialog open.
        if (SWCStringUtils.equals(key, KEY_VIEW_GENRECORD)) {
            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
            String uuId = (String) this.getView().getFormShowParameter().getCustomParam("uuId");
            TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
            if (progress == null || progress.getRecordDetailId() == null) {
                log.warn("GenTaxPersonRecordProgressPlugin.click recordDetailId is null, taskId:{}, uuId:{}", taskId, uuId);
                return;
            }
            // Opens the record detail bill by its primary key in a new main tab, with rights
            // checking turned on.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("hsas_taxrecorddetail");
            billShowParameter.setPkId(progress.getRecordDetailId());
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setHasRight(true);
            // The bill is shown on the parent view rather than this dialog. sendFormAction pushes
            // the parent's queued actions to the client before this dialog closes.
            CalStepHelper.setPageDrawer(this.getView().getParentView(), billShowParameter);
            this.getView().getParentView().showForm(billShowParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Outcomes by cached status (2 means finished) and sch_taskid: unfinished with no
        // sch_taskid hands off to a ball; finished with sch_taskid confirms that background task
        // as COMPLETED; finished in any case refreshes the lists. Unfinished with a sch_taskid
        // does nothing.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        String uuId = (String) this.getView().getFormShowParameter().getCustomParam("uuId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task name is read from hsas_calpayrolltask by taskId and used only in the ball
        // title; the lookup runs before the null check below.
        String name = helper.queryOne("name", taskId).getString("name");
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        // With no cache entry, the dialog closes with no ball and no refresh.
        if (progress == null) {
            return;
        }
        int status = progress.getStatus();
        String bgtaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
        if (status != 2 && SWCObjectUtils.isEmpty(bgtaskId)) {
            openProgressBall(taskId, name, uuId);
            return;
        }
        if (status == 2 && !SWCObjectUtils.isEmpty(bgtaskId)) {
            HRBackgroundTaskHelper.getInstance().confirmEndTask(bgtaskId, "COMPLETED");
        }
        if (status == 2) {
            IFormView parentView = this.getView().getParentView();
            // A non-empty parentPageId overrides the direct parent as the view to refresh.
            String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
            if (SWCStringUtils.isNotEmpty(parentPageId)) {
                parentView = this.getView().getView(parentPageId);
            }
            // Each list refresh is followed by sendFormAction on that view, so the refreshed list
            // reaches the client even though the call comes from this dialog.
            if (parentView instanceof IListView) {
                ((IListView) parentView).refresh();
                this.getView().sendFormAction(parentView);
            }
            if (parentView != null) {
                // The grandparent is refreshed too, when it is a list, so two levels of lists
                // reflect the new data.
                IFormView grandFatherView = parentView.getParentView();
                if (grandFatherView instanceof IListView) {
                    ((IListView) grandFatherView).refresh();
                    this.getView().sendFormAction(grandFatherView);
                }
            }
        }
    }

    /**
     * Creates and shows a background-task ball so generation can be watched after this dialog
     * closes. The ball title and the task number both depend on whether dataFormId is
     * hsas_taxwithholddcl. If there is no main view, nothing is created.
     */
    private void openProgressBall(Long taskId, String name, String uuId) {
        String ballName;
        String dataFormId = (String) this.getView().getFormShowParameter().getCustomParam("dataFormId");
        boolean isTaxWithholdDcl = "hsas_taxwithholddcl".equals(dataFormId);
        if(isTaxWithholdDcl){
            ballName = String.format(Locale.ROOT, ResManager.loadKDString("个税扣缴申报-%s", "GenTaxPersonRecordProgressPlugin_3", "swc-hsas-formplugin"), name);
        }else {
            ballName = String.format(Locale.ROOT, ResManager.loadKDString("生成个税人员报送数据_%s", "GenTaxPersonRecordProgressPlugin_0", "swc-hsas-formplugin"), name);
        }
        // taskId, uuId and isZeroDcl go into the task params so the background task can rebuild
        // the same cache key and labels.
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", taskId);
        params.put("uuId", uuId);
        params.put("isZeroDcl",this.getView().getFormShowParameter().getCustomParam("isZeroDcl"));
        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
            String bgTaskNumber = "swc_hsas_gentaxpersonrecord";
            if(isTaxWithholdDcl){
                bgTaskNumber = "swc_hsas_gentaxwithholddcl";
            }
            // The ball is tied to both the main view's page and the parent view's page id.
            String bgTaskId = instance.createBaskgroundTask(bgTaskNumber, ballName, true, mainView.getPageId(), this.getView().getParentView().getPageId(), params);
            instance.showBaskgroundTask(bgTaskId);
        }
    }

    /**
     * 查询明细生成进度
     *
     * @param progressEvent 进度查询事件
     */
    private void queryAndSetAddProgressDetails(ProgressEvent progressEvent) {
        // A missing cache entry is treated as finished with zero failures: stopProgress(0, 0) ends
        // the bar and hides the view button.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        String uuId = (String) this.getView().getFormShowParameter().getCustomParam("uuId");
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        if (progress == null) {
            stopProgress(0, 0);
            return;
        }
        int status = progress.getStatus();
        // The page is updated before the status check, so the final counts are shown when status 2
        // stops the bar. setValueToProgressPage also calls stopProgress on its own when the
        // percentage reaches 100.
        setValueToProgressPage(progressEvent, progress);
        if (status == 2) {
            stopProgress(progress.getFail(), progress.getSuccess());
        }
    }

    private void queryAndSetTaxPersonSend(ProgressEvent progressEvent) {
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        String uuId = (String) this.getView().getFormShowParameter().getCustomParam("uuId");
        // The send stage uses its own key template, "taxPersonRecord_send_progress_%s", with the
        // same taskId and uuId. If that entry is absent, this tick leaves the bar running and the
        // labels unchanged.
        TaxDeclareGenProgressInfo progress = SWCAppCache.get("hsas").get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "taxPersonRecord_send_progress_%s", uuId), TaxDeclareGenProgressInfo.class);
        if(progress == null){
            return;
        }
        int total = progress.getTotal();
        int finishCount = progress.getFinish();
        int percentage = 0;
        ProgressBar sendProgress = this.getControl("sendprogress");
        // A total of zero is treated as done: the bar shows 100%, both counters show 0, and the
        // division below is skipped.
        if (total == 0) {
            sendProgress.stop();
            progressEvent.setProgress(100);
            this.setLabelText("sendsucccout", String.valueOf(0));
            this.setLabelText("labelap4", String.valueOf(0));
            this.setLabelText("personprogress", "100%");
            String msg = ResManager.loadKDString("人员报送已完成",
                    "GenTaxPersonRecordProgressPlugin_7", "swc-hsas-formplugin");
            this.setLabelText("completeinfo", msg);
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ONADDAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_AFTERADDAP});
            return;
        }
        // The quotient is cut to two decimals before scaling. For example, finish 7 of total 9
        // gives 0.77, so 77; finish 199 of total 200 gives 0.99, so 99. The result reaches 100
        // only when the quotient truncates to exactly 1.00.
        percentage = new BigDecimal(String.valueOf(finishCount))
                .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                .multiply(new BigDecimal("100")).intValue();
        // Completion swaps the panels back to the finished layout, but the counters and percentage
        // below are still written on this tick.
        if (percentage == 100) {
            sendProgress.stop();
            String msg = ResManager.loadKDString("人员报送已完成",
                    "GenTaxPersonRecordProgressPlugin_7", "swc-hsas-formplugin");
            this.setLabelText("completeinfo", msg);
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ONADDAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_AFTERADDAP});
        }
        progressEvent.setProgress(percentage);
        this.setLabelText("sendsucccout", String.valueOf(progress.getSuccess()));
        this.setLabelText("labelap4", String.valueOf(progress.getFail()));
        this.setLabelText("personprogress", percentage + "%");
    }
    /**
     * 装载进度信息到页面
     *
     * @param progressEvent 进度查询事件
     * @param progress      进度信息缓存实体
     */
    private void setValueToProgressPage(ProgressEvent progressEvent, TaxDeclareGenProgressInfo progress) {
        // Uses the same truncating percentage as the send stage. When total is 0, the result is
        // 100 only if status is 2, and 0 otherwise.
        int total = progress.getTotal();
        int finishCount = progress.getFinish();
        int percentage = 0;
        if (total > 0) {
            percentage = new BigDecimal(String.valueOf(finishCount))
                    .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                    .multiply(new BigDecimal("100")).intValue();
        } else if (progress.getStatus() == 2) {
            percentage = 100;
        }
        // A null event means the call came from afterBindData, where no tick is in progress, so
        // the percent is set on the bar control directly.
        if (progressEvent != null) {
            progressEvent.setProgress(percentage);
        } else {
            ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
            progressBar.setPercent(percentage);
        }
        // Reaching 100% stops the bar before the labels are filled, so the finished layout and the
        // final counts appear on the same pass.
        if (percentage == 100) {
            stopProgress(progress.getFail(), progress.getSuccess());
        }
        this.setLabelText("totalcount", String.valueOf(total));
        this.setLabelText("progress", percentage + "%");
        this.setLabelText("successcount", String.valueOf(progress.getSuccess()));
        this.setLabelText("successcountshow", String.valueOf(progress.getSuccess()));
        this.setLabelText("failcount", String.valueOf(progress.getFail()));
        // Both elapsed-time labels are computed from the cached start date at the moment of this
        // call, so they grow on every tick.
        this.setLabelText("addconsumetime", getCostTime(progress.getStartDate()));
        this.setLabelText("consumetime", getCostTime(progress.getStartDate()));
        String dataFormId = (String) this.getView().getFormShowParameter().getCustomParam("dataFormId");
        // Only the withholding form replaces the running and completed texts; isZeroDcl chooses
        // the zero-declaration wording.
        if("hsas_taxwithholddcl".equals(dataFormId)) {
            Boolean isZeroDcl = (Boolean) this.getView().getFormShowParameter().getCustomParam("isZeroDcl");
            if (Boolean.TRUE.equals(isZeroDcl)) {
                this.setLabelText("onaddlab", ResManager.loadKDString("个税零申报名单生成中", "GenTaxPersonRecordProgressPlugin_4", "swc-hsas-formplugin"));
                this.setLabelText("completeinfo", ResManager.loadKDString("个税零申报名单生成完成", "GenTaxPersonRecordProgressPlugin_5", "swc-hsas-formplugin"));
            } else {
                this.setLabelText("onaddlab", ResManager.loadKDString("个税扣缴申报数据生成中", "GenTaxPersonRecordProgressPlugin_1", "swc-hsas-formplugin"));
                this.setLabelText("completeinfo", ResManager.loadKDString("个税扣缴申报数据生成完成", "GenTaxPersonRecordProgressPlugin_2", "swc-hsas-formplugin"));
            }
        }
    }

    /**
     * 停止加载
     */
    private void stopProgress(int fialCount, int success) {
        // Switches to the finished layout: minimise is hidden, OK is shown, the bar is stopped,
        // and afteraddap replaces onaddap.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BTNMIN});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_OK});
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.stop();
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_AFTERADDAP});
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ONADDAP});
        // The view-record button is shown only when at least one record failed, so the user can
        // open the detail bill that click loads.
        if (fialCount > 0) {
            log.info("GenTaxPersonRecordProgressPlugin.stopProgress generate data have fail. failcount:{}", fialCount);
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_VIEW_GENRECORD});
        } else {
            log.info("GenTaxPersonRecordProgressPlugin.stopProgress generate data success");
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_VIEW_GENRECORD});
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Boolean isTaxDirtCal = (Boolean) parameter.getCustomParam("isTaxDirtCal");
        // In isTaxDirtCal mode, generation is followed by sending. The send bar starts and the
        // layout flips back to in-progress with the sending text; afteraddap returns only when
        // queryAndSetTaxPersonSend sees completion.
        if(isTaxDirtCal != null && isTaxDirtCal) {
            ProgressBar sendProgress = this.getControl("sendprogress");
            sendProgress.start();
            String msg = ResManager.loadKDString("人员报送中",
                    "GenTaxPersonRecordProgressPlugin_6", "swc-hsas-formplugin");
            this.setLabelText("onaddlab", msg);
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_ONADDAP});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_AFTERADDAP});
        }
        // The elapsed-time title is set last, after either layout has been applied.
        this.setLabelText("consumetimetitle", ResManager.loadKDString("耗时", "AddPersonProgressPlugin_3", "swc-hsas-formplugin"));
    }

    /**
     * 设置label的文字
     */
    private void setLabelText(String key, String value) {
        // Sets the label's client-side text property directly through the view proxy, which every
        // label update in this class goes through.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(key, "text", value);
    }
    /**
     * 根据操作时间获取耗时
     */
    private String getCostTime(Date startDate) {
        // The elapsed milliseconds are formatted as a time of day in GMT, so the epoch offset
        // reads as a duration; for example, 3,725,000 ms gives 01:02:05. HH is the hour of the
        // day, so 25 hours (90,000,000 ms) shows as 01:00:00.
        Date endtime = new Date();
        // 毫秒ms
        long between = (endtime.getTime() - startDate.getTime());
        // 设置为格林尼治时间，避免时差
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        return hms;
    }

}
