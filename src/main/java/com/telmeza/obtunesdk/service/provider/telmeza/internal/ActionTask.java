package com.telmeza.obtunesdk.service.provider.telmeza.internal;

/**
 * 按操作码调用 {@link InterpretProvider} 初始化或销毁的 {@link Runnable}。
 */
public final class ActionTask implements Runnable {
    public final int action;

    /**
     * 构建系统级动作
     *
     * @param action 需要执行的指令 (0=销毁, 其他=初始化)
     */
    public ActionTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        // Only 0 tears down. Any other value, including negatives, initializes.
        switch (action) {
            case 0: InterpretProvider.teardown(); break;
            default: InterpretProvider.initialize(); break;
        }
    }
}
