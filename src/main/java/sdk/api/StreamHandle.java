/*
 * Returned by CallStarter.startCall to control the call it started.
 */
package sdk.api;

/** 表示已开启的聊天流调用，可用于检测状态并提前终止输出。 */
public interface StreamHandle {
    boolean isActive();

    void stop();
}
