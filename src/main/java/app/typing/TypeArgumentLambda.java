/*
 * Two type-enhancement callbacks bound to one AbstractSignatureParts and chosen by id. Id 0
 * answers true or false for an annotation met while extracting nullability, based on whether it is
 * an IDE external annotation or a lazy Java annotation in a fitting context. Any other id expands
 * a TypeEntry into one TypeEntry per type argument, pairing each argument with its type parameter
 * and with qualifiers merged from the argument's annotations. It returns null instead when the
 * type is raw and raw arguments are skipped, when the entry has no type, or when no type
 * constructor is found.
 */
package app.typing;

import app.bridge.LibraryAccess;
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.AnnotationQualifierApplicabilityType;
import kotlin.reflect.jvm.internal.impl.load.java.JavaTypeQualifiersByElementType;
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.PossiblyExternalAnnotationDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaAnnotationDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.types.RawTypeImpl;
import kotlin.reflect.jvm.internal.impl.load.java.typeEnhancement.AbstractSignatureParts;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor;
import kotlin.reflect.jvm.internal.impl.types.TypeProjection;
import kotlin.reflect.jvm.internal.impl.types.checker.SimpleClassicTypeSystemContext;
import kotlin.reflect.jvm.internal.impl.types.model.FlexibleTypeMarker;
import kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class TypeArgumentLambda extends Lambda implements Function1 {
    public final int id;
    /**
     * owner supplies the applicability type, the raw-argument setting and, through
     * containerContext, the resolver components.
     */
    public final AbstractSignatureParts owner;

    public TypeArgumentLambda(AbstractSignatureParts owner, int id) {
        super(1);
        this.id = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0: {
                // obj must be non-null; an IDE external annotation gives true before any other
                // check.
                Intrinsics.checkNotNullParameter(obj, "$this$extractNullability");
                AnnotationDescriptor annotation = (AnnotationDescriptor) obj;
                if (annotation instanceof PossiblyExternalAnnotationDescriptor) {
                    PossiblyExternalAnnotationDescriptor javaAnnotation = (PossiblyExternalAnnotationDescriptor) annotation;
                    if (javaAnnotation.isIdeExternalAnnotation()) {
                        return Boolean.TRUE;
                    }
                }
                boolean nullable;
                // Besides IDE external annotations, only lazy Java annotations can report nullable. Their fresh flag, or the owner's context
                // being TYPE_PARAMETER_BOUNDS, makes the result true.
                if (annotation instanceof LazyJavaAnnotationDescriptor) {
                    AbstractSignatureParts current = this.owner;
                    containerContext(current).getComponents().getSettings().getClass();
                    nullable = ((LazyJavaAnnotationDescriptor) annotation).isFreshlySupportedTypeUseAnnotation() || current.getContainerApplicabilityType() == AnnotationQualifierApplicabilityType.TYPE_PARAMETER_BOUNDS;
                } else {
                    nullable = false;
                }
                return Boolean.valueOf(nullable);
            }
            default: {
                TypeEntry typeEntry = (TypeEntry) obj;
                Intrinsics.checkNotNullParameter(typeEntry, "it");
                // The entry's qualifiers are the outer defaults that each argument inherits or
                // merges into.
                JavaTypeQualifiersByElementType qualifiers = typeEntry.context;
                KotlinTypeMarker type = typeEntry.type;
                AbstractSignatureParts current = this.owner;
                boolean enabled = current.getSkipRawTypeArguments();
                ArrayList list = null;
                // When raw type arguments are skipped and the type is raw, null is returned and no
                // arguments are listed.
                if (enabled) {
                    FlexibleTypeMarker flexible;
                    RawTypeImpl raw;
                    // Only a flexible type that is a RawTypeImpl counts as raw here.
                    if (type != null && (flexible = TYPES.asFlexibleType(type)) != null && flexible instanceof RawTypeImpl) {
                        raw = (RawTypeImpl) flexible;
                    } else {
                        raw = null;
                    }
                    if (raw != null) {
                        return list;
                    }
                }
                // A null type, as for a star projection, skips everything and returns null.
                if (type != null) {
                    // The simple type is taken from asRigidType first, then from the flexible form
                    // through lowerBound. If that also fails, asRigidType again, which must be non-null.
                    SimpleType simpleType = (SimpleType) TYPES.asRigidType(type);
                    if (simpleType == null) {
                        FlexibleTypeMarker flexible = TYPES.asFlexibleType(type);
                        if (flexible != null) {
                            simpleType = (SimpleType) TYPES.lowerBound(flexible);
                            if (simpleType == null) {
                                simpleType = (SimpleType) TYPES.asRigidType(type);
                                // checkNotNull throws NullPointerException when no rigid type
                                // exists either.
                                Intrinsics.checkNotNull(simpleType);
                            }
                        } else {
                            simpleType = (SimpleType) TYPES.asRigidType(type);
                            Intrinsics.checkNotNull(simpleType);
                        }
                    }
                    // A null constructor returns null rather than an empty list.
                    TypeConstructor constructor = (TypeConstructor) TYPES.typeConstructor(simpleType);
                    if (constructor != null) {
                        Iterable parameters = constructor.getParameters();
                        Intrinsics.checkNotNullExpressionValue(parameters, "this.parameters");
                        // Only KotlinType types are handled; anything else throws
                        // IllegalArgumentException naming the type and its class.
                        if (!(type instanceof KotlinType)) {
                            StringBuilder builder = new StringBuilder("ClassicTypeSystemContext couldn't handle: ")
                                    .append(type).append(", ");
                            Class typeClass = type.getClass();
                            String message = builder.append(Reflection.getOrCreateKotlinClass(typeClass)).toString();
                            throw new IllegalArgumentException(message.toString());
                        }
                        // Parameters and arguments are paired by position.
                        Iterable arguments = ((KotlinType) type).getArguments();
                        Iterator parameterIterator = parameters.iterator();
                        Iterator argumentIterator = arguments.iterator();
                        // Pairing stops at the shorter sequence and the capacity is the smaller
                        // count: 2 parameters with 3 arguments give 2 entries, and the third
                        // argument is ignored.
                        list = new ArrayList<>(Math.min(sizeOrDefault(parameters), sizeOrDefault(arguments)));
                        while (parameterIterator.hasNext() && argumentIterator.hasNext()) {
                            Object next = parameterIterator.next();
                            TypeProjection argument = (TypeProjection) argumentIterator.next();
                            TypeParameterDescriptor parameter = (TypeParameterDescriptor) next;
                            TypeEntry item;
                            // A star projection keeps the outer qualifiers and gets a null type;
                            // any other argument merges default qualifiers from its own
                            // annotations into the outer ones.
                            if (TYPES.isStarProjection(argument)) {
                                item = new TypeEntry(null, qualifiers, parameter);
                            } else {
                                KotlinType argumentType = (KotlinType) TYPES.getType(argument);
                                // The qualifier resolver is reached through containerContext, read
                                // reflectively for each argument.
                                item = new TypeEntry(argumentType, containerContext(current).getComponents().getAnnotationTypeQualifierResolver().extractAndMergeDefaultQualifiers(qualifiers, argumentType.getAnnotations()), parameter);
                            }
                            list.add(item);
                        }
                    }
                }
                // The list is empty when the type has no arguments or the constructor has no
                // parameters.
                return list;
            }
        }
    }

    /**
     * One type-system context shared by every instance for the type queries above.
     */
    private static final SimpleClassicTypeSystemContext TYPES = SimpleClassicTypeSystemContext.INSTANCE;

    // The signature parts keep their resolver context private in the served kotlin-reflect.
    private static LazyJavaResolverContext containerContext(AbstractSignatureParts parts) {
        try {
            // A failed field read is rethrown as IllegalStateException.
            return (LazyJavaResolverContext) LibraryAccess.libraryField(parts, "containerContext").get(parts);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // The size a list built from the iterable starts with: its size when it is a collection, else 10.
    private static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
