package com.drasaro.publicsdk.ui

/**
  * Available options container
  * @param mode One of the `UserConfigurable` constants `NO_OPTIONS`, `OPTIONAL`, or `REQUIRED`
  * @param options a list of options that can be used to configure a plugin
  */
case class AvailableOptions(mode: Int, options: List[ToolReaderOption[_]])
object AvailableOptions {
  /**
   * Shared value for a plugin offering no options; the options list is empty.
   */
  val none: AvailableOptions = AvailableOptions(mode = 0, options = Nil)
}
