/*
 * Shows a confirmation dialog for rolling back payroll calculation tasks. Before binding, it
 * counts the tasks that can be rolled back and shows either a notice panel or the rollback
 * buttons. When the cancel-cal operation finishes, it runs a rollback for each valid task in the
 * shared task context and collects one response map per task, along with any error text. Tasks
 * that are locked or already have a running record are released and skipped. The results are
 * cached under a key built from the batch number and returned to the parent view, unless no task
 * started, in which case an error is shown and the dialog stays open.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Description: 回算确认插件
 */
public final class CancelCalTaskConfirmPlugin extends CalCalPersonFormPlugin {
	
	private static final Log logger = LogFactory.getLog(CancelCalTaskConfirmPlugin.class);
	public static final String BUTTON_AP = "buttonap";
	public static final String CANCEL = "cancel";
	public static final String CANCEL_CAL = "cancelcal";
	public static final String CAN_CANCEL_CAL = "cancancelcal";
	/**
	 * Key of the panel that holds the notice shown when no task can be rolled back; it is shown
	 * together with BUTTON_AP.
	 */
	public static final String NOT_CANCEL_CAL_LABEL = "flexpanelap1"; 
	
	@Override
	public void beforeBindData(EventObject e) {
	   super.beforeBindData(e);
	   CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
	   // initEntry is inherited; it fills the entry from the context and returns how many tasks
	   // can be rolled back, and zero switches the dialog to notice-only mode.
	   int sumCancelCalCount = initEntry(calPayRollTaskContext);
	   //没有可回算的任务时显示无法回算提示
	   getView().setVisible(sumCancelCalCount == 0, BUTTON_AP, NOT_CANCEL_CAL_LABEL);
	   //有可回算的任务时显示回算按钮
	   getView().setVisible(sumCancelCalCount != 0, CANCEL, CANCEL_CAL, CAN_CANCEL_CAL);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		super.afterDoOperation(arg);
		
		FormOperate operate = (FormOperate) arg.getSource();
		// Only the cancel-cal operation is handled here; any other operation key gets only the
		// parent behaviour.
		if(SWCStringUtils.equals(operate.getOperateKey(),CalPersonOperationEnum.CANCEL_CAL.getOperationKey())){
			StringBuilder msg = new StringBuilder();
			List<Map<String, Object>> calPersonCancelCalResponses = invokeCancelCal(msg);
			// An empty result means every task was skipped or failed, so the collected messages
			// are shown, or a generic service-failure text when none were collected.
			if(calPersonCancelCalResponses.size() == 0){
				if( SWCStringUtils.isNotEmpty(msg.toString())){
					getView().showErrorNotification(msg.toString());
				}else{
					getView().showErrorNotification(ResManager.loadKDString(
	                    "调用微服务失败，请联系相关人员处理。", "CalCalPersonFormPlugin_0", "swc-hsas-formplugin", new Object[0]));
				}
				return;
			}						
			// This path runs only when at least one task started its rollback; it flags the
			// parent's page cache and hands back the per-task responses.
			getView().getParentView().getPageCache().put("invokeOperation","true");
			getView().returnDataToParent(calPersonCancelCalResponses);
			getView().close();
		}		
	}	
	
	/**
	 * 调用回算服务，返回各任务的回算结果
	 */
	private List<Map<String, Object>> invokeCancelCal(StringBuilder msg) {
		// 获取核算任务
		CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
		List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
		//封装微服务参数
		List<Map<String, Object>> calPersonCancelCalResponses = new ArrayList<Map<String, Object>>();
		// One batch number is shared by every rollback in the loop and also names the cache key
		// written afterwards; for example, batch B1 gives the key cal_request_param_B1.
		String batchNum = CalRequestHelper.getBatchNum();		
		CalRollBackService calRollBackService = null;
		for (CalPayRollTask validData : validDatas) {
			Long calPayRollTaskId = validData.getCalPayRollTaskId();
			//校验任务是否不能进行回算
			if(!checkIsCancelCaling(validData, msg)) {
				logger.error("the task is cancelcaling, taskNumber = {}", validData.getNumber());
				// 取消核算任务释放动作
				PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
				continue;
			}
			//待回算的人
			List<Long> calPersons = validData.getCalPersons();
			//有异常捕获，统一提示
			try{
                // A new service is built for each task, and exceptions are caught per task, so one
                // failing task does not stop the rest; its exception message is appended to msg.
                calRollBackService = new CalRollBackService(calPayRollTaskId,calPersons);
                Long recordId = calRollBackService.calRollBack("cancelcal",batchNum);
                // Each response holds the task id and name, the record id returned by calRollBack,
                // the number of persons that could be rolled back, and the formatted current time
                // as the start time.
                Map<String, Object> calPersonCancelCalResponse = new HashMap<String, Object>(5);
                calPersonCancelCalResponse.put("calTaskId", validData.getCalPayRollTaskId());
                calPersonCancelCalResponse.put("calTaskName", validData.getName());
                calPersonCancelCalResponse.put("calRecordId", recordId);
                calPersonCancelCalResponse.put("calCount", calRollBackService.getCanRollBackCount());
                calPersonCancelCalResponse.put("starttime", SWCDateTimeUtils.format(new Date()));
                calPersonCancelCalResponses.add(calPersonCancelCalResponse);
            }catch(Exception e){
                logger.error("CalRollBackService.calRollBack is fail,calTaskId = {}",calPayRollTaskId);
                logger.error("cancelCal error", e);
                msg.append(e.getMessage()).append('\n');
            }
		}
		
		// This cache is written even when the response list is empty; it stores the responses and
		// the context's trace id under cal_param.
		ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));        
        Map<String, Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("data", calPersonCancelCalResponses);
        calRequestParams.put("traceId", calPayRollTaskContext.getTraceId());
        calRequestCache.put("cal_param", calRequestParams);
		return calPersonCancelCalResponses;
	}
	
	/**
	 * Returns false and appends a line to errorMsg when the task is mutex-locked for CANCEL_CAL,
	 * or when checkIsHasCalingRecord finds a record for the task with argument "2"; otherwise it
	 * returns true. The lock check runs first, so a locked task reports only the lock message.
	 */
	private boolean checkIsCancelCaling(CalPayRollTask calPayRollTask, StringBuilder errorMsg) {
		String cancelingMsg = ResManager.loadKDString("%s正在回滚中，请稍候。", "CalPersonCalOperateList_12",
	            "swc-hsas-formplugin", new Object[0]);
		//判断当前任务是否处于加锁状态
		String mutexMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask,
				CalPersonOperationEnum.CANCEL_CAL);
		if(SWCStringUtils.isNotEmpty(mutexMsg)){
			errorMsg.append(mutexMsg).append('\n');
			return false;
		 }
		if(CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "2")) {
			// The %s placeholder in the localized text receives the task number.
			errorMsg.append(String.format(Locale.ROOT, cancelingMsg,calPayRollTask.getNumber())).append('\n');
			return false;
		}	
		return true;			
	}
}
