/*
 * Models a typed element with optional full and short names; overloaded constructors copy the full
 * name into the short name when none is given.
 */
package com.drasaro.publicsdk.data

case class Element(elementType: ElementType, name: Option[String], shortName: Option[String])

object Element {
	def apply(elementType: ElementType, name: String): Element = Element(elementType, Some(name), Some(name))
	/**
	 * A None name leaves both fields None.
	 */
	def apply(elementType: ElementType, name: Option[String]): Element = Element(elementType, name, name)
	def apply(elementType: ElementType, name: String, shortName: String): Element = Element(elementType, Some(name), Some(shortName))
}
