package com.drasaro.publicsdk.data

/** Descriptor lookup hints that, when combined through the addition operation
  * (+ method), can be used to build a more complete hint object which can then
  * be used to find a relevant descriptor that is applicable to a specific
  * element of analysis data.
  *
  * @param hierarchy a sequence of values used represent a structure that can
  *       be used for classification of descriptors
  * @param scopes a sequence of preferred scopes to be applied when performing
  *       lookups against a descriptor hierarchy
  * @param code a code used to identify the shape of a particular API
  * @param name a name for an instance of related data
  * @param severity a severity level for an instance of related data
  * @param cwe a unique CWE type value for an instance of related data
  * @param description a description for an instance of related data
  */

case class DescriptorHints(
	hierarchy: Option[List[String]] = None,
	scopes: List[DescriptorScopeHint] = Nil,
	code: Option[String] = None,
	name: Option[String] = None,
	severity: Option[Severity] = None,
	cwe: Option[Int] = None,
	description: Option[Description] = None
) {

	/** Returns a new set of descriptor hints comprised of hint values from
	  * both this set of hints and the given set of hints. Values from
	  * the given hint object take priority over values from this hint
	  * instance.
	  *
	  * @param other hints used to create a new set of descriptor hints
	  * @return a set of descriptor hints built from the contents of both hint
	  *    instances
	  */

	def +(other: DescriptorHints): DescriptorHints = copy(
		hierarchy = other.hierarchy orElse hierarchy,
		scopes =
			if (other.scopes.nonEmpty) other.scopes
			else this.scopes,
		code = other.code orElse code,
		name = other.name orElse name,
		severity = other.severity orElse severity,
		cwe = other.cwe orElse cwe,
		description = other.description orElse description
	)
}

/** Companion object for the descriptor hints class.
  */

object DescriptorHints {

	/** Returns an empty set of descriptor hints. Empty descriptor hints may be
	  * used as a starting point to build a more elaborate set of hints through
	  * consecutive calls to the addition operation method (+ method).
	  *
	  * @return a set of empty descriptor hints
	  */

	def empty: DescriptorHints = DescriptorHints()
}
