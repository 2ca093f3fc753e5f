package com.drasaro.publicsdk.plugin

import com.drasaro.publicsdk.data.AdditionalValueKey
import org.pf4j.ExtensionPoint

/** Provides a set of AdditionalValueKey definitions.
 */
trait SearchableAdditionalValueKeyProvider extends ExtensionPoint {
	/**
	 * Returned as a Set, so a key listed twice counts once.
	 */
	def searchableAdditionalValueKeys: Set[AdditionalValueKey]
}
