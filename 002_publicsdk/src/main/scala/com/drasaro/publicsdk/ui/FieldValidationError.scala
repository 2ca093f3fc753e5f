/*
 * Describes a validation error that may be tied to one field, and renders it as JSON or as display
 * text.
 */
package com.drasaro.publicsdk.ui

import cats.Show
import play.api.libs.json._

/** A validation error to display under a specific field
  */
case class FieldValidationError(message: String, specificField: Option[FieldKey[_]])
object FieldValidationError {
	implicit val fieldValidationErrorWrites: Writes[FieldValidationError] = err => {
		Json.obj(
			"message" -> err.message,
			"specificFieldKeyId" -> err.specificField.map(_.id)
		)
	}

	/**
	 * When a field is set, its label is prefixed, e.g. "In field 'Name' - too short".
	 */
	implicit val showFieldValidationError: Show[FieldValidationError] = Show.show {
		case FieldValidationError(message, Some(field)) => s"In field '${field.label}' - $message"
		case FieldValidationError(message, None)        => message
	}
}
