/*
 * Fills a read-only modal with the use log of one third-party tax field for a given employee, tax
 * unit, tax category and period. The five keys come in as show parameters, are converted with
 * BaseDataConverter and checked, and TaxResultHelper returns one map per log record. Each map
 * becomes one row of "entryentity" before the form binds its data.
 */
package kd.swc.hsas.formplugin.web.cntax.taxresult;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 查看第三方个税字段使用日志表单插件
 *
 */
public class TaxResultViewUseLogPlugin extends SWCDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(TaxResultViewUseLogPlugin.class);

    @Override
    public void beforeBindData(EventObject evt) {
        // Rows are built before binding so the first render already shows them.
        initEntry();
    }


    /**
     * 初始化使用日志明细信息
     */
    private void initEntry() {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        Long employeeId = (Long) BaseDataConverter.convert(parameter.getCustomParam("employee"), Long.class);
        Long taxUnitId = (Long) BaseDataConverter.convert(parameter.getCustomParam("taxunit"), Long.class);
        Long taxCategoryId = (Long) BaseDataConverter.convert(parameter.getCustomParam("taxcategory"), Long.class);
        String belongPeriod = (String) BaseDataConverter.convert(parameter.getCustomParam("belongperiod"), String.class);
        Long trdTaxFieldId = (Long) BaseDataConverter.convert(parameter.getCustomParam("trdtaxfield"), Long.class);

        // A null or zero id, or an empty period, stops the form with a business exception that
        // lists all five values.
        if (employeeId == null || employeeId == 0L || taxUnitId == null || taxUnitId == 0L || taxCategoryId == null || taxCategoryId == 0L || trdTaxFieldId == null || trdTaxFieldId == 0L || StringUtils.isEmpty(belongPeriod)) {
            throw new KDBizException(ResManager.loadKDString("员工：{0}、纳税单位：{1}、个税种类：{2}、第三方个税字段：{3}、税款所属年月：{4}等字段存在空值。",
                    "TaxResultViewUseLogPlugin_0", "swc-hsas-formplugin", employeeId, taxUnitId, taxCategoryId, trdTaxFieldId, belongPeriod));
        }

        List<Map<String, Object>> sameTrdTaxFieldUseLogMap = TaxResultHelper.querySameTrdTaxFieldUseLog(employeeId, taxUnitId, taxCategoryId, trdTaxFieldId, belongPeriod);

        if (CollectionUtils.isEmpty(sameTrdTaxFieldUseLogMap)) {
            // With no log records, the entry is left as it is.
            return;
        }

        // 使用日志转为实体数据
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // Existing rows are cleared first so the loaded records are not added to them.
        getModel().deleteEntryData("entryentity");
        int rowIndex = 0;
        // All rows are built in init mode and created in a single batch call; for example, three
        // log maps give rows 0, 1 and 2, each filled with task, person, time, value and used
        // value.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (Map<String, Object> infoMap : sameTrdTaxFieldUseLogMap) {

            TableValueSetter addValueSetter = vs.addRow();
            addValueSetter.set("payrolltask", MapUtils.getLong(infoMap, "payrolltask"), rowIndex);
            addValueSetter.set("calpersonid", MapUtils.getLong(infoMap, "calpersonid"), rowIndex);
            addValueSetter.set("modifytime", MapUtils.getObject(infoMap, "modifytime"), rowIndex);
            addValueSetter.set("value", MapUtils.getString(infoMap, "value"), rowIndex);
            addValueSetter.set("usevalue", MapUtils.getString(infoMap, "usevalue"), rowIndex);
            rowIndex ++;

        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();

        // The entry is redrawn explicitly once init mode ends.
        this.getView().updateView("entryentity");

    }

}
