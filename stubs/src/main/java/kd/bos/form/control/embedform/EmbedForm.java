// Stand-in for the platform's embedded-form control: the form it shows and how it joins the page.
package kd.bos.form.control.embedform;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class EmbedForm extends Control {
    private String refFormNumber;
    private String refModelType;
    private String joinRightField;
    private LocaleString name;

    public String getRefFormNumber() {
        return refFormNumber;
    }

    public void setRefFormNumber(String refFormNumber) {
        this.refFormNumber = refFormNumber;
    }

    public String getRefModelType() {
        return refModelType;
    }

    public void setRefModelType(String refModelType) {
        this.refModelType = refModelType;
    }

    public String getJoinRightField() {
        return joinRightField;
    }

    public void setJoinRightField(String joinRightField) {
        this.joinRightField = joinRightField;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
