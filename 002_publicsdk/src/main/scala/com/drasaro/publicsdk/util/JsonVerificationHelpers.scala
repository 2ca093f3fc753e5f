package com.drasaro.publicsdk.util

import cats.data.NonEmptyList
import cats.implicits._
import cats.kernel.BoundedEnumerable
import com.drasaro.util.syntax.iterable._
import io.dylemma.spac.handlers.{FinishOnError, ManualFinish}
import io.dylemma.spac.json.{JsonEvent, JsonParser, JsonSplitter, JsonStackElem}
import io.dylemma.spac._

import scala.util.Try

object JsonVerificationHelpers {
	
	trait JsonRequirement[A] {
		/** Reads in tokens from the given `source`. If at any point this requirement
		  * determines a confidence value of type `A`, this method will return
		  * what it has determined so far. This can potentially allow it to
		  * decide on a confidence value before reading in all the tokens
		  * of the source, and ideally before the source emits an exception
		  * if the source is "more invalid" further down the line.
		  *
		  * @param source The json source to check
		  * @param maxTokens In order to prevent reading the entire document,
		  *                  tokens are read in one by one until either
		  *                  a definite confidence value is found, or
		  *                  some number of tokens have been read.
		  *                  This parameter specifies the maximum number
		  *                  of tokens that are allowed to be consumed
		  *                  before moving on. Defaults to 100.
		  * @param consume Implicit evidence that the `source` can be converted
		  *                into a stream of [[JsonEvent]]s.
		  * @tparam S The source type
		  * @return Either [[scala.None None]] if there was not enough information
		  *         available in the source to determine any level of confidence,
		  *         or [[scala.Some Some]] value containing the verified
		  *         confidence level.
		  */
		def verify[S](source: S, maxTokens: Int = 100)(implicit consume: ConsumableLike[S, JsonEvent]): Option[A]
	}
	
	def bestOf[A: Ordering](requirements: JsonRequirement[A]*): JsonRequirement[A] = {
		new JsonRequirement[A] {
			def verify[S](source: S, maxTokens: Int)(implicit consume: ConsumableLike[S, JsonEvent]): Option[A] = {
				// Requirements that return None are dropped. The highest confidence wins, and if
				// none are found the result is None.
				requirements.view.flatMap(_.verify(source, maxTokens)).maxOpt
			}
		}
	}
	
	def expect[T](parser: JsonParser[T]): JsonExpectPartialApply[T] = JsonExpectPartialApply(parser, None)
	
	case class JsonExpectPartialApply[T](parser: JsonParser[T], path: Option[ContextMatcher[JsonStackElem, _]]) {
		def at(newPath: ContextMatcher[JsonStackElem, _]) = copy[T](path = Some(newPath))
		def withConfidence[A: BoundedEnumerable](confidence: A) = {
			// Every item the parser produces yields the same fixed confidence.
			ParsingJsonRequirement[T, A](parser, path, Function.const(Some(confidence)))
		}
		def withConfidenceFrom[A: BoundedEnumerable](checker: T => Option[A]) = {
			ParsingJsonRequirement(parser, path, checker)
		}
	}
	case class ParsingJsonRequirement[T, A](parser: JsonParser[T], path: Option[ContextMatcher[JsonStackElem, _]], confidenceChecker: T => Option[A])(implicit A: BoundedEnumerable[A]) extends JsonRequirement[A] {
		def at(path: ContextMatcher[JsonStackElem, _]) = copy(path = Some(path))
		
		def verify[S](source: S, maxTokens: Int = 100)(implicit consume: ConsumableLike[S, JsonEvent]): Option[A] = {
			// Keep track of the most desirable confidence instance we've seen so far.
			var bestConfidence: Option[A] = None
			// maxOpt on the confidences needs an Ordering derived from the enumerable's Order.
			implicit val confidenceOrdering = A.order.toOrdering
			
			// stop parsing as soon as we hit the max enumerable value for confidence
			def hasDefiniteConfidence = bestConfidence.contains(A.maxBound)
			
			// The Try swallows parse errors, the missing-path exception and token-limit effects
			// alike. Whatever confidence was found before the failure is still returned, and a
			// missing path gives None.
			Try {
				val parsingTransformer = JsonSplitter(path getOrElse { throw new Exception("JSON parsing path was not specified! Use `at`!") }) as parser
				// takeWhile is checked per event, so the stream stops at the first event after an
				// item reaches maxBound.
				val truncationTransformer = Transformer.take[JsonEvent](maxTokens) takeWhile (_ => !hasDefiniteConfidence)
				
				// Build a parser out of these two transformers. We're just looking for it to produce a single confidence output.
				val fileParser = truncationTransformer >> parsingTransformer parseForeach { item =>
					val confidence = confidenceChecker(item)
					// A checker result of None never lowers the best confidence found so far.
					bestConfidence = (bestConfidence ++ confidence).maxOpt
				}
				
				fileParser.parse(source)
			}
			
			// Return the most confident result we found.
			bestConfidence
		}
	}
	case class JsonVerifier[A: Ordering](requirements: JsonRequirement[A]*) {
		def verify[S](source: S, maxTokens: Int = 100)(implicit consume: ConsumableLike[S, JsonEvent]): Option[A] = {
			// The lowest confidence across requirements wins. Requirements returning None are
			// ignored rather than treated as failures.
			requirements.flatMap(_.verify(source, maxTokens)).minOpt
		}
	}
	
	/** Checks whether or not `source` contains well formed JSON. This method
	  * will return `true` if either no json parsing errors are emitted, or
	  * if the source happens to be empty. Otherwise `false` will be returned.
	  *
	  * In order to prevent a full-read of any large files that might not be
	  * JSON, this check will only read until 100 "tokens" have been consumed.
	  * After this point, if no invalidating tokens have been encountered,
	  * this method will return `true`.
	  *
	  * @param source The data to check
	  * @param consume Consumable instance that allows the source to be
	  *                interpreted as a stream of JsonEvents.
	  * @tparam S The type of `source`
	  * @return `true` if no JSON parsing errors occur
	  */
	def isJson[S](source: S)(implicit consume: ConsumableLike[S, JsonEvent]): Boolean = Try { 
		// Only errors in the first 100 events make this false. Invalid content further in is never
		// read, and an empty source gives true.
		Transformer.take[JsonEvent](100).parseForeach(_ => ()).parse(source)
	}.isSuccess
	
	class ExpectationFailed(message: String) extends Exception(message)
	def enforceJsonFields(expectations: FieldStackExpectation*) = new JsonParser[Unit] {
		def makeHandler(): Handler[JsonEvent, Unit] = new FieldStackExpectationHandler(expectations.toList)
	}
	
	trait FieldStackExpectation {
		/** When a stream ends, any expectations that haven't been satisfied yet will be checked for an error message.
		  * If the expectation has an error message, it will contribute to the overall error message that is thrown by the handler.
		  */
		def errorWhenUnsatisfied: Option[String]
		
		/** Called for each new field that is encountered.
		  * Returning `Some` indicates that the expectation has been satisfied or violated.
		  * Once an expectation returns something other than `None`, it will not be called again.
		  * @param fieldStack The current stack of fields
		  * @return `None` if this expectation is neither satisfied nor violated, `Some(Right(_))` if it is satisfied, or `Some(Left(errorMessage))` if it is violated
		  */
		def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]]
	}
	
	def expectTopLevelField(field: String) = new ExpectTopLevelField(field)
	class ExpectTopLevelField(field: String) {
		def toBeFirst = new FieldStackExpectation {
			val errorWhenUnsatisfied: Option[String] = Some(s"Expected '$field' to be the first field, but no fields were found")
			def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]] = fieldStack match {
				// Only a top-level field with index 0 matches, so the first top-level field always
				// decides this, one way or the other.
				case (`field`, 0) :: Nil => Some(Right(()))
				case (other, 0) :: Nil => Some(Left(s"Expected '$field' to be the first field, but found '$other' instead"))
				case _ => None
			}
		}
		
		def eventually = new FieldStackExpectation {
			def errorWhenUnsatisfied: Option[String] = Some(s"Expected to find '$field' as a top-level field, but it was not present")
			def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]] = fieldStack match {
				case (`field`, _) :: Nil => Some(Right(()))
				case _ => None
			}
		}
		
		def beforeOtherTopLevelFields(otherTopLevelFields: String*) = new FieldStackExpectation {			
			private val blacklist = otherTopLevelFields.toSet

			// If the blacklist is empty, then any other top-level field will cause "isBlacklisted" to return true
			private val isBlacklisted: String => Boolean = {
				if(blacklist.isEmpty) _ => true
				else blacklist.contains
			}
			
			def errorWhenUnsatisfied = Some(s"Expected to find '$field' as a top-level field, but it was not present")
			def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]] = fieldStack match {
				case (`field`, _) :: Nil => Some(Right(()))
				// Once `field` has been seen, this expectation is satisfied and removed, so
				// blacklisted fields after it are accepted.
				case (otherField, _) :: Nil if isBlacklisted(otherField) =>
					Some(Left(s"Expected '$field' before '$otherField' but '$otherField' was encountered first"))
				case _ => None
			}
		}
		
		def notBeforeOtherExpectedFields = new FieldStackExpectation {
			def errorWhenUnsatisfied: Option[String] = None
			def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]] = fieldStack match {
				case (`field`, _) :: Nil => Some(Left(s"Expected never to find '$field', but found it anyway"))
				case _ => None
			}
		}
	}
	
	def allowTopLevelFields(allowedFields: String*) = new TopLevelFieldWhitelist(allowedFields.toSet)
	class TopLevelFieldWhitelist(allowedFields: Set[String]) extends FieldStackExpectation {
		def errorWhenUnsatisfied: Option[String] = None
		def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]] = fieldStack match {
			// This is never satisfied, so it stays active for the whole stream, and the handler
			// reads every field while it is there.
			case (field, _) :: Nil if !allowedFields.contains(field) => Some(Left(s"Encountered a '$field' field, but the whitelist was $allowedFields"))
			case _ => None
		}
	}
	
	def expectField(fieldName: String) = new ExpectField(fieldName)
	class ExpectField(fieldName: String) extends FieldStackExpectation {
		def errorWhenUnsatisfied: Option[String] = Some(s"Expected to find a '$fieldName' field, but never did")
		def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]] = fieldStack match {
			// The innermost field is the head, so this matches `fieldName` at any nesting depth,
			// not only at the top level.
			case (`fieldName`, _) :: _ => Some(Right(()))
			case _ => None
		}
	}
	
	
	/** Handler for verifying fields in a Json stream.
	  * @param expectations Verifyable expectations
	  */
	class FieldStackExpectationHandler(expectations: List[FieldStackExpectation]) extends Handler[JsonEvent, Unit] with FinishOnError with ManualFinish {
		private var fieldStack: List[(String, Int)] = Nil
		/**
		 * The single 0 is the counter for top-level fields.
		 */
		private var indexStack: NonEmptyList[Int] = NonEmptyList(0, Nil)
		private var activeExpectations: List[FieldStackExpectation] = expectations
		
		def handleInput(input: JsonEvent): Option[Unit] = input match {
			case JsonEvent.FieldStart(field) =>
				// get current index, then increment what's at the head
				val index = indexStack.head
				// Read this field's index, then replace the head with 0 (the counter for fields
				// nested inside it) on top of the parent's counter plus one. For example,
				// top-level fields "a" and "b" get indexes 0 and 1: after "a" starts the stack is
				// [0, 1], and its FieldEnd pops it back to [1].
				indexStack = NonEmptyList(0, index + 1 :: indexStack.tail)
				
				fieldStack = (field, index) :: fieldStack
				
				// Check all the active assertions to see if they're satisfied or violated. Throw or remove as necessary.
				val (remaining, satisfied) = activeExpectations.partitionEither { exp =>
					exp(fieldStack) match {
						case None => Left(exp)
						case Some(result) => Right(result)
					}
				}
				satisfied foreach {
					// The first violation throws and ends the handler with an error. Later decided
					// results are not examined.
					case Left(message) => throw new ExpectationFailed(message)
					case Right(_) => // cool
				}
				// Once no remaining expectation has an error message, only a whitelist stays, to
				// check every later field; without one the handler finishes early.
				activeExpectations = remaining
				
				// If none of the remaining expectations would fail at the end, we can finish early
				if(tryEnd.isEmpty) activeExpectations = activeExpectations.collect { case w: TopLevelFieldWhitelist => w }
				if(activeExpectations.isEmpty) finishWith(Some(())) else None
				
			// This pops both stacks. It assumes every FieldEnd matches an earlier FieldStart;
			// otherwise the index stack's tail is empty and fromListUnsafe throws.
			case JsonEvent.FieldEnd =>
				if(fieldStack.nonEmpty) {
					fieldStack = fieldStack.tail
				}
				// if there are any errors in the stream, the parser will catch them before we get here.
				// that means we can pop the head from the indexStack (the current index)
				indexStack = NonEmptyList.fromListUnsafe(indexStack.tail)
				None
			case _ => None
		}
		override def handleEnd() = {
			val errors = tryEnd
			// All unsatisfied messages are reported together, joined with ", ".
			if(!errors.isEmpty) throw new ExpectationFailed(errors.mkString(", "))
		}
		
		private def tryEnd = activeExpectations.flatMap(_.errorWhenUnsatisfied)
	}
	
	def collectFieldNames: JsonParser[Set[String]] = {
		Transformer.collect[JsonEvent, String]{ case JsonEvent.FieldStart(name) => name }
		.parseWith(new BuilderParser[String, Set[String]])
	}
	
	private class BuilderParser[Elem, That](implicit cbf: collection.generic.CanBuildFrom[Nothing, Elem, That]) extends Parser[Elem, That] {
		def makeHandler(): Handler[Elem, That] = new Handler[Elem, That] with ManualFinish with FinishOnError {
			private val builder = cbf()
			
			def handleInput(input: Elem): Option[That] = {
				builder += input
				None
			}
			override def handleEnd(): That = {
				finishWith(builder.result())
			}
		}
	}
}
