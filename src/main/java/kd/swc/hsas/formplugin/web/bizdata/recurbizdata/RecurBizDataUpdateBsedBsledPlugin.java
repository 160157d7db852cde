/*
 * Runs a dialog that collects a new start date, a new end date, or both, for a batch change. Two
 * boolean toggles control whether each date field is editable and required. They are applied once
 * after data binding and again whenever either toggle changes, and both current values are always
 * passed together. On the "donothing_ok" operation the dates are validated. The dates, the update
 * message and an operate type derived from the toggles are then returned to the parent view, and
 * the dialog closes.
 */
package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Desc 批量修改生效日期、失效日期
 *
 */
public final class RecurBizDataUpdateBsedBsledPlugin extends SWCDataBaseList {

    /**
     * Operation key of the confirm action; beforeDoOperation ignores every other key.
     */
    private static final String DONOTHING_OK = "donothing_ok";

    /**
     * Boolean toggle fields. Their model values are unboxed straight to boolean, so they must
     * never be null.
     */
    private static final String FIELD_BTNUPDATEBSED = "btnupdatebsed";

    private static final String FIELD_BTNUPDATEBSLED = "btnupdatebsled";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // 增加鉴权
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        // The security check runs before the parent's own preOpenForm handling.
        super.preOpenForm(args);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reads both toggles so the date fields' enabled and required state matches the loaded
        // data before any change event.
        boolean startDateEnable = (Boolean) this.getModel().getValue(FIELD_BTNUPDATEBSED);
        boolean endDateEnable = (Boolean) this.getModel().getValue(FIELD_BTNUPDATEBSLED);
        bsedBsledChangeEvent(startDateEnable, endDateEnable);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case FIELD_BTNUPDATEBSED:
                // The toggle that changed is read from the first change-set entry, and the other
                // toggle from the model, so both flags reach bsedBsledChangeEvent together.
                boolean startDateEnable = (Boolean) event.getChangeSet()[0].getNewValue();
                boolean endDateEnable = (Boolean) this.getModel().getValue(FIELD_BTNUPDATEBSLED);
                bsedBsledChangeEvent(startDateEnable, endDateEnable);
                break;
            case FIELD_BTNUPDATEBSLED:
                startDateEnable = (Boolean) this.getModel().getValue(FIELD_BTNUPDATEBSED);
                endDateEnable = (Boolean) event.getChangeSet()[0].getNewValue();
                bsedBsledChangeEvent(startDateEnable, endDateEnable);
                break;
            default:
                break;
        }
    }

    /**
     * 切换修改开始日期、结束日期标识的时候触发
     *
     */
    private void bsedBsledChangeEvent(boolean startDateEnable, boolean endDateEnable) {
        FieldEdit bsedEdit = this.getView().getControl("startdate");
        FieldEdit bsledEdit = this.getView().getControl("enddate");
        // Turning a toggle off clears its date and drops the required mark. A disabled field
        // therefore cannot carry a stale date into the returned map or block the form as required
        // input.
        if (!startDateEnable) {
            getModel().setValue("startdate", null);
            this.getView().setEnable(Boolean.FALSE, new String[] {"startdate"});
            bsedEdit.setMustInput(false);
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"startdate"});
            bsedEdit.setMustInput(true);
        }
        if (!endDateEnable) {
            getModel().setValue("enddate", null);
            this.getView().setEnable(Boolean.FALSE, new String[] {"enddate"});
            bsledEdit.setMustInput(false);
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"enddate"});
            bsledEdit.setMustInput(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Validation and return happen only for the confirm key; other operations proceed
        // unchanged.
        if (SWCStringUtils.equals(DONOTHING_OK, operateKey)) {
            clickOkCheck();
        }
    }

    /**
     * 点击确定的检查
     *
     */
    private void clickOkCheck() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        // At least one date is needed. With both toggles off, both fields were cleared, so this
        // check rejects that case.
        if (startDate == null && endDate == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("“生效日期”和“失效日期”不能都为空。",
                    "RecurBizDataUpdateBsedBsledplugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // after() is strict, so equal dates pass. A start one day later than the end is rejected
        // and nothing is returned.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("“生效日期”需小于等于“失效日期”。", "RecurBizDataUpdateBsedBsledplugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        resultMap.put("startDate", dataEntity.getDate("startdate"));
        resultMap.put("endDate", dataEntity.getDate("enddate"));
        resultMap.put("updateMsg", dataEntity.getString("updatemsg"));
        resultMap.put("operate", "ok");
        // 标识修改类型：updatebsed--表示只修改生效日期，updatebsled--表示只修改失效日期，updatebsedbsled--表示都修改
        boolean updateBsed = (Boolean) this.getModel().getValue(FIELD_BTNUPDATEBSED);
        boolean updateBsled = (Boolean) this.getModel().getValue(FIELD_BTNUPDATEBSLED);
        if (updateBsed && !updateBsled) {
            resultMap.put("operateType", "updatebsed");
        } else if (!updateBsed && updateBsled) {
            resultMap.put("operateType", "updatebsled");
        } else {
            resultMap.put("operateType", "updatebsedbsled");
        }
        // The map is handed to the parent before the dialog closes; after close no further data
        // can be returned.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
}
