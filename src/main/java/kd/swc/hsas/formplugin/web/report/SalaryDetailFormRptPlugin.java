/*
 * Runs the salary detail report page. It extends the cited-report checks with input cleanup, a
 * custom list control, filters on the salary-file lookup, and a limit on exports running at once.
 * A page-cache flag "isExporting" set to "1" is shared between query and export: beforeDoOperation
 * sets it once an export is admitted, and both beforeDoOperation and originalVerifyQuery refuse to
 * proceed while it is set. checkRptExportLimit keeps an app-wide map from page id to start time,
 * edited under a distributed lock, to limit how many pages export at the same time.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsas.formplugin.web.control.SalaryRptList;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public final class SalaryDetailFormRptPlugin extends SalaryCiteBaseRptPlugin {
    private static Log LOGGER = LogFactory.getLog(SalaryDetailFormRptPlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object value = changeData.getNewValue();
        switch (propertyName) {
            case "employeefield":
                if (value==null){
                    break;
                }
                // Turns spaces into semicolons and makes sure the text ends with a semicolon; for
                // example "A B" becomes "A;B;". An empty string is left as it is.
                String personFieldStr=(String) value;
                if (!StringUtils.isEmpty(personFieldStr)) {
                    personFieldStr = personFieldStr.replace(" ", ";");
                    if (!personFieldStr.endsWith(";")) {
                        personFieldStr = personFieldStr + ";";
                    }
                    // The cleaned value is written inside beginInit/endInit, so it counts as setup
                    // and not as a user edit; updateView then pushes it to the client.
                    this.getModel().beginInit();
                    this.getModel().setValue(propertyName, personFieldStr);
                    this.getModel().endInit();
                    this.getView().updateView(propertyName);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected ReportList buildCustomerReport() {
        ReportList reportList = new SalaryRptList();
        reportList.setShowSeq(false);
        reportList.setView(this.getView());
        reportList.setKey("reportlistap");
        FormRoot rootControl = (FormRoot) this.getView().getRootControl();

        List<Control> items = rootControl.getItems();
        for (Control item : items) {
            if (!"reportlistap".equals(item.getKey())) {
                continue;
            }
            ReportList oldReport = ((ReportList) item);
            reportList.setHasSettingRow(false);
            reportList.setReportPluginClassName(oldReport.getReportPluginClassName());
            reportList.setClientRules(oldReport.getClientRules());
            if (reportList != null) {
                ReportViewPluginProxy service = (ReportViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
                reportList.addPackageDataListener(service::firePackageData);
            }
            break;
        }
        return reportList;
    }
    @Override
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        addSubTotalSet(queryParam,displaySetMap);
    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent arg0) {
        super.beforeF7Select(arg0);
        String permEntity = getRptTypeVo().getPermEntityNum();
        // Only the salary-file number lookup gets extra filters: the org filter for the report's
        // permission entity, then each data-rule filter allowed for hsas_salaryfile. Other fields
        // return unchanged.
        switch (arg0.getFieldName()) {
            case "salaryfile.number":
                addOrgQFilter(permEntity, arg0);
                List<QFilter> salaryFileFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId(), "hsas_salaryfile", "47150e89000000ac");
                if(salaryFileFilter!=null){
                    salaryFileFilter.forEach(obj -> arg0.addCustomQFilter(obj));
                }
                break;
            default:
                return;
        }
    }


    @Override
    protected boolean originalVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {
        SWCPageCache pageCache = new  SWCPageCache(this.getView());
        //导出进行中时不允许重新查询
        String isExporting = ( String)pageCache.get("isExporting",String.class);
        if( SWCStringUtils.equals(isExporting,"1")){
            this.getView().showErrorNotification(ResManager.loadKDString("正在执行导出操作，请稍后。","SalaryDetailFormRptPlugin_6","swc-hsas-formplugin",new Object[0]));
            return false;
        }
        return super.originalVerifyQuery(queryParam, showParam);
    }

    /**
     * Only the "exportexcel" operation is handled. If the list has no row 1, the method returns at
     * once: the export is not cancelled, but the flag is not set and no slot is taken.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IReportView view = this.getView();
        SWCPageCache pageCache = new  SWCPageCache(view);
        if("exportexcel".equals(key)){
            ReportList list = (ReportList)getControl("reportlistap");
            if(list !=null){
                //当前页面没有可导出的数据
                DynamicObject rowData =  list.getReportModel().getRowData(1);
                 if(rowData == null){
                     return;
                 }
            }
            String isExporting = ( String)pageCache.get("isExporting",String.class);
            if( SWCStringUtils.equals(isExporting,"1")){
                view.showErrorNotification(ResManager.loadKDString("正在执行导出操作，请稍后。","SalaryDetailFormRptPlugin_6","swc-hsas-formplugin",new Object[0]));
                args.setCancel(true);
            }else{
                // When the limit check fails it has already cancelled the operation, so this
                // method just returns without setting the flag.
                if(!checkRptExportLimit(args)){
                    return;
                }
                // The flag is saved straight away so that later queries and exports on this page
                // see it.
                pageCache.put("isExporting","1");
                pageCache.saveChanges();
            }
        }

    }


    /**
     * Admits an export only while fewer than the configured limit of pages hold a slot. A missing
     * or negative limit means no limit, and nothing is recorded. Once a slot is granted, the page
     * id is stored with the current time in the shared "hsas" app cache. A failed lock or a full
     * map cancels the operation and returns false.
     */
    private boolean checkRptExportLimit(BeforeDoOperationEventArgs args){
        String cacheKey= "salaryDetailRptExportPageIds";
        String limitPatamKey = "SWC_HSAS_SALARYDETAIL_RPT_EXPORT_LIMIT";
        String timeOutMinutesKey = "SWC_HSAS_SALARYDETAIL_RPT_EXPORT_LIMIT_TIMEOUT_MIN";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(limitPatamKey);
        customParam.getSearchKeySet().add(timeOutMinutesKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String limitStr = MapUtils.getString(systemParam, limitPatamKey, "-1");
        Integer limit = Integer.parseInt(limitStr);
        // Integer.parseInt throws here if the parameter text is not a number.
        if(limit < 0)return true;
        String lockKey = "salaryDetailRptExportLimit";
        DLock lock = DLock.create(lockKey);
        // try-with-resources closes the lock on every path, including the early returns.
        try(DLock dLock = lock){
            if(dLock.tryLock(5000L)){
                Map<String, Long> pageMap = (Map<String, Long>)SWCAppCache.get("hsas").get(cacheKey, Map.class);
                if(pageMap == null){
                    pageMap = new HashMap<String,Long>(16);
                }
                // First cleanup pass, run only when the map is full: it drops pages whose view is
                // gone from the current session or whose own cache no longer says "1".
                if(pageMap.size()>=limit){
                    List<String>removeKeys = new ArrayList<>(10);
                    for(String pageId:pageMap.keySet()){
                        IFormView formView = SessionManager.getCurrent().getView(pageId);
                        if(formView == null){
                            removeKeys.add(pageId);
                            continue;
                        }
                        SWCPageCache pageCache = new  SWCPageCache(pageId);
                        String isExporting = ( String)pageCache.get("isExporting",String.class);
                        if(!SWCStringUtils.equals(isExporting,"1")){
                             removeKeys.add(pageId);
                        }
                    }
                    for(String removeKey:removeKeys){
                        pageMap.remove(removeKey);
                    }
                }
                // Second pass, still only when full: it drops entries older than the timeout,
                // which defaults to 30 minutes when the setting is missing or negative. For
                // example, 30 minutes means an entry started more than 1,800,000 ms ago is
                // removed.
                if(pageMap.size()>=limit){
                    List<String>removeKeys = new ArrayList<>(10);
                    String timeOutMinStr = MapUtils.getString(systemParam, timeOutMinutesKey, "-1");
                    Integer timeOutMin = Integer.parseInt(timeOutMinStr);
                    if(timeOutMin < 0)timeOutMin = 30;
                    for(Map.Entry<String,Long> pageDateEntry:pageMap.entrySet()){
                        if(new Date().getTime() -pageDateEntry.getValue() > timeOutMin*1000*60){
                            removeKeys.add(pageDateEntry.getKey());
                        }
                    }
                    for(String removeKey:removeKeys){
                        pageMap.remove(removeKey);
                    }
                }
                // If the map is still full after both passes the export is refused. Otherwise this
                // page takes a slot, and the map is written back only on this branch.
                if(pageMap.size()>=limit){
                    LOGGER.error("salarydetail limit fail");
                    this.getView().showErrorNotification(ResManager.loadKDString("系统繁忙，请稍后重试。","SalaryDetailFormRptPlugin_7","swc-hsas-formplugin",new Object[0]));
                    args.setCancel(true);
                    return false;
                }else{
                    pageMap.put(this.getView().getPageId(),new Date().getTime());
                    SWCAppCache.get("hsas").put(cacheKey,pageMap);
                    return true;
                }
            }else{
                LOGGER.error("salarydetail limit trylock fail");
                this.getView().showErrorNotification(ResManager.loadKDString("系统繁忙，请稍后重试。","SalaryDetailFormRptPlugin_7","swc-hsas-formplugin",new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
    }
}
