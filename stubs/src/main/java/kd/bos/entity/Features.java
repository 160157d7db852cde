// Stand-in for the platform's field feature flags (import, export, copy ...), kept as one bit set.
package kd.bos.entity;

public class Features {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
