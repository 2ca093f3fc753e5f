package com.drasaro.publicsdk

/** Represents the minimum implementation of a tool reader; tool readers must
  * handle everything from detecting the file format up to preparing tasks to
  * convert tool output to analysis results.
  */
trait ToolReader {
  /** Examines the given input, determining whether the tool reader can handle the file's contents.
    * @param maybeToolOutput the input being evaluated
    *
    * @return information regarding the tool's ability to understand the file, or `None` if
    *         the tool can't understand the file
    */
  def detectFormat(maybeToolOutput: ReaderInput): Option[ToolDetection]

  /** Gets a task that will convert the tool output to analysis results
    *
    * @return a task for the specified format
    */
  def getTask: PartialFunction[ToolDetection.OutputFormat, ToolReaderTask[_]]

  /**
   * Gets the options-related features supported by the tool reader.
   * @return an object indicating support for one or more options-related features
   */
  def optionsSupport: ui.ToolReaderOptionsSupport = ui.ToolReaderOptionsSupport.none
}
