// Stand-in for the platform's main org field: after its value changes, its main-org listeners hear it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.MainOrgChangeListener;

public class MainOrgEdit extends OrgEdit {
    private final List<MainOrgChangeListener> mainOrgListeners = new ArrayList<>();

    public void addMainOrgChangeListener(MainOrgChangeListener listener) {
        if (!mainOrgListeners.contains(listener)) {
            mainOrgListeners.add(listener);
        }
    }

    /** Host: the main org has changed. */
    public void hostChanged(Object oldValue, Object newValue) {
        AfterChangeMainOrgEventArgs args = new AfterChangeMainOrgEventArgs(this, oldValue, newValue);
        for (MainOrgChangeListener l : new ArrayList<>(mainOrgListeners)) {
            l.afterChangeMainOrg(args);
        }
    }
}
