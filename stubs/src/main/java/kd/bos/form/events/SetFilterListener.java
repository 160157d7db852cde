// Stand-in for the platform's listener of a bill list control's filter request.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
