package model;

import m3.l_2;

/**
 * 读取状态。
 */
public final class ReadState {
    /**
     * Mutable holder with public fields; nothing here ties finished and closed together.
     */
    public l_2 source;
    public boolean finished;
    public boolean closed;
}
