/*
 * Form plugin for an item-group configuration sub-page. The item group field (itemgrp) is visible
 * and mandatory only while type is "1", both at bind time and whenever type changes. The item
 * group picker then narrows its choices by the entry's effective date (bsed), the payroll region
 * of the salary file passed in as the salaryfileId parameter, and the user's organisation
 * permissions on salary files.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class ItemGroupConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener{

	private static final String ITEM_GRP = "itemgrp";
	private static final Log LOG = LogFactory.getLog(ItemGroupConfigEdit.class);
	@Override
	public void afterBindData(EventObject e) {
		String type = (String) getModel().getValue("type");
		// Visibility and the mandatory flag both follow type == "1", so a record loaded with any
		// other type shows no item group.
		getView().setVisible(SWCStringUtils.equals(type, "1"), new String[]{ITEM_GRP});
		BasedataEdit typeControl = (BasedataEdit) this.getControl(ITEM_GRP);
		typeControl.setMustInput(SWCStringUtils.equals(type, "1"));

		Boolean isHisPage = (Boolean) getView().getFormShowParameter().getCustomParam("ishispage");
		if (isHisPage != null && isHisPage) {
			setBsed();
		}

	}

	private void setBsed() {
	}

	@Override
	public void registerListener(final EventObject e) {
		// Registers this plugin with the itemgrp picker so that beforeF7Select can filter or
		// cancel its selection.
		BasedataEdit control = (BasedataEdit) this.getControl(ITEM_GRP);
		control.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		// Only the first entry of the change set is read.
		final ChangeData changeData = e.getChangeSet()[0];
		final String key = e.getProperty().getName();
		switch (key) {
			case "type" :
				final String areatype = (String) changeData.getNewValue();
				BasedataEdit typeControl = (BasedataEdit) this.getControl(ITEM_GRP);
				if (SWCStringUtils.equals(areatype, "1")) {
					// 类型为1时显示项目组并设为必录
					this.getView().setVisible(Boolean.TRUE, new String[]{ITEM_GRP});
					typeControl.setMustInput(true);
				} else {
					// 否则隐藏项目组、取消必录并清空
					this.getView().setVisible(Boolean.FALSE, new String[]{ITEM_GRP});
					typeControl.setMustInput(false);
					// Clearing the value keeps a hidden, no longer mandatory field from saving a
					// stale item group.
					getModel().setValue("itemgrp", null);
				}
				break;
			default :
				break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		final String name = beforeF7SelectEvent.getProperty().getName();
		switch (name) {
			case ITEM_GRP:
				Date bsed = (Date) getModel().getValue("bsed");
				// The date filter below needs bsed, so the picker is cancelled with a tip until it
				// is filled.
				if (bsed == null) {
					beforeF7SelectEvent.setCancel(true);
					this.getView().showTipNotification(
							ResManager.loadKDString("请先填写生效日期。", "ItemGroupConfigEdit_1", "swc-hsas-formplugin"));
					return;
				}
				// 获取薪酬档案Id
				String salaryfileIdStr = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileId");
				// The salary file id arrives as a string parameter and is parsed to a Long for the
				// lookup.
				Long salaryFileId = Long.valueOf(salaryfileIdStr);
				SWCDataServiceHelper salayfileHelper = new SWCDataServiceHelper("hsas_salaryfile");
				DynamicObject salaryFile = salayfileHelper.queryOne("id,payrollregion.id", salaryFileId);
				// If the file no longer exists, selection is cancelled, because there is no region
				// to filter by.
				if (salaryFile == null) {
					beforeF7SelectEvent.setCancel(true);
					this.getView().showTipNotification(
							ResManager.loadKDString("档案已不存在，可能被其他人删除了。", "ItemGroupConfigEdit_7", "swc-hsas-formplugin"));
					return;
				}
				Long payrollregion = salaryFile.getLong("payrollregion.id");

				// 设置国家地区为全部或是当前国家
				QFilter filter = new QFilter("country", "=", payrollregion).or(new QFilter("areatype", "=", "1"));
				beforeF7SelectEvent.addCustomQFilter(filter);
				beforeF7SelectEvent.addCustomQFilter(new QFilter("firstbsed", "<=", bsed));

				// 判断是否存在全组织权限
				HasPermOrgResult permOrgs = SWCPermissionServiceHelper
						.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_salaryfile", "47150e89000000ac");
				// Users without all-org permission see only item groups whose org is in their
				// permitted org list.
				if (!permOrgs.hasAllOrgPerm()) {
					List<Long> allOrgList = permOrgs.getHasPermOrgs();
					beforeF7SelectEvent.addCustomQFilter(new QFilter("org", "in", allOrgList));
				}
				break;
			default:
				break;
		}
	}
}
