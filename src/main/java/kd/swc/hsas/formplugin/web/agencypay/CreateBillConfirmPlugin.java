/*
 * Confirmation dialog shown before generating pay details. It displays message text from the
 * caller and, depending on the parameters, a split checkbox and an export link for failures.
 * Clicking OK returns a map with the issplit flag to the parent and closes the dialog. Clicking
 * the export link turns the failList JSON into a two-column Excel file, with the operation name
 * and the error text on each row, one row per failure. It then sends a download action for that
 * file to the client.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class CreateBillConfirmPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CreateBillConfirmPlugin.class);
    /**
     * "context" names both the custom parameter read from the caller and the model field it is
     * copied into.
     */
    private static final String CONTEXT = "context";
    private static final String BTN_OK = "btnyes";
    private static final String LBL_EXPORT = "exportexcel";
    /**
     * issplit is the model field behind the checkbox and also the key in the map returned to the
     * parent. issplitap is the container that is hidden when isShowSplit is false.
     */
    private static final String LBL_ISSPLIT = "issplit";
    private static final String AP_ISSPLIT = "issplitap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button and the export label get click listeners; any other key falls to the
        // default branch in click.
        this.addClickListeners(BTN_OK, LBL_EXPORT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case LBL_EXPORT:
                doExport();
                break;
            case BTN_OK:
                doYes();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        String context = (String) params.get(CONTEXT);
        Boolean isShowSplit = (Boolean) params.get("isShowSplit");
        String failListStr = (String) params.get("failList");
        String context1 = (String) params.get("context1");
        // The export link is shown only when failList is non-empty, so doExport only runs when
        // there is failure data.
        if (SWCStringUtils.isEmpty(failListStr)) {
            this.getView().setVisible(false, new String[]{"exportexcel"});
        } else {
            this.getView().setVisible(true, new String[]{"exportexcel"});
        }
        // context1 is set only when the caller supplies it; otherwise the field keeps its default.
        if (null != context1) {
            this.getModel().setValue("context1", context1);
        }
        this.getModel().setValue(CONTEXT, context);

        // 按参数隐藏拆分复选框
        if (isShowSplit != null && !isShowSplit) {
            // A null isShowSplit leaves the checkbox visible; only an explicit false hides it.
            this.getView().setVisible(isShowSplit, AP_ISSPLIT);
        }
    }

    private void doYes() {
        Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
        Boolean issplit = (Boolean) this.getModel().getValue(LBL_ISSPLIT);
        // A null checkbox value counts as false, so the parent always receives a Boolean under
        // issplit.
        if (issplit != null && issplit) {
            returnData.put(LBL_ISSPLIT, Boolean.TRUE);
        } else {
            returnData.put(LBL_ISSPLIT, Boolean.FALSE);
        }

        // The data is handed to the parent before the view closes, so the parent's close callback
        // can read the issplit flag.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void doExport() {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        String failListStr = (String) params.get("failList");
        String operateName = (String) params.get("operateName");
        // failList is a JSON array of strings, one per failure; for example, a three-element array
        // produces three data rows.
        List<String> failList = SerializationUtils.fromJsonStringToList(failListStr, String.class);

        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(failList.size());
        List<HRExportHeadObject> head = Lists.newArrayListWithExpectedSize(10);
        setExportInfo(operateName, failList, data, head);
        // %s is filled with the current month and day in MMdd form. Locale.ROOT keeps that
        // formatting independent of the user's locale.
        String format = ResManager.loadKDString("生成发放明细_错误详情_%s", "CreateBillConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]);
        Date now = new Date();
        String nowStr = SWCDateTimeUtils.format(now, "MMdd");
        String excelName = String.format(Locale.ROOT, format, nowStr);
        String exportUrl = null;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, data, head);
        } catch (IOException e) {
            logger.error(e.getMessage());
            // The IOException is logged and rethrown as a KDBizException with an empty error code,
            // so it surfaces as a business error.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        // The download action is sent only when an export URL was actually returned.
        if (!SWCStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }

    }

    /**
     * head and data are filled in place. Each head column id must match a key in every row map, or
     * that column comes out empty.
     */
    private void setExportInfo(String operateName, List<String> failList, List<Map<String, Object>> data, List<HRExportHeadObject> head) {
        HRExportHeadObject headObj1 = new HRExportHeadObject();
        headObj1.setColumnId("operateName");
        headObj1.setColumnAlias(ResManager.loadKDString("操作", "CreateBillConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]));
        HRExportHeadObject headObj2 = new HRExportHeadObject();
        headObj2.setColumnId("failInfo");
        headObj2.setColumnAlias(ResManager.loadKDString("错误信息", "CreateBillConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]));

        head.add(headObj1);
        head.add(headObj2);

        Map<String, Object> map = null;
        for (String failInfo : failList) {
            // Each failure gets its own map, and operateName is repeated on every row.
            map = Maps.newHashMapWithExpectedSize(16);
            map.put("operateName", operateName);
            map.put("failInfo", failInfo);
            data.add(map);
        }
    }
}
