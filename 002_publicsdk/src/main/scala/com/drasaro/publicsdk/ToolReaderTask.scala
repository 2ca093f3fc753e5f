package com.drasaro.publicsdk

/** A task to be executed if all prerequisites are satisfied.
  *
  * @param prerequisite prerequisites needed to run this task
  */
abstract class ToolReaderTask[T](val prerequisite: ToolReaderPrerequisite[T]) {

  /** Executes tool output reader logic to compile a tool output package.
    *
    * @param input    location of the potential tool output and other relevant input data
    * @param context  the current tool reader context from prerequisite checks
    */
  def read(input: ReaderInput, context: ToolReaderContext[T]): Unit
}

/**
 * NoReqs fixes T to Nothing and passes ToolReaderPrerequisite.Empty, so subclasses only implement
 * read.
 */
object ToolReaderTask {

  /** A task that has no prerequisites.
    */
  abstract class NoReqs extends ToolReaderTask[Nothing](ToolReaderPrerequisite.Empty)
}
