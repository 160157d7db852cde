// Stand-in for the platform's list filter listener: hears every query of a bill list control.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
