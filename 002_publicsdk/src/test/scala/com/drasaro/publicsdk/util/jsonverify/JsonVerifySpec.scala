/*
 * Tests the JSON verification helpers over spac JSON event streams. One group checks whether input
 * is JSON at all, reading a bounded number of tokens. Another enforces the presence, order and
 * whitelist of field names, failing the parse with a message. A third ranks the value found at a
 * field path with a Confidence. The enforce helper turns a failed parse into its message, or into
 * None when every expectation holds. Strict.verify takes a token limit and keeps the best
 * confidence found within it.
 */
package com.drasaro.publicsdk.util.jsonverify

import com.drasaro.publicsdk.ToolDetection.Confidence
import com.drasaro.publicsdk.util.jsonverify.Fast._
import io.dylemma.spac.Transformer
import io.dylemma.spac.json._
import org.scalatest.funsuite.AnyFunSuite

import scala.util.Try

class JsonVerifySpec extends AnyFunSuite {

	private def source(json: String) = JacksonSource.fromString(json)

	private val doc = """{"version": "2.1", "runs": [{"tool": {"name": "Scan"}}], "extra": 1}"""

	test("isJson reads only the first 100 tokens") {
		assert(isJson(source(doc)))
		assert(!isJson(source("""{"version": ]""")))
		assert(!isJson(source("version: 2")))
		// Only the first 100 tokens are read. The error after 200 numbers is never reached, so the
		// input counts as JSON, while the same error after 20 numbers is caught.
		assert(isJson(source((1 to 200).mkString("[", ",", ", oops"))))
		assert(!isJson(source((1 to 20).mkString("[", ",", ", oops"))))
	}

	/**
	 * A passing parse gives None; a failing one gives its exception's message.
	 */
	private def enforce(json: String, expectations: FieldStackExpectation*) =
		Try(enforceJsonFields(expectations: _*).parse(source(json))).failed.toOption.map(_.getMessage)

	test("top-level field expectations pass and fail with their messages") {
		assert(enforce(doc, expectTopLevelField("version").toBeFirst) === None)
		assert(enforce(doc, expectTopLevelField("runs").toBeFirst) === Some("Expected 'runs' to be the first field, but found 'version' instead"))
		// An empty object fails toBeFirst with a different message, since there is no first field
		// to name.
		assert(enforce("{}", expectTopLevelField("runs").toBeFirst) === Some("Expected 'runs' to be the first field, but no fields were found"))
		assert(enforce(doc, expectTopLevelField("extra").eventually) === None)
		assert(enforce(doc, expectTopLevelField("name").eventually) === Some("Expected to find 'name' as a top-level field, but it was not present"))
		assert(enforce(doc, expectTopLevelField("version").beforeOtherTopLevelFields("runs")) === None)
		assert(enforce(doc, expectTopLevelField("runs").beforeOtherTopLevelFields("version")) === Some("Expected 'runs' before 'version' but 'version' was encountered first"))
		// With no other field names given, beforeOtherTopLevelFields still fails for "extra", the
		// last top-level field of doc.
		assert(enforce(doc, expectTopLevelField("extra").beforeOtherTopLevelFields()).isDefined)
	}

	test("fields that must not come first, whitelists and fields at any depth") {
		// notBeforeOtherExpectedFields fails when "extra" arrives before "version", the other
		// expected field, though its message reads as if "extra" were forbidden outright.
		val versionThenExtra = List(expectTopLevelField("version").eventually, expectTopLevelField("extra").notBeforeOtherExpectedFields)
		assert(enforce(doc, versionThenExtra: _*) === None)
		assert(enforce("""{"extra": 1, "version": "2"}""", versionThenExtra: _*) === Some("Expected never to find 'extra', but found it anyway"))
		assert(enforce(doc, allowTopLevelFields("version", "runs", "extra"), expectField("name")) === None)
		// A field outside the whitelist fails the parse even when other expectations are set, and
		// the message names the first such field.
		assert(enforce(doc, allowTopLevelFields("version", "runs"), expectField("name")).exists(_.startsWith("Encountered a 'extra' field")))
		assert(enforce(doc, allowTopLevelFields("version")).exists(_.startsWith("Encountered a 'runs' field")))
		// The whitelist failure for "bad" is reported even though the expected "name" follows it.
		assert(enforce("""{"bad": 1, "name": 2}""", allowTopLevelFields("name"), expectField("name")).exists(_.startsWith("Encountered a 'bad' field")))
		// When several expectations fail, their messages are joined with a comma, in the order the
		// expectations were given.
		assert(enforce(doc, expectField("missing"), expectField("other")) === Some("Expected to find a 'missing' field, but never did, Expected to find a 'other' field, but never did"))
	}

	test("collectFieldNames collects the names at every depth") {
		// Names nested in objects inside arrays are collected along with the top-level ones.
		assert(collectFieldNames.parse(source(doc)) === Set("version", "runs", "tool", "name", "extra"))
	}

	/**
	 * Gives the text of the first Value event at the matched path.
	 */
	private val firstValue: JsonParser[String] = Transformer.collect[JsonEvent, String] { case JsonEvent.Value(v) => v }.parseFirst
	/**
	 * Array elements need no step of their own: runs \ tool \ name reaches the name inside each
	 * element of runs.
	 */
	private val toolName = field("runs") \ field("tool") \ field("name")
	/**
	 * Unknown names give None and so add no confidence.
	 */
	private def ranked(name: String): Option[Confidence] = name match {
		case "Scan" => Some(Confidence.Definite)
		case "Scan-ish" => Some(Confidence.Probable)
		case "Other" => Some(Confidence.Maybe)
		case _ => None
	}
	/**
	 * Builds {"runs": [...]} with one tool object per name, in order.
	 */
	private def runs(names: String*) = names.map(n => s"""{"tool": {"name": "$n"}}""").mkString("""{"runs": [""", ",", "]}")

	test("Strict checks the value at a path, with a fixed or derived confidence, keeping the best") {
		assert(Strict.expect(firstValue).at(toolName).withConfidence[Confidence](Confidence.Probable).verify(source(doc), 1000) === Some(Confidence.Probable))
		// field("name") matches only a top-level name, so the nested tool name does not count.
		assert(Strict.expect(firstValue).at(field("name")).withConfidence[Confidence](Confidence.Probable).verify(source(doc), 1000) === None)
		val derived = Strict.expect(firstValue).at(toolName).withConfidenceFrom(ranked)
		// The values rank Maybe, Probable and Maybe; the best, Probable, is kept rather than the
		// last.
		assert(derived.verify(source(runs("Other", "Scan-ish", "Other")), 1000) === Some(Confidence.Probable))
		assert(derived.verify(source(runs("Nobody")), 1000) === None)
		// what was found before broken JSON is kept
		assert(derived.verify(source(runs("Other") + ", oops"), 1000) === Some(Confidence.Maybe))
	}

	test("Strict reads no further than maxTokens") {
		val late = """{"pad": [1, 2, 3, 4, 5, 6, 7, 8, 9, 10], "name": "Scan"}"""
		val requirement = Strict.expect(firstValue).at(field("name")).withConfidenceFrom(ranked)
		// With 10 tokens the parse stops inside the pad array and never reaches name; 100 tokens
		// is enough.
		assert(requirement.verify(source(late), 10) === None)
		assert(requirement.verify(source(late), 100) === Some(Confidence.Definite))
	}

	test("bestOf keeps the best confidence of its requirements") {
		val maybeName = Strict.expect(firstValue).at(toolName).withConfidence[Confidence](Confidence.Maybe)
		val definiteVersion = Strict.expect(firstValue).at(field("version")).withConfidence[Confidence](Confidence.Definite)
		val absent = Strict.expect(firstValue).at(field("absent")).withConfidence[Confidence](Confidence.Definite)
		// bestOf keeps the highest confidence among its parts, and gives None only when none of
		// them matches.
		assert(Strict.bestOf(maybeName, definiteVersion).verify(source(doc), 1000) === Some(Confidence.Definite))
		assert(Strict.bestOf(maybeName, absent).verify(source(doc), 1000) === Some(Confidence.Maybe))
		assert(Strict.bestOf(absent).verify(source(doc), 1000) === None)
	}
}
