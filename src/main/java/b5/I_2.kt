package b5

import l4.O_2

/**
 * When c is 0, d is a list; any other c means d is a map.
 */
class I_2(
  @JvmField val c: Int,
  @JvmField val d: Any,
) : N_2() {

  override fun a(): Boolean =
    when (c) {
      1 -> false
      else -> super.a()
    }

  override fun e(): Boolean =
    when (c) {
      1 -> (d as Map<*, *>).isEmpty()
      else -> super.e()
    }

  final override fun g(key: M_2): P? =
    when (c) {
      0 -> if ((d as ArrayList<*>).contains(key)) Y_2.j(key.i() as O_2) else null
      else -> (d as Map<*, *>)[key] as P?
    }
}
