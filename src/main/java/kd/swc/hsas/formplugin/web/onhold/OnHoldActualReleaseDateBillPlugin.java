/*
 * Provides a dialog for picking the actual release date and hands the choice back to the page that
 * opened it. Before binding, the date control is limited to today at the latest. When the opener
 * passes earlistStartDate, that date becomes the earliest allowed. The donothing_ok operation then
 * checks the selection and returns it to the parent before the dialog closes.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class OnHoldActualReleaseDateBillPlugin extends SWCCoreBaseBillPlugin {
    private Log logger=LogFactory.getLog(OnHoldActualReleaseDateBillPlugin.class);
    
    private static final String ACTUALRELEASEDATE = "actualreleasedate";
    private static final String BTN_OK_OP = "donothing_ok";
    
    @Override
    public void beforeBindData(EventObject evt) {
        DateEdit actualReleaseDateEdit = (DateEdit) this.getView().getControl(ACTUALRELEASEDATE);
        // The upper bound is the current moment, so future dates cannot be picked.
        actualReleaseDateEdit.setMaxDate(new Date());
        String earlistStartDateStr=(String) this.getView().getFormShowParameter().getCustomParam("earlistStartDate");
        // Without the parameter no lower bound is set, and only the upper one applies.
        if(SWCStringUtils.isNotEmpty(earlistStartDateStr)) {
            try {
                Date earlistStartDate = SWCDateTimeUtils.parseDate(earlistStartDateStr);
                actualReleaseDateEdit.setMinDate(earlistStartDate);
            }catch (ParseException e) {
                logger.error("OnHoldActualReleaseDateBillPlugin formate date error!");
                // A parameter that cannot be parsed stops the dialog from binding, with the full
                // stack trace as the error text.
                throw new KDBizException( ExceptionUtils.getFullStackTrace(e));
            }
        }
        
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only donothing_ok is handled; every other operation passes through unchanged.
        switch (opKey) {
            case BTN_OK_OP:
                // 确认，返回-关闭
                this.clickOkEvent(args);
                break;
            default:
                break;
        }
    }
    /**
     * 确定按钮，返回
     */
    private void clickOkEvent(AfterDoOperationEventArgs args) {
        Date actualReleaseDate = (Date) this.getModel().getValue(ACTUALRELEASEDATE);
        // A missing date shows an error and leaves the dialog open so the user can pick one.
        if (actualReleaseDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择实际解薪日期。",
                    "OnHoldActualReleaseDateBillPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Map<String, String> resultMap = new HashMap<String, String>(2);
        resultMap.put("operate", "ok");
        resultMap.put("actualReleaseDate", SWCDateTimeUtils.format(actualReleaseDate, "yyyy-MM-dd"));
        // 返回数据给父页面
        getView().returnDataToParent(resultMap);
        this.getView().close();
    }


}
