/*
 * Dialog for changing a single accumulation result by hand. Before binding, the caller's scale is
 * pushed into both value fields' metadata and the old value is shown. On OK, the new value is
 * required, the ids passed by the caller are read, and AccResultCheckService checks and saves the
 * change. On success the parent is notified and refreshed and the dialog closes; on failure the
 * message is shown and the operation is cancelled.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.accumulator.AccResultCheckService;

/**
 * 累加结果人工调整插件
 */
public final class AdjustDataPlugin extends AbstractFormPlugin {

	public static final String DONOTHING_OK = "donothing_ok";
	
	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		BigDecimal oldValue = (BigDecimal) parameter.getCustomParam("resultValue");
		Integer scale = (Integer) parameter.getCustomParam("scale");
		
		HashMap<String, Object> mapHead = Maps.newHashMap();
		HashMap<String, Object> map = Maps.newHashMap();
		// Setting "sc" on both old and new value fields makes them show the decimal places passed
		// in as scale.
		map.put("sc", scale);
		mapHead.put("item", map);
		getView().updateControlMetadata("oldresultvalue", mapHead);
		getView().updateControlMetadata("newresultvalue", mapHead);
		
		this.getModel().setValue("oldresultvalue", oldValue);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if (DONOTHING_OK.equals(operate.getOperateKey())) {
			BigDecimal value = this.getModel().getDataEntity().getBigDecimal("newresultvalue");
			// A missing new value cancels the operation, so the service is never called.
			if (null == value) {
				this.getView().showTipNotification(ResManager.loadKDString("调整后累加结果值不能为空。", "AdjustDataPlugin_0", "swc-hsas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Long accResultId = (Long) parameter.getCustomParam("accResultId");
			Long employeeId = (Long) parameter.getCustomParam("employee");
			String salaryFileIdStr = (String) parameter.getCustomParam("salaryfile");
			String globalpersonStr = (String) parameter.getCustomParam("globalperson");

			// The global person and salary file ids arrive as strings and are parsed here, while
			// the employee id arrives as a Long.
			Long globalperson = Long.valueOf(globalpersonStr);
			Map<String, Long> personMap = new HashMap<>(2);
			personMap.put("employee", employeeId);
			personMap.put("salaryfile", Long.parseLong(salaryFileIdStr));
			AccResultCheckService checkService = new AccResultCheckService();
			try {
				checkService.checkDataAndSave(accResultId,value, globalperson, personMap);
				IFormView parentView = this.getView().getParentView();
				if (null != parentView) {
					parentView.showSuccessNotification(ResManager.loadKDString("调整成功。", "AdjustDataPlugin_1", "swc-hsas-formplugin", new Object[0]));
					// The parent's refresh is invoked on the server, and sendFormAction then sends
					// the parent's pending actions to the client with this response.
					parentView.invokeOperation("refresh");
					this.getView().sendFormAction(parentView);
				}
				this.getView().close();
			} catch (Exception ex) {
				this.getView().showTipNotification(ex.getMessage());
				args.setCancel(true);
				return;
			}
		}
	}

}
