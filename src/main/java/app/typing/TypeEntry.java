package app.typing;

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.JavaTypeQualifiersByElementType;
import kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker;

/**
 * Pairs a type argument with its qualifier context and parameter. type is null where isStarProjection is
 * true for the argument.
 */
public final class TypeEntry {
    public final KotlinTypeMarker type;
    public final JavaTypeQualifiersByElementType context;
    public final TypeParameterDescriptor parameter;

    public TypeEntry(KotlinTypeMarker type, JavaTypeQualifiersByElementType context, TypeParameterDescriptor parameter) {
        this.type = type;
        this.context = context;
        this.parameter = parameter;
    }
}
