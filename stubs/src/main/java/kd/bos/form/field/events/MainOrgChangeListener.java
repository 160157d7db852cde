// Stand-in for the platform's main org change listener.
package kd.bos.form.field.events;

public interface MainOrgChangeListener {
    void afterChangeMainOrg(AfterChangeMainOrgEventArgs args);
}
