package com.drasaro.publicsdk

/** Stores a [[ToolData]] instance and its current container/context path information.
  * @param toolData An instance of [[ToolData]].
  * @param contextPathSegments A list of container/context names where a finding's path is currently located.
  */
case class ContextedToolData(toolData: ToolData, contextPathSegments: List[String])

// A plain ToolData converts implicitly to a ContextedToolData with an empty context path.
object ContextedToolData {
  import scala.language.implicitConversions

  /**
   * Nil means the finding sits in no container, so the conversion never invents a context path.
   */
  implicit def upgradeToolData(toolData: ToolData): ContextedToolData = new ContextedToolData(toolData, Nil)
}
