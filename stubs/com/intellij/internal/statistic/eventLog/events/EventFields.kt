// Stand-in for the host's event-log fields: a named field and the value logged for it.
package com.intellij.internal.statistic.eventLog.events

abstract class EventField<T>(val name: String) {
  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

/** A field of one value, checked against its validation rules. */
open class PrimitiveEventField<T>(name: String, val validationRule: List<String> = emptyList()) : EventField<T>(name)

class IntEventField(name: String) : PrimitiveEventField<Int>(name)
class LongEventField(name: String) : PrimitiveEventField<Long>(name)
class FloatEventField(name: String) : PrimitiveEventField<Float>(name)
class DoubleEventField(name: String) : PrimitiveEventField<Double>(name)
class BooleanEventField(name: String) : PrimitiveEventField<Boolean>(name)
class ClassEventField(name: String) : PrimitiveEventField<Class<*>>(name)
class EnumEventField<T : Enum<*>>(name: String) : PrimitiveEventField<T>(name)

/** A field holding a list of objects. */
class ObjectListEventField(name: String) : EventField<List<Any>>(name)
