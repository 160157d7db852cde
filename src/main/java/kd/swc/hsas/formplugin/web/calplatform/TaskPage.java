/*
 * Paging state of the calculation platform panels: the ids to page through, the page size, the
 * page count and the current page, plus what the panel passes to each card (follow status, item
 * names, keyed by id). It is cached in the page cache as JSON between clicks, so it keeps plain
 * getters and setters.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

public class TaskPage {

    private int currentPage;

    private int pageSize;

    private int totalPage;

    private List<Long> data = new ArrayList<>(10);

    private String followStatus;

    private final LinkedHashMap<Long, Object> param = new LinkedHashMap<>();

    /**
     * Makes pageNumber the current page and returns its ids: page 2 of size 2 over [a, b, c]
     * gives [c].
     */
    public List<Long> flip(int pageNumber) {
        this.currentPage = pageNumber;
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        int to = Math.min(data.size(), from + pageSize);
        if (from >= to) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(data.subList(from, to));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<Long> getData() {
        return data;
    }

    public void setData(List<Long> data) {
        this.data = data;
    }

    public String getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(String followStatus) {
        this.followStatus = followStatus;
    }

    public LinkedHashMap<Long, ?> getParam() {
        return param;
    }

    /** Copies the map in; JSON reads it back through the getter, with Long keys in their order. */
    @JSONField(deserialize = false)
    public void setParam(Map<Long, ?> param) {
        this.param.clear();
        this.param.putAll(param);
    }
}
