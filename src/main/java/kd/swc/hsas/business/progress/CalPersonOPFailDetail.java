/*
 * One failure of a batch operation on calculation persons, kept as JSON in the task's custom data
 * ("failDetailJson"). A person id of -1 marks a failure that belongs to no person.
 */
package kd.swc.hsas.business.progress;

import java.io.Serializable;

public class CalPersonOPFailDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    private long personId;
    private String personName;
    private String fileNumber;
    private String errorMsg;

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
