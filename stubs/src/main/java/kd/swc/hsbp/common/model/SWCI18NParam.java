// Stand-in for the payroll library's multi-language text of an enum value: the Chinese text with
// its resource id and project, loaded through the resource manager.
package kd.swc.hsbp.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class SWCI18NParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final String resourceId;
    private final String project;

    public SWCI18NParam(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }

    public LocaleString getLocaleString() {
        return ResManager.getLocaleString(text, resourceId, project);
    }
}
