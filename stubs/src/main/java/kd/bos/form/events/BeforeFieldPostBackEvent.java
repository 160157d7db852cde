// Stand-in for the platform's field post-back event: a value the user typed, before it reaches the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelableEventArgs {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
