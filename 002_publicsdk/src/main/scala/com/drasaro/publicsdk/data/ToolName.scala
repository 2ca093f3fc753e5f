package com.drasaro.publicsdk.data

/** Defines the name of a tool. Code Dx will present this name in the user interface when referencing the tool.
  * @param value the name of the tool that emitted a result
  */
case class ToolName(value: String) extends DescriptorData.BuilderMethods {
	/**
	 * Wraps this tool name as descriptor data, with no extra entries and empty hints.
	 */
	protected def selfAsToolData: DescriptorData = DescriptorData(this, Nil, DescriptorHints.empty)
}
