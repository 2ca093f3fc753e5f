/*
 * Names a typed form field by id and label, with its value's JSON format.
 */
package com.drasaro.publicsdk.ui

import play.api.libs.json.{Format, Json, OWrites}

abstract class FieldKey[T](val id: String, val label: String)(implicit val format: Format[T])

object FieldKey {
	/**
	 * Emits only the id and the label.
	 */
	implicit def fieldKeyWrites[T]: OWrites[FieldKey[T]] = OWrites { key =>
		Json.obj(
			"id"    -> key.id,
			"label" -> key.label
		)
	}
}
