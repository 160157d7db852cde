/*
 * Fills a read-only preview card for a person's salary file: portrait, name and number, labour
 * relation, position data, organisation, payroll region and group, plus a status badge.
 * beforeBindData first attaches hover tips to the four vector icons, then hides every optional
 * field. It then loads the employee and the salary file and runs setFieldValue. setFieldValue
 * queries the employment relation and position records and makes each label visible only when it
 * gets a non-empty value. Fields with no data therefore stay hidden.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class PersonFilePreviewPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(PersonFilePreviewPlugin.class);
    private static final String LBL_NON_INSERT = "noninsertlbl";
    /**
     * Column lists passed to queryOne for the employee, salary file, position-relation and
     * employment-relation lookups.
     */
    private static final String SELECT_PERSON_PROPS = "headsculpture, empnumber, name";
    private static final String SELECT_SALARY_FILE_PROPS =
        "status, salaryfile.status, payrollgroup, paystatus, empgroup, empposorgrel, empposorgrel.empstage.id, org, payrollregion, payrollgroup, salarycalcstyle";
    private static final String SELECT_EMP_PROPS = "adminorg, position, job, company, startdate, postype, posstatus, workplace";
    private static final String SELECT_PERNON_TSPROP_PROPS =	"gender,nationality.id";
    private static final String SELECT_EMP_JOB_REL_PROPS =	"joblevel.name,jobgrade.name,startdate";
    private static final String SELECT_EMPENTREL_PROPS = "laborreltype,laborrelstatus,enddate,startdate";
    private static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

	@Override
	public void beforeBindData(EventObject eventObject) {
		// The tips are set before any data is bound, so all four icons carry their hover text
		// whether or not their labels are shown later.
		setTipsForPerson();
        FormShowParameter params = getView().getFormShowParameter();
        Long employeeId = PersonHelper.getPersonId(getView());
        Object salaryFileId = params.getCustomParam("salaryfileId");
        Object salaryFileVId = params.getCustomParam("salaryFileVId");
        // A non-zero Long in salaryFileVId takes precedence over salaryfileId. For example,
        // salaryfileId 100 with salaryFileVId 205 previews record 205, while salaryFileVId 0 keeps
        // 100.
        if (salaryFileVId instanceof Long && (Long) salaryFileVId != 0l) {
            salaryFileId = salaryFileVId;
        }
        
        // 隐藏默认字段
        this.getView().setVisible(false, new String[] {"laborreltype","laborrelstatus","postype","posstatus","salarycalcstyle"});
        // 隐藏业务字段
        this.getView().setVisible(false, new String[] {"vectorap1","company","vectorap2","adminorg","vectorap3","positionlabelap","vectorap4","workplacelabelap"});
        // 隐藏分组字段
        this.getView().setVisible(false, new String[] {"labeltxt1","labeltxt2","labeltxt3","labeltxt4"});
        
        // Everything hidden above stays hidden unless setLabelValue or setLabelValueGroup gets a
        // non-empty value for it. Without an employee id, or if either record is missing, the card
        // shows only its fixed parts.
        if(null != employeeId) {
            DynamicObject employeeDyobj = this.getEmployeeDyobj(employeeId);
            DynamicObject salaryFileDyobj = this.getSalaryFileobj(salaryFileId);
            if(null != employeeDyobj && null != salaryFileDyobj) {
                setFieldValue(employeeDyobj,salaryFileDyobj);
                // The badge follows the salary file's own status read through the salaryfile
                // reference, not the top-level status column.
                setStatusImg(salaryFileDyobj.getString("salaryfile.status"));
            }
        }
	}
	
	/**
	 * 悬浮显示控件全称
	 */
	private void setTipsForPerson() {
		String vectKey = "vectorap1";
		setTips(vectKey, getControlName(vectKey));
		vectKey = "vectorap2";
		setTips(vectKey, getControlName(vectKey));
		vectKey = "vectorap3";
		setTips(vectKey, getControlName(vectKey));
		vectKey = "vectorap4";
		setTips(vectKey, getControlName(vectKey));
	}
	
	private String getControlName(String vectKey) {
		// The map is rebuilt on every call so the localized names follow the current language. A
		// key outside vectorap1 to vectorap4 returns null.
		Map<String, String> controlNameMap = new HashMap<>(16);
		String company = ResManager.loadKDString("公司","PersonFilePreviewPlugin_10",SWC_HSAS_FORM_PLUGIN, new Object[0]);
		String adminorg = ResManager.loadKDString("行政组织","PersonFilePreviewPlugin_11",SWC_HSAS_FORM_PLUGIN, new Object[0]);
		String position = ResManager.loadKDString("岗位","PersonFilePreviewPlugin_12",SWC_HSAS_FORM_PLUGIN, new Object[0]);
		String workplace = ResManager.loadKDString("常驻工作地","PersonFilePreviewPlugin_13",SWC_HSAS_FORM_PLUGIN, new Object[0]);
		controlNameMap.put("vectorap1", company);
		controlNameMap.put("vectorap2", adminorg);
		controlNameMap.put("vectorap3", position);
		controlNameMap.put("vectorap4", workplace);
		
		return controlNameMap.get(vectKey);
	}
	
	private void setTips(String vectKey, String content) {
		// A fresh VectorAp is built only as metadata carrying a plain-text tip with no icon.
		// createControl turns it into the control description that replaces the existing control's
		// metadata under the same key.
		VectorAp vectorAp = new VectorAp();
		vectorAp.setKey(vectKey);
		Tips ctlTips = new Tips();
		ctlTips.setType("text");
		ctlTips.setContent(new LocaleString(content));
		ctlTips.setShowIcon(false);
		vectorAp.setCtlTips(ctlTips);
		getView().updateControlMetadata(vectKey, vectorAp.createControl());
	}
	
	private void setStatusImg(String status) {
        // Only statuses A, B, C and E make a badge visible. A null or any other status turns no
        // badge on.
        if(null != status) {
            switch(status) {
                case "A":
                    this.getView().setVisible(true,new String[] {"savelabelap"});
                    break;
                case "B":
                    this.getView().setVisible(true,new String[] {"submitlabelap"});
                    break;
                case "C":
                    this.getView().setVisible(true,new String[] {"auditlabelap"});
                    break;
                case "E":
                    this.getView().setVisible(true,new String[] {"obsoletelabelap"});
                    break;
                default:
            }
        }
	}
    
	private DynamicObject getEmployeeDyobj(Object employeeId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_employee");
        // Looks up the employee by primary key, reading only portrait, number and name.
        return serviceHelper.queryOne(SELECT_PERSON_PROPS, employeeId);
	}
	
	private DynamicObject getSalaryFileobj(Object salaryFileId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        return serviceHelper.queryOne(SELECT_SALARY_FILE_PROPS, salaryFileId);
	}
	
    private void setFieldValue(DynamicObject employeeDyobj, DynamicObject salaryFileDyobj) {
        if(null != employeeDyobj && null != salaryFileDyobj) {
            IFormView formView = this.getView();
            // The employment relation is matched on both the employee and the employment stage of
            // the salary file's position relation, so relations from other stages are ignored.
            QFilter personFilter = new QFilter("employee", "=", employeeDyobj.getLong("id"));
            personFilter.and("empstage.id", "=", salaryFileDyobj.getLong("empposorgrel.empstage.id"));
            SWCDataServiceHelper empentrelHelper = new SWCDataServiceHelper("hsbs_empentrel");
            // Ordering by end date, then start date, both descending, puts the relation with the
            // latest end date first, with the latest start date breaking ties.
            DynamicObject empentrelObj = empentrelHelper.queryOne(SELECT_EMPENTREL_PROPS, new QFilter[] {personFilter},"enddate desc, startdate desc");
            if(null !=  empentrelObj) {
                this.setLabelValue("laborreltype", empentrelObj.getString("laborreltype.name"), formView);
                this.setLabelValue("laborrelstatus", empentrelObj.getString("laborrelstatus.name"), formView);
            }
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
            // The position relation is fetched by the id stored on the salary file, not by
            // searching the employee's relations.
            QFilter empIdFilter = new QFilter("id", "=", salaryFileDyobj.getLong("empposorgrel.id"));
            DynamicObject empObj = empHelper.queryOne(SELECT_EMP_PROPS, new QFilter[] {empIdFilter});
            if(null != empObj) {
                this.setLabelValue("postype", empObj.getString("postype.name"), formView);
                this.setLabelValue("posstatus", empObj.getString("posstatus.name"), formView);
                this.setLabelValueGroup("vectorap1", "company",empObj.getString("company.name"), formView);
                this.setLabelValueGroup("vectorap2", "adminorg", empObj.getString("adminorg.name"), formView);
                String positionInfo = empObj.getString("position.name");
				String jobInfo = empObj.getString("job.name");
				// The position name is preferred, then the job name, then an empty string. For
				// example, an empty position with job "Clerk" shows "Clerk", and when both are
				// empty the label and its icon stay hidden.
				String jobLabel = SWCStringUtils.isEmpty(positionInfo) ? SWCStringUtils.isEmpty(jobInfo) ? ""
						: jobInfo : positionInfo;
                this.setLabelValueGroup("vectorap3", "positionlabelap", jobLabel, formView);
                this.setLabelValueGroup("vectorap4", "workplacelabelap", empObj.getString("workplace.name"),formView);
            }
            // The portrait is always set here, because the headsculpture control is not among the
            // fields hidden earlier.
            this.setPortrait(employeeDyobj.getString("headsculpture"));
            this.setLabelValue("name", employeeDyobj.getString("name"), formView);
            this.setLabelValue("empnumber", employeeDyobj.getString("empnumber"), formView);
            this.setLabelValue("salarycalcstyle", salaryFileDyobj.getString("salarycalcstyle.name"), formView);
            // Organisation, payroll region and payroll group come straight from the salary file
            // reference names, independent of the relation lookups above.
            this.setLabelValueGroup("labeltxt1", "orgname", salaryFileDyobj.getString("org.name"), formView);
            this.setLabelValueGroup("labeltxt2", "payrollregionname", salaryFileDyobj.getString("payrollregion.name"), formView);
            this.setLabelValueGroup("labeltxt3", "payrollgroupname", salaryFileDyobj.getString("payrollgroup.name"), formView);
        }
    }
    
    private void setCountry(Long countryId, IFormView formView) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hbss_nationality");
        QFilter qFilter = new QFilter("id", "=", countryId);
        DynamicObject countryDyobj = dataServiceHelper.queryOne("logo", new QFilter[] {qFilter});
        if(null != countryDyobj) {
            Image portrait = (Image)this.getControl("country");
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(countryDyobj.getString("logo")));
            formView.setVisible(true,new String[] {"country"});
        }else {
            formView.setVisible(false,new String[] {"country"});
        }
    }
    
    private void setGender(String gender,IFormView formView) {
        Image genderImg = (Image)this.getControl("gender");
        if(null != gender) {
            switch(gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                case "0":
                default:
                    formView.setVisible(false,new String[] {"gender"});
            }
        }else {
            formView.setVisible(false,new String[] {"gender"});
        }
    }

    private void setPortrait(String portraitUrl) {
        Image portrait = (Image)this.getControl("headsculpture");
        // A null or blank path falls back to the default person image instead of building a full
        // image URL.
        if (null == portraitUrl || "".equals(portraitUrl.trim())) {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
        	portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        }
    }

    private void setLabelValue(String fieldKey, String value,IFormView formView) {
        Label label = (Label)this.getControl(fieldKey);
        // An empty value neither sets text nor changes visibility, so the label keeps the hidden
        // state set in beforeBindData.
        if(!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(true,new String[] {fieldKey});
        }
    }
    
    private void setLabelValueGroup(String icon,String fieldKey, String value,IFormView formView) {
        Label label = (Label)this.getControl(fieldKey);
        if(!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            // The icon and its label are shown together, so an icon never appears without text
            // beside it.
            formView.setVisible(true,new String[] {icon,fieldKey});
        }
    }
    
    private void setJobLevelAndGraderValue(String fieldKey, DynamicObject empObj) {
        Label label = (Label)this.getControl(fieldKey);
        String jobLevel = empObj.getString("joblevel.name");
        String jobGrade = empObj.getString("jobgrade.name");
        StringBuilder result = new StringBuilder();
        if(!SWCStringUtils.isEmpty(jobLevel) && !SWCStringUtils.isEmpty(jobGrade)){
            result.append(jobLevel);
            result.append('-');
            result.append(jobGrade);
            label.setText(result.toString());
        }else {
            this.getView().setVisible(false, new String[] {fieldKey});
        }
    }
}
