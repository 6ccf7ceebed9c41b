/*
 * Contract for objects that reset their internal state so configuration can be loaded again.
 */
package norbetro.plugin.ibatis.reload;

public interface ReInitializable {
    /**
     * 重新初始化对象的内部状态，以便重新加载配置
     */
    public void reinit();
}
