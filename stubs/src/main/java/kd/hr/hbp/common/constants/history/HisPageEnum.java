// Stand-in for the HR library's history page kinds.
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {
    VERSION_LIST_PAGE("versionlist"), VERSION_DETAIL_PAGE("versiondetail");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
