package com.drasaro.publicsdk

import cats.Monoid
import cats.kernel.{BoundedEnumerable, Order}
import com.drasaro.publicsdk.data.ToolName

/** A ToolDetection instance reports that a scanning tool's output in a given
  * file format has been detected, along with some additional feedback if
  * available.
  * 
  * @param format specifies the output format of the tool, thereby specifying the
  *               content in the file that was opened
  * @param confidence works to remove ambiguity on a detection for a given output
  *                   format, and defaults to Confidence.Definite
  * @param buckets organizes related detections, and defaults to an empty set;
  *                only supply a set of output buckets with multiple values when
  *                the detection captures data that belongs in different buckets
  * @param feedback provides auxiliary information about the detection or
  *                 the file that was opened
  */
case class ToolDetection(
	format: ToolDetection.OutputFormat,
	confidence: ToolDetection.Confidence = ToolDetection.Confidence.Definite,
	buckets: Set[ToolDetection.OutputBucket] = Set.empty,
	feedback: Feedback = Feedback.empty
) {

	/** Replaces the [[Confidence]] value. */
	def withConfidence(confidence: ToolDetection.Confidence): ToolDetection =
		copy(confidence = confidence)

	/** Replaces the confidence value with [[Confidence.Probable]]. */
	def probably: ToolDetection = withConfidence(ToolDetection.Confidence.Probable)

	/** Replaces the confidence value with [[Confidence.Maybe]]. */
	def maybe: ToolDetection = withConfidence(ToolDetection.Confidence.Maybe)

	/** Replaces the [[OutputBucket]] set. */
	def withBuckets(buckets: ToolDetection.OutputBucket*): ToolDetection = copy(buckets = buckets.toSet)

	/** Combines the existing feedback with additional feedback. */
	def plusFeedback(feedback: Feedback): ToolDetection =
		// Existing feedback comes first, so the combined result keeps the order in which feedback
		// was added.
		copy(feedback = Monoid[Feedback].combine(this.feedback, feedback))

}

object ToolDetection {

	/** A scanning tool's output format (e.g., "Fortify FPR" or "Burp Issues XML")
	  * 
	  * @param name the output format name
	  * @param toolNameOverride an optional value that overrides a tool's name;
	  *                         only override the tool name when the output
	  *                         includes details about the tool that produced
	  *                         the output and these details are different than
	  *                         the configured tool
	  */
	case class OutputFormat(name: String, toolNameOverride: Option[ToolName] = None) {

		/** Creates a [[ToolDetection]] given a `confidence` value. */
		def withConfidence(confidence: Confidence): ToolDetection = ToolDetection(this, confidence)

		/** Creates a [[ToolDetection]] with a confidence value of [[Confidence.Definite]]. */
		def definitely: ToolDetection = withConfidence(Confidence.Definite)

		/** Creates a [[ToolDetection]] with a confidence value of [[Confidence.Probable]]. */
		def probably: ToolDetection = withConfidence(Confidence.Probable)

		/** Creates a [[ToolDetection]] with a confidence value of [[Confidence.Maybe]]. */
		def maybe: ToolDetection = withConfidence(Confidence.Maybe)

	}

	/** Captures the level of confidence detecting an output format.
	  * Ordering of detection confidence levels from least to greatest is
	  * Confidence.Maybe, Confidence.Probable, and then Confidence.Definite.
	  */
	sealed abstract class Confidence(val rank: Int)

	object Confidence {
		/**
		 * These are plain objects, not case objects, so without the toString override they would
		 * print as a class name and hash.
		 */
		object Maybe extends Confidence(1) {
			override def toString: String = "Maybe"
		}
		object Probable extends Confidence(2) {
			override def toString: String = "Probable"
		}
		object Definite extends Confidence(3) {
			override def toString: String = "Definite"
		}
		/**
		 * Sorting by rank gives Maybe (1) < Probable (2) < Definite (3), so the maximum of several
		 * detections is the most confident one.
		 */
		implicit val ordering: Ordering[Confidence] = Ordering.by(_.rank)
	
		/**
		 * Any new Confidence level must be added here and given an unused rank, or stepping
		 * through the levels will skip it.
		 */
		private def fromRank(rank: Int): Option[Confidence] =
			if (Maybe.rank == rank) Some(Maybe)
			else if (Probable.rank == rank) Some(Probable)
			else if (Definite.rank == rank) Some(Definite)
			else None
	
		implicit val catsBoundedEnumerableForToolDetectionConfidence: BoundedEnumerable[Confidence] = new BoundedEnumerable[Confidence] {
			// Keep this Order consistent with the Ordering above, because both compare by rank.
			val order: Order[Confidence] = Order.by(_.rank)
			// Update both bounds if a level is added above Definite or below Maybe.
			def maxBound = Definite
			def minBound = Maybe
			// Ranks must stay consecutive integers, because the next and previous levels are found
			// by adding or subtracting 1. At the bounds this yields None, e.g. Definite (3) + 1 =
			// 4 and Maybe (1) - 1 = 0.
			def partialNext(a: Confidence): Option[Confidence] = fromRank(a.rank + 1)
			def partialPrevious(a: Confidence): Option[Confidence] = fromRank(a.rank - 1)
		}
	}

	/** An output bucket groups one or more output files or other resources from
	  * a detection into a named bin.
	  */
	final case class OutputBucket(tag: String) extends AnyVal

}
