package b5

import kotlin.reflect.jvm.internal.impl.types.TypeAttribute
import kotlin.reflect.jvm.internal.impl.util.ArrayMap
import kotlin.reflect.jvm.internal.impl.util.ArrayMapImpl
import kotlin.reflect.jvm.internal.impl.util.AttributeArrayOwner
import kotlin.reflect.jvm.internal.impl.util.EmptyArrayMap
import kotlin.reflect.jvm.internal.impl.util.OneElementArrayMap
import kotlin.reflect.jvm.internal.impl.util.TypeRegistry
import java.util.concurrent.ConcurrentHashMap
import app.bridge.libraryField

private typealias i_2 = TypeAttribute<*>

class J_2(
  list: List<i_2>,
) : AttributeArrayOwner<i_2, i_2>() {
  companion object {
    @JvmField val b: TypeRegistry<i_2, i_2> = AttributeRegistry()
    @JvmField val c: J_2 = J_2(emptyList())
  }

  // The owner keeps its map private and offers only a getter; the attributes replace it as they grow.
  private var a: ArrayMap<i_2>
    get() = arrayMap
    set(value) {
      AttributeArrayOwner::class.java.getDeclaredField("arrayMap").apply { isAccessible = true }.set(this, value)
    }

  init {
    a = EmptyArrayMap.INSTANCE as ArrayMap<i_2>
    for (item in list) {
      val key = b.getId(item::class)
      val size = a.size
      if (size != 0) {
        if (size == 1) {
          // Switch from the single-entry map to an array-backed map
          val single = a as OneElementArrayMap<i_2>
          val singleKey = single.index
          // Same key as the single entry, so replace it instead of growing.
          if (singleKey == key) {
            a = OneElementArrayMap(item, key)
            continue
          }
          val arrayMap = ArrayMapImpl<i_2>()
          // Start with 20 empty slots, then copy the existing single entry in before adding this
          // item.
          arrayMap.a = arrayOfNulls<Any>(20)
          arrayMap.b = 0
          a = arrayMap
          arrayMap[singleKey] = single.value
        }
        a[key] = item
        continue
      }
      a = OneElementArrayMap(item, key)
    }
  }


  override fun getTypeRegistry(): TypeRegistry<i_2, i_2> = b
}

/** Hands out one id per attribute class, as the library's TypeAttributes registry does. */
class AttributeRegistry : TypeRegistry<i_2, i_2>() {
  override fun customComputeIfAbsent(map: ConcurrentHashMap<String, Int>, key: String, compute: (String) -> Int): Int =
    map[key] ?: synchronized(this) { map[key] ?: compute(key).also { map[key] = it } }
}

// ArrayMapImpl keeps its slots and size private; the owner sets them when it switches maps.
private var ArrayMapImpl<*>.a: Array<Any?>
  @Suppress("UNCHECKED_CAST") get() = libraryField("data").get(this) as Array<Any?>
  set(value) = libraryField("data").set(this, value)

private var ArrayMapImpl<*>.b: Int
  get() = libraryField("size").getInt(this)
  set(value) = libraryField("size").setInt(this, value)
