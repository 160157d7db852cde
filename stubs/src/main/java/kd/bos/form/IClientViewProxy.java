// Stand-in for the platform's client view proxy: actions, field properties and control methods sent
// to the user's browser, and the state of the entry grids on the client.
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    EntryState getEntryState(String entryKey);

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
