/*
 * What an accumulator result list export needs: the filters of the rows and the column headers
 * (field to caption), built with its Builder.
 */
package kd.swc.hsas.business.accumulator.accresultlist.dto;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public final class AccResultListExportDto {
    private final QFilter[] filters;
    private final Map<String, String> headers;

    private AccResultListExportDto(Builder builder) {
        this.filters = builder.filters;
        this.headers = builder.headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static final class Builder {
        private QFilter[] filters;
        private Map<String, String> headers;

        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public AccResultListExportDto build() {
            return new AccResultListExportDto(this);
        }
    }
}
