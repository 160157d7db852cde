// Stand-in for the HR export's event before it asks the user to confirm an export: the page and the
// entity description the message names.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private final String pageId;
    private String entityNameDesc;

    public BeforeShowConfirmMessageEventArgs(String pageId, String entityNameDesc) {
        this.pageId = pageId;
        this.entityNameDesc = entityNameDesc;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public void setEntityNameDesc(String entityNameDesc) {
        this.entityNameDesc = entityNameDesc;
    }
}
