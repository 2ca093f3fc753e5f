// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

import scala.collection.mutable

/** Turns a stream of `In` events into a stream of `Out` values, pushing each one downstream as it comes. */
abstract class Transformer[-In, +Out] { self =>
	def newHandler: Transformer.Handler[In, Out]

	def through[Out2](next: Transformer[Out, Out2]): Transformer[In, Out2] = new Transformer[In, Out2] {
		def newHandler: Transformer.Handler[In, Out2] = new Transformer.Handler[In, Out2] {
			private val first = self.newHandler
			private val second = next.newHandler
			def push(in: In, downstream: Out2 => Boolean): Boolean = {
				var secondWantsMore = true
				val firstWantsMore = first.push(in, { out => secondWantsMore = second.push(out, downstream); secondWantsMore })
				if (!secondWantsMore) false
				else if (!firstWantsMore) { second.finish(downstream); false }
				else true
			}
			def finish(downstream: Out2 => Boolean): Unit = {
				var secondWantsMore = true
				first.finish { out => secondWantsMore = secondWantsMore && second.push(out, downstream); secondWantsMore }
				if (secondWantsMore) second.finish(downstream)
			}
		}
	}

	/** Feeds the outputs to `parser`, which gives the result. */
	def into[Out2](parser: Parser[Out, Out2]): Parser[In, Out2] = new Parser[In, Out2] {
		def newHandler: Parser.Handler[In, Out2] = new Parser.Handler[In, Out2] {
			private val transformer = self.newHandler
			private var parserHandler = parser.newHandler
			private var result: Option[Out2] = None
			private val downstream: Out => Boolean = out => parserHandler.step(out) match {
				case Left(done) => result = Some(done); false
				case Right(next) => parserHandler = next; true
			}
			def step(in: In): Either[Out2, Parser.Handler[In, Out2]] = {
				val wantsMore = transformer.push(in, downstream)
				result match {
					case Some(done) => Left(done)
					case None if !wantsMore => Left(parserHandler.finish())
					case None => Right(this)
				}
			}
			def finish(): Out2 = {
				transformer.finish(downstream)
				result.getOrElse(parserHandler.finish())
			}
		}
	}

	def map[Out2](f: Out => Out2): Transformer[In, Out2] = new Transformer[In, Out2] {
		def newHandler: Transformer.Handler[In, Out2] = new Transformer.Handler[In, Out2] {
			private val inner = self.newHandler
			def push(in: In, downstream: Out2 => Boolean): Boolean = inner.push(in, out => downstream(f(out)))
			def finish(downstream: Out2 => Boolean): Unit = inner.finish(out => downstream(f(out)))
		}
	}

	/** Runs both transformers over the same events; their outputs go downstream in the order they come. */
	def merge[In2 <: In, Out2 >: Out](other: Transformer[In2, Out2]): Transformer[In2, Out2] = new Transformer[In2, Out2] {
		def newHandler: Transformer.Handler[In2, Out2] = new Transformer.Handler[In2, Out2] {
			private val left = self.newHandler
			private val right = other.newHandler
			private var leftRunning, rightRunning, downstreamWantsMore = true
			private def watch(downstream: Out2 => Boolean): Out2 => Boolean = { out =>
				downstreamWantsMore = downstreamWantsMore && downstream(out)
				downstreamWantsMore
			}
			def push(in: In2, downstream: Out2 => Boolean): Boolean = {
				if (leftRunning) leftRunning = left.push(in, watch(downstream))
				if (rightRunning && downstreamWantsMore) rightRunning = right.push(in, watch(downstream))
				downstreamWantsMore && (leftRunning || rightRunning)
			}
			def finish(downstream: Out2 => Boolean): Unit = {
				if (leftRunning) left.finish(watch(downstream))
				if (rightRunning && downstreamWantsMore) right.finish(watch(downstream))
			}
		}
	}

	def drain: Parser[In, Unit] = parseTap(_ => ())

	def parseTap(f: Out => Unit): Parser[In, Unit] = into(new Parser[Out, Unit] {
		def newHandler: Parser.Handler[Out, Unit] = new Parser.Handler[Out, Unit] {
			def step(out: Out) = { f(out); Right(this) }
			def finish(): Unit = ()
		}
	})

	def parseToList: Parser[In, List[Out]] = into(Parser.fromBuilder(List.newBuilder[Out]))

	/** The first output, failing with NoSuchElementException where there is none. */
	def parseFirst: Parser[In, Out] = parseFirstOpt.map(_.getOrElse(throw new NoSuchElementException("expected at least one output, but found none")))

	def parseFirstOpt: Parser[In, Option[Out]] = into(new Parser[Out, Option[Out]] {
		def newHandler: Parser.Handler[Out, Option[Out]] = new Parser.Handler[Out, Option[Out]] {
			def step(out: Out) = Left(Some(out))
			def finish(): Option[Out] = None
		}
	})

	/** A lazy Source of the outputs: the underlying source is read only as far as its consumer asks. */
	def transform(source: Source[In]): Source[Out] = new Source[Out] {
		def iterateWith[T](f: Iterator[Out] => T): T = source.iterateWith { events =>
			f(new Iterator[Out] {
				private val handler = self.newHandler
				private val buffer = mutable.Queue.empty[Out]
				private var running = true
				private val collect: Out => Boolean = { out => buffer += out; true }
				def hasNext: Boolean = {
					while (buffer.isEmpty && running) {
						if (events.hasNext) running = handler.push(events.next(), collect)
						else { handler.finish(collect); running = false }
					}
					buffer.nonEmpty
				}
				def next(): Out = if (hasNext) buffer.dequeue() else throw new NoSuchElementException("no more outputs")
			})
		}
	}
}

object Transformer {

	trait Handler[-In, +Out] {
		/** Pushes the outputs for one event to `downstream`, which answers whether it wants more;
		  * answers false once this handler wants no more events (it has then pushed all it will). */
		def push(in: In, downstream: Out => Boolean): Boolean
		/** Called at the end of the input, for any last outputs. */
		def finish(downstream: Out => Boolean): Unit
	}

	private def stateless[In, Out](f: (In, Out => Boolean) => Boolean): Transformer[In, Out] = new Transformer[In, Out] {
		def newHandler: Handler[In, Out] = new Handler[In, Out] {
			def push(in: In, downstream: Out => Boolean): Boolean = f(in, downstream)
			def finish(downstream: Out => Boolean): Unit = ()
		}
	}

	def take[In](max: Int): Transformer[In, In] = new Transformer[In, In] {
		def newHandler: Handler[In, In] = new Handler[In, In] {
			private var taken = 0
			def push(in: In, downstream: In => Boolean): Boolean = (taken < max) && {
				taken += 1
				downstream(in) && taken < max
			}
			def finish(downstream: In => Boolean): Unit = ()
		}
	}

	/** Passes events on while `predicate` holds; it is asked once per event, as the event arrives. */
	def takeWhile[In](predicate: In => Boolean): Transformer[In, In] = stateless { (in, downstream) => predicate(in) && downstream(in) }

	def collect[In, Out](pf: PartialFunction[In, Out]): Transformer[In, Out] = stateless { (in, downstream) =>
		!pf.isDefinedAt(in) || downstream(pf(in))
	}
}
