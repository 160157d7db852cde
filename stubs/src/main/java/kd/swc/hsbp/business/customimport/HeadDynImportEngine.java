// Stand-in for the payroll library's custom import engine. It imports the mapped sheet of an
// import form into the target entity ("importEntity" of the form's metadata) through the form's
// ISWCBizDataImportPlugin ("importPlugin"): initImportContext, afterInitialize, bill building
// (consecutive rows equal in every mapped field but the broadcast ones form one bill; texts of a
// field registered in _fieldMappingRegistry become ids; must-input fields are checked), employee
// match, beforeSave, saving the bills without errors, and afterSave. The outcome is logged.
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterInitializeEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.BeforeSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.ImportBaseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class HeadDynImportEngine {
    private static final String RESULT_HEADER = "导入结果";

    private HeadDynImportEngine() {
    }

    @SuppressWarnings("unchecked")
    public static void run(IFormView view) {
        HeadDynMappingControl control = HeadDynMappingHelper.loadHeadDynMappingControl(view);
        Metadata.FormMeta meta = Metadata.form(view.getFormId());
        if (control == null || meta == null) {
            return;
        }
        String target = meta.raw.getString("importEntity");
        ISWCBizDataImportPlugin plugin;
        try {
            plugin = (ISWCBizDataImportPlugin) Class.forName(meta.raw.getString("importPlugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in of " + view.getFormId(), e);
        }
        ImportBaseEventArgs context = new ImportBaseEventArgs();
        context.putExtParam("_formView", view);
        plugin.initImportContext(context);
        AfterInitializeEventArgs init = new AfterInitializeEventArgs(context);
        plugin.afterInitialize(init);

        Map<String, Map<String, Long>> registry = (Map<String, Map<String, Long>>) context.getExtParams()
            .getOrDefault("_fieldMappingRegistry", Collections.emptyMap());
        Set<String> broadcast = (Set<String>) context.getExtParams().getOrDefault("broadcastFieldKeys", Collections.emptySet());
        List<SWCImportBillData> bills = new ArrayList<>();
        List<Map<String, Object>> keys = new ArrayList<>();
        for (int r = 0; r < control.getRows().size(); r++) {
            List<String> cells = control.getRows().get(r);
            Map<Integer, String> raw = new LinkedHashMap<>();
            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, Object> key = new LinkedHashMap<>();
            for (int col = 0; col < cells.size(); col++) {
                String text = cells.get(col).trim();
                raw.put(col, text);
                String field = control.getColToField().get(col);
                if (field == null) {
                    continue;
                }
                Long fieldId = control.getFieldIds().get(field);
                Map<String, Long> texts = fieldId == null ? null : registry.get(String.valueOf(fieldId));
                values.put(field, texts != null ? texts.get(text) : text.isEmpty() ? null : text);
                if (!broadcast.contains(field)) {
                    key.put(field, text);
                }
            }
            int sheetRow = r + 2;
            if (bills.isEmpty() || !Objects.equals(keys.get(keys.size() - 1), key)) {
                bills.add(new SWCImportBillData(Store.newId(), sheetRow));
                keys.add(key);
            }
            bills.get(bills.size() - 1).addRow(raw, values);
        }
        Map<String, Boolean> mustInput = (Map<String, Boolean>) context.getExtParams()
            .getOrDefault("FieldsMustInputOrNot", Collections.emptyMap());
        for (SWCImportBillData bill : bills) {
            mustInput.forEach((field, must) -> {
                if (Boolean.TRUE.equals(must) && bill.getRowValues().get(0).get(field) == null) {
                    bill.addParseError(new ParseError(bill.getStartIndex(), -1, null, field, null, "MUST_INPUT",
                        "“" + field + "”必须填写。"));
                }
            });
        }
        if (Boolean.TRUE.equals(context.getExtParam("enableEmployeeMatch"))) {
            plugin.doEmployeeMatch(bills, new DoEmployeeMatchEventArgs(context));
        }

        List<DynamicObject> objects = new ArrayList<>();
        for (SWCImportBillData bill : bills) {
            DynamicObject dy = new DynamicObject(Store.type(target));
            dy.set("id", bill.getPkId());
            bill.getRowValues().get(0).forEach((field, value) -> {
                IDataEntityProperty p = dy.getDynamicObjectType().getProperty(field);
                if (p != null && value != null && !broadcast.contains(field)) {
                    DynamicObjectValueHelper.setPropertyValue(dy, p, field, value);
                }
            });
            dy.set("employee_id", bill.getEmployeeId() == null ? 0L : bill.getEmployeeId());
            objects.add(dy);
        }
        Map<Integer, String> unmapped = control.getUnmappedColumns();
        boolean hasResultCol = !control.getHeaders().isEmpty()
            && RESULT_HEADER.equals(control.getHeaders().get(Collections.max(control.getHeaders().keySet())));
        String appId = SWCPermissionServiceHelper.getCheckRightAppId(view, "/UHMBBGZQ65X");
        plugin.beforeSave(bills, new BeforeSaveEventArgs(context, objects, unmapped, hasResultCol, appId, target));

        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            if (bills.get(i).hasError()) {
                bills.get(i).getParseErrors().forEach(e -> errors.add(e.toString()));
            } else {
                result.getSuccessPkIds().add(Store.save(objects.get(i)));
            }
        }
        result.setSuccess(errors.isEmpty());
        plugin.afterSave(bills, new AfterSaveEventArgs(context, result));
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("total", bills.size());
        detail.put("success", result.getSuccessPkIds().size());
        detail.put("errors", errors);
        Host.log(view.getFormId(), "import " + target, detail);
    }
}
