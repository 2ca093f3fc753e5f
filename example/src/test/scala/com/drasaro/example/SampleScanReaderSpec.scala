/*
 * Tests the SampleScan reader end to end against a sample report on the test classpath, with the
 * provider built from a MapConfiguration of settings. The run helper detects the format, runs the
 * task with a context that collects results and errors, and closes the input in a finally block. A
 * component sent by the task fails the test.
 */
package com.drasaro.example

import java.io.File
import java.nio.file.Files

import com.drasaro.publicsdk._
import com.drasaro.publicsdk.data._
import com.drasaro.publicsdk.ui.FieldKey
import com.drasaro.util.MapK
import org.scalatest.funsuite.AnyFunSuite

class SampleScanReaderSpec extends AnyFunSuite {

	private val sample = new File(getClass.getResource("/sample-report.xml").toURI)

	private def readerWith(settings: (String, String)*) = new SampleScanReaderProvider().getReader(new MapConfiguration(settings.toMap))

	private def run(reader: ToolReader, file: File) = {
		val results = List.newBuilder[Result]
		val errors = List.newBuilder[ToolReaderError]
		val input = ReaderInput.forFile(file)
		try {
			// .get throws if the file is not detected; the finally block still closes the input.
			val format = reader.detectFormat(input).get.format
			reader.getTask(format).read(input, new ToolReaderContext[Nothing] {
				def sendResult(result: Result): Unit = results += result
				def sendComponent(component: Component): Unit = fail("no components expected")
				def sendError(error: ToolReaderError): Unit = errors += error
				def fulfilledPrerequisite: Option[Nothing] = None
				def options: MapK[FieldKey, cats.Id] = MapK.empty
			})
		} finally input.close()
		(results.result(), errors.result())
	}

	test("the reader detects the sample report and rejects other files") {
		val reader = readerWith()
		// The reader returns SampleScan.Format.definitely, which must equal a plain ToolDetection
		// of the format.
		assert(reader.detectFormat(ReaderInput.forFile(sample)) === Some(ToolDetection(SampleScan.Format)))

		val otherTool = Files.createTempFile("other", ".xml")
		// One temp file is rewritten for two rejections: first a different tool attribute, then
		// text that is not XML.
		Files.write(otherTool, "<scan-report tool='Other'/>".getBytes("UTF-8"))
		assert(reader.detectFormat(ReaderInput.forFile(otherTool.toFile)) === None)
		Files.write(otherTool, "not xml".getBytes("UTF-8"))
		assert(reader.detectFormat(ReaderInput.forFile(otherTool.toFile)) === None)
	}

	test("its task sends a result for each usable finding and an error for the other") {
		val (results, errors) = run(readerWith(), sample)

		assert(results.head === Result(
			toolData = ToolName("SampleScan") / "Injection" / "sql-injection" withHints (name = Some("SQL query built from user input"), cwe = Some(89)),
			detectionMethod = DetectionMethod.Static,
			severity = Some(Severity.High),
			cwe = Some(89),
			cves = List(Cve(2021, 44228)),
			location = Some(Location.File("src/main/java/App.java", Some(LocationRange(42, 44)))),
			additionalValues = AdditionalValueKey("Finding ID") ->> "F-1"
		))
		// One result for each usable finding, and one non-fatal error for the finding F-4, which
		// has no usable score.
		assert(results.map(_.severity) === List(Some(Severity.High), Some(Severity.Medium), Some(Severity.Low)))
		assert(errors === List(ToolReaderError.ParseError("Finding F-4 has no usable score", Some(ToolName("SampleScan")), isFatal = false)))
	}

	test("the top of the score scale comes from the host's configuration") {
		val (results, _) = run(readerWith("samplescan.max-score" -> "100"), sample)
		// On a 0-to-100 scale the same first score drops to Low, which shows the setting reaches
		// the severity mapper.
		assert(results.head.severity === Some(Severity.Low))
	}
}
