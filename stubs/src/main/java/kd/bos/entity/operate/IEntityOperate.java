// Stand-in for the platform's entity operation contract.
package kd.bos.entity.operate;

public interface IEntityOperate {
    /** Whether the list skips its refresh after the operation. */
    void setCancelRefresh(boolean cancelRefresh);
}
