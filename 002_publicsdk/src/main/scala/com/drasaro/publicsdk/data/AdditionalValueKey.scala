/*
 * Defines named keys for extra string values, along with a `->>` operator that pairs a key with a
 * value as an `AdditionalValues.BuilderInput`. Keys are case classes that hold only a label, so
 * two keys with the same label are equal. The companion object holds the fixed labels, grouped
 * into nested objects by topic: component, CPE, SWID and CVSS v2 and v3. Callers write `Key ->>
 * "x"` or `Key ->> optionalString`.
 */
package com.drasaro.publicsdk.data

case class AdditionalValueKey (label: String) {
	/**
	 * A plain string is wrapped in Some, so the value is always present in the resulting input.
	 */
	def ->> (value: String) = new AdditionalValues.BuilderInput (this, Some(AdditionalValue(value)))
	/**
	 * None passes through as None, and Some("1.2") becomes Some(AdditionalValue("1.2")), so
	 * callers can pass optional fields without unwrapping them first.
	 */
	def ->> (valueOpt: Option[String]) = new AdditionalValues.BuilderInput (this, valueOpt.map(AdditionalValue(_)))
}

object AdditionalValueKey {
	/**
	 * Keys sort by their label's String ordering, so "CPE" comes before "Device", and uppercase
	 * letters come before lowercase ones.
	 */
	implicit val additionalValueKeyOrdering: Ordering[AdditionalValueKey] = Ordering.by(_.label)

	val Timestamp = AdditionalValueKey("Timestamp")
	val Application = AdditionalValueKey("Application")
	val PackageName = AdditionalValueKey("Package Name")
	val OperatingSystem = AdditionalValueKey("Operating System")
	val Device = AdditionalValueKey("Device")
	val SerialNumber = AdditionalValueKey("Serial Number")

	object component {
		val Namespace = AdditionalValueKey("Component Namespace")
		val Name = AdditionalValueKey("Component Name")
		val Version = AdditionalValueKey("Component Version")
		val Sha1 = AdditionalValueKey("Component SHA1")
        val Sha256 = AdditionalValueKey("Component SHA256")
        val IdentifierType = AdditionalValueKey("Component Identifier Type")
		val Identifier = AdditionalValueKey("Component Identifier")
		val PackageUrl = AdditionalValueKey("Component Package URL")
		/**
		 * A new key is built on each call: typedIdentifier("maven") gives the label "Component
		 * Identifier (maven)", which equals any other key built with the same argument.
		 */
		def typedIdentifier(idType: String) = AdditionalValueKey(s"Component Identifier ($idType)")
		def typedUrl(idType: String) = AdditionalValueKey(s"Component URL ($idType)")

		/**
		 * Unlike the other keys in this object, these labels have no "Component" prefix.
		 */
		val GroupId = AdditionalValueKey("Group ID")
		val ArtifactId = AdditionalValueKey("Artifact ID")

		val NestedLocation = AdditionalValueKey("Nested Location")
	}

	object cpe {
		val Identifier = AdditionalValueKey("CPE")
	}

	object swid {
		val TagId = AdditionalValueKey("SWID TagID")
	}

	object cvss {
		object v2 {
			val Score = AdditionalValueKey("CVSS v2")
			val Impact = AdditionalValueKey("CVSS v2 Impact")
			val Exploitability = AdditionalValueKey("CVSS v2 Exploitability")
			val Temporal = AdditionalValueKey("CVSS v2 Temporal")
			val Environmental = AdditionalValueKey("CVSS v2 Environmental")
			val ModifiedImpact = AdditionalValueKey("CVSS v2 Modified Impact")
			val Overall = AdditionalValueKey("CVSS v2 Overall")
			val Vector = AdditionalValueKey("CVSS v2 Vector")
		}

		object v3 {
			val Score = AdditionalValueKey("CVSS v3")
			val Impact = AdditionalValueKey("CVSS v3 Impact")
			val Exploitability = AdditionalValueKey("CVSS v3 Exploitability")
			val Temporal = AdditionalValueKey("CVSS v3 Temporal")
			val Environmental = AdditionalValueKey("CVSS v3 Environmental")
			val ModifiedImpact = AdditionalValueKey("CVSS v3 Modified Impact")
			val Overall = AdditionalValueKey("CVSS v3 Overall")
			val Vector = AdditionalValueKey("CVSS v3 Vector")

			val AttackComplexity = AdditionalValueKey("CVSS v3 Attack Complexity")
			val AttackVector = AdditionalValueKey("CVSS v3 Attack Vector")
			val Authenticated = AdditionalValueKey("CVSS v3 Authenticated")
			val Availability = AdditionalValueKey("CVSS v3 Availability")
			val Confidentiality = AdditionalValueKey("CVSS v3 Confidentiality")
			val Integrity = AdditionalValueKey("CVSS v3 Integrity")
			val Scope = AdditionalValueKey("CVSS v3 Scope")
			val UserInteraction = AdditionalValueKey("CVSS v3 User Interaction")
		}
	}
}
