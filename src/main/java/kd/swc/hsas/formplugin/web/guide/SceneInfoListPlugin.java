/*
 * Lists payroll scenes limited to the payroll group version in effect on a chosen effective date.
 * Changing the date field, or clicking the effectdate control, refreshes the view, which runs
 * setFilter again. setFilter resolves the version id from the payRollGrpId custom parameter and
 * the date. It then overwrites the value of an existing payrollgroupv filter or appends a new one,
 * and adds an enabled-scene filter. When a permissionId parameter is present, it further limits
 * scenes to the ids the current user's data rule allows.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description: 核算场景列表插件
 **/
public final class SceneInfoListPlugin extends SWCDataBaseList {
    private static final Log logger = LogFactory.getLog(SceneInfoListPlugin.class);
    
    /**
     * 薪资核算组版本
     */
    private static final String PAYROLL_GROUPV = "payrollgroupv";
    /**
     * 生效日期
     */
    private static final String BTN_EFFECT_DATE = "effectdate";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // 添加当前事件的监听
        this.addClickListeners(BTN_EFFECT_DATE);
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clkKey = ((Control) evt.getSource()).getKey();
        if (BTN_EFFECT_DATE.equals(clkKey)) {
            this.getView().updateView(); //刷新列表
        }
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 根据生效日期，过滤薪资核算组版本
        Object payRollGrpIdObj = null;
        List<QFilter> qFilterList = e.getQFilters();
        Date effectDate = (Date) this.getModel().getValue(BTN_EFFECT_DATE);
        // Returns with the default filters unchanged when the date is missing, the group id
        // parameter is missing, or there are no filters yet. The parameter is read only after the
        // date check passes, so the log may show a null group id.
        if (effectDate == null || (payRollGrpIdObj = this.getView().getFormShowParameter().getCustomParam("payRollGrpId")) == null || SWCListUtils.isEmpty(qFilterList)) {
            logger.info("SceneInfoListPlugin.setFilter: effectDate = {}, payRollGrpId = {}", effectDate, payRollGrpIdObj);
            return;
        }
        // The group id parameter may arrive as an Integer or a Long; any other type fails the
        // cast.
        long payRollGrpId = (payRollGrpIdObj instanceof Integer) ? ((Integer) payRollGrpIdObj).longValue() : ((Long) payRollGrpIdObj).longValue();
        Long payRollGrpVid = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, effectDate);
        boolean payrollgroupvFilterNotExists = true;
       
        for (QFilter filter : qFilterList) {
            // The match is by substring, so a property such as payrollgroupv.id also counts. Only
            // the first matching filter has its value replaced, because of the break.
            if (filter.getProperty().contains(PAYROLL_GROUPV)) {
                filter.__setValue(payRollGrpVid);
                payrollgroupvFilterNotExists = false;
                break;
            }
        }
        List<QFilter> qFilters = e.getQFilters();
        // An equality filter on the resolved version id is appended only when no existing filter
        // matched.
        if (payrollgroupvFilterNotExists) {
            QFilter payRollGrpVidFilter = new QFilter(PAYROLL_GROUPV, "=", payRollGrpVid);
            qFilters.add(payRollGrpVidFilter);
        }
        //这里加个场景是否启用
        qFilters.add(new QFilter("payrollscene.enable","=","1"));
        //增加数据权限过滤条件
        String permissionId = (String) this.getView().getFormShowParameter().getCustomParam("permissionId");
        if(SWCStringUtils.isNotEmpty(permissionId)) {
        	// The data rule is built for the current user on the payrollscene property of
        	// hsas_calpayrolltask; a null rule adds no extra restriction.
        	QFilter dataRuleForBdPropFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),"hsas_calpayrolltask","payrollscene", permissionId);
        	if(dataRuleForBdPropFilter != null) {
        		List<Long> pkIds = PayRollTaskHelper.queryPkIdsByAuthorizedFilter("hsas_payrollscene", dataRuleForBdPropFilter);
        		logger.info("SceneInfoListPlugin.setFilter: dataRuleForBdPropFilter = {}, pkIds = {}", dataRuleForBdPropFilter.toString(), pkIds.toString());
        		// The rule is turned into the concrete scene ids it allows, and the list is
        		// limited to those ids with an in filter.
        		qFilters.add(new QFilter("payrollscene","in",pkIds));
        	}
        }
        logger.info("SceneInfoListPlugin.setFilter: qFilters = {}, payRollGrpId = {}, permissionId = {}", (qFilters != null) ? qFilters.toString() : null, payRollGrpIdObj, permissionId);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Refreshes only when the change set is non-empty and its first new value is not null, so
        // clearing the date does not refresh the list.
        if (BTN_EFFECT_DATE.equals(e.getProperty().getName()) && !SWCArrayUtils.isEmpty(e.getChangeSet()) && e.getChangeSet()[0].getNewValue() != null) {
            this.getView().updateView();
        }
    }
}
