/*
 * Models element kinds as a fixed set of named cases plus an open Custom case, and converts them
 * to and from their string names through a cats Inject. Encoding reads typeName, and decoding
 * compares a string with each fixed name, so decoding never returns None.
 */
package com.drasaro.publicsdk.data

import cats.Inject

sealed abstract class ElementType(val typeName: String)

object ElementType {

	case object FormField extends ElementType("form-field")
	case object QueryParameter extends ElementType("query-parameter")
	case object QueryString extends ElementType("query-string")
	case object Cookie extends ElementType("cookie")
	case object HttpHeader extends ElementType("http-header")
	case object RequestBody extends ElementType("request-body")

	case object Method extends ElementType("method")
	case object Class extends ElementType("class")
	case object Variable extends ElementType("variable")

	case object File extends ElementType("file")
	case object Url extends ElementType("url")

	case object Unknown extends ElementType("unknown")
	/**
	 * Custom("cookie") encodes to "cookie" but decodes back as Cookie, so a round trip holds only
	 * for names no fixed case uses.
	 */
	case class Custom(override val typeName: String) extends ElementType(typeName)

	object AsTypeName extends Inject[ElementType, String] {

		def inj: ElementType => String = _.typeName
		// names that match no known type become a Custom type
		def prj: String => Option[ElementType] = {
			// Each qualified name is a stable identifier, so the case compares the input with it
			// by equality instead of binding a new variable.
			case FormField.typeName => Some(FormField)
			case QueryParameter.typeName => Some(QueryParameter)
			case QueryString.typeName => Some(QueryString)
			case Cookie.typeName => Some(Cookie)
			case HttpHeader.typeName => Some(HttpHeader)
			case RequestBody.typeName => Some(RequestBody)

			case Method.typeName => Some(Method)
			case Class.typeName => Some(Class)
			case Variable.typeName => Some(Variable)

			case File.typeName => Some(File)
			case Url.typeName => Some(Url)

			case Unknown.typeName => Some(Unknown)
			// This catch-all must stay last, or it would shadow every fixed case above it.
			case name => Some(Custom(name))
		}
	}
}
