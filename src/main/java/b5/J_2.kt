package b5

class J_2(
  list: List<i_2>,
) : h5.d_2<i_2>() {
  companion object {
    @JvmField val b: k3.d_2 = k3.d_2()
    @JvmField val c: J_2 = J_2(I3.v_2)
  }

  init {
    a = h5.k_2
    for (item in list) {
      val key = b.W0(i_2::class)
      val size = a.b()
      if (size != 0) {
        if (size == 1) {
          // Switch from the single-entry map to an array-backed map
          val single = a as h5.p_2<i_2>
          val singleKey = single.b
          // Same key as the single entry, so replace it instead of growing.
          if (singleKey == key) {
            a = h5.p_2(key, item)
            continue
          }
          val arrayMap = h5.c_2<i_2>()
          // Start with 20 empty slots, then copy the existing single entry in before adding this
          // item.
          arrayMap.a = arrayOfNulls<Any>(20)
          arrayMap.b = 0
          a = arrayMap
          arrayMap.e(singleKey, single.a)
        }
        a.e(key, item)
        continue
      }
      a = h5.p_2(key, item)
    }
  }
}
