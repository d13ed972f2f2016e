/*
 * Mutable holder for an okio Source with finished and closed flags, and no logic of its own.
 */
package model;

import okio.Source;

/**
 * 读取状态。
 */
public final class ReadState {
    public Source source;
    public boolean finished;
    public boolean closed;
}
