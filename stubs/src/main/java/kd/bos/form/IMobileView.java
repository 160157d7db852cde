// Stand-in for the platform's mobile form view: a form view shown on a mobile device.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
