// Stand-in for the platform's embedded-form listener, which a form plug-in implements.
package kd.bos.form.control.embedform;

public interface EmbedFormListener {
    void beforeShowEmbedForm(BeforeShowEmbedFormEvent event);
}
