// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac.xml

/** Names and attributes go by their local part. */
sealed trait XmlEvent

object XmlEvent {
	case class ElemStart(name: String, attrs: Map[String, String]) extends XmlEvent
	case class ElemEnd(name: String) extends XmlEvent
	case class Text(value: String) extends XmlEvent
}
