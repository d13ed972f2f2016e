/*
 * Adapts kotlin-reflect's type-constructor substitution to two backing shapes chosen by kind. With
 * kind 0, data is a list of type constructors, and each one maps to a star projection of its
 * parameter. With any other kind, data is a map from constructor to projection.
 */
package b5

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor
import kotlin.reflect.jvm.internal.impl.types.TypeConstructorSubstitution
import kotlin.reflect.jvm.internal.impl.types.TypeProjection
import kotlin.reflect.jvm.internal.impl.types.TypeUtils

/**
 * When kind is 0, data is a list; any other kind means data is a map.
 */
class ConstructorSubstitution(
  @JvmField val kind: Int,
  @JvmField val data: Any,
) : TypeConstructorSubstitution() {

  /**
   * Only kind 1 turns off approximation of captured types; every other kind keeps the base class's
   * answer.
   */
  override fun approximateCapturedTypes(): Boolean =
    when (kind) {
      1 -> false
      else -> super.approximateCapturedTypes()
    }

  override fun isEmpty(): Boolean =
    when (kind) {
      // Kind 1 is empty exactly when its map is; kind 0, and any other kind, keeps the base
      // class's answer.
      1 -> (data as Map<*, *>).isEmpty()
      else -> super.isEmpty()
    }

  final override fun get(key: TypeConstructor): TypeProjection? =
    when (kind) {
      // A constructor found in the list gets a star projection built from its declaration
      // descriptor, which the cast requires to be a type parameter. One not found gets null,
      // meaning no substitution.
      0 -> if ((data as ArrayList<*>).contains(key)) TypeUtils.makeStarProjection(key.declarationDescriptor as TypeParameterDescriptor) else null
      else -> (data as Map<*, *>)[key] as TypeProjection?
    }
}
