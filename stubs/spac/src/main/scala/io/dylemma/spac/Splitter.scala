// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

import io.dylemma.spac.json.{JsonEvent, JsonStackElem}
import io.dylemma.spac.xml.{XmlEvent, XmlParser}

/** Cuts a sub-stream for each place whose context the matcher accepts, and runs a parser on each. */
class Splitter[In, Elem, +C](matcher: ContextMatcher[Elem, C], stackChange: In => Splitter.StackChange[Elem], boundaryInSubStream: Boolean) {

	/** One result for each sub-stream, from the parser that `f` gives for its context value. */
	def map[Out](f: C => Parser[In, Out]): Transformer[In, Out] = new Transformer[In, Out] {
		def newHandler: Transformer.Handler[In, Out] = new Transformer.Handler[In, Out] {
			private var stack = Vector.empty[Elem]
			// the depth of the matched place while inside it, else -1
			private var matchDepth = -1
			// the sub-stream's handler, None once it gave its result
			private var subHandler: Option[Parser.Handler[In, Out]] = None

			private def feed(in: In, downstream: Out => Boolean): Boolean = subHandler match {
				case Some(handler) => handler.step(in) match {
					case Left(out) => subHandler = None; downstream(out)
					case Right(next) => subHandler = Some(next); true
				}
				case None => true
			}

			def push(in: In, downstream: Out => Boolean): Boolean = stackChange(in) match {
				case Splitter.Push(elem) =>
					stack :+= elem
					if (matchDepth < 0) matcher(stack) match {
						case Some(context) =>
							matchDepth = stack.length
							subHandler = Some(f(context).newHandler)
							!boundaryInSubStream || feed(in, downstream)
						case None => true
					}
					else feed(in, downstream)
				case Splitter.Pop =>
					val wantsMore =
						if (stack.length == matchDepth) {
							val fedMore = !boundaryInSubStream || feed(in, downstream)
							matchDepth = -1
							val last = subHandler
							subHandler = None
							fedMore && last.forall(handler => downstream(handler.finish()))
						}
						else feed(in, downstream)
					stack = stack.dropRight(1)
					wantsMore
				case Splitter.Keep => feed(in, downstream)
			}

			def finish(downstream: Out => Boolean): Unit = subHandler.foreach(handler => downstream(handler.finish()))
		}
	}

	def joinBy[Out](parser: Parser[In, Out]): Transformer[In, Out] = map(_ => parser)

	def as[Out](implicit parser: Parser[In, Out]): Transformer[In, Out] = map(_ => parser)
}

object Splitter {
	sealed trait StackChange[+Elem]
	case class Push[Elem](elem: Elem) extends StackChange[Elem]
	case object Pop extends StackChange[Nothing]
	case object Keep extends StackChange[Nothing]

	/** A sub-stream for each element whose context matches, from its start to its end. */
	def xml[C](matcher: ContextMatcher[XmlEvent.ElemStart, C]): XmlSplitter[C] = new XmlSplitter(matcher)

	class XmlSplitter[+C](matcher: ContextMatcher[XmlEvent.ElemStart, C]) extends Splitter[XmlEvent, XmlEvent.ElemStart, C](matcher, {
		case start: XmlEvent.ElemStart => Push(start)
		case _: XmlEvent.ElemEnd => Pop
		case _ => Keep
	}, true) {
		def attr(name: String): Transformer[XmlEvent, String] = joinBy(XmlParser.attr(name))
		def text: Transformer[XmlEvent, String] = joinBy(XmlParser.forText)
	}

	/** A sub-stream for each field value whose stack of open fields matches. */
	def json[C](matcher: ContextMatcher[JsonStackElem, C]): Splitter[JsonEvent, JsonStackElem, C] = new Splitter[JsonEvent, JsonStackElem, C](matcher, {
		case JsonEvent.FieldStart(name) => Push(JsonStackElem(name))
		case JsonEvent.FieldEnd() => Pop
		case _ => Keep
	}, false)
}
