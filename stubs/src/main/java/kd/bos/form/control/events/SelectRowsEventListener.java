// Stand-in for the platform's listener of row selection in a bill list control: a row click listener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener extends kd.bos.list.events.ListRowClickListener {
}
