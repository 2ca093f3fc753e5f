package com.drasaro.publicsdk.ui

import cats.Id
import cats.data.{Validated, ValidatedNel}
import com.drasaro.util.MapK
import play.api.libs.json._

/**
	* A collection of options required by a tool reader to process a tool's report.
	*/
trait ToolReaderOptions {
	/**
		* A list of options required by a tool reader.
		*/
	def options: List[ToolReaderOption[_]]

	/**
		* Validates a map of option values where the keys are the defined [[ToolReaderOption.field]]'s id
		* and the values are still in their JSON representation.
		* @param values The values of fields defined in [[options]].
		* @return Failure if any of the values are invalid; success with a map of field keys to values otherwise.
		*/
	def validate(values: Map[String, JsValue]): ValidatedNel[FieldValidationError, MapK[FieldKey, Id]]
}
object ToolReaderOptions {
	/**
	 * For readers with no options: validate ignores its input, so unexpected keys are never
	 * reported, and it always succeeds with an empty map.
	 */
	def none: ToolReaderOptions = new ToolReaderOptions {
		override val options = Nil
		override def validate(values: Map[String, JsValue]) =
			Validated.valid(MapK.empty)
	}
}
