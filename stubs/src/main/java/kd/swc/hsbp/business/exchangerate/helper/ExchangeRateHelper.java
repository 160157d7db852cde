// Stand-in for the payroll library's exchange rate helper: rates are rows of bd_exrate (exctable,
// orgcur, cur, excval, quotetype "1" for an indirect quote, effdate, expdate) in the host store.
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

public final class ExchangeRateHelper {
    private ExchangeRateHelper() {
    }

    /** The rate from one currency to another in the table on the date, or null when none is kept. */
    public static ExchangeRateInfo getExchangeRateInfo(Long oriCurrencyId, Long targetCurrencyId, Long exrateTableId,
        Date exrateDate) {
        for (DynamicObject row : Store.rows("bd_exrate")) {
            if (row.getLong("exctable.id") != exrateTableId || row.getLong("orgcur.id") != oriCurrencyId
                || row.getLong("cur.id") != targetCurrencyId) {
                continue;
            }
            Date from = row.getDate("effdate");
            Date to = row.getDate("expdate");
            if (exrateDate != null && ((from != null && exrateDate.before(from)) || (to != null && exrateDate.after(to)))) {
                continue;
            }
            return new ExchangeRateInfo(row.getBigDecimal("excval"), "1".equals(row.getString("quotetype")));
        }
        return null;
    }
}
