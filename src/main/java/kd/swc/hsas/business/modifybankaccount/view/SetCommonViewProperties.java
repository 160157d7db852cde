/*
 * Shared view behaviour of the bank account change pop-ups (change list, batch input, before/after
 * comparison): the bank card columns of their entry grids, opening a pop-up form or list, and
 * colouring the changed card cells of a row.
 */
package kd.swc.hsas.business.modifybankaccount.view;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.common.util.SWCGridUtils;

public interface SetCommonViewProperties {

    /** The bank card columns of a change row, named as in the card snapshots. */
    List<String> BANK_ACCOUNT_PROS = Collections.unmodifiableList(
            Arrays.asList("receivername", "payrollacrel", "bankaccount", "bebank", "perbankcard"));

    /**
     * Opens formId as a modal pop-up with the custom parameters; with needCallBack, closing it
     * calls the plug-in's closedCallBack with formId as the action id.
     */
    default void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams,
            boolean needCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (needCallBack) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the list of formId as a modal single-select pop-up whose closing calls back with formId
     * as the action id; setCustomParamForPopupList may narrow it first.
     */
    default void openPopupListOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        setCustomParamForPopupList(parameter, formId, customParams);
        plugin.getView().showForm(parameter);
    }

    /**
     * Hook to narrow a pop-up list before it opens; does nothing by default.
     */
    default void setCustomParamForPopupList(ListShowParameter showParameter, String mark,
            Map<String, Object> customParams) {
    }

    /**
     * Paints the bank card cells of a row of "entryentity" green, marking them as changed.
     */
    default void setCurrIndexValColor(IFormView view, int rowIndex) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        BANK_ACCOUNT_PROS.forEach(key -> SWCGridUtils.setGridStyle(proxy, "entryentity", rowIndex, key, "#26B175"));
    }

    /**
     * The primary key of the first row a pop-up list returned, if it returned any.
     */
    default Optional<Object> getPrimaryKeyValueOfFromList(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            return Optional.ofNullable(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        }
        return Optional.empty();
    }
}
