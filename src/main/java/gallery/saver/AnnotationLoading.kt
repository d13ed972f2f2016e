package gallery.saver

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.load.kotlin.MemberSignature
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue

/** The loader the annotation visitors of a binary class report to. */
interface AnnotationLoading {
    fun loadAnnotation(classId: ClassId, source: SourceElement, result: MutableList<Any?>): KotlinJvmBinaryClass.AnnotationArgumentVisitor

    fun loadAnnotationIfNotSpecial(classId: ClassId, source: SourceElement, result: MutableList<Any?>): KotlinJvmBinaryClass.AnnotationArgumentVisitor?

    fun isImplicitRepeatableContainer(annotationClassId: ClassId): Boolean

    fun createConstant(name: Name?, value: Any?): ConstantValue<*>?
}

/** A binary class's member annotations while it is visited: per member signature, as they are read. */
interface MemberAnnotations {
    val loader: AnnotationLoading
    val memberAnnotations: HashMap<MemberSignature, MutableList<Any?>>
}

/** One annotation being read: its class, the arguments read so far and where it goes when done. */
interface AnnotationArguments {
    val loader: AnnotationLoading
    val annotationClass: ClassDescriptor
    val annotationClassId: ClassId
    val arguments: HashMap<Name, ConstantValue<*>>
    val result: MutableCollection<Any?>
}

/** A class that could not be found, with the type parameter counts of it and its outer classes. */
data class ClassRequest(val classId: ClassId, val typeParametersCount: List<Int>)
