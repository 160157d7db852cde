// Stand-in for the platform's list column: a field key shown as a column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn extends kd.bos.form.control.Control implements IListColumn {
    private String key;
    private String listFieldKey;
    private boolean fixed;
    private boolean visible = true;
    private LocaleString caption;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.key = listFieldKey;
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String key) {
        this.listFieldKey = key;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return listFieldKey + (fixed ? "(fixed)" : "");
    }

    private String fieldName;
    private int seq;
    private String foreColor;
    private kd.bos.entity.Tips ctlTips;

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible != 0;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getForeColor() {
        return foreColor;
    }

    @Override
    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public kd.bos.entity.Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(kd.bos.entity.Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    private boolean columnOrder = true;

    private boolean columnFilter = true;

    private String textAlign;

    public boolean isColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    public boolean isColumnFilter() {
        return columnFilter;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
