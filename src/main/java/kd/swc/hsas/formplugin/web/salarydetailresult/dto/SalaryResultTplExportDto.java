/*
 * Settings of one salary detail result export, gathered on the request thread and read by the
 * background export: filters, task, items, headers, page and whether to show currency.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;

/**
 * Immutable snapshot of the export settings, made only through Builder because the constructor is
 * private. Each field is final and assigned once from the builder, so the values cannot be
 * reassigned after build; a setting that was never set stays null.
 */
public final class SalaryResultTplExportDto {
    /**
     * The array reference passed to the builder is kept as is, so changing that array's contents
     * later also changes what getFilters returns.
     */
    private final QFilter[] filters;
    private final Long calTaskId;
    /**
     * Keyed by a string; each value is a nested map of that key's attributes. The map instance is
     * shared with the caller rather than copied.
     */
    private final Map<String, Map<String, Object>> gridItemInfo;
    private final DynamicObject taskInfo;
    private final Map<String, String> headers;
    private final HSASCalResultTplService service;
    private final String pageId;
    /**
     * Held as a Boolean wrapper, so getShowCurrency returns null when setShowCurrency was never
     * called. Unboxing that null to a boolean throws NullPointerException.
     */
    private final Boolean showCurrency;

    /**
     * Reads the builder's current values. Later setter calls on the same builder do not reach this
     * instance, though they do reach the next one it builds.
     */
    private SalaryResultTplExportDto(Builder builder) {
        this.filters = builder.filters;
        this.calTaskId = builder.calTaskId;
        this.gridItemInfo = builder.gridItemInfo;
        this.taskInfo = builder.taskInfo;
        this.headers = builder.headers;
        this.service = builder.service;
        this.pageId = builder.pageId;
        this.showCurrency = builder.showCurrency;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Boolean getShowCurrency() {
        return showCurrency;
    }

    /**
     * Mutable, unvalidated builder. Each setter replaces its field and returns this so calls can
     * be chained, and no field is required.
     */
    public static final class Builder {
        private QFilter[] filters;
        private Long calTaskId;
        private Map<String, Map<String, Object>> gridItemInfo;
        private DynamicObject taskInfo;
        private Map<String, String> headers;
        private HSASCalResultTplService service;
        private String pageId;
        private Boolean showCurrency;

        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setCalTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
            return this;
        }

        public Builder setGridItemInfo(Map<String, Map<String, Object>> gridItemInfo) {
            this.gridItemInfo = gridItemInfo;
            return this;
        }

        public Builder setTaskInfo(DynamicObject taskInfo) {
            this.taskInfo = taskInfo;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setService(HSASCalResultTplService service) {
            this.service = service;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setShowCurrency(Boolean showCurrency) {
            this.showCurrency = showCurrency;
            return this;
        }

        /**
         * May be called repeatedly; each call makes a new DTO from whatever the builder holds at
         * that moment.
         */
        public SalaryResultTplExportDto build() {
            return new SalaryResultTplExportDto(this);
        }
    }
}
