// Stand-in for the platform's client view proxy: actions sent to the user's browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
