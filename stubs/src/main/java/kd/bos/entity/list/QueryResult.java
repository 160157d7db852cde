// Stand-in for the platform's list query result: the page of rows and their number formats.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {
    private final DynamicObjectCollection collection;
    private NumberFormatProvider numberFormatProvider;

    public QueryResult(DynamicObjectCollection collection, NumberFormatProvider numberFormatProvider) {
        this.collection = collection;
        this.numberFormatProvider = numberFormatProvider;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }

    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) {
        this.numberFormatProvider = numberFormatProvider;
    }
}
