package com.drasaro.util.syntax

object iterable {

	implicit class IterableMaxOpt[A](val items: Iterable[A]) extends AnyVal {
		/** The largest element, in one pass, or None when there are none. */
		def maxOpt(implicit ordering: Ordering[A]): Option[A] = items.reduceOption(ordering.max)
	}
}
