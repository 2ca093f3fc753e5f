package com.drasaro.publicsdk.plugin

import com.drasaro.publicsdk.data.ToolName
import com.drasaro.publicsdk.{Configuration, ToolReader}
import org.pf4j._

/** Provides a reader instance that can read tool outputs
 *  for a specific tool.
 */
trait ToolReaderProvider extends ExtensionPoint {
	/**
	 * The tool whose outputs readers from getReader handle.
	 */
	def associatedTool: ToolName

	/** The key under which this tool's base configuration is found.
	 */
	def baseConfigKey: String
	/**
	 * Builds a reader from the supplied configuration.
	 */
	def getReader(config: Configuration): ToolReader
}
