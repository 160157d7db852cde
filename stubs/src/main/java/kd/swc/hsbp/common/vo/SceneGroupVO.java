// Stand-in for the payroll library's group of a payroll scene (kept as JSON in groupcontent): its
// number, name and rules.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class SceneGroupVO {
    private int index;
    private LocaleString name;
    private List<SceneRuleVO> rules = new ArrayList<>();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<SceneRuleVO> getRules() {
        return rules;
    }

    public void setRules(List<SceneRuleVO> rules) {
        this.rules = rules;
    }
}
