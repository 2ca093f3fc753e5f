/*
 * Tests XmlVerifier. Requirements are written from strings through implicit conversions and
 * chained refinements, and a document passes only if it meets every one of them. Element names
 * match by local name, by prefixed name or by a wildcard. Refinements add attribute, position and
 * emptiness checks, and or joins alternatives. Malformed XML and an invalid pattern give false
 * rather than an exception.
 */
package com.drasaro.publicsdk.util

import com.drasaro.publicsdk.util.XmlVerificationHelpers._
import org.scalatest.funsuite.AnyFunSuite

class XmlVerificationHelpersSpec extends AnyFunSuite {

	private def passes(xml: String, reqs: Requirement*) = XmlVerifier(reqs: _*).verify(xml)

	/**
	 * The ns prefix lets the name tests tell "ns:report" apart from "report" and "other:report".
	 * The two items differ in attributes and children for the refinement tests.
	 */
	private val report = "<ns:report xmlns:ns='urn:x' tool='Scan' version='2.1'><item id='1' kind='bug'/><item id='2'><note/></item></ns:report>"

	test("element names match by local name, by prefix and name, or any") {
		assert(passes(report, "report", "item"))
		assert(passes(report, "ns:report", "*"))
		assert(!passes(report, "other:report"))
		assert(!passes(report, "report", "missing"))
		assert(!passes("<report/>", "ns:report"))
	}

	test("attribute names, values and patterns, required and forbidden") {
		assert(passes(report, "report".withAttribs("tool", "version").withoutAttribs("secret")))
		assert(!passes(report, "report".withAttribs("secret")))
		assert(!passes(report, "item".withoutAttribs("*")))
		assert(passes(report, "report".withAttributeValues("tool" -> "Scan").withoutAttributeValues("tool" -> "Other")))
		// Attribute values compare case by case, so "scan" does not match "Scan".
		assert(!passes(report, "report".withAttributeValues("tool" -> "scan")))
		assert(passes(report, "report".withAttributeValuesLike("version" -> "2\\..*").withoutAttributeValuesLike("version" -> "1\\..*")))
		// A value pattern must match the whole value, so "2" fails against "2.1".
		assert(!passes(report, "report".withAttributeValuesLike("version" -> "2")))
		// withAttributesLike takes Regex values or a predicate over the attribute map, unlike the
		// String patterns of withAttributeValuesLike.
		assert(passes(report, "item".withAttributesLike("kind" -> "b.g".r).withoutAttributesLike("id" -> "2".r)))
		assert(!passes(report, "item".withoutAttributesLike("id" -> "\\d".r)))
		assert(passes(report, "item".withAttributesLike(_.get("id").contains("2"))))
		// an invalid pattern fails the verification rather than throwing
		assert(!passes(report, "report".withAttributeValuesLike("version" -> "[")))
	}

	test("atTopLevel and insideElement restrict where the element stands") {
		assert(passes(report, "report".atTopLevel))
		assert(!passes(report, "item".atTopLevel))
		assert(passes(report, "note".insideElement("item")))
		// item is a sibling before report, not inside it, so insideElement fails.
		assert(!passes("<root><item/><report/></root>", "item".insideElement("report")))
	}

	test("isEmpty requires an element without children") {
		assert(passes(report, "item".withAttributeValues("id" -> "1").isEmpty))
		assert(!passes(report, "item".withAttributeValues("id" -> "2").isEmpty))
		// The outer item has a child but the inner one is empty, and one matching element is
		// enough to pass.
		assert(passes("<r><item><item/></item></r>", stringToStartElementRequirement("item").isEmpty))
	}

	test("or passes when either side does") {
		assert(passes(report, ("absent": Requirement) or "note"))
		// When both sides fail, or fails too.
		assert(!passes(report, ("absent": Requirement) or "report".atTopLevel.withAttribs("secret")))
	}

	test("malformed XML gives false") {
		assert(!passes("<root><item></root><report/>", "report"))
		assert(!passes("not xml at all", isXmlRequirement))
		assert(passes("<anything/>", isXmlRequirement))
	}
}
