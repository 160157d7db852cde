// Stand-in for the payroll library's column of an entry export or import: key, caption, whether it
// is required, and the columns grouped under it.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryColumnContainer {
    private final String key;
    private final String caption;
    private boolean mustInput;
    private final List<EntryColumnContainer> children = new ArrayList<>();

    public EntryColumnContainer(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<EntryColumnContainer> getChildren() {
        return children;
    }
}
