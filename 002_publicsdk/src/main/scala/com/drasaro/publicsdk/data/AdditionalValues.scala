/*
 * Builds key-sorted collections of additional values from BuilderInput groups, each pairing one
 * key with values. Both apply and the implicit conversion feed a reusable builder that adds each
 * value under its group's key to a sorted-map builder; ++ merges two collections.
 */
package com.drasaro.publicsdk.data

import scala.collection.{SortedMap, mutable}

object AdditionalValues {

	/**
	 * Lets a single BuilderInput stand wherever an AdditionalValues is expected, by routing it
	 * through apply.
	 */
	implicit def wrapSingleInput(kv: BuilderInput): AdditionalValues = apply(kv)

	case class BuilderInput(key: AdditionalValueKey, values: Iterable[AdditionalValue])

	def empty = new AdditionalValues(SortedMap.empty)
	def apply(rawEntries: BuilderInput*): AdditionalValues = {
		val b = newBuilder
		b ++= rawEntries
		b.result()
	}

	def newBuilder: mutable.ReusableBuilder[BuilderInput, AdditionalValues] = new AdditionalValuesBuilder

	private class AdditionalValuesBuilder extends mutable.ReusableBuilder[BuilderInput, AdditionalValues] {
		private val entries = SortedMap.newBuilder[AdditionalValueKey, AdditionalValue]

		/**
		 * Resetting the inner builder lets one instance be reused after result().
		 */
		override def clear(): Unit = entries.clear()

		override def result(): AdditionalValues = new AdditionalValues(entries.result())

		// each value of the input becomes its own (key, value) entry
		def +=(elem: BuilderInput): AdditionalValuesBuilder.this.type = {
			elem.values.iterator.foreach(v => entries += ((elem.key, v)))
			this
		}
	}
}

/** Holds `(key, value)` pairs, sorted by key.
 */
case class AdditionalValues(entries: SortedMap[AdditionalValueKey, AdditionalValue]) {
	/**
	 * For a key present in both, the entry from that replaces this one, as SortedMap ++ does.
	 */
	def ++(that: AdditionalValues): AdditionalValues = new AdditionalValues(this.entries ++ that.entries)
}
