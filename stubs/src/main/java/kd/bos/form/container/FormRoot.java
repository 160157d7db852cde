// Stand-in for the platform's root control of a form: the container of every declared control.
package kd.bos.form.container;

public class FormRoot extends Container {
}
