package com.drasaro.publicsdk.ui

import play.api.libs.json._

/**
	* Describes a user input that is needed by a tool reader.
	* @param field A static key for the field, which must later provided by [[ToolReaderOptions.validate]].
	* @param method Describes how the field is obtained from the user.
	* @param defaultValue An optional default value provided if no value is provided by the user.
	* @param writes A function to output the input to JSON; also used to write the default value as JSON.
	*/
case class ToolReaderOption[T](field: FieldKey[T], method: InputMethod[T], defaultValue: Option[T])(implicit val writes: Writes[T]) {
	/**
	 * Uses the Writes captured when the option was built, so this works even where T is not known
	 * statically.
	 */
	def defaultValueAsJson: Option[JsValue] = defaultValue.map(writes.writes)
}
object ToolReaderOption {
	implicit val toolOptionInputWrites: OWrites[ToolReaderOption[_]] = OWrites[ToolReaderOption[_]] {
		// With a default, the key's format writes both the method and the default, which keeps the
		// default's type tied to the key's type within this case.
		case ToolReaderOption(key, method, Some(defaultValue)) =>
			Json.obj(
				"field" -> Json.toJsFieldJsValueWrapper(key)(FieldKey.fieldKeyWrites),
				"method" -> Json.toJsFieldJsValueWrapper(method)(InputMethod.inputMethodWrites(key.format)),
				"defaultValue" -> Json.toJsFieldJsValueWrapper(defaultValue)(key.format)
			)
		// With no default the "defaultValue" property is left out entirely rather than written as
		// null.
		case t@ToolReaderOption(key, method, None) =>
			Json.obj(
				"field" -> Json.toJsFieldJsValueWrapper(key)(FieldKey.fieldKeyWrites),
				"method" -> Json.toJsFieldJsValueWrapper(method)(InputMethod.inputMethodWrites(t.writes))
			)
	}
}
