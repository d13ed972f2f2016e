package com.telmeza.obtunesdk.service.provider.telmeza.internal;

/**
 * 按操作码对 {@link InterpretationSession} 执行操作的 {@link Runnable}。
 */
public final class ActionRunnable implements Runnable {
    public final InterpretationSession target;
    public final int actionId;

    /**
     * 构建操作实例
     *
     * @param target   用于后续操作的目标会话
     * @param actionId 指定的操作模式 (0=结束输入, 1=立刻取消, 其他=正常关闭)
     */
    public ActionRunnable(InterpretationSession target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public void run() {
        // Every code other than 0 and 1 closes the socket with 1000, the WebSocket normal-closure
        // status.
        switch (actionId) {
            case 0: target.markInputFinished(); return;
            case 1: target.cancel(); return;
            default: target.closeSocket(1000, "finish"); return; // 正常关闭
        }
    }
}
