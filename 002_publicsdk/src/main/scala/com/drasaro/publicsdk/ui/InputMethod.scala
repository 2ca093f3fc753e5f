package com.drasaro.publicsdk.ui

import cats.Inject

import play.api.libs.json._
import cats.data.Validated
import play.api.libs.functional.syntax._

sealed trait InputMethod[T] {

  /** Convert raw JSON into valid value of T. Return Invalid with message if invalid. */
  def parseRaw(json: JsValue): Validated[String, T]

  def writes: Writes[T]

}

object InputMethod {

  /**
    * An input that lets the user select from a list of options
    *
    * @param members the options the user can select from
    * @param flavor the visual style to use for the list of options
    */
  case class Enum[T](members: List[EnumMember[T]], flavor: EnumFlavor)(implicit val format: Format[T]) extends InputMethod[T] {

    def parseRaw(json: JsValue): Validated[String, T] = {
      json.validate[T].fold(
        valid = Validated.valid,
        invalid = _ => Validated.invalid(s"Invalid value: ${Json.stringify(json)}")
      )
    }

    def writes: Format[T] = implicitly[Format[T]]

  }

  object Enum {
    implicit def enumOWrites[T]: OWrites[Enum[T]] = OWrites { e =>
      import e.format //Use the Format[T] from the enum in scope
      implicit val memberWrites = EnumMember.enumMemberWrites[T]
      Json.obj(
        "members" -> e.members,
        "flavor" -> e.flavor
      )
    }
  }

  /**
    * One of the selectable options from an InputMethod.Enum input
    *
    * @param value the actual (Scala) value of the option
    * @param label the text to display to the user
    */
  case class EnumMember[T](value: T, label: String)
  object EnumMember {

    /**
      * Nicely serialize an EnumMember
      */
    implicit def enumMemberWrites[T: Writes]: Writes[EnumMember[T]] = (
      (JsPath \ "value").write[T] and
      (JsPath \ "label").write[String]
    )(unlift(EnumMember.unapply[T]))

  }

  /**
    * Determines how to present a group of options to the user.
    */
  sealed abstract class EnumFlavor(val s: String)
  object EnumFlavor {
    /** Options are presented in a dropdown list */
    case object Dropdown extends EnumFlavor("dropdown")
    /** Options are presented in a group of radio buttons */
    case object Radio extends EnumFlavor("radio")

    /**
     * Serializes as the bare string, for example Radio becomes "radio".
     */
    implicit val enumFlavorWrites: Writes[EnumFlavor] = Writes.of[String].contramap(_.s)
  }

  /** Simple text input */
  case class Text[T](convert: Inject[T, String]) extends InputMethod[T] {

    def parseRaw(json: JsValue): Validated[String, T] = {
      // Non-string JSON such as a number is rejected here, not coerced. A string that prj maps to
      // None is also rejected.
      val parsed = json.validate[String].asOpt.flatMap(convert.prj)
      Validated.fromOption(parsed, s"Invalid value: ${Json.stringify(json)}")
    }

    def writes: Writes[T] = Writes.of[String].contramap(convert.inj)

  }

  // Convenience methods

  def dropdown[T: Format](members: (T, String)*): Enum[T] =
    Enum[T](members.map{case (value, label) => EnumMember(value, label)}.toList, EnumFlavor.Dropdown)

  def radio[T: Format](members: (T, String)*): Enum[T] =
    Enum[T](members.map{case (value, label) => EnumMember(value, label)}.toList, EnumFlavor.Radio)

  // The identity Inject, so every JSON string is accepted unchanged.
  def plaintext: Text[String] = new Text[String](Inject[String, String])

  def mappedText[T](converter: Inject[T, String]): Text[T] = Text[T](converter)

  implicit def inputMethodWrites[T: Writes]: Writes[InputMethod[T]] = Writes({
    // Type patterns on T are erased, so only the class is matched. Enum output is
    // {"type":"enum","members":[{"value":…,"label":…}],"flavor":"dropdown"}, with members written
    // by the Enum's own Format rather than the Writes[T] given here.
    case enum: Enum[T] => Json.obj("type" -> "enum") ++ Json.toJsObject(enum)
    // Only the type tag is written; nothing about the converter reaches the JSON.
    case _: Text[T] => Json.obj("type" -> "text")
  })

}
