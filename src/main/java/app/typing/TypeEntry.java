package app.typing;

import l4.O_2;

/**
 * Pairs a type argument with its qualifier context and parameter. type is null where c5.g_2.K is
 * true for the argument.
 */
public final class TypeEntry {
    public final e5.c_2 type;
    public final u4.u_2 context;
    public final O_2 parameter;

    public TypeEntry(e5.c_2 type, u4.u_2 context, O_2 parameter) {
        this.type = type;
        this.context = context;
        this.parameter = parameter;
    }
}
