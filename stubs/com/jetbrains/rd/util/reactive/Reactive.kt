// Stand-in for the maker's reactive library: signals, properties and a viewable map, advised for a lifetime.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

fun ISource<Unit>.fire() = (this as Signal<Unit>).fire(Unit)

/** A value that tells its handlers the current value when they are advised, then each change. */
interface IProperty<T> : ISource<T> {
  var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

open class OptProperty<T : Any>() : IProperty<T> {
  constructor(initial: T) : this() {
    value = initial
  }

  private val changes = Signal<T>()

  @Volatile
  var valueOrNull: T? = null
    private set

  override var value: T
    get() = valueOrNull ?: error("The property has no value")
    set(newValue) {
      synchronized(this) {
        if (valueOrNull == newValue) return
        valueOrNull = newValue
      }
      changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

class Property<T>(initial: T) : IProperty<T> {
  private val holder = OptProperty<Box<T>>().apply { value = Box(initial) }

  override var value: T
    get() = holder.value.value
    set(newValue) {
      holder.value = Box(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = holder.advise(lifetime) { handler(it.value) }

  private data class Box<T>(val value: T)
}

/** Calls [action] each time the value turns true, and at once if it is true. */
fun IProperty<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = advise(lifetime) { if (it) action(lifetime) }

/** A list that tells its handlers of each element added or removed. */
class ViewableList<T : Any> private constructor(private val elements: MutableList<T>) : MutableList<T> by elements {
  constructor() : this(java.util.concurrent.CopyOnWriteArrayList())

  sealed class Event<T> {
    abstract val index: Int
    abstract val element: T
    data class Add<T>(override val index: Int, override val element: T) : Event<T>()
    data class Remove<T>(override val index: Int, override val element: T) : Event<T>()
  }

  private val changes = Signal<Event<T>>()

  /**
   * A new handler here hears only later changes, whereas the reactive library's list first gives
   * it an Add for each element already present.
   */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) = changes.advise(lifetime, handler)

  /**
   * Only add, addAll, removeAt, remove and clear fire events in this stub. Calls such as add at an
   * index or set change the list with no event, whereas the reactive library's list fires Add and
   * Update events for them.
   */
  override fun add(element: T): Boolean = elements.add(element).also { changes.fire(Event.Add(elements.size - 1, element)) }

  override fun addAll(elements: Collection<T>): Boolean = elements.toList().onEach { add(it) }.isNotEmpty()

  override fun removeAt(index: Int): T = elements.removeAt(index).also { changes.fire(Event.Remove(index, it)) }

  override fun remove(element: T): Boolean = elements.indexOf(element).let { index -> index >= 0 && removeAt(index).let { true } }

  override fun clear() {
    while (elements.isNotEmpty()) removeAt(elements.size - 1)
  }
}

/** A map whose viewers see each entry with a lifetime that ends when the entry is replaced. */
class ViewableMap<K : Any, V : Any> {
  private val entries = ConcurrentHashMap<K, Pair<V, com.jetbrains.rd.util.lifetime.LifetimeDefinition>>()
  private val added = Signal<Triple<Lifetime, K, V>>()

  operator fun get(key: K): V? = entries[key]?.first

  operator fun set(key: K, value: V) {
    val definition = com.jetbrains.rd.util.lifetime.LifetimeDefinition()
    entries.put(key, value to definition)?.second?.terminate()
    added.fire(Triple(definition.lifetime, key, value))
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    added.advise(lifetime) { (entryLifetime, key, value) -> handler(entryLifetime, key, value) }
    entries.forEach { (key, entry) -> handler(entry.second.lifetime, key, entry.first) }
  }
}
