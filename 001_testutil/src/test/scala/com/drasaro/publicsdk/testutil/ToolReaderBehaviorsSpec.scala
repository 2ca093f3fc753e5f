/*
 * Defines NotesReader, a small reader for a line-based notes format. It runs the shared
 * ToolReaderBehaviors checks on that reader against a test input and its expected-data file. It
 * also checks that compareData fails when a single expected value changes.
 */
package com.drasaro.publicsdk.testutil

import com.drasaro.publicsdk._
import com.drasaro.publicsdk.data._
import org.scalatest.exceptions.TestFailedException
import org.scalatest.funspec.AnyFunSpec
import org.scalatest.matchers.should.Matchers

/** A small reader for a line-based notes format: a finding is "severity|code|cwe|path:line", a component "component|name|version". */
object NotesReader extends ToolReader {
	val Tool = ToolName("Notes")
	val Format = ToolDetection.OutputFormat("Notes text")

	def detectFormat(maybeToolOutput: ReaderInput): Option[ToolDetection] =
		// Reads the whole file as text and accepts it as probable only when it starts with "#
		// notes".
		if (ToolData.fromFile(maybeToolOutput.file).unsafeReadToString.startsWith("# notes")) Some(Format.probably) else None

	def getTask: PartialFunction[ToolDetection.OutputFormat, ToolReaderTask[_]] = {
		case Format => new ToolReaderTask.NoReqs {
			def read(input: ReaderInput, context: ToolReaderContext[Nothing]): Unit =
				// Drops the first line, then splits each remaining line on '|'; a line with a
				// field count that neither case matches throws a MatchError.
				ToolData.fromFile(input.file).unsafeReadToString.linesIterator.drop(1).map(_.split('|')).foreach {
					// For example, "component|log4j|2.14" becomes a Maven component with version
					// "2.14", matched exactly.
					case Array("component", name, version) =>
						context.sendComponent(Component(name, Some(version), Some("maven"), None, None, MatchType.Exact))
					case Array(severity, code, cwe, location) =>
						val Array(path, line) = location.split(':')
						context.sendResult(Result(Tool / code, DetectionMethod.Static, severity = Severity.fromFormalName(severity), cwe = Some(cwe.toInt),
							location = Some(Location(PathType.File, path, Some(LocationRange(line.toInt))))))
				}
		}
	}
}

class ToolReaderBehaviorsSpec extends AnyFunSpec with Matchers with ToolReaderBehaviors {

	describe("NotesReader") {
		// The reader must detect /notes.txt as Format.probably and produce what
		// /notes-expected.xml.gz holds.
		it should behave like toolReader(NotesReader, NotesReader.Format.probably, "/notes.txt", "/notes-expected.xml.gz")

		it("fails the comparison when one expected value differs") {
			val expected = ExpectedData.readFile(lookupTestFile("/notes-expected.xml.gz")).iterateWith(_.toList)
			// Changes only the component versions; results pass through unchanged.
			val changed = expected.map {
				case Right(component) => Right(component.copy(version = Some("2.17.0")))
				case result => result
			}
			// The identical comparison passes first, so the later failure can come only from the
			// changed version.
			compareData(expected, expected)
			assertThrows[TestFailedException](compareData(changed, expected))
		}
	}
}
