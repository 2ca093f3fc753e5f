package com.drasaro.publicsdk.ui

import java.io.File

import cats.Id
import cats.data.{Validated, ValidatedNel}
import cats.implicits._
import com.drasaro.publicsdk.ToolDetection
import com.drasaro.util.MapK
import play.api.libs.json._

trait ToolReaderOptionsSupport {
	/**
		* Determines which input options the user should provide based on the contents of the given file.
		* @param file The file to inspect.
		* @param format The format of the file, which can be used for deciding what input options to display.
		* @return The available options along with their mode.
		*/
	def getOptions(file: File, format: ToolDetection.OutputFormat): AvailableOptions

	/**
		* Validates a map of option values where the keys are the defined [[ToolReaderOption.field]]'s id
		* and the values are still in their JSON representation.
		* @param mode The previous mode value returned from [[getOptions]].
		* @param values The values of fields defined as available options.
		* @return Failure if any of the values are invalid; success with a map of field keys to values otherwise.
		*/
	def validate(mode: Int, values: Map[String, JsValue]): ValidatedNel[FieldValidationError, MapK[FieldKey, Id]]

	/**
		* Binds the options available for the given file to a [[ToolReaderOptions]] that validates with their mode.
		*/
	def bind(file: File, format: ToolDetection.OutputFormat): ToolReaderOptions = {
		// Getting the options once means the file is inspected at bind time only, and the options
		// and mode passed to validate come from the same result.
		val opts = getOptions(file, format)
		new ToolReaderOptions {
			override val options: List[ToolReaderOption[_]] = opts.options
			// Qualified because the anonymous class's own one-argument validate shadows the outer
			// method.
			override def validate(values: Map[String, JsValue]) = ToolReaderOptionsSupport.this.validate(opts.mode, values)
		}
	}

	/**
		* Reads typed field values out of a map of JSON option values.
		*/
	protected implicit class ValuesHelper(values: Map[String, JsValue]) {
		/**
		 * Going through andThen means a value with a bad format reports only its format error, not
		 * also "Please enter a value".
		 */
		def expectField[T](field: FieldKey[T]): ValidatedNel[FieldValidationError, T] =
			getField(field).andThen {
				case None => FieldValidationError("Please enter a value", Some(field)).invalidNel
				case Some(t) => t.valid
			}

		/**
		 * A missing key is valid None, not an error. All JSON errors are merged into one message,
		 * without their paths.
		 */
		def getField[T](field: FieldKey[T]): ValidatedNel[FieldValidationError, Option[T]] =
			values.get(field.id) match {
				case None => None.valid
				case Some(json) => json.validate[T](field.format)
					.fold(
						errs => FieldValidationError(s"Invalid format: ${errs.flatMap(_._2).map(_.message)}", Some(field)).invalidNel,
						t => Some(t).valid
					)
			}
	}
}
object ToolReaderOptionsSupport {
	/**
	 * Its validate ignores both mode and values and always succeeds with an empty map.
	 */
	lazy val none: ToolReaderOptionsSupport = new ToolReaderOptionsSupport {
		override def getOptions(file: File, format: ToolDetection.OutputFormat) = AvailableOptions.none
		override def validate(mode: Int, values: Map[String, JsValue]): ValidatedNel[FieldValidationError, MapK[FieldKey, Id]] = Validated.valid(MapK.empty)
	}
}
