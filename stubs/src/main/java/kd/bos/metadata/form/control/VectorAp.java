// Stand-in for the platform's vector icon metadata, with its hover tip.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    private Tips ctlTips;

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (ctlTips != null && ctlTips.getContent() != null) {
            map.put("tips", ctlTips.getContent().getLocaleValue());
        }
        return map;
    }
}
