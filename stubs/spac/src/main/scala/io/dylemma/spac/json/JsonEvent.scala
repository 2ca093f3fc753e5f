// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac.json

sealed trait JsonEvent

object JsonEvent {
	case object ObjectStart extends JsonEvent
	case object ObjectEnd extends JsonEvent
	case object ArrayStart extends JsonEvent
	case object ArrayEnd extends JsonEvent
	/** Starts a field; the events of its value follow, then its FieldEnd. */
	case class FieldStart(name: String) extends JsonEvent
	case class FieldEnd() extends JsonEvent
	/** A string, number, boolean or null value, as its JSON text (a string without its quotes). */
	case class Value(text: String) extends JsonEvent
}

/** An open field in the stack that a JSON splitter matches. */
case class JsonStackElem(name: String)
