package com.drasaro.publicsdk.util.jsonverify

import cats.kernel.BoundedEnumerable
import com.drasaro.util.syntax.iterable._
import io.dylemma.spac._
import io.dylemma.spac.json._

import scala.util.Try

/** More strict implementation of JsonRequirement. The file must contain
  * the value specified via the parser passed to the `expect` function at
  * the path specified via the following `at` call. The confidence value
  * can either be a constant via `withConfidence` or derived from the matching
  * expected value via `withConfidenceFrom`.
  */
object Strict {

	// checks a JSON source, returning the confidence of a match if there is one
	trait JsonRequirement[A] {
		def verify(source: Source[JsonEvent], maxTokens: Int): Option[A]
	}

	// easy access to construct full requirements
	def expect[T](parser: JsonParser[T]): JsonExpectPartialApply[T] = JsonExpectPartialApply(parser, None)

	case class JsonExpectPartialApply[T](parser: JsonParser[T], path: Option[ContextMatcher[JsonStackElem, _]]) {
		def at(newPath: ContextMatcher[JsonStackElem, _]) = JsonExpectWithPath(parser, newPath)
	}

	case class JsonExpectWithPath[T](parser: JsonParser[T], path: ContextMatcher[JsonStackElem, _]) {
		def withConfidence[A: BoundedEnumerable](confidence: A): ParsingJsonRequirement[T, A] = ParsingJsonRequirement(parser, path, _ => Some(confidence))
		def withConfidenceFrom[A: BoundedEnumerable](checker: T => Option[A]): ParsingJsonRequirement[T, A] = ParsingJsonRequirement(parser, path, checker)
	}

	case class ParsingJsonRequirement[T, A](
		parser: JsonParser[T],
		path: ContextMatcher[JsonStackElem, _],
		confidenceChecker: T => Option[A]
	)(implicit A: BoundedEnumerable[A]) extends JsonRequirement[A] {

		override def verify(source: Source[JsonEvent], maxTokens: Int): Option[A] = {
			var bestConfidence: Option[A] = None
			implicit val confidenceOrdering: Ordering[A] = A.order.toOrdering

			// once the maximum confidence is reached, there is no need to read further
			def hasDefiniteConfidence: Boolean =
				bestConfidence.contains(A.maxBound)

			// Parse failures are swallowed, so malformed or cut-off JSON still returns whatever
			// confidence was found before the failure.
			Try {
				val parsingTransformer = Splitter.json(path).as(parser)

				// Reading stops after maxTokens events, or as soon as the maximum confidence is
				// seen; bestConfidence is rechecked on each event.
				val truncationTransformer =
					Transformer.take[JsonEvent](maxTokens)
						.through(Transformer.takeWhile[JsonEvent](_ => !hasDefiniteConfidence))

				val fileParser = truncationTransformer.through(parsingTransformer).parseTap { item =>
					val confidence = confidenceChecker(item)
					// Keeps the higher of the previous best and this match; a None from the
					// checker leaves the best unchanged.
					bestConfidence = (bestConfidence ++ confidence).maxOpt
				}

				fileParser.parse(source)
			}

			bestConfidence
		}
	}
	def bestOf[A: Ordering](requirements: JsonRequirement[A]*): JsonRequirement[A] = new JsonRequirement[A] {
		def verify(source: Source[JsonEvent], maxTokens: Int): Option[A] = {
			// Each requirement reads the same source with the same token limit; with no
			// requirements or no matches the result is None.
			requirements.view.flatMap { _.verify(source, maxTokens) }.maxOpt
		}
	}
}
