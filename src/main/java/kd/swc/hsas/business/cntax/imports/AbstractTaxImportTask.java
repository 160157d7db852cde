/*
 * One step of a tax data import: "resolveExcel" reads the uploaded files; any other step waits for
 * them and writes each row with the writer of the import. A failure leaves its message in the
 * importing dialog's progress record.
 */
package kd.swc.hsas.business.cntax.imports;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public abstract class AbstractTaxImportTask implements Runnable {
    private final Log log = LogFactory.getLog(getClass());
    private final RequestContext requestContext;
    protected final TaxResultImportConfig conf;
    private final String step;

    protected AbstractTaxImportTask(RequestContext requestContext, TaxResultImportConfig conf, String step) {
        this.requestContext = requestContext;
        this.conf = conf;
        this.step = step;
    }

    /** The writer of the rows, given the main entity's helper and the template's title per source. */
    protected abstract CnTaxImportHelper.RowWriter rowWriter(SWCDataServiceHelper helper, Map<String, String> titles);

    @Override
    public void run() {
        RequestContext.set(requestContext);
        try {
            if ("resolveExcel".equals(step)) {
                CnTaxImportHelper.resolveExcel(conf);
            } else {
                if (!CnTaxImportHelper.awaitResolved(conf)) {
                    return;
                }
                Map<String, String> titles = CnTaxImportHelper.titleBySource(conf.getTemplate());
                SWCDataServiceHelper helper = new SWCDataServiceHelper(conf.getMainEntityId());
                CnTaxImportHelper.importRows(conf, rowWriter(helper, titles));
            }
        } catch (Exception e) {
            log.error(getClass().getSimpleName() + " " + step + " error:", e);
            CnTaxImportHelper.putError(conf.getView(), e.getMessage());
        }
    }
}
