/*
 * Tests how reader options move from offer to use: a ToolReaderOptionsSupport offers options for a
 * file and format, bind pairs them with that file, and the bound validate turns raw JSON values
 * into a MapK keyed by FieldKey, or into field errors. One fixture support serves every test. Its
 * validate combines a required project text field and an optional level with mapN, so errors from
 * both fields are collected together. Other tests check the JSON written for each option, the raw
 * parsing of text, mapped text and enum inputs, and how the validated map reaches a task through
 * its context.
 */
package com.drasaro.publicsdk.ui

import java.io.File

import cats.{Id, Inject}
import cats.data.{NonEmptyList, Validated}
import cats.syntax.apply._
import cats.syntax.show._
import com.drasaro.publicsdk._
import com.drasaro.publicsdk.data.{Component, Result}
import com.drasaro.util.MapK
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

class ToolReaderOptionsSpec extends AnyFunSuite {

	/**
	 * A key pairs a field id with a label. The id is the key of the raw values map given to
	 * validate, and the label appears in error text such as "In field 'Project'".
	 */
	object ProjectKey extends FieldKey[String]("project", "Project")
	object LevelKey extends FieldKey[Int]("level", "Level")

	/**
	 * Level has a default of 1 and a dropdown of two members. Project has no default, so its
	 * written JSON has no defaultValue entry.
	 */
	private val levelOption = ToolReaderOption(LevelKey, InputMethod.dropdown(1 -> "Low", 2 -> "High"), Some(1))
	private val projectOption = ToolReaderOption(ProjectKey, InputMethod.plaintext, None)

	private val support = new ToolReaderOptionsSupport {
		// getOptions ignores its file and format, so every bind sees exactly these two options, in
		// this order.
		def getOptions(file: File, format: ToolDetection.OutputFormat) = AvailableOptions(2, List(projectOption, levelOption))
		// mapN on two Validated values does not stop at the first failure, which is why a doubly
		// bad input gives two errors, project first. expectField fails on a missing project;
		// getField gives an Option, so a missing level falls back to 1 rather than failing.
		def validate(mode: Int, values: Map[String, JsValue]) =
			(values.expectField(ProjectKey), values.getField(LevelKey)).mapN { (project, level) =>
				MapK.empty[FieldKey, Id] + (ProjectKey -> project) + (LevelKey -> level.getOrElse(1))
			}
	}
	private val format = ToolDetection.OutputFormat("Scanner XML")

	test("options write their JSON, with a default only where there is one") {
		// Enum members are written as value and label pairs in declaration order, with the
		// dropdown flavor beside them under method.
		assert(ToolReaderOption.toolOptionInputWrites.writes(levelOption) === Json.obj(
			"field" -> Json.obj("id" -> "level", "label" -> "Level"),
			"method" -> Json.obj("type" -> "enum", "members" -> Json.arr(Json.obj("value" -> 1, "label" -> "Low"), Json.obj("value" -> 2, "label" -> "High")), "flavor" -> "dropdown"),
			"defaultValue" -> 1))
		assert(ToolReaderOption.toolOptionInputWrites.writes(projectOption) === Json.obj(
			"field" -> Json.obj("id" -> "project", "label" -> "Project"),
			"method" -> Json.obj("type" -> "text")))
	}

	test("bind(..).validate turns values into the options map, read back by field key") {
		val bound = support.bind(new File("report.xml"), format)
		assert(bound.options === List(projectOption, levelOption))
		val options = bound.validate(Map("project" -> JsString("web"), "level" -> JsNumber(2))).toOption.get
		assert(options.get(ProjectKey) === Some("web"))
		assert(options.get(LevelKey) === Some(2))
		// With only project given, level comes from validate's getOrElse(1), not from the option's
		// declared default.
		assert(bound.validate(Map("project" -> JsString("web"))).map(_.get(LevelKey)) == Validated.valid(Some(1)))
	}

	test("a missing or badly typed value gives its field error") {
		val bound = support.bind(new File("report.xml"), format)
		// An empty map fails only on project, since validate does not treat a missing level as an
		// error.
		assert(bound.validate(Map.empty) == Validated.invalid(NonEmptyList.of(FieldValidationError("Please enter a value", Some(ProjectKey)))))
		// swap moves the errors to the valid side, so toOption.get yields the error list; it would
		// throw if validation had passed.
		val errors = bound.validate(Map("project" -> JsNumber(3), "level" -> JsString("high"))).swap.toOption.get.toList
		assert(errors.map(_.specificField) === List(Some(ProjectKey), Some(LevelKey)))
		assert(errors.forall(_.message.startsWith("Invalid format")))
		// show prefixes the field's label, while the JSON form carries the field's id under
		// specificFieldKeyId.
		assert(errors.head.show.startsWith("In field 'Project' - Invalid format"))
		assert(Json.toJson(errors.head) === Json.obj("message" -> errors.head.message, "specificFieldKeyId" -> "project"))
	}

	test("text and enum inputs parse raw JSON") {
		assert(InputMethod.plaintext.parseRaw(JsString("x")) === Validated.valid("x"))
		assert(InputMethod.plaintext.parseRaw(JsNumber(3)) === Validated.invalid("Invalid value: 3"))
		// mappedText accepts a string only where the Inject's prj gives a value. Here only even
		// integers pass, so "5" fails, and the message shows the JSON value with its quotes.
		val evenText = InputMethod.mappedText(new Inject[Int, String] {
			def inj = _.toString
			def prj = s => scala.util.Try(s.toInt).toOption.filter(_ % 2 == 0)
		})
		assert(evenText.parseRaw(JsString("4")) === Validated.valid(4))
		assert(evenText.parseRaw(JsString("5")) === Validated.invalid("Invalid value: \"5\""))
		// parseRaw checks the JSON type but not membership: "b" is accepted though only "a" is
		// declared, while a boolean is refused.
		assert(InputMethod.radio("a" -> "A").parseRaw(JsString("b")) === Validated.valid("b"))
		assert(InputMethod.radio("a" -> "A").parseRaw(JsBoolean(true)) === Validated.invalid("Invalid value: true"))
	}

	test("the validated options reach the task through ToolReaderContext.options") {
		val validated = support.bind(new File("report.xml"), format).validate(Map("project" -> JsString("web"))).toOption.get
		var seen = Option.empty[String]
		val task = new ToolReaderTask.NoReqs {
			// The task stores what it reads in the local var seen, so the assertion can check it
			// after read returns.
			def read(input: ReaderInput, context: ToolReaderContext[Nothing]): Unit = seen = context.options.get(ProjectKey)
		}
		task.read(ReaderInput.forFile(new File("report.xml")), new ToolReaderContext[Nothing] {
			def sendResult(result: Result): Unit = ()
			def sendComponent(component: Component): Unit = ()
			def sendError(error: ToolReaderError): Unit = ()
			def fulfilledPrerequisite: Option[Nothing] = None
			def options: MapK[FieldKey, Id] = validated
		})
		assert(seen === Some("web"))
	}

	test("a reader without options validates anything to an empty map") {
		// none's validate ignores its input and gives an empty map, so any key reads back as None.
		assert(ToolReaderOptionsSupport.none.bind(new File("x"), format).validate(Map("a" -> JsNull)).map(_.get(ProjectKey)) == Validated.valid(None))
	}
}
