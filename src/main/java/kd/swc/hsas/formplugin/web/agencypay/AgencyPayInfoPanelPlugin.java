/*
 * Fills a result panel from the parameters the caller passes in. When isAll is true, it shows the
 * total amount with currency sign and currency name in flexpanelap7; otherwise that panel is
 * hidden. The amount is normalized first: an empty value becomes 0, an Integer becomes a
 * BigDecimal, and an empty currency scale becomes 0. It is then scaled and formatted. The total,
 * success and failure counts are formatted and shown in both modes.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public final class AgencyPayInfoPanelPlugin extends AbstractFormPlugin {
    private static final String KEY_TOTALCOUNT = "totalcount";
    private static final String KEY_SUCCESSCOUNT = "successcount";
    private static final String KEY_FAILURECOUNT = "failurecount";

    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_CURRENCY = "currency";


    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // isAll must be passed; unboxing a missing value into a boolean throws
        // NullPointerException.
        boolean isAll = (boolean) parameter.getCustomParam("isAll");
        if (isAll) {
            Object amount = parameter.getCustomParam("amount");
            Object currencyName = parameter.getCustomParam("currencyName");
            String currencySign = (String) parameter.getCustomParam("currencySign");
            Object currencyScale = parameter.getCustomParam("currencyScale");

            if (SWCObjectUtils.isEmpty(amount)) {
                amount = new BigDecimal("0");
            }
            // The amount must be a BigDecimal for the cast below, so an Integer such as 1200 is
            // converted to BigDecimal 1200 first.
            if (amount instanceof Integer) {
                amount = new BigDecimal((Integer) amount);
            }
            // When the currency supplies no scale, scale 0 is used for the amount.
            if (SWCObjectUtils.isEmpty(currencyScale)) {
                currencyScale = 0;
            }
            BigDecimal bigDecimal = AgencyPayHelper.setAmountScale((BigDecimal) amount, (Integer) currencyScale);
            String amountStr = AgencyPayHelper.formateDecimal(bigDecimal.toString());
            // The currency sign is prefixed directly to the formatted amount text, with nothing
            // between them.
            getModel().setValue(KEY_AMOUNT, currencySign + amountStr);
            getModel().setValue(KEY_CURRENCY, currencyName);
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap7"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
        }
        // The counts are read and formatted the same way whether or not the amount panel is
        // visible.
        Integer totalCount = (Integer) parameter.getCustomParam(KEY_TOTALCOUNT);
        Integer successCount = (Integer) parameter.getCustomParam(KEY_SUCCESSCOUNT);
        Integer failureCount = (Integer) parameter.getCustomParam(KEY_FAILURECOUNT);
        getModel().setValue(KEY_TOTALCOUNT, AgencyPayHelper.formateDecimal(String.valueOf(totalCount)));
        getModel().setValue(KEY_SUCCESSCOUNT, AgencyPayHelper.formateDecimal(String.valueOf(successCount)));
        getModel().setValue(KEY_FAILURECOUNT, AgencyPayHelper.formateDecimal(String.valueOf(failureCount)));
    }
}
