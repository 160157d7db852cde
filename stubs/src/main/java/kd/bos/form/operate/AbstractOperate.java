// Stand-in for the platform's operation base: an operation known by its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
