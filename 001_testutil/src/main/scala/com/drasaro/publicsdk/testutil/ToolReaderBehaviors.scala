/*
 * Supplies a reusable ScalaTest behavior that checks a ToolReader against a sample input file and
 * an expected-outputs file found on the classpath. The toolReader method registers four specs: the
 * input file is released after detection, the format is detected as expected, a task exists for
 * that format, and the task's output matches the expected list. Output is gathered through a
 * ToolReaderContext that records results and components in emission order and drops errors.
 * compareData then checks the counts and walks both lists pairwise, asserting field by field so
 * that a failure names the field that differs.
 */
package com.drasaro.publicsdk.testutil

import java.io.File

import com.drasaro.publicsdk.data.{Component, Result}
import com.drasaro.publicsdk.{ReaderInput, ToolDetection, ToolReader, ToolReaderContext, ToolReaderError}
import com.drasaro.publicsdk.testutil.DataEqualities.{componentEquality, descriptorDataEquality, listOfHttpVariantEquality, matchTypeEquality, optionalDescriptionEquality, resultEquality}
import com.drasaro.util.MapK
import com.drasaro.util.syntax.closeable._
import org.scalactic.Equality
import org.scalatest.funspec.AnyFunSpec
import org.scalatest.matchers.should.Matchers

/**
 * The self-type means this trait can only be mixed into an AnyFunSpec with Matchers, which is
 * where it, fail, info and shouldBe come from.
 */
trait ToolReaderBehaviors {
  this: AnyFunSpec with Matchers =>

  protected def lookupTestFile(resourcePath: String)(implicit pos: org.scalactic.source.Position): File = {
    // getResource gives null for a missing resource; wrapping it in Option turns that into a test
    // failure reported at the caller's position instead of a NullPointerException.
    Option(getClass.getResource(resourcePath)).map(url => new File(url.toURI)).getOrElse(fail(s"$resourcePath doesn't exist")(pos))
  }

  def toolReader(reader: ToolReader, expectedDetection: ToolDetection, readerInputPath: String, expectedOutputsPath: String): Unit = {
    // These are defs, not vals, so each lookup runs inside the spec that uses it; a missing
    // resource fails that spec rather than breaking test registration.
    def testFile = lookupTestFile(readerInputPath)
    def expectedFile = lookupTestFile(expectedOutputsPath)

    it("should close the test file after input detection") {
      // A failed rename of the file onto itself is taken to mean some handle still holds the file
      // open.
      val lockedBeforeDetection = !testFile.renameTo(testFile)
      assert(!lockedBeforeDetection)

      // closeAfter closes the input when the block finishes, so the second rename probe should
      // succeed.
      ReaderInput.forFile(testFile).closeAfter { testInput => reader.detectFormat(testInput) }

      val lockedAfterDetection = !testFile.renameTo(testFile)
      lockedAfterDetection shouldBe false
    }

    it(s"should detect $readerInputPath as ${expectedDetection.format.name}") {
      assert(testFile.isFile())

      val detectedFormat = ReaderInput.forFile(testFile).closeAfter { maybeToolOutput => reader.detectFormat(maybeToolOutput) }

      // detectFormat yields an Option; None or a different detection both fail here.
      detectedFormat shouldEqual Some(expectedDetection)
    }

    it(s"should specify a reader task for ${expectedDetection.format.name}") {
      // getTask is a partial function keyed by format, so isDefinedAt checks that the reader
      // handles the expected format.
      assert(reader.getTask.isDefinedAt(expectedDetection.format))
    }

    it("should parse example data correctly") {
      assert(testFile.isFile())
      assert(expectedFile.isFile())
      val expectedData = ExpectedData.readFile(expectedFile).iterateWith { _.toList }

      val actualData: List[Either[Result, Component]] = ReaderInput.forFile(testFile).closeAfter { testInput =>
        val lb = List.newBuilder[Either[Result, Component]]
        val readerTask = reader.getTask(expectedDetection.format)
        // The context offers no fulfilled prerequisite and empty options, and it discards errors,
        // so only results and components are compared.
        readerTask.read(testInput, new ToolReaderContext[Nothing] {
          def sendResult(result: Result): Unit = lb += Left(result)
          def sendComponent(component: Component): Unit = lb += Right(component)
          def sendError(error: ToolReaderError): Unit = { }
          def fulfilledPrerequisite = None
          def options = MapK.empty
        })
        // The list is built inside closeAfter, so all output is collected before the input is
        // closed.
        lb.result()
      }

      compareData(expectedData, actualData)
    }
  }

  protected def compareData(expectedData: List[Either[Result, Component]], actualData: List[Either[Result, Component]]): Unit = {
    val numExpectedResults = expectedData.collect{ case Left(r) => r }.size
    val numActualResults = actualData.collect{ case Left(r) => r }.size
    val numExpectedComponents = expectedData.collect{ case Right(c) => c }.size
    val numActualComponents = actualData.collect{ case Right(c) => c }.size
    // Counts are checked first because zip stops at the shorter list; for example, 3 expected
    // results against 2 read fails here instead of silently skipping one.
    assert(numActualResults == numExpectedResults, s"(expected $numExpectedResults results, but read $numActualResults)")
    assert(numActualComponents == numExpectedComponents, s"(expected $numExpectedComponents components, but read $numActualComponents)")
    (expectedData.iterator zip actualData.iterator).zipWithIndex foreach {
      case ((Left(expected), Left(actual)), i) =>
        def assertResultPiece[B : Equality](field: String)(accessor: Result => B) =
          // === resolves the Equality for B from the DataEqualities implicits imported above.
          assert(accessor(actual) === accessor(expected), s"tool datum (result) #${i+1} $field actual != expected")

        // We list all key fields individually so that assertion failures indicate exactly what was not equal.
        assertResultPiece("tool data")         { _.toolData }
        assertResultPiece("detection method")  { _.detectionMethod }
        assertResultPiece("source")            { _.source }
        assertResultPiece("severity")          { _.severity }
        assertResultPiece("cwe")               { _.cwe }
        assertResultPiece("cves")              { _.cves }
        assertResultPiece("triage status")     { _.triageStatus }
        assertResultPiece("location")          { _.location }
        assertResultPiece("host")              { _.host }
        assertResultPiece("element")           { _.element }
        assertResultPiece("data flow")         { _.dataFlow }
        assertResultPiece("variants")          { _.variants }
        assertResultPiece("description")       { _.description }
        assertResultPiece("tool comments")     { _.toolComments }
        assertResultPiece("identity values")   { _.identityValues }
        assertResultPiece("additional values") { _.additionalValues }
        assertResultPiece("container")         { _.container }
        // Comparing the whole value catches any difference in fields not listed above.
        assertResultPiece("entire result")     { identity }

      case ((Right(expected), Right(actual)), i) =>
        def assertComponentPiece[B : Equality](field: String)(accessor: Component => B) =
          assert(accessor(actual) === accessor(expected), s"tool datum (component) #${i + 1} $field actual != expected")

        // We list all key fields individually so that assertion failures indicate exactly what was not equal.
        assertComponentPiece("name")             { _.name }
        assertComponentPiece("version")          { _.version }
        assertComponentPiece("forge")            { _.forge }
        assertComponentPiece("identifier")       { _.identifier }
        assertComponentPiece("package url")      { _.packageUrl }
        assertComponentPiece("match type")       { _.matchType }
        assertComponentPiece("entire component") { identity }

      // Fails at the first position where one list has a result and the other has a component.
      case (_, i) => fail(s"actual tool datum #$i and expected tool datum #$i have different types")
    }

    info(s"$numExpectedResults results checked")
    info(s"$numExpectedComponents components checked")
  }
}
