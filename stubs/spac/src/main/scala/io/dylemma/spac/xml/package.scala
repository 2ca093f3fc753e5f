// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

import scala.language.implicitConversions

/** XML events from the JDK's StAX, and the context matchers of an XML splitter. */
package object xml {
	type XmlParser[+A] = Parser[XmlEvent, A]

	/** An element with the given local name. */
	def elem(name: String): ContextMatcher[XmlEvent.ElemStart, Unit] = ContextMatcher.step(e => if (e.name == name) Some(()) else None)

	implicit def elemByName(name: String): ContextMatcher[XmlEvent.ElemStart, Unit] = elem(name)

	/** Any element. */
	val * : ContextMatcher[XmlEvent.ElemStart, Unit] = ContextMatcher.step(_ => Some(()))

	/** An element that has the attribute, giving its value. */
	def attr(name: String): ContextMatcher[XmlEvent.ElemStart, String] = ContextMatcher.step(_.attrs.get(name))

	/** Any element, giving its name. */
	val extractElemName: ContextMatcher[XmlEvent.ElemStart, String] = ContextMatcher.step(e => Some(e.name))
}
