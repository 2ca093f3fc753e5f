// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac.xml

import java.io.InputStream
import javax.xml.stream.{XMLInputFactory, XMLStreamConstants, XMLStreamReader}

import io.dylemma.spac.Source

object JavaxSource {

	/** The XML events of a stream, read lazily; the stream is closed when the iteration ends. */
	def fromInputStream(in: InputStream): Source[XmlEvent] = Source.fromIterator { () =>
		val factory = XMLInputFactory.newInstance
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
		factory.setProperty(XMLInputFactory.IS_COALESCING, true)
		new XmlEventIterator(factory.createXMLStreamReader(in), in)
	}

	private class XmlEventIterator(reader: XMLStreamReader, in: InputStream) extends Iterator[XmlEvent] with AutoCloseable {
		private var nextEvent: Option[XmlEvent] = None

		def hasNext: Boolean = {
			while (nextEvent.isEmpty && reader.hasNext) {
				nextEvent = reader.next() match {
					case XMLStreamConstants.START_ELEMENT =>
						val attrs = (0 until reader.getAttributeCount).map(i => reader.getAttributeLocalName(i) -> reader.getAttributeValue(i))
						Some(XmlEvent.ElemStart(reader.getLocalName, attrs.toMap))
					case XMLStreamConstants.END_ELEMENT => Some(XmlEvent.ElemEnd(reader.getLocalName))
					case XMLStreamConstants.CHARACTERS | XMLStreamConstants.CDATA | XMLStreamConstants.SPACE => Some(XmlEvent.Text(reader.getText))
					case _ => None
				}
			}
			nextEvent.nonEmpty
		}

		def next(): XmlEvent = {
			if (!hasNext) throw new NoSuchElementException("no more XML events")
			val event = nextEvent.get
			nextEvent = None
			event
		}

		def close(): Unit = try reader.close() finally in.close()
	}
}
