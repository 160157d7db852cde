// Stand-in for the payroll library's label metadata builder.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

public final class SWCLabelAp {
    private SWCLabelAp() {
    }

    public static class Builder {
        private final LabelAp label = new LabelAp();

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setFontSize(int size) {
            label.setFontSize(size);
            return this;
        }

        public LabelAp build() {
            return label;
        }
    }
}
