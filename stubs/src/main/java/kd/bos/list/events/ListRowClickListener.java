// Stand-in for the platform's list row click listener: hears the rows ticked in a bill list.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
