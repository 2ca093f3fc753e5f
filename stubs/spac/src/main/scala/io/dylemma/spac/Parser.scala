// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

import cats.Apply

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/** Consumes events one at a time until it has its result. A failure is thrown as an exception. */
abstract class Parser[-In, +Out] { self =>
	def newHandler: Parser.Handler[In, Out]

	/** Reads the source only as far as the result needs. */
	def parse(source: Source[In]): Out = source.iterateWith { events =>
		var handler = newHandler
		var result = Option.empty[Out]
		while (result.isEmpty && events.hasNext) {
			handler.step(events.next()) match {
				case Left(out) => result = Some(out)
				case Right(next) => handler = next
			}
		}
		result.getOrElse(handler.finish())
	}

	def map[Out2](f: Out => Out2): Parser[In, Out2] = new Parser[In, Out2] {
		def newHandler: Parser.Handler[In, Out2] = new Parser.MappedHandler(self.newHandler, f)
	}

	/** This parser's result, or `other`'s where this one fails; both are fed the same events. */
	def orElse[In2 <: In, Out2 >: Out](other: Parser[In2, Out2]): Parser[In2, Out2] = new Parser[In2, Out2] {
		def newHandler: Parser.Handler[In2, Out2] = new Parser.OrElseHandler[In2, Out2](Right(self.newHandler), Right(other.newHandler))
	}
}

object Parser {

	trait Handler[-In, +Out] {
		/** Left(result) when done, or Right(the handler to go on with). */
		def step(in: In): Either[Out, Handler[In, Out]]
		/** Called at the end of the input. */
		def finish(): Out
	}

	def pure[Out](value: Out): Parser[Any, Out] = new Parser[Any, Out] {
		def newHandler: Handler[Any, Out] = new Handler[Any, Out] {
			def step(in: Any) = Left(value)
			def finish(): Out = value
		}
	}

	/** Adds every event to a new builder and gives its result at the end of the input. */
	def fromBuilder[In, Out](builder: => mutable.Builder[In, Out]): Parser[In, Out] = new Parser[In, Out] {
		def newHandler: Handler[In, Out] = new Handler[In, Out] {
			private val b = builder
			def step(in: In) = { b += in; Right(this) }
			def finish(): Out = b.result()
		}
	}

	private class MappedHandler[In, A, B](var inner: Handler[In, A], f: A => B) extends Handler[In, B] {
		def step(in: In): Either[B, Handler[In, B]] = inner.step(in) match {
			case Left(a) => Left(f(a))
			case Right(next) => inner = next; Right(this)
		}
		def finish(): B = f(inner.finish())
	}

	/** Each side is Left(finished outcome) or Right(running handler). */
	private class OrElseHandler[In, Out](var first: Either[Try[Out], Handler[In, Out]], var second: Either[Try[Out], Handler[In, Out]]) extends Handler[In, Out] {
		private def stepSide(side: Either[Try[Out], Handler[In, Out]], in: In) = side match {
			case Right(h) => Try(h.step(in)) match {
				case Success(Left(out)) => Left(Success(out))
				case Success(Right(next)) => Right(next)
				case Failure(e) => Left(Failure(e))
			}
			case done => done
		}
		private def finishSide(side: Either[Try[Out], Handler[In, Out]]) = side.fold(identity, h => Try(h.finish()))

		def step(in: In): Either[Out, Handler[In, Out]] = {
			first = stepSide(first, in)
			second = stepSide(second, in)
			(first, second) match {
				case (Left(Success(out)), _) => Left(out)
				case (Left(Failure(_)), Left(outcome)) => Left(outcome.get)
				case _ => Right(this)
			}
		}
		def finish(): Out = finishSide(first).orElse(finishSide(second)).get
	}

	/** Both handlers are fed the same events; the result is ready once both are. */
	private class ProductHandler[In, A, B](var a: Either[A, Handler[In, A]], var b: Either[B, Handler[In, B]]) extends Handler[In, (A, B)] {
		def step(in: In): Either[(A, B), Handler[In, (A, B)]] = {
			a = a.flatMap(_.step(in))
			b = b.flatMap(_.step(in))
			(a, b) match {
				case (Left(x), Left(y)) => Left((x, y))
				case _ => Right(this)
			}
		}
		def finish(): (A, B) = (a.fold(identity, _.finish()), b.fold(identity, _.finish()))
	}

	implicit def catsApplyForParser[In]: Apply[({ type F[A] = Parser[In, A] })#F] = new Apply[({ type F[A] = Parser[In, A] })#F] {
		def map[A, B](fa: Parser[In, A])(f: A => B): Parser[In, B] = fa.map(f)
		override def product[A, B](fa: Parser[In, A], fb: Parser[In, B]): Parser[In, (A, B)] = new Parser[In, (A, B)] {
			def newHandler: Handler[In, (A, B)] = new ProductHandler[In, A, B](Right(fa.newHandler), Right(fb.newHandler))
		}
		def ap[A, B](ff: Parser[In, A => B])(fa: Parser[In, A]): Parser[In, B] = product(ff, fa).map { case (f, a) => f(a) }
	}
}
