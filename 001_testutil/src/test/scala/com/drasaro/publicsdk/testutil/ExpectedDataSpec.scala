/*
 * Checks that results and components survive being written to a gzipped XML file and read back,
 * and that `generate` runs a reader task on an input and writes what it sends next to that input.
 * Reads and writes go through ExpectedData, which stores results (Left) and components (Right)
 * together, and ExpectedResults, which holds results alone. Comparisons use the equalities from
 * DataEqualities rather than plain case-class equality. The fixtures fullResult and plainResult
 * are shared by all tests, and each test writes into its own fresh temp directory.
 */
package com.drasaro.publicsdk.testutil

import java.io.File
import java.nio.file.Files
import java.time.{ZoneOffset, ZonedDateTime}

import com.drasaro.publicsdk._
import com.drasaro.publicsdk.data._
import com.drasaro.publicsdk.testutil.DataEqualities._
import org.scalatest.funsuite.AnyFunSuite

class ExpectedDataSpec extends AnyFunSuite {

	private val tool = ToolName("Scanner")
	/**
	 * An identifying custom host field, used both as a host value and as a member of fullResult's
	 * custom tracking scheme.
	 */
	private val assetId = HostField.Custom(tool, "asset-id", "Asset ID", isIdentifying = true)

	/**
	 * Sets most fields to non-default values so that anything the writer drops or alters shows up
	 * as an inequality. These include a repeated IP field, two CVEs, a nested data flow, an HTTP
	 * variant whose response fields are all empty, comments with and without a timestamp, and a
	 * value with includeInHash false.
	 */
	private val fullResult = Result(
		toolData = tool / "web" / "XSS-1" withHints (
			hierarchy = Some(List("Web", "Injection")),
			scopes = List(DescriptorScopeHint.Tool, DescriptorScopeHint.RuleSet),
			code = Some("xss"), name = Some("Cross-site scripting"), severity = Some(Severity.High), cwe = Some(79),
			description = Some(Description.markdown("Escape **all** output"))),
		detectionMethod = DetectionMethod.Dynamic,
		severity = Some(Severity.Critical),
		cwe = Some(80),
		cves = List(Cve(2021, 44228), Cve(2014, 160)),
		triageStatus = Some(TriageStatus.TriageEscalated),
		location = Some(Location(PathType.File, "src/app.js", Some(LocationRange(10, 12)), Some(LocationRange(4))).asNormalized),
		host = Some(Host(HostField.Hostname -> "web-1", HostField.IpAddress -> "10.1.2.3", HostField.IpAddress -> "10.1.2.4", assetId -> "A-7")
			.withCustomTrackingScheme(tool, "by-asset", "By asset", Set(HostField.Hostname, assetId))),
		element = Some(Element(ElementType.QueryParameter, "q")),
		dataFlow = List(DataFlow(List(
			DataFlow.Node(Location.File("a.js", Some(LocationRange(1))), Some("source"), Nil),
			DataFlow.Node(Location.Logical("app.render", Some(LocationRange.Indeterminate)), None, List(DataFlow(List(DataFlow.Node(Location.Url("http://x/y"), Some("sink"), Nil)))))))),
		variants = List(
			HttpVariant(
				Some(CapturedHttpRequest("POST", "/search", "q=1", Some("1.1"), "Host: x\r\nContent-Type: text/plain", Some("q=<script>".getBytes("UTF-8")))),
				Some(CapturedHttpResponse(Some("1.1"), Some(200), Some("OK"), "Content-Type: text/html", Some("<p>  hi  </p>".getBytes("UTF-8")))),
				AdditionalValueKey("Attack") ->> "reflected"),
			HttpVariant(response = Some(CapturedHttpResponse(None, None, None, "", None)))),
		description = Some(Description.html("<p>Reflected\n   <b>XSS</b></p>")),
		toolComments = List(
			ToolComment(tool, Some(ZonedDateTime.of(2021, 3, 4, 5, 6, 7, 0, ZoneOffset.ofHours(2))), Some("analyst"), "Confirmed\nby hand"),
			ToolComment(tool, None, None, "auto")),
		identityValues = AdditionalValueKey.Application ->> "shop",
		additionalValues = AdditionalValues(AdditionalValueKey.Device ->> "edge", AdditionalValues.BuilderInput(AdditionalValueKey.Timestamp, List(AdditionalValue("now", includeInHash = false)))),
		container = Some(ContainerInfo(
			ContainerImageSpecifier(
				List(ContainerImageAlias.SimpleName("shop"), ContainerImageAlias.ImageUri("registry.test/shop:1"), ContainerImageAlias.Explicit(Some("registry.test"), None, "shop", Some("1"), Some("sha256:aa"))),
				"sha256:ff", List("sha256:01", "sha256:02")),
			List(ContainerImageSpecifier(Nil, "sha256:ee", Nil))))
	)
	/**
	 * Gives only the required arguments plus a URL location, covering the case where the optional
	 * parts are absent.
	 */
	private val plainResult = Result(tool / "A", DetectionMethod.Static, location = Some(Location.Url("http://x/")))
	private val components = List(
		Component("log4j-core", Some("2.14.1"), Some("maven"), Some("org.apache.logging.log4j:log4j-core"), Some("pkg:maven/org.apache.logging.log4j/log4j-core@2.14.1"), MatchType.Exact),
		Component("left-pad", None, None, None, None, MatchType.Partial))

	/**
	 * Each call makes a new temp directory, so tests never share files; only the path is returned,
	 * and no file is created yet.
	 */
	private def tempFile(name: String): File = Files.createTempDirectory("expected").resolve(name).toFile

	test("results and components written to .xml.gz read back equal") {
		val file = tempFile("data.xml.gz")
		// Results and components are interleaved so the test checks that the file keeps both the
		// order and the kind of each entry.
		val written = List(Left(fullResult), Right(components.head), Left(plainResult), Right(components(1)))
		ExpectedData.writeFile(written, file)
		val read = ExpectedData.readFile(file).iterateWith(_.toList)

		assert(read.size === written.size)
		// Pairs each read entry with the written one at the same position; a Left paired with a
		// Right fails as a kind mismatch.
		read.zip(written).foreach {
			case (Left(actual), Left(expected)) => assert(actual === expected)
			case (Right(actual), Right(expected)) => assert(actual === expected)
			case other => fail(s"kinds differ: $other")
		}
	}

	test("ExpectedResults round-trips results alone") {
		val file = tempFile("results.xml.gz")
		ExpectedResults.writeFile(List(fullResult, plainResult), file)
		val read = ExpectedResults.readFile(file).iterateWith(_.toList)
		assert(read.size === 2)
		assert(read.head === fullResult)
		assert(read(1) === plainResult)
	}

	test("a result that differs in one field is not equal") {
		assert(!(fullResult === fullResult.copy(toolComments = fullResult.toolComments.take(1))))
		assert(!(fullResult === fullResult.copy(description = Some(Description.html("<p>Other</p>")))))
		// The HTML differs only in whitespace, leading, trailing and between tags, from the
		// original, and still compares equal, while a dropped comment or changed text does not.
		assert(fullResult === fullResult.copy(description = Some(Description.html("  <p>Reflected\n<b>XSS</b></p>  "))))
	}

	test("generate names the file after its input and writes what the task sends") {
		val input = tempFile("scan.report.xml")
		Files.write(input.toPath, "<report/>".getBytes("UTF-8"))
		// Sends a result, an error, then a component; the error is not written, so the file holds
		// a Left then a Right.
		val task = new ToolReaderTask.NoReqs {
			def read(input: ReaderInput, context: ToolReaderContext[Nothing]): Unit = {
				context.sendResult(plainResult)
				context.sendError(ToolReaderError.ParseError("ignored", None))
				context.sendComponent(components.head)
			}
		}
		val file = ExpectedData.generate(task, input)
		// The last extension of "scan.report.xml" is replaced: the file is
		// "scan.report-expected.xml.gz" in the same directory as the input.
		assert(file === new File(input.getParentFile, "scan.report-expected.xml.gz"))
		assert(ExpectedData.readFile(file).iterateWith(_.toList).map(_.isLeft) === List(true, false))

		// Writes to the same file name as before, and reading it back with ExpectedResults gives
		// just the one result.
		val resultsFile = ExpectedResults.generate(task, input)
		assert(resultsFile === file)
		assert(ExpectedResults.readFile(resultsFile).iterateWith(_.size) === 1)
	}
}
