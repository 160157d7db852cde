// Stand-in for the payroll library's result of checking a rule: the messages of what is wrong.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo {
    private final List<String> msgList = new ArrayList<>();

    public boolean isSuccess() {
        return msgList.isEmpty();
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void addMsg(String msg) {
        msgList.add(msg);
    }
}
