package com.drasaro.publicsdk.util

import org.apache.commons.io.input.XmlStreamReader
import org.apache.xml.utils.XMLChar

import scala.collection.JavaConverters._
import javax.xml.stream.XMLEventReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events._

import java.io._

import javax.xml.namespace.QName

/** Helper objects/classes for `javax.xml.stream`.
  *
  * The main feature is [[com.drasaro.publicsdk.util.StAXHelpers.XMLEventSource]],
  * which provides a `foreach` method for `javax.xml.stream.events.XMLEvent`.
  * See [[com.drasaro.publicsdk.util.StAXHelpers.XMLEventSource$ XMLEventSource]] for details.
  *
  * [[com.drasaro.publicsdk.util.StAXHelpers.Extractors]] provides
  * extractors for `XMLEvent`s and their parts, enabling pattern matching on
  * `XMLEvent`s.
  *
  */
object StAXHelpers {

  /** Applies settings to an `XMLInputFactory`.
    *
    * Defaults that have been overridden:
    *  - Not supporting DTDs
    *  - Not replacing internal entities
    *  - Not supporting external entities
    *  - Setting max attribute size to unlimited
    *
    * @note Since there are multiple StAX implementations, not all settings are applicable to all factories.
    *
    */
  object FactorySettings {

    /** Applies all settings to a factory `factory`. */
    def applyAllTo(factory: XMLInputFactory): Unit = {
      dontSupportDtd(factory)
      dontSupportExternalEntities(factory)
      dontReplaceEntityReferences(factory)
      removeAttrSizeLimit(factory)
    }

    /** Disables support for DTDs. */
    def dontSupportDtd(factory: XMLInputFactory): Unit = {
      // With DTDs off, entities declared in a document type declaration are not expanded.
      val JAVAX_DTD = "javax.xml.stream.supportDTD" // also XMLInputFactory.SUPPORT_DTD
      factory.setProperty(JAVAX_DTD, false)
    }

    /** Disables replacing internal entities. */
    def dontReplaceEntityReferences(factory: XMLInputFactory): Unit = {
      val JAVAX_REPLACE_ENTITY_REFS = "javax.xml.stream.isReplacingEntityReferences" // also XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES
      // When false, entity references appear as EntityReference events instead of being replaced
      // inside the text, so handlers may see them.
      factory.setProperty(JAVAX_REPLACE_ENTITY_REFS, false)
    }

    /** Disables support for external entities. */
    def dontSupportExternalEntities(factory: XMLInputFactory): Unit = {
      val JAVAX_EXTERNAL_ENTITIES = "javax.xml.stream.isSupportingExternalEntities" // also XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES
      factory.setProperty(JAVAX_EXTERNAL_ENTITIES, false)
    }

    /** Sets maximum attribute size to unlimited.
      * This setting is specific to woodstox.
      */
    def removeAttrSizeLimit(factory: XMLInputFactory): Unit = {
      val maxAttrSizeProp = "com.ctc.wstx.maxAttributeSize" // also WstxInputProperties.P_MAX_ATTRIBUTE_SIZE
      // Only Woodstox knows this property; other StAX factories throw IllegalArgumentException for
      // an unknown property, so the failure is ignored and the other settings still apply.
      try factory.setProperty(maxAttrSizeProp, Integer.MAX_VALUE) catch { case _: IllegalArgumentException => }
    }
  }

  /** Creates an XML input factory with a subset of features disabled. See
    * [[com.drasaro.publicsdk.util.StAXHelpers.FactorySettings FactorySettings]] for details.
    */
  def xmlInputFactory: XMLInputFactory = {
    // The implementation is chosen at runtime, which decides which of the settings actually take
    // effect.
    val factory = XMLInputFactory.newInstance
    FactorySettings.applyAllTo(factory)
    factory
  }

  /** Typeclass.
    *
    * A type `T` should have an instance of `CanBeInputStream` if a `T` can be used
    * to obtain an `InputStream` or a `Reader`.
    *
    * For example, there is an instance for `java.io.File`, which contains instructions
    * for how to open a `File` as an `InputStream`.
    *
    * @tparam T A type that can provide an `InputStream`
    */
  trait CanBeInputStream[T] {
    /** The type for the resource that provides the `InputStream` or `Reader`. */
    type Resource

    /**
     * Called exactly once per `foreach`, in its finally block, after openResource succeeded.
     */
    def closeResource(res: Resource): Unit
    /** Opens the resource for reading. */
    def openResource(descriptor: T): Resource
    /** Decides which type of input to use: `Left` for `InputStream` or `Right` for `Reader`. */
    def selectResource(res: Resource): Either[InputStream, Reader]
  }

  object CanBeInputStream {

    /** Provides an input stream for a `java.io.File`. */
    implicit object FileCanBeInputSource extends CanBeInputStream[File] {
      type Resource = FileInputStream
      def closeResource(res: FileInputStream): Unit = res.close()
      def openResource(file: File) = new FileInputStream(file)
      def selectResource(stream: FileInputStream) = Left(stream)
    }

    /** Provides an input stream for a `java.io.InputStream`, by returning it. */
    implicit object InputStreamCanBeInputSource extends CanBeInputStream[InputStream] {
      type Resource = InputStream
      def closeResource(res: InputStream): Unit = res.close()
      def openResource(res: InputStream) = res
      def selectResource(res: InputStream) = Left(res)
    }

    /** Provides a reader for a `String`. */
    implicit object StringCanBeInputSource extends CanBeInputStream[String] {
      type Resource = StringReader
      def closeResource(reader: StringReader): Unit = reader.close()
      def openResource(str: String) = new StringReader(str)
      def selectResource(reader: StringReader) = Right(reader)
    }

    /** Provides a reader for a [[com.drasaro.publicsdk.util.StAXHelpers.DirtyFile DirtyFile]].
      *
      * A `DirtyFile` is read by a `FilteringReader`, which excludes characters that are invalid XML.
      */
    implicit object DirtyFileCanBeInputStream extends CanBeInputStream[DirtyFile] {
      type Resource = FilteringReader
      def openResource(df: DirtyFile) = {
        // XmlStreamReader picks the encoding from the byte order mark or the XML declaration, so
        // the filter works on decoded characters and not bytes.
        val baseReader = new XmlStreamReader(df.file)
        // Keeps only characters that XMLChar accepts as valid XML characters, and the surrogate
        // halves that together make a character beyond the Basic Multilingual Plane; all others
        // are dropped before the parser sees them.
        val charFilter = (c: Char) => XMLChar.isValid(c) || Character.isSurrogate(c)
        new FilteringReader(
          baseReader,
          charFilter
        )
      }
      def closeResource(fr: FilteringReader): Unit = fr.close()
      def selectResource(fr: FilteringReader) = Right(fr)

      /** Excludes characters from the input based on a predicate.
        *
        * @param in The `Reader` to base this one on.
        * @param f Only characters returning `true` will be kept.
        */
      class FilteringReader(in: Reader, f: Char => Boolean) extends FilterReader(in) {
        override def read(cbuf: Array[Char], off: Int, len: Int): Int = {
          val numRead = super.read(cbuf, off, len)

          // End of stream is passed through unchanged; filtering would otherwise turn -1 into a
          // count.
          if (numRead == -1) return -1

          // Filters in place. writePos starts one before off, so the first kept character lands at
          // off. A character is copied only after an earlier one was dropped (writePos < readPos);
          // until then it is already in place.
          var writePos = off - 1
          val endPos = off + numRead
          for (readPos <- off until endPos) {
            val c = cbuf(readPos)
            if (f(c)) {
              writePos += 1
              if (writePos < readPos) {
                cbuf(writePos) = c
              }
            }
          }
          // The count of kept characters. For example, off=0 with 5 characters read and 2 rejected
          // gives writePos=2 and a return of 3. If every character read is rejected, the result is
          // 0 rather than -1.
          writePos - off + 1
        }
      }
    }

    /** Provides a reader for a [[com.drasaro.publicsdk.util.StAXHelpers.FileWithCharset FileWithCharset]].  */
    implicit object FileWithCharsetCanBeInputStream extends CanBeInputStream[FileWithCharset] {
      type Resource = InputStreamReader
      def closeResource(reader: InputStreamReader): Unit = reader.close()
      def selectResource(reader: InputStreamReader) = Right(reader)
      def openResource(fileWithCharset: FileWithCharset) = {
        val stream = new FileInputStream(fileWithCharset.file)
        // Decoding uses the given charset. The parser receives characters, so an encoding named in
        // the XML declaration does not change how the bytes are read.
        new InputStreamReader(stream, fileWithCharset.encoding)
      }
    }
  }

  /** A `java.io.File` that may contain control characters, allowing only horizontal space, newlines, and carriage returns. */
  case class DirtyFile(file: File)

  /** A `java.io.File` that should be opened using the specified `java.nio.charset.Charset`. */
  case class FileWithCharset(file: File, encoding: java.nio.charset.Charset)

  /** Provides `withCharset` method for `java.io.File`, to make a [[com.drasaro.publicsdk.util.StAXHelpers.FileWithCharset FileWithCharset]]. */
  implicit class FileWithCharsetUpgrade(file: File) {
    /** Makes a [[com.drasaro.publicsdk.util.StAXHelpers.FileWithCharset FileWithCharset]].
      * Usable as `new File("filename.xml").withCharset(someCharset)`.
      */
    def withCharset(encoding: java.nio.charset.Charset) = FileWithCharset(file, encoding)
  }

  sealed trait ParseInstruction
  case object ContinueParsing extends ParseInstruction
  case object StopParsing extends ParseInstruction

  /**
   * Lets `f` return anything, such as the Unit from `println`. Only the StopParsing object ends
   * iteration; every other value continues.
   */
  implicit def any2ParseInstruction(a: Any): ParseInstruction = a match {
    case StopParsing => StopParsing
    case _ => ContinueParsing
  }

  /** An iterator-like iteration over an `javax.xml.stream.XMLEventReader`.
    *
    * StAX event iteration can be used in `foreach`
    * {{{XMLEventSource(someSource) foreach println}}}
    * or a `for` loop:
    * {{{for (event <- XMLEventSource(someSource)) println(event)}}}
    *
    * @note `T` must have an implementation of 
    *   [[com.drasaro.publicsdk.util.StAXHelpers.CanBeInputStream CanBeInputStream]]
    *   in order to be used with this class.
    *
    */
  class XMLEventSource[T: CanBeInputStream](underlyingSource: T) {

    /** Calls `f` for each `javax.xml.stream.events.XMLEvent` encountered, until
      *  either there are no more `XMLEvent`s or `f` returns
      *  `StopParsing`.
      */
    def foreach(f: XMLEvent => ParseInstruction): Unit = {
      val provider = implicitly[CanBeInputStream[T]]
      // Opened before the try, so a failed open leaves nothing to close. For the InputStream
      // instance the caller's own stream is closed when iteration ends, stops early or fails.
      val resource = provider.openResource(underlyingSource)
      try {
        // A new factory is made for each call, so each iteration gets the settings from
        // FactorySettings.
        val factory = xmlInputFactory
        val streamOrReader = provider.selectResource(resource)
        val reader: XMLEventReader = streamOrReader match {
          case Left(stream) => factory.createXMLEventReader(stream)
          case Right(reader) => factory.createXMLEventReader(reader)
        }
        var shouldStop = false
        // shouldStop is checked first, so after StopParsing no further event is read.
        while (!shouldStop && reader.hasNext) {
          val event: XMLEvent = reader.nextEvent()
          shouldStop = f(event) == StopParsing
        }
      } finally {
        provider.closeResource(resource)
      }
    }
  }

  object XMLEventSource {
    /** Creates an `XMLEventSource` from a source `T`.
      *
      * @tparam T A type for which there is an implementation of
      *   [[com.drasaro.publicsdk.util.StAXHelpers.CanBeInputStream CanBeInputStream]].
      */
    def apply[T: CanBeInputStream](underlyingSource: T): XMLEventSource[T] =
      new XMLEventSource(underlyingSource)

  }

  /** Extractors for use in pattern-matching `XMLEvent`s and their parts. */
  object Extractors {
    /** Extracts the prefix and name parts of a `javax.xml.namespace.QName`,
      * but only if the QName has a namespace prefix.
      *
      * {{{
      * val PrefixName(prefix, name) = new QName("foo", "bar")
      * // prefix == "foo"
      * // name == "bar"
      * val PrefixName(prefix, name) = new QName("bar")
      * // error: scala.MatchError
      * }}}
      */
    object PrefixName {
      def unapply(qname: QName): Option[(String, String)] = {
        val prefix = qname.getPrefix
        val name = qname.getLocalPart
        // QName uses "" for "no prefix", so an empty prefix counts as absent; null is checked as
        // well.
        if (prefix == null || prefix.isEmpty)
          None
        else
          Some(prefix -> name)
      }
    }

    /** Extracts the name part of a `javax.xml.namespace.QName`. */
    object Name {
      def unapply(qname: QName): Option[String] = Some(qname.getLocalPart)
    }

    /** Represents the attributes of a start tag. */
    trait Attributes extends Iterable[(QName,String)] {
      /** Returns the value of the `qname` attribute, or `None`
        * if no such attribute exists.
        */
      def get(qname: QName): Option[String]
      /** Returns the value of the `name` attribute, or `None`
        * if no such attribute exists.
        */
      def get(name: String): Option[String] = get(new QName(name))
      def iterator: Iterator[(QName,String)]
      /**
       * For example, Attributes(id='1', name='x').
       */
      override def toString = iterator.map({case (k,v) => s"$k='$v'"}).mkString("Attributes(",", ",")")
    }

    /**
     * Holds the event itself, so every lookup and iteration reads the StartElement's attributes
     * again.
     */
    private class AttributesFromStartElement(start: StartElement) extends Attributes {
      def get(qname: QName): Option[String] = {
        val attr = start.getAttributeByName(qname)
        if (attr == null) None else Some(attr.getValue)
      }
      def iterator: Iterator[(QName,String)] =
        start.getAttributes.asScala.map { attr => attr.getName -> attr.getValue }
    }

    /** Extracts the `javax.xml.namespace.QName` and
      * [[com.drasaro.publicsdk.util.StAXHelpers.Extractors$$Attributes Attributes]]
      * of a `javax.xml.stream.events.StartElement`, but only if the `XMLEvent` is
      * indeed a `StartElement`.
      */
    object StartElement {
      def unapply(event: XMLEvent): Option[(QName,Attributes)] = {
        if (event.isStartElement) {
          val start = event.asStartElement
          val name = start.getName
          val attribs = new AttributesFromStartElement(start)
          Some(name -> attribs)
        }
        else
          None
      }
    }

    /** Extracts the `javax.xml.namespace.QName` of a
      * `javax.xml.stream.events.EndElement`, but only if the `javax.xml.stream.events.XMLEvent`
      * is indeed an `EndElement`.
      */
    object EndElement {
      def unapply(event: XMLEvent): Option[QName] = {
        if (event.isEndElement) {
          val end = event.asEndElement
          Some(end.getName)
        }
        else
          None
      }
    }

    /** Extracts the text content of a `javax.xml.stream.events.Characters` event. */
    object Characters {
      def unapply(event: XMLEvent): Option[String] = {
        if (event.isCharacters) Some(event.asCharacters.getData) else None
      }
    }

    /** Extracts the text content of a `javax.xml.stream.events.Comment` event. */
    object Comment {
      def unapply(event: XMLEvent): Option[String] = event match {
        case comment: javax.xml.stream.events.Comment => Some(comment.getText)
        case _ => None
      }
    }
    /** Extracts from a `javax.xml.stream.events.StartDocument` event. */
    object StartDocument {
      def unapply(event: XMLEvent): Option[StartDocument] = {
        // XMLEvent has no asStartDocument, so a cast follows the type check.
        if (event.isStartDocument) Some(event.asInstanceOf[StartDocument]) else None
      }
    }
    /** Extracts from a `javax.xml.stream.events.EndDocument` event. */
    object EndDocument {
      def unapply(event: XMLEvent): Option[EndDocument] = {
        // XMLEvent has no asEndDocument either, so a cast follows the check.
        if (event.isEndDocument) Some(event.asInstanceOf[EndDocument]) else None
      }
    }
  }
}
