/*
 * Reads SampleScan XML reports as a tool reader plug-in. The provider builds a SampleScanReader
 * whose score-scale top comes from configuration. The reader detects a report by a top-level
 * scan-report element whose tool attribute is SampleScan, and gives a SampleScanTask for that
 * format. The task streams the XML and turns each finding element's attributes into a Result, with
 * its score mapped from the range 0 to maxScore onto a severity.
 */
package com.drasaro.example

import com.drasaro.publicsdk._
import com.drasaro.publicsdk.data._
import com.drasaro.publicsdk.plugin.ToolReaderProvider
import com.drasaro.publicsdk.util.SeverityMap
import com.drasaro.publicsdk.util.StAXHelpers._
import com.drasaro.publicsdk.util.StAXHelpers.Extractors._
import com.drasaro.publicsdk.util.XmlVerificationHelpers._

import scala.util.Try

/** A tool reader plug-in for the XML reports of a made-up scanner, SampleScan.
  */
class SampleScanReaderProvider extends ToolReaderProvider {
	def associatedTool: ToolName = SampleScan.Tool
	def baseConfigKey: String = "samplescan"
	/** The top of the scanner's score scale is a setting, 10 unless the host says otherwise. */
	def getReader(config: Configuration): ToolReader = new SampleScanReader(config.getOrElse(s"$baseConfigKey.max-score", 10.0))
}

object SampleScan {
	val Tool = ToolName("SampleScan")
	val Format = ToolDetection.OutputFormat("SampleScan XML")
	/**
	 * The key under which each Result carries the finding's id attribute.
	 */
	val FindingId = AdditionalValueKey("Finding ID")
}

class SampleScanReader(maxScore: Double) extends ToolReader {
	/**
	 * Detection looks at the top-level element's name and tool attribute; a report from another
	 * tool, or text that is not XML, gives None.
	 */
	private val reportVerifier = XmlVerifier("scan-report".atTopLevel.withAttributeValues("tool" -> "SampleScan"))

	def detectFormat(maybeToolOutput: ReaderInput): Option[ToolDetection] =
		if (reportVerifier.verify(maybeToolOutput.file)) Some(SampleScan.Format.definitely) else None

	/**
	 * The partial function is defined only for SampleScan.Format.
	 */
	def getTask: PartialFunction[ToolDetection.OutputFormat, ToolReaderTask[_]] = {
		case SampleScan.Format => new SampleScanTask(maxScore)
	}
}

/** Sends a Result for each finding, and a non-fatal error for a finding it cannot use. */
class SampleScanTask(maxScore: Double) extends ToolReaderTask.NoReqs {
	/**
	 * Splits 0 to maxScore into Low, Medium and High; a score outside that range gives
	 * Unspecified.
	 */
	private val severities = SeverityMap.Mapper(0, maxScore)

	def read(input: ReaderInput, context: ToolReaderContext[Nothing]): Unit =
		XMLEventSource(input.file) foreach {
			// Only start elements named finding are read; other events, including the children of
			// a finding, fall to the empty case.
			case StartElement(Name("finding"), attrs) => toResult(attrs) match {
				case Some(result) => context.sendResult(result)
				// The error is marked non-fatal, and the id shows as ? when the finding has none.
				case None => context.sendError(ToolReaderError.ParseError(s"Finding ${attrs.get("id").getOrElse("?")} has no usable score", Some(SampleScan.Tool), isFatal = false))
			}
			case _ =>
		}

	/**
	 * A finding without a numeric score, a rule or a file gives None, which read turns into the
	 * error above.
	 */
	private def toResult(attrs: Attributes): Option[Result] = for {
		score <- attrs.get("score").flatMap(s => Try(s.toDouble).toOption)
		rule <- attrs.get("rule")
		file <- attrs.get("file")
	} yield {
		// A line attribute gives a LocationRange starting there, with end-line as its optional
		// end; without line there is no range.
		val line = attrs.get("line").map(_.toInt).map(start => LocationRange(start, attrs.get("end-line").map(_.toInt)))
		val cwe = attrs.get("cwe").map(_.toInt)
		Result(
			toolData = SampleScan.Tool /? attrs.get("category") / rule withHints (name = attrs.get("message"), cwe = cwe),
			detectionMethod = DetectionMethod.Static,
			severity = Some(severities.mapSeverity(score)),
			cwe = cwe,
			cves = attrs.get("cve").flatMap(Cve.fromString).toList,
			location = Some(Location(PathType.File, file, line)),
			additionalValues = SampleScan.FindingId ->> attrs.get("id")
		)
	}
}
