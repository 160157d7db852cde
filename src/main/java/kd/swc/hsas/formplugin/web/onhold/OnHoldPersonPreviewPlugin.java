/*
 * Fills a preview card for one employee passed as the employeeid show parameter. beforeBindData
 * first hides the optional labels and icon groups. It then loads the portrait, number and name
 * from hsbs_employee, the labour relation from hsbs_empentrel and the position record from
 * hsbs_empposorgrel. A label is shown again only when it receives non-empty text, so a field with
 * no data stays hidden instead of showing a blank or stale caption.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * 人员详情预览卡片
 *
 */
public final class OnHoldPersonPreviewPlugin extends AbstractFormPlugin {
    private static final String SELECT_PERSON_PROPS = "headsculpture, empnumber, name";
    private static final String SELECT_EMP_PROPS = "adminorg, position, job, company, startdate,postype,posstatus,workplace";
    private static final String SELECT_EMPENTREL_PROPS = "laborreltype,laborrelstatus";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parameter is cast straight to Long; without it the card keeps every optional label
        // hidden and loads nothing.
        Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employeeid");
        //页面标签默认隐藏
        this.getView().setVisible(Boolean.FALSE, new String[] {"laborreltype", "laborrelstatus", "postype","posstatus","salarycalcstyle"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"vectorap1","company","vectorap2","adminorg",
                "vectorap3","positionlabelap","vectorap4","workplacelabelap"});
        // salarycalcstyle and labeltxt1 to labeltxt3 are hidden here, and setFieldValue never
        // shows them.
        this.getView().setVisible(Boolean.FALSE, new String[] {"labeltxt1","labeltxt2","labeltxt3"});
        if(null!=employeeId) {
            DynamicObject employee = this.getEmployee(employeeId);
            this.setFieldValue(employee);
        }
    }
    /**
     * 获取hsbs_employee
     * @param employeeId
     * @return
     */
    private DynamicObject getEmployee(Object employeeId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_employee");
        // Loads the record by primary key and selects only the three person fields that
        // setFieldValue reads.
        return serviceHelper.queryOne(SELECT_PERSON_PROPS, employeeId);
    }
    /**
     * 给label标签和头像font赋值
     * @param employeeDyobj
     */
    private void setFieldValue(DynamicObject employeeDyobj) {
        // A missing employee record leaves the card with the hidden defaults and no portrait set.
        if(null!= employeeDyobj) {
            IFormView formView = this.getView();

            // Both related queries below match on this employee id, so they share one filter.
            QFilter employeeFilter = new QFilter("employee.id","=",employeeDyobj.getLong("id"));
            SWCDataServiceHelper empentrelHelper = new SWCDataServiceHelper("hsbs_empentrel");
            DynamicObject empentrelObj = empentrelHelper.queryOne(SELECT_EMPENTREL_PROPS, new QFilter[]{employeeFilter});
            if (null != empentrelObj) {
                this.setLabelValue("laborreltype", empentrelObj.getString("laborreltype.name"), formView);
                this.setLabelValue("laborrelstatus", empentrelObj.getString("laborrelstatus.name"), formView);
            }

            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
            // The extra validity filter keeps only position records that EmployeeHelper treats as
            // valid. Ordering by enddate descending makes queryOne take the record that ends
            // latest.
            DynamicObject empObj = empHelper.queryOne(SELECT_EMP_PROPS, new QFilter[]{employeeFilter, EmployeeHelper.getEmpposValidateFilter()}, "enddate desc");
            if (null != empObj) {
                this.setLabelValue("postype", empObj.getString("postype.name"), formView);
                this.setLabelValue("posstatus", empObj.getString("posstatus.name"), formView);
                this.setLabelValueGroup("vectorap1","company", empObj.getString("company.name"), formView);
                this.setLabelValueGroup("vectorap2","adminorg", empObj.getString("adminorg.name"), formView);
                String positionInfo = empObj.getString("position.name");
                String jobInfo = empObj.getString("job.name");
                // The position name is preferred, the job name is the fallback, and otherwise the
                // result is an empty string, which keeps the vectorap3 group hidden.
                String jobLabel = SWCStringUtils.isEmpty(positionInfo) ? (SWCStringUtils.isEmpty(jobInfo) ? "" : jobInfo) : positionInfo;
                this.setLabelValueGroup("vectorap3","positionlabelap",jobLabel,formView);
                this.setLabelValueGroup("vectorap4","workplacelabelap",empObj.getString("workplace.name"),formView);
            }

            this.setPortrait(employeeDyobj.getString("headsculpture"));
            this.setLabelValue("name", employeeDyobj.getString("name"), formView);
            this.setLabelValue("empnumber", employeeDyobj.getString("empnumber"), formView);
        }
    }
    /**
     * 给头像赋值，无头像时使用默认图片
     * @param portraiturl
     */
    private void setPortrait(String portraiturl) {
        Image portrait = (Image)this.getControl("headsculpture");
        // Only null brings up the default image; any other value, even an empty one, goes through
        // SWCImageUrlUtil.getImageFullUrl.
        if(null != portraiturl) {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraiturl));
        }else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }
    /**
     * 给label标签赋值
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValue(String fieldKey,String value,IFormView formView) {
        Label label = (Label)this.getControl(fieldKey);
        // An empty value leaves the label hidden and its earlier text untouched.
        if(!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] {fieldKey});
        }
    }
    /**
     * 给label标签的组赋值
     * @param icon
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValueGroup(String icon,String fieldKey,String value,IFormView formView) {
        // Works like setLabelValue but also shows the icon control, so the icon and the label
        // appear or stay hidden together.
        Label label = (Label)this.getControl(fieldKey);
        if(!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] {icon,fieldKey});
        }
    }
}
