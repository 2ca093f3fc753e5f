package com.drasaro.publicsdk

import cats.Id
import com.drasaro.util.MapK
import com.drasaro.publicsdk.data.{Component, Result}
import com.drasaro.publicsdk.ui.FieldKey

/** Provides data to a [[ToolReaderTask]]. */
trait ToolReaderContext[+T] {
  /**
   * The task reports each result and error through these callbacks, one at a time.
   */
  def sendResult(result: Result): Unit
  def sendComponent(component: Component): Unit
  def sendError(error: ToolReaderError): Unit

  /** The prerequisite requested by the task, once available */
  def fulfilledPrerequisite: Option[T]

  /** A container of options */
  def options: MapK[FieldKey, Id]
}
