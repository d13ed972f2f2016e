package b5

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor as O_2
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor as M_2
import kotlin.reflect.jvm.internal.impl.types.TypeConstructorSubstitution as N_2
import kotlin.reflect.jvm.internal.impl.types.TypeProjection as P
import kotlin.reflect.jvm.internal.impl.types.TypeUtils

/**
 * When c is 0, d is a list; any other c means d is a map.
 */
class I_2(
  @JvmField val c: Int,
  @JvmField val d: Any,
) : N_2() {

  override fun approximateCapturedTypes(): Boolean =
    when (c) {
      1 -> false
      else -> super.approximateCapturedTypes()
    }

  override fun isEmpty(): Boolean =
    when (c) {
      1 -> (d as Map<*, *>).isEmpty()
      else -> super.isEmpty()
    }

  final override fun get(key: M_2): P? =
    when (c) {
      0 -> if ((d as ArrayList<*>).contains(key)) TypeUtils.makeStarProjection(key.declarationDescriptor as O_2) else null
      else -> (d as Map<*, *>)[key] as P?
    }
}
