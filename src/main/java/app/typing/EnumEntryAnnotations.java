/*
 * A Function0 whose invoke asks the owner's annotation loader for one entry's annotations, with
 * the owner as the proto container, and returns them.
 */
package app.typing;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedClassDescriptor;

/**
 * Loads the annotations of one enum entry of a deserialized enum class, when its annotations are
 * first read.
 */
public final class EnumEntryAnnotations implements Function0 {
    public final DeserializedClassDescriptor owner;
    public final ProtoBuf.EnumEntry entry;

    public EnumEntryAnnotations(DeserializedClassDescriptor owner, ProtoBuf.EnumEntry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final Object invoke() {
        // The loader is reached through the owner's deserialization context and its components.
        List annotations = owner.getC().getComponents().getAnnotationAndConstantLoader()
                .loadEnumEntryAnnotations(owner.getThisAsProtoContainer$deserialization(), entry);
        // toList returns a new read-only list, separate from the loader's.
        return CollectionsKt.toList(annotations);
    }
}
