// Stand-in for the payroll library's exchange rate of a currency pair: the rate and whether it is
// quoted indirectly (the amount is divided by it).
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {
    private final BigDecimal exchangeRate;
    private final boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }
}
