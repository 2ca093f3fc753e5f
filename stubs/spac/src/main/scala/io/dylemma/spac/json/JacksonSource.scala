// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac.json

import java.io.InputStream

import com.fasterxml.jackson.core.{JsonFactory, JsonToken, JsonParser => JacksonParser}
import io.dylemma.spac.Source

import scala.collection.mutable

object JacksonSource {
	private val factory = new JsonFactory

	/** Each iteration reads the string anew. */
	def fromString(json: String): Source[JsonEvent] = Source.fromIterator(() => new JsonEventIterator(factory.createParser(json)))

	/** The stream is closed when the iteration ends. */
	def fromInputStream(in: InputStream): Source[JsonEvent] = Source.fromIterator(() => new JsonEventIterator(factory.createParser(in)))

	/** Reads one token at a time, so bad JSON fails only when the iteration reaches it. */
	private class JsonEventIterator(parser: JacksonParser) extends Iterator[JsonEvent] with AutoCloseable {
		private val pending = mutable.Queue.empty[JsonEvent]
		// true for each open field, false for each open object or array
		private var openFields = List.empty[Boolean]

		private def valueDone(event: JsonEvent): Unit = {
			pending += event
			if (openFields.headOption.contains(true)) {
				openFields = openFields.tail
				pending += JsonEvent.FieldEnd()
			}
		}

		def hasNext: Boolean = {
			if (pending.isEmpty) parser.nextToken() match {
				case null =>
				case JsonToken.START_OBJECT => openFields ::= false; pending += JsonEvent.ObjectStart
				case JsonToken.START_ARRAY => openFields ::= false; pending += JsonEvent.ArrayStart
				case JsonToken.END_OBJECT => openFields = openFields.tail; valueDone(JsonEvent.ObjectEnd)
				case JsonToken.END_ARRAY => openFields = openFields.tail; valueDone(JsonEvent.ArrayEnd)
				case JsonToken.FIELD_NAME => openFields ::= true; pending += JsonEvent.FieldStart(parser.currentName)
				case _ => valueDone(JsonEvent.Value(parser.getText))
			}
			pending.nonEmpty
		}

		def next(): JsonEvent = if (hasNext) pending.dequeue() else throw new NoSuchElementException("no more JSON events")

		def close(): Unit = parser.close()
	}
}
