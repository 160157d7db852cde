// Stand-in for the HR import engine's event before it saves the built data entities.
package kd.hr.impt.common.plugin;

public class BeforeCallOperationEventArgs {
    private final Object dynamicObjects;

    public BeforeCallOperationEventArgs(Object dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Object getDynamicObjects() {
        return dynamicObjects;
    }
}
