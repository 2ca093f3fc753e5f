package com.drasaro.publicsdk.data

/** Provides a means to define a general scope for which a descriptor might
  * apply. These scope values are typically used during a lookup to define
  * an order of precedence when considering which descriptor should be used
  * to define an element of given analysis data.
  */

sealed trait DescriptorScopeHint
/**
 * The trait is sealed, so these three case objects are the only scope hints; adding another makes
 * the compiler warn on every match that does not handle it.
 */
object DescriptorScopeHint {

	/** Defines a scope where the descriptor is applicable to analysis data from
	  * any source tool.
	  */

	case object Tool extends DescriptorScopeHint

	/** Defines a scope where the descriptor is applicable to analysis data
	  * created from manual entry.
	  */

	case object ManualEntry extends DescriptorScopeHint

	/** Defines a scope where the descriptor is applicable to a specific type
	  * of rule set defined by a product that has been integrated with the
	  * system.
	  */

	case object RuleSet extends DescriptorScopeHint
}
