// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac.xml

import io.dylemma.spac.Parser

object XmlParser {

	/** The attribute of the first element, failing where it is missing. */
	def attr(name: String): XmlParser[String] =
		attrOpt(name).map(_.getOrElse(throw new IllegalArgumentException(s"the element has no '$name' attribute")))

	/** The attribute of the first element, if it has one. */
	def attrOpt(name: String): XmlParser[Option[String]] = new Parser[XmlEvent, Option[String]] {
		def newHandler: Parser.Handler[XmlEvent, Option[String]] = new Parser.Handler[XmlEvent, Option[String]] {
			def step(in: XmlEvent) = in match {
				case XmlEvent.ElemStart(_, attrs) => Left(attrs.get(name))
				case _ => Right(this)
			}
			def finish(): Option[String] = throw new IllegalArgumentException(s"no element to read the '$name' attribute from")
		}
	}

	/** All the text of the events, joined. */
	def forText: XmlParser[String] = new Parser[XmlEvent, String] {
		def newHandler: Parser.Handler[XmlEvent, String] = new Parser.Handler[XmlEvent, String] {
			private val text = new StringBuilder
			def step(in: XmlEvent) = {
				in match {
					case XmlEvent.Text(value) => text ++= value
					case _ =>
				}
				Right(this)
			}
			def finish(): String = text.result()
		}
	}
}
