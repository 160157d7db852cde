// Stand-in for the platform's placement of the assistant's control: its key, the container it is
// mounted in, and its size.
package kd.bos.gptas.api.embedctrl.dto;

public class ShowStyle {
    private final String key;
    private final String containerKey;
    private final boolean expand;
    private final Object customParam;
    private boolean small;

    public ShowStyle(String key, String containerKey, boolean expand, Object customParam) {
        this.key = key;
        this.containerKey = containerKey;
        this.expand = expand;
        this.customParam = customParam;
    }

    public String getKey() {
        return key;
    }

    public String getContainerKey() {
        return containerKey;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean isSmall() {
        return small;
    }
}
