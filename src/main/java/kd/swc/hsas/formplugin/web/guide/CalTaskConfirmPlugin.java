/*
 * Prepares the confirmation page for starting calculation on several payroll tasks. Before data
 * binding it fills the entry from the task context and switches between two button sets depending
 * on whether any task can be calculated. It also hides the proration and tax-withholding items
 * when no valid task uses them.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.EventObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public final class CalTaskConfirmPlugin extends CalCalPersonFormPlugin {

	private static final Log logger = LogFactory.getLog(CalTaskConfirmPlugin.class);

	private static final String BUTTON_AP = "buttonap";
	private static final String CANCEL = "cancel";
	private static final String CANCEL_LABEL = "cancal";
	private static final String NOT_CANCEL_LABEL = "flexpanelap1";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		long s = System.currentTimeMillis();
		CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
		int sumCanCalCount = initEntry(calPayRollTaskContext); // 初始化操作
		// The two calls use opposite conditions, so exactly one set is visible. A count of 0 shows
		// the acknowledge buttons and the not-cancel panel; any other count shows cancel,
		// start-calculation and the cancel label.
		this.getView().setVisible(Boolean.valueOf(sumCanCalCount == 0), new String[] {BUTTON_AP,NOT_CANCEL_LABEL });
		this.getView().setVisible(Boolean.valueOf(sumCanCalCount != 0), new String[] {CANCEL, "startcal", CANCEL_LABEL });

		// 没有分摊或代扣税任务时隐藏对应项
		boolean hasProratonTask = false;
		boolean hasPayRollTax = false;
		for (CalPayRollTask task : calPayRollTaskContext.getValidDatas()) {
			if ("1".equals(task.getHandleProration())) {
				hasProratonTask = true;
			}
			if ("2".equals(task.getOpenTaxCal())) {
				hasPayRollTax = true;
			}
		}
		// One valid task with the flag set is enough to keep the item visible for the whole page.
		if (!hasProratonTask) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "prorationevent" });
		}
		if (!hasPayRollTax) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "taxwithhold" });
		}

		logger.info("多核算任务初始化总耗时：{}", System.currentTimeMillis() - s);
	}
}
