// Stand-in for the platform's combo item: a value with its caption.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Keeps a combo value and its caption, with no image key.
 */
public class ValueMapItem implements java.io.Serializable {
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    /**
     * The imageKey argument is dropped in this stub, while the platform's ValueMapItem keeps it.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    private static final long serialVersionUID = 1L;
}
