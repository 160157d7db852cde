// Stand-in for the payroll library's column layout of an entry export or import.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryColumnWrapper {
    private List<EntryColumnContainer> containers = new ArrayList<>();

    public List<EntryColumnContainer> getContainers() {
        return containers;
    }

    public void setContainers(List<EntryColumnContainer> containers) {
        this.containers = containers;
    }
}
