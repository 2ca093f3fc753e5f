/*
 * Closed set of detection methods, each a singleton carrying a display name, with lookup from that
 * display name back to its singleton by scanning a fixed list.
 */
package com.drasaro.publicsdk.data

sealed trait DetectionMethod {
	def name: String
}
object DetectionMethod {
	case object Static extends DetectionMethod { def name = "Static Analysis" }
	case object Dynamic extends DetectionMethod { def name = "Dynamic Analysis" }
	case object Hybrid extends DetectionMethod { def name = "Hybrid Analysis" }
	case object Component extends DetectionMethod { def name = "Component Analysis" }
	case object Interactive extends DetectionMethod { def name = "Interactive Analysis" }
	case object ThreatModel extends DetectionMethod { def name = "Threat Model" }
	case object Network extends DetectionMethod { def name = "Network Analysis" }
	case object Database extends DetectionMethod { def name = "Database Analysis" }
	case object Container extends DetectionMethod { def name = "Container Analysis" }
	case object CloudInfrastructure extends DetectionMethod { def name = "Cloud Infrastructure Analysis" }

	/**
	 * Kept by hand in declaration order; a case object missing here cannot be found by fromName.
	 */
	val all = List(Static, Dynamic, Hybrid, Component, Interactive, ThreatModel, Network, Database, Container, CloudInfrastructure)

	/**
	 * Exact, case-sensitive match: "Threat Model" gives Some(ThreatModel), while "ThreatModel"
	 * gives None.
	 */
	def fromName(name: String): Option[DetectionMethod] =
		all.find(_.name == name)
}
