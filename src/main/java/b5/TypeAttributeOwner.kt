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

class TypeAttributeOwner(
  list: List<TypeAttribute<*>>,
) : AttributeArrayOwner<TypeAttribute<*>, TypeAttribute<*>>() {
  companion object {
    @JvmField val registry: TypeRegistry<TypeAttribute<*>, TypeAttribute<*>> = AttributeRegistry()
    @JvmField val EMPTY: TypeAttributeOwner = TypeAttributeOwner(emptyList())
  }

  // The owner keeps its map private and offers only a getter; the attributes replace it as they grow.
  private var attributes: ArrayMap<TypeAttribute<*>>
    get() = arrayMap
    set(value) {
      AttributeArrayOwner::class.java.getDeclaredField("arrayMap").apply { isAccessible = true }.set(this, value)
    }

  init {
    attributes = EmptyArrayMap.INSTANCE as ArrayMap<TypeAttribute<*>>
    for (item in list) {
      val key = registry.getId(item::class)
      val size = attributes.size
      if (size != 0) {
        if (size == 1) {
          // Switch from the single-entry map to an array-backed map
          val single = attributes as OneElementArrayMap<TypeAttribute<*>>
          val singleKey = single.index
          // Same key as the single entry, so replace it instead of growing.
          if (singleKey == key) {
            attributes = OneElementArrayMap(item, key)
            continue
          }
          val arrayMap = ArrayMapImpl<TypeAttribute<*>>()
          // Start with 20 empty slots, then copy the existing single entry in before adding this
          // item.
          arrayMap.slots = arrayOfNulls<Any>(20)
          arrayMap.entryCount = 0
          attributes = arrayMap
          arrayMap[singleKey] = single.value
        }
        attributes[key] = item
        continue
      }
      attributes = OneElementArrayMap(item, key)
    }
  }


  override fun getTypeRegistry(): TypeRegistry<TypeAttribute<*>, TypeAttribute<*>> = registry
}

/** Hands out one id per attribute class, as the library's TypeAttributes registry does. */
class AttributeRegistry : TypeRegistry<TypeAttribute<*>, TypeAttribute<*>>() {
  override fun customComputeIfAbsent(map: ConcurrentHashMap<String, Int>, key: String, compute: (String) -> Int): Int =
    map[key] ?: synchronized(this) { map[key] ?: compute(key).also { map[key] = it } }
}

// ArrayMapImpl keeps its slots and size private; the owner sets them when it switches maps.
private var ArrayMapImpl<*>.slots: Array<Any?>
  @Suppress("UNCHECKED_CAST") get() = libraryField("data").get(this) as Array<Any?>
  set(value) = libraryField("data").set(this, value)

private var ArrayMapImpl<*>.entryCount: Int
  get() = libraryField("size").getInt(this)
  set(value) = libraryField("size").setInt(this, value)
