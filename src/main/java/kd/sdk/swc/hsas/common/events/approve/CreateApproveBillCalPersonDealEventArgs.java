// Event handed to approval bill creation extensions: the calculation persons the bill is about to
// take, which an extension may narrow, the dialog's view, and a message it may leave for the user.
package kd.sdk.swc.hsas.common.events.approve;

import java.io.Serializable;
import java.util.Set;

import kd.bos.form.IFormView;

public class CreateApproveBillCalPersonDealEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Long> calPersonSet;
    private transient IFormView view;
    private String errorCustomMsg;

    public Set<Long> getCalPersonSet() {
        return calPersonSet;
    }

    public void setCalPersonSet(Set<Long> calPersonSet) {
        this.calPersonSet = calPersonSet;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getErrorCustomMsg() {
        return errorCustomMsg;
    }

    public void setErrorCustomMsg(String errorCustomMsg) {
        this.errorCustomMsg = errorCustomMsg;
    }
}
