/*
 * Shows a confirmation dialog for recalling salary slips, using counts that the opening view
 * passes in as custom parameters. The summary label's wording depends on whether one or several
 * calculation tasks were selected, and an HTML block shows how many records are eligible and how
 * many are excluded. Confirming returns isOk=true to the parent and sets an isClose page-cache
 * flag. beforeClosed checks that flag, so any other way of closing returns isOk=false instead.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class SalarySlipRecoverEdit extends AbstractDyFormPlugin {
    
	private static final String BTN_OK = "donothing_recover";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// All four custom parameters must be supplied as Integer values, because each is cast and
		// unboxed to int.
		int totalNum = (Integer) formShowParameter.getCustomParam("totalNum");
		int calTableNum = (Integer) formShowParameter.getCustomParam("calTableNum");
		int successNum = (Integer) formShowParameter.getCustomParam("enable");
		int failNum = (Integer) formShowParameter.getCustomParam("disenable");

		Label label = (Label)this.getControl("labcollect");
		//根据所选核算任务数显示提示语
		if(calTableNum == 1) {
		    label.setText(String.format(Locale.ROOT, ResManager.loadKDString("您已选择%s条核算记录执行工资条回收，其中：",
		    		"SalarySlipRecoverEdit_3", "swc-hsas-formplugin",new Object[0]),totalNum));
		}else {
		    label.setText(MessageFormat.format(ResManager.loadKDString("您已选择{0}个核算任务，权限内核算记录共计{1}条，其中：",
		    		"SalarySlipRecoverEdit_0", "swc-hsas-formplugin",new Object[0]),calTableNum,totalNum));
		}
		setContent(successNum,failNum);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		//确定按钮
		String operateKey = e.getOperateKey();
		// Both the confirm key and a successful operation result are required, so a failed
		// operation leaves the dialog open.
		if(BTN_OK.equals(operateKey) && e.getOperationResult().isSuccess()){
			Map<String,Object> returnData = Maps.newHashMapWithExpectedSize(16);
			returnData.put("isOk", Boolean.TRUE);
			this.getView().returnDataToParent(returnData);
			// The flag is set before close because beforeClosed runs during close and must skip
			// sending isOk=false.
			this.getPageCache().put("isClose", "1");
			this.getView().close();			
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		String closeTrue = this.getPageCache().get("isClose");
		
		//未经确定按钮关闭时，返回未确认
		if(SWCStringUtils.isEmpty(closeTrue)) {
			Map<String,Object> returnData = Maps.newHashMapWithExpectedSize(16);
			returnData.put("isOk", Boolean.FALSE);
			this.getView().returnDataToParent(returnData);
		}
	}
	
	/**
	 * Builds two rows: the eligible count in bold green followed by the eligible text, then the
	 * excluded count in bold red followed by the exclusion text.
	 */
	private void setContent(int successNum,int failNum) {
		Html htmlControl = (Html)this.getControl("content");
		StringBuilder content = new StringBuilder();
		String startDiv = "<div><span style='font-size:14px'>";
		String endDiv = "</span></div>";
		content.append(startDiv)
		.append("<span style='font-size:14px;color:#1BA854;font-weight:bold'>").append(successNum).append(" ").append("</span>")
		.append("<span style='font-size:14px;color:#212121'>").append(ResManager.loadKDString("条符合条件，可直接回收",
				"PaySalConfirmPlugin_2", "swc-hsas-formplugin", new Object[0])).append("</span>")
		.append(endDiv)
		.append(startDiv)
		.append("<span style='font-size:14px;color:#FB2323;font-weight:bold'>").append(failNum).append(" ").append("</span>")
		.append("<span style='font-size:14px;color:#212121'>").append(ResManager.loadKDString("条未发布工资条，或发布的工资条已回收或者已失效，无法回收，将为您自动排除",
				"PaySalConfirmPlugin_3", "swc-hsas-formplugin", new Object[0])).append("</span>")
		.append(endDiv);
		htmlControl.setConent(content.toString());
	}
}
