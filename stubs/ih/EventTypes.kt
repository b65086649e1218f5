// Stand-in for the engine's events: an event is named by its type, listeners are kept per type.
package ih

object EventTypes {
  open class Event(val type: String)

  interface EventListener<T> {
    fun onEvent(event: T)
  }

  class EventDispatcher {
    private val listeners = mutableMapOf<String, MutableList<EventListener<Event>>>()

    fun addListener(type: String, listener: EventListener<Event>) {
      listeners.getOrPut(type) { mutableListOf() }.add(listener)
    }

    fun removeListener(listener: EventListener<Event>) {
      listeners.values.forEach { it.remove(listener) }
    }

    fun dispatch(event: Event) {
      listeners[event.type]?.toList()?.forEach { it.onEvent(event) }
    }
  }
}
