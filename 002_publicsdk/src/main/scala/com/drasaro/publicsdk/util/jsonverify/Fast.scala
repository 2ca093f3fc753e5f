package com.drasaro.publicsdk.util.jsonverify

import cats.data.NonEmptyList
import cats.syntax.foldable._
import io.dylemma.spac._
import io.dylemma.spac.json.JsonEvent
import io.dylemma.spac.json.JsonEvent._
import io.dylemma.spac.json.JsonParser

object Fast {

	class ExpectationFailed(message: String) extends Exception(message)

	def enforceJsonFields(expectations: FieldStackExpectation*): JsonParser[Unit] = new Parser[JsonEvent, Unit] {
		// Each handler starts with fresh stacks and the full expectation list.
		def newHandler = new FieldStackExpectationHandler(expectations.toList)
	}

	/**
	 * Names from every depth are collected, and duplicates collapse.
	 */
	def collectFieldNames: JsonParser[Set[String]] = Transformer.collect[JsonEvent, String]{ case FieldStart(name) => name }.into(Parser.fromBuilder(Set.newBuilder[String]))

	//for expecting a top-level field before/after other top-level fields

	def expectTopLevelField(field: String) = new ExpectTopLevelField(field)
	class ExpectTopLevelField(field: String){
		def toBeFirst: FieldStackExpectation = new FieldStackExpectation {
			val errorWhenUnsatisfied: Option[String] = Some(s"Expected '$field' to be the first field, but no fields were found")
			def apply(fieldStack: List[(String, Int)]) = fieldStack match {
				// The first top-level field always has index 0, so this resolves on that field;
				// nested fields are ignored.
				case (`field`,0) :: Nil => Some(Right( () ))
				case (other,0) :: Nil => Some(Left(s"Expected '$field' to be the first field, but found '$other' instead"))
				case _ => None
			}
		}

		def eventually: FieldStackExpectation = new FieldStackExpectation {
			def errorWhenUnsatisfied = Some(s"Expected to find '$field' as a top-level field, but it was not present")
			def apply(fieldStack: List[(String, Int)]) = fieldStack match {
				// Only top-level occurrences count; the same name nested deeper is ignored.
				case (`field`,_) :: Nil => Some(Right( () ))
				case _ => None
			}
		}

		def beforeOtherTopLevelFields(otherTopLevelFields: String*): FieldStackExpectation = new FieldStackExpectation {
			private val blacklist = otherTopLevelFields.toSet
			// with no listed fields, any other top-level field counts as coming too early
			private val isBlacklisted: String => Boolean =
				if(blacklist.isEmpty) _ => true
				else s => blacklist contains s
			def errorWhenUnsatisfied = Some(s"Expected to find '$field' as a top-level field, but it was not present")
			def apply(fieldStack: List[(String, Int)]) = fieldStack match {
				case (`field`,_) :: Nil => Some(Right( () ))
				// Other fields only fail this while it is still active; after `field` is seen it
				// has been removed.
				case (other,_) :: Nil if isBlacklisted(other) => Some(Left(s"Expected '$field' before '$other' but '$other' was encountered first"))
				case _ => None
			}
		}

		def notBeforeOtherExpectedFields: FieldStackExpectation = new FieldStackExpectation {
			def errorWhenUnsatisfied = None
			def apply(fieldStack: List[(String, Int)]) = fieldStack match {
				// No unsatisfied error, so this alone never keeps the parser running.
				case (`field`,_) :: Nil => Some(Left(s"Expected never to find '$field', but found it anyway"))
				case _ => None
			}
		}
	}

	def allowTopLevelFields(allowedFields: String*) = new TopLevelFieldWhitelist(allowedFields.toSet)
	class TopLevelFieldWhitelist(allowedFields: Set[String]) extends FieldStackExpectation {
		def errorWhenUnsatisfied = None
		override def apply(fieldStack: List[(String, Int)]) = fieldStack match {
			// Only top-level fields are checked; nested names pass.
			case (field,_) :: Nil if allowedFields.contains(field) => None
			case (field,_) :: Nil => Some(Left(s"Encountered a '$field' field, but the whitelist was $allowedFields"))
			case _ => None
		}
	}

	def expectField(fieldName: String): ExpectField = new ExpectField(fieldName)
	class ExpectField(fieldName: String) extends FieldStackExpectation {
		def errorWhenUnsatisfied = Some(s"Expected to find a '$fieldName' field, but never did")
		override def apply(fieldStack: List[(String, Int)]) = fieldStack match {
			// Matches the innermost field at any depth.
			case (`fieldName`,_) :: _ => Some(Right( () ))
			case _ => None
		}
	}

	////

	trait FieldStackExpectation {
		/** Called for each still-active expectation when checking whether parsing can end, and when the parsing stream has finished.
		  *
		  * @return `Some(string)` if the expectation needs to throw an exception with the given string as the message.
		  *        `None` if the expectation was ultimately satisfied and no error needs to be thrown
		  */
		def errorWhenUnsatisfied: Option[String]

		/** Given the current "field stack", optionally produce a result which would satisfy or invalidate the expectation.
		  *
		  * The field stack has the most-recent (innermost) field at the head of the list, and its enclosing fields
		  * toward the end of the list, with the top-level field being last.
		  *
		  * For example, the json object `{ "FOO": { "BAR": { "BAZ": 1 }, "BIZ":2 }, "QUX": 3 }`
		  * would have a field stack of `List(("BAZ", 0), ("BAR", 0), ("FOO", 0))` when reaching the `1` event,
		  * and `List(("QUX", 1))` while processing the `3` event.
		  *
		  * @param fieldStack The current field context, where the head of the list is the innermost field
		  * @return `None` if the expectation should continue to wait to be satisfied, `Some(result)` if a result is available.
		  *        `Some(Right(()))` indicates a success, and the expectation will be removed from the "active" set.
		  *        `Some(Left(message))` indicates a problem, and an exception will be thrown wrapping the given message.
		  */
		def apply(fieldStack: List[(String, Int)]): Option[Either[String, Unit]]
	}

	/** JsonEvent Parser Handler which handles taking `FieldStart(_)` and `FieldEnd` events
	  * to track the "field context" available to the `FieldStackExpectation`. Each expectation
	  * is then checked on each field event to assert each expectation.
	  *
	  * @param expectations the expectations to check
	  */
	class FieldStackExpectationHandler(expectations: List[FieldStackExpectation]) extends Parser.Handler[JsonEvent, Unit] {
		// the stack of `FieldStart` events which have not yet been terminated with a corresponding `FieldEnd`.
		private var fieldStack: List[(String, Int)] = Nil

		// the index of the next field at each nesting level, with the innermost level at the head
		private var indexStack: NonEmptyList[Int] = NonEmptyList(0, Nil)

		// the expectations which have not yet been satisfied
		private var activeExpectations: List[FieldStackExpectation] = expectations

		def step(input: JsonEvent) = input match {
			case FieldStart(field) =>
				val index = indexStack.head
				// Pushes a new nesting level starting at 0 and bumps the enclosing level's
				// counter. For `{"FOO":{...},"QUX":3}`, FOO gets index 0 and leaves `[0,1]`; its
				// FieldEnd pops back to `[1]`, so QUX gets index 1.
				indexStack = NonEmptyList(0, indexStack.tail.::(index + 1))
				fieldStack ::= (field, index)

				// Every active expectation sees the new stack before any failure is thrown, so the
				// first Left in list order decides the exception.
				val (remaining, satisfied) = activeExpectations.partitionEither { exp =>
					exp(fieldStack) match {
						case None => Left(exp)
						case Some(result) => Right(result)
					}
				}
				satisfied.foreach{
					case Left(message) => throw new ExpectationFailed(message)
					case Right(()) =>
				}
				activeExpectations = remaining

				// Left signals the result is ready. Expectations whose errorWhenUnsatisfied is
				// None don't keep parsing alive, so "never find" checks stop applying once all
				// others are satisfied; a whitelist alone stays, to check every later field.
				if(this.tryEnd.isEmpty) activeExpectations = activeExpectations.collect { case w: TopLevelFieldWhitelist => w }
				if(activeExpectations.isEmpty) Left( () )
				else Right(this)
			case FieldEnd() =>
				if(fieldStack.nonEmpty) fieldStack = fieldStack.tail
				// Relies on balanced events: a FieldEnd with no open FieldStart leaves an empty
				// tail, and fromListUnsafe throws.
				indexStack = NonEmptyList.fromListUnsafe(indexStack.tail)
				Right(this)
			case _ => Right(this)
		}

		/**
		 * Any expectation still reporting an unsatisfied error at end of stream fails, with all
		 * messages joined.
		 */
		def finish() = this.tryEnd match {
			case Nil =>
			case messages => throw new ExpectationFailed(messages mkString ", ")
		}

		/** Gather up the "reasons" that the parsing cannot end yet, for use either in throwing an expectation,
		  * or determining whether the parser result can be signaled as ready-for-termination
		  * @return The list of reasons
		  */
		private def tryEnd: List[String] = activeExpectations.flatMap(_.errorWhenUnsatisfied)
	}

}
