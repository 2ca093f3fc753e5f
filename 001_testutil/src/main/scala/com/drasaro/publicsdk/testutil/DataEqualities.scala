/*
 * Supplies ScalaTest/Scalactic `Equality` instances that let tests compare SDK data objects field
 * by field, with some leniency for content that is formatted differently. Because the object
 * extends `TripleEquals`, each `===` inside an instance looks up the implicit `Equality` for the
 * left-hand type. That means nested values such as descriptions, HTTP variants and byte bodies are
 * compared with the looser rules defined here. Types without an instance here fall back to
 * Scalactic's default equality. Each `Option` instance treats `None` and `None` as equal, and a
 * `Some` paired with `None` or a wrongly typed value as unequal.
 */
package com.drasaro.publicsdk.testutil

import scala.util.control.NonFatal

import com.drasaro.publicsdk.data._
import org.scalactic.{Equality, TripleEquals}
import org.scalactic.Tolerance._

object DataEqualities extends TripleEquals {

	/**
	 * Compares only the listed fields of `Result`. Nested fields such as `description` and
	 * `variants` use the instances below through `===`.
	 */
	implicit lazy val resultEquality: Equality[Result] = new Equality[Result] {
		def areEqual(a: Result, b: Any): Boolean = b match {
			case r:Result => a.toolData === r.toolData &&
				a.detectionMethod === r.detectionMethod &&
				a.source === r.source &&
				a.severity === r.severity &&
				a.cwe === r.cwe &&
				a.cves === r.cves &&
				a.triageStatus === r.triageStatus &&
				a.location === r.location &&
				a.host === r.host &&
				a.element === r.element &&
				a.dataFlow === r.dataFlow &&
				a.variants === r.variants &&
				a.description === r.description &&
				a.toolComments === r.toolComments &&
				a.identityValues === r.identityValues &&
				a.additionalValues === r.additionalValues &&
				a.container === r.container
			// Any right-hand value that is not a `Result` is unequal, so no exception is thrown
			// for foreign types.
			case _ => false
		}
	}

	implicit lazy val descriptorDataEquality: Equality[DescriptorData] = new Equality[DescriptorData] {
		def areEqual(a: DescriptorData, b: Any): Boolean = b match {
			case dd:DescriptorData =>
				a.tool === dd.tool &&
				a.categoryCodeSegments === dd.categoryCodeSegments &&
				a.descriptorHints === dd.descriptorHints
			case _ => false
		}
	}

	implicit lazy val descriptorHintsEquality: Equality[DescriptorHints] = new Equality[DescriptorHints] {
		def areEqual(a: DescriptorHints, b: Any): Boolean = {

			b match {
				case dh:DescriptorHints =>
					a.hierarchy === dh.hierarchy &&
					a.scopes === dh.scopes &&
					a.code === dh.code &&
					a.name === dh.name &&
					a.severity === dh.severity &&
					a.cwe === dh.cwe &&
					a.description === dh.description
				case _ => false
			}
		}
	}

	/**
	 * Needed because Scalactic would otherwise compare `Option`s with default equality. That would
	 * skip the HTML normalization in `descriptionEquality`.
	 */
	implicit lazy val optionalDescriptionEquality: Equality[Option[Description]] = new Equality[Option[Description]] {
		def areEqual(a: Option[Description], b: Any): Boolean = (a, b) match {
			case (Some(x), Some(y: Description)) => x === y
			case (None, None) => true
			case _ => false
		}
	}

	implicit lazy val descriptionEquality: Equality[Description] = new Equality[Description] {
		def areEqual(a: Description, b: Any): Boolean = b match {

			// a and b are both descriptions, normalization based on format
			case b:Description =>
				(a.format, b.format) match {
					// Two HTML descriptions match if they are the same after normalization. For
					// example, "  <p>x</p>\n\n" and "<p>x</p>" both become "<p>x</p>".
					case (Description.Format.Html, Description.Format.Html) => normalizeHtml(a.content) === normalizeHtml(b.content)
					// For any other pair of formats, both the format and the raw content must
					// match exactly.
					case _ => a.format === b.format && a.content === b.content
				}

			// b is not recognized
			case _ => false
		}
	}

	implicit lazy val listOfHttpVariantEquality: Equality[List[HttpVariant]] = new Equality[List[HttpVariant]] {
		def areEqual(a: List[HttpVariant], b: Any): Boolean = b match {
			// The element type of `b` is erased, so each element is paired through
			// `httpVariantEquality`, which rejects anything that is not an `HttpVariant`.
			// `corresponds` also requires equal lengths, and two empty lists are equal.
			case b:List[_] => a.corresponds(b)(_ === _)
			case _ => false
		}
	}

	implicit lazy val httpVariantEquality: Equality[HttpVariant] = new Equality[HttpVariant] {
		def areEqual(a: HttpVariant, b: Any): Boolean = b match {
			case b:HttpVariant =>
				a.request === b.request &&
				a.response === b.response &&
				a.additionalValues === b.additionalValues
			case _ => false
		}
	}

	implicit lazy val optionalCapturedRequestEquality: Equality[Option[CapturedHttpRequest]] = new Equality[Option[CapturedHttpRequest]] {
		def areEqual(a: Option[CapturedHttpRequest], b: Any): Boolean = (a, b) match {
			case (Some(x), Some(y: CapturedHttpRequest)) =>
				x.method === y.method &&
				x.path === y.path &&
				x.rawQueryParameters === y.rawQueryParameters &&
				x.httpVersion === y.httpVersion &&
				x.rawHeaders === y.rawHeaders &&
				x.body === y.body
			case (None, None) => true
			case _ => false
		}
	}

	implicit lazy val optionalCapturedResponseEquality: Equality[Option[CapturedHttpResponse]] = new Equality[Option[CapturedHttpResponse]] {
		def areEqual(a: Option[CapturedHttpResponse], b: Any): Boolean = (a, b) match {
			case (Some(x), Some(y: CapturedHttpResponse)) =>
				x.httpVersion === y.httpVersion &&
				x.code === y.code &&
				x.reason === y.reason &&
				x.rawHeaders === y.rawHeaders &&
				x.body === y.body
			case (None, None) => true
			case _ => false
		}
	}

	implicit lazy val optionalByteArrayEquality: Equality[Option[Array[Byte]]] = new Equality[Option[Array[Byte]]] {
		def areEqual(a: Option[Array[Byte]], b: Any): Boolean = (a, b) match {
			case (Some(x), Some(y: Array[Byte])) =>
				// The direct comparison is tried first. Otherwise both bodies are decoded as UTF-8
				// and trimmed, so bodies that differ only in leading or trailing whitespace still
				// match.
				x === y || {
					try {
						val aStr = new String(x, "UTF-8").trim
						val bStr = new String(y, "UTF-8").trim
						aStr === bStr
					} catch {
						// A failed decode counts as unequal instead of failing the test with an
						// exception.
						case NonFatal(_) => false
					}
				}
			case (None, None) => true
			case _ => false
		}
	}

	implicit lazy val matchTypeEquality: Equality[MatchType] = new Equality[MatchType] {
		// Uses plain `==`, so there is no leniency for match types.
		override def areEqual(a: MatchType, b: Any): Boolean = a == b
	}

	implicit lazy val componentEquality: Equality[Component] = new Equality[Component] {
		def areEqual(a: Component, b: Any): Boolean = b match {
			case c:Component =>
				a.name === c.name &&
				a.version === c.version &&
				a.forge === c.forge &&
				a.matchType === c.matchType &&
				a.identifier === c.identifier &&
				a.packageUrl === c.packageUrl
			case _ => false
		}
	}

	/**
	 * Trims each line and drops blank ones before wrapping the input in a `<root>` element. The
	 * wrapper lets fragments with several top-level nodes parse as one XML document, and only the
	 * children are re-serialized as XHTML. The content must be well-formed XML for `loadString` to
	 * succeed.
	 */
	private def normalizeHtml(rawHtml: String) =
		scala.xml.Xhtml.toXhtml(scala.xml.XML.loadString(
			"<root>" +
			rawHtml.linesIterator.map(_.trim).filter(_.nonEmpty).mkString("\n") +
			"</root>"
		).child)
}
