/*
 * Callback that receives an integer status code plus any data object.
 */
package dortator.pda.util;

/**
 * 根据状态回调进程的接口。
 * 
 *
 */
public interface RunnableOnStatus {
    public void runOnStatus(int status, Object data);
}
