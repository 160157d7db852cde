// Stand-in for the platform's hyperlink click event.
package kd.bos.form.events;

public class HyperLinkClickEvent extends HyperLinkClickArgs {
    private static final long serialVersionUID = 1L;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
