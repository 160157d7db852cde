// Stand-in for the platform's operation message contract.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    String getErrorLevel();

    Object getPkValue();
}
