// Stand-in for the platform's compare type offered by a filter column.
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id;
    }
}
