package com.drasaro.publicsdk.data

/** An abstraction for a character range (start/end position) in a document
  */
sealed trait LocationRange
{
	/** Returns true if the range points to a single location
	  * @return true if range points to a single location, false otherwise
	  */
	def isPoint: Boolean
	/** Returns true if the start and end are unspecified
	  * @return true if the start and end are unspecified, false otherwise
	  */
	def isIndeterminate: Boolean
	/** Returns the start and end of the location range, if available
	  * @return the start and end of a location
	  */
	def toStartEnd: Option[(Int, Int)]
}

/**
 * Extending the function type lets the companion be passed wherever an (Int, Int) => LocationRange
 * is expected.
 */
object LocationRange extends ((Int, Int) => LocationRange)
{
	case class Range private(start: Int, end: Int) extends LocationRange
	{
		override def isPoint: Boolean = false
		override def isIndeterminate: Boolean = false
		override def toStartEnd = Some((start, end))

		override def toString = s"$start-$end"
	}

	case class Point private(position: Int) extends LocationRange
	{
		override def isPoint: Boolean = true
		override def isIndeterminate: Boolean = false
		/**
		 * A point reports the zero-width pair (position, position).
		 */
		override def toStartEnd = Some((position, position))

		override def toString = position.toString
	}

	case object Indeterminate extends LocationRange
	{
		override def isPoint: Boolean = false
		override def isIndeterminate: Boolean = true
		override def toStartEnd = None

		override def toString = "??"
	}

	/** Returns a range using the two integers as start and end values; if either value is 0, an indeterminate object will result
	  * @param start line/character position where a range starts
	  * @param end line/character position where a range ends
	  * @return a location representing the start and end
	  */
	def apply(start: Int, end: Int): LocationRange =
		(start, end) match {
			// Zero in either position wins, so (0, 0) and (0, 7) are both Indeterminate; this case
			// must come before the equality check.
			case (0, _) | (_, 0) => 	Indeterminate
			case (s, e) if s == e =>	Point(s)
			// Bounds are ordered, so apply(9, 4) yields Range(4, 9), printed as "4-9".
			case (s, e) =>	Range(s min e, e max s)
		}

	/** Returns a point or range using the two integers as start and end values; a single integer with a (possible) second integer
	  * end value can be passed in; point location is returned if endOpt == Some(start) or None is passed as the end value
	  * @param start line/character position where a range starts
	  * @param endOpt optional line/character position where a range ends
	  * @return a location representing the start and end or a location representing a single point in a document
	  */
	def apply(start: Int, endOpt: Option[Int] = None): LocationRange =
		// A missing end becomes start, giving a Point; a start of 0 still gives Indeterminate.
		apply(start, endOpt getOrElse start)
}
