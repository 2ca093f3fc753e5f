/*
 * A pf4j extension point through which plugins report tool names they know.
 */
package com.drasaro.publicsdk.plugin

import com.drasaro.publicsdk.data.ToolName
import org.pf4j._

trait ToolNameProvider extends ExtensionPoint {
	def knownToolNames: Set[ToolName]
}
