/*
 * Checks the ToolDetection builders: confidence, buckets and feedback. It checks the ordering and
 * stepping of Confidence through its cats BoundedEnumerable instance. It also checks that
 * combining Feedback keeps order, with empty as the identity.
 */
package com.drasaro.publicsdk

import cats.kernel.BoundedEnumerable
import cats.syntax.monoid._
import com.drasaro.publicsdk.ToolDetection.{Confidence, OutputBucket, OutputFormat}
import org.scalatest.funsuite.AnyFunSuite

class ToolDetectionSpec extends AnyFunSuite {

	private val format = OutputFormat("Scanner XML")

	test("builders set the confidence and buckets, and feedback is added after the existing lines") {
		assert(format.definitely.confidence === Confidence.Definite)
		assert(format.probably === ToolDetection(format, Confidence.Probable))
		assert(format.maybe.confidence === Confidence.Maybe)
		// The later confidence builder wins, so definitely then probably gives Probable; the
		// duplicate bucket "a" collapses because buckets form a set.
		val detection = format.definitely.probably.withBuckets(OutputBucket("a"), OutputBucket("b"), OutputBucket("a"))
			.plusFeedback(Feedback.info("first")).plusFeedback(Feedback.warning("second"))
		assert(detection.confidence === Confidence.Probable)
		assert(detection.buckets === Set(OutputBucket("a"), OutputBucket("b")))
		assert(detection.feedback.lines.toList.map(_.text) === List("first", "second"))
	}

	test("confidence orders Maybe < Probable < Definite and steps between neighbours") {
		assert(List(Confidence.Definite, Confidence.Maybe, Confidence.Probable).sorted === List(Confidence.Maybe, Confidence.Probable, Confidence.Definite))
		// partialNext and partialPrevious give None past the ends, Definite and Maybe
		// respectively.
		val levels = BoundedEnumerable[Confidence]
		assert(levels.partialNext(Confidence.Maybe) === Some(Confidence.Probable))
		assert(levels.partialNext(Confidence.Definite) === None)
		assert(levels.partialPrevious(Confidence.Probable) === Some(Confidence.Maybe))
		assert(levels.partialPrevious(Confidence.Maybe) === None)
		assert(levels.maxBound === Confidence.Definite)
		assert(Confidence.Probable.toString === "Probable")
	}

	test("feedback keeps its order when combined, with empty as identity") {
		// |+| comes from the cats monoid syntax; Feedback.empty in the middle leaves the two lines
		// as they are.
		val combined = Feedback.error("e") |+| Feedback.empty |+| Feedback.info("i")
		assert(combined.lines.toList === List(Feedback.Line("e", Feedback.Level.Error), Feedback.Line("i", Feedback.Level.Info)))
	}
}
