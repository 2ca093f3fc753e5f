package com.drasaro.publicsdk.testutil

import java.io._
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import cats.syntax.all._
import com.drasaro.publicsdk.ui.FieldKey
import com.drasaro.publicsdk.data.{Component, Result}
import com.drasaro.publicsdk._
import com.drasaro.util.MapK
import io.dylemma.spac.{Source, Splitter}
import com.drasaro.util.syntax.closeable._
import net.sf.saxon.s9api.{Processor, Serializer}
import io.dylemma.spac.xml._

/** Methodology for storing/retrieving expected test output of `ToolReader` implementations
  */
object ExpectedData {

	import DataXmlFormats._
	import XmlWrite.Implicits._

	/** Writes result and component data to a compressed XML file
	  *
	  * @param sendables Sequence of results or components
	  * @param dest Destination file
	  */
	def writeFile(sendables: Iterable[Either[Result,Component]], dest: File): Unit = {

		new GZIPOutputStream(new FileOutputStream(dest)).closeAfter { fw =>

			val p = new Processor(false)

			val s: Serializer = p.newSerializer(fw)
			s.setOutputProperty(Serializer.Property.INDENT, "yes")
			// Indenting would insert whitespace into the content of description, headers and body
			// elements, so indentation is suppressed inside them.
			s.setOutputProperty(Serializer.Property.SAXON_SUPPRESS_INDENTATION, "description headers body")

			val writer = s.getXMLStreamWriter

			writer.writeStartDocument("1.0")
			writer.writeElem("expected"){
				// readFile splits on expected/result and expected/component, so written elements
				// must stay direct children of expected.
				for (sendable <- sendables.iterator) {
					writer.write(sendable)
				}
			}

			// Closes the XML writer inside the block so its buffered output reaches fw before the
			// gzip stream is finished.
			writer.close()
		}
	}

	/** Reads result and component data from a compressed XML file
	  *
	  * @param file Source file
	  * @return Sequence of results or components
	  */
	def readFile(file: File): Source[Either[Result,Component]] = {
		val stream = new GZIPInputStream(new FileInputStream(file))

		val results = Splitter.xml("expected" \ "result").as[Result].map(_.asLeft[Component])
		val components = Splitter.xml("expected" \ "component").as[Component].map(_.asRight[Result])

		// One parse of the gzip stream feeds both splitters, so results and components come back
		// as a single source.
		results.merge(components).transform(JavaxSource.fromInputStream(stream))
	}

	/** Generates compressed XML file containing result and component data
	  *
	  * ==Example==
	  * {{{
	  * val reader = new ToolReader {}
	  * val file = new File("output.xml")
	  * ExpectedData.generate(reader, file)
	  * //creates output-expected.xml.gz in same directory
	  * }}}
	  */
	def generate[T](
		readerTask: ToolReaderTask[T],
		inputFile: File,
		taskPrerequisite: Option[T] = None,
		taskOptions: MapK[FieldKey, cats.Id] = MapK.empty): File = {

		val data = ReaderInput.forFile(inputFile).closeAfter { input =>
			val out = List.newBuilder[Either[Result,Component]]
			readerTask.read(input, new ToolReaderContext[T] {
				override def sendResult(result: Result): Unit = out += Left(result)
				override def sendComponent(component: Component): Unit = out += Right(component)
				// Errors are dropped, so expected files never record them.
				override def sendError(error: ToolReaderError): Unit = {}
				override def fulfilledPrerequisite: Option[T] = taskPrerequisite
				override def options: MapK[FieldKey, cats.Id] = taskOptions
			})
			out.result()
		}

		val inputFileName = inputFile.getName
		// Drops the last extension: "output.xml" gives "output-expected.xml.gz" and "a.b.xml"
		// gives "a.b-expected.xml.gz". With no dot, lastIndexOf is -1, so the name is just
		// "-expected.xml.gz".
		val expectedFileName = inputFileName.take(inputFileName.lastIndexOf('.')) + "-expected.xml.gz"
		// A bare file name has a null parent, which makes the output resolve against the working
		// directory.
		val expectedDataFile = new File(inputFile.getParentFile, expectedFileName)
		writeFile(data, expectedDataFile)
		println(s"Wrote $expectedDataFile")
		expectedDataFile
	}
}
