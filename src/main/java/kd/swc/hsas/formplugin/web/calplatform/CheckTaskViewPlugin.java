/*
 * Lists, for each calculation task, how many persons are involved, built from the itemlist custom
 * parameter, and lets the user drill into a task by clicking its count. The click takes the task's
 * person list from the same parameter and the payroll group from the grandparent view's data
 * entity, then hands both to CalPlatformHelper with a close callback for choosing a calculation
 * result template. When a template is picked, its id is added to the parameters cached under
 * tplpageid and returned to the parent, and this form closes.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员明细查看页面
 */
public final class CheckTaskViewPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * 关闭回调ID
     */
    public static final String CLOSE_CALL_BACK_ID = "closecaldetailpage";
    /**
     * 人员分录
     */
    private static final String EXP_PERSON_ENT = "exppersonent";

    /**
     * 页面类型
     */
    private static final String pageType = EXP_PERSON_ENT;


    /**
     * 注册监听
     * @param e 事件
     */
    @Override
    public void registerListener (EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink clicks on the person entry grid; hyperLinkClick then
        // filters the clicks by field.
        EntryGrid entryGrid = this.getView().getControl(EXP_PERSON_ENT);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 绑定数据
     * @param e 事件
     */
    @Override
    public void beforeBindData (EventObject e) {
        // itemlist is read as a list of maps whose taskid, count and personList keys are used here
        // and in dealLinkClick.
        List<Map<String, Object>> itemList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("itemlist");
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        if (itemList != null && itemList.size() > 0) {
            for (Map<String, Object> item : itemList) {
                String taskId = String.valueOf(item.get("taskid"));
                DynamicObject taskDy = taskHelper.queryOne("number,name", taskId);
                // Tasks that cannot be found get no row, so row positions can drift from itemList
                // positions; dealLinkClick therefore matches rows by task id, not by index.
                if (taskDy != null) {
                    int rowIndex = this.getModel().createNewEntryRow(EXP_PERSON_ENT);
                    getModel().setValue("taskname", taskDy.getString("name"), rowIndex);
                    getModel().setValue("personcount", String.valueOf(item.get("count")), rowIndex);
                    getModel().setValue("taskid", taskId, rowIndex);
                }
            }
        }


    }

    /**
     * 链接点击事件，去处理核算异常明细
     * @param hyperLinkClickEvent 链接点击事件
     */
    @Override
    public void hyperLinkClick (HyperLinkClickEvent hyperLinkClickEvent) {
        String field = hyperLinkClickEvent.getFieldName();
        // Only clicks on the person-count column act; other link fields are ignored.
        if (SWCStringUtils.equals(field, "personcount")) {
            int index = hyperLinkClickEvent.getRowIndex();
            this.dealLinkClick(index);
        }
    }

    /**
     * 链接点击，处理人员明细弹出参数
     * @param rowIndex 分录行
     */
    private void dealLinkClick(int rowIndex){
        DynamicObjectCollection dataColl =getModel().getEntryEntity(EXP_PERSON_ENT);
        // A row index beyond the last entry row is ignored.
        if (rowIndex > dataColl.size()-1) {
            return;
        }
        DynamicObject dataObj = dataColl.get(rowIndex);
        Long taskId = dataObj.getLong("taskid");
        //获取薪资核算组
        DynamicObject params = this.getView().getParentView().getParentView().getModel().getDataEntity();
        Long payRollGroupId = params.getLong("payrollgroup.id");
        //获取前页面自定义参数
        List<Map<String, Object>> itemList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("itemlist");
        // Both sides are compared as Long values parsed from their string form, so a taskid given
        // as "123" or as 123 matches a row id of 123.
        Optional<Map<String, Object>> optTask = itemList.stream().filter(task -> taskId.equals(Long.parseLong(String.valueOf(task.get("taskid"))))).findFirst();
        if (optTask.isPresent()) {
            CloseCallBack callBack = new CloseCallBack(this, CLOSE_CALL_BACK_ID);
            CalPlatformHelper.dealCalReslutTpl(payRollGroupId, taskId, optTask.get().get("personList"), this.getView(), callBack);
        }
    }

    /**
     * 处理关闭回调事件
     * @param closedCallBackEvent 关闭事件类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, CLOSE_CALL_BACK_ID)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // An empty selection returns without closing the form; otherwise only the first
            // selected row's primary key is used as the template id.
            if (SWCObjectUtils.isEmpty(returnData)) {
                return;
            }
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            // The template id is added under tplid to the map parsed from the tplpageid cache
            // entry, and the merged map is returned to the parent before this form closes.
            Map<String,Object> params= (Map<String, Object>) JSON.parse(getPageCache().get("tplpageid"));
            params.put("tplid", calResultTplId);
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }
}
