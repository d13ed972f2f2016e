package app.typing;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaClassMemberScope;

/**
 * The names of a Java class's functions and variables, as an enum entry's member names.
 */
public final class MemberNames implements Function0 {
    public final LazyJavaClassMemberScope scope;

    public MemberNames(LazyJavaClassMemberScope scope) {
        this.scope = scope;
    }

    @Override
    public final Object invoke() {
        return SetsKt.plus(scope.getFunctionNames(), (Iterable) scope.getVariableNames());
    }
}
