package com.drasaro.publicsdk.data

import com.drasaro.publicsdk.data.Host.TrackingScheme

import scala.collection.mutable

/** Represents a system in the physical or virtual/network world that can be identified
  * using common research or tool-gathering approaches on the system it belongs to.
  * @param values A mapping of host fields to zero or more values.
  * @param customTrackingScheme An optional finding-identity scheme that can be used
  *                             to track findings related to the host.
  */
case class Host(values: Map[HostField, Set[String]], customTrackingScheme: Option[Host.TrackingScheme] = None) {

	def +(entry: (HostField, String)): Host = {
		val (field, value) = entry
		// Duplicate values collapse in the Set.
		val updatedValues = (values get field).fold(Set(value))(_ + value)

		copy(values = values updated (field, updatedValues))
	}

	def withCustomTrackingScheme(tool: ToolName, identifier: String, friendlyName: String, trackedFields: Set[HostField]): Host = {
		// Any existing scheme is replaced.
		copy(values, Some(TrackingScheme(tool, identifier, friendlyName, trackedFields)))
	}
}

object Host {

	case class TrackingScheme(tool: ToolName, identifier: String, friendlyName: String, trackedFields: Set[HostField])

	def apply(entries: (HostField, String)*): Host = {
		val b = newBuilder
		entries.foreach(b += _)
		b.result()
	}

	def newBuilder: mutable.ReusableBuilder[(HostField, String), Host] = new HostBuilder

	private class HostBuilder extends mutable.ReusableBuilder[(HostField, String), Host] {

		private val values = mutable.Map[HostField, mutable.Set[String]]()

		def +=(elem: (HostField, String)): this.type = {
			// A field's set is created on its first value, so every field in the result has at
			// least one value.
			val s = values.getOrElseUpdate(elem._1, mutable.Set())
			s += elem._2
			this
		}

		def clear(): Unit = values.clear()

		def result(): Host = Host(
			values.view.map {
				// Each set is copied into an immutable Set, so clearing or reusing this builder
				// afterwards never alters a Host it already returned.
				case (f, v) => f -> v.toSet
			}.toMap
		)
	}
}
