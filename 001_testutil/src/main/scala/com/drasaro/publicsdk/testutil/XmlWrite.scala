/*
 * Defines a typeclass for writing values to a StAX XMLStreamWriter, plus lazily built element
 * attributes. AsAttributes instances turn pairs, options and iterables into Attributes, and
 * autoWrap lets those values be passed directly where Attributes are expected. BoundWriter adds
 * methods on the writer that look up the XmlWrite instance, wrap content in an element, or emit
 * Base64 text.
 */
package com.drasaro.publicsdk.testutil

import java.util.Base64
import javax.xml.stream.XMLStreamWriter

/** Serializes a given `T` into an XML stream.
  */
trait XmlWrite[-T] {

  def write(in: T, out: XMLStreamWriter): Unit
}

object XmlWrite {

  import Implicits.BoundWriter

  /**
   * The lambda becomes an XmlWrite through single-abstract-method conversion.
   */
  def apply[T](f: (T,XMLStreamWriter) => Unit): XmlWrite[T] = f(_, _)

  /** Used to automatically wrap likely extensible XML attributes.
    */
  trait AsAttributes[-T] {
    def asAttributes(in: T): Attributes
  }
  object AsAttributes {
    implicit def forStringPair:    AsAttributes[(String,String)]       = kv => Attributes(kv :: Nil)
    implicit def forStringIntPair: AsAttributes[(String,Int)]          = kv => Attributes((kv._1 -> kv._2.toString) :: Nil)
    implicit def forStringBoolPair: AsAttributes[(String,Boolean)]     = kv => Attributes((kv._1 -> kv._2.toString) :: Nil)
    /**
     * None contributes no pairs, so the attribute is left out; Some("n" -> 3) gives n="3".
     */
    implicit def forOptional[A: AsAttributes]:  AsAttributes[Option[A]]    = {
      case None    => Attributes()
      case Some(a) => implicitly[AsAttributes[A]].asAttributes(a)
    }
    implicit def forIterable[A: AsAttributes]:  AsAttributes[Iterable[A]]  = new AsAttributes[Iterable[A]] {
      private val delegate = implicitly[AsAttributes[A]]
      def asAttributes(in: Iterable[A]): Attributes = new Attributes {
        // Each call builds a fresh iterator over the iterable's elements.
        def attributes: Iterator[(String,String)] = in.iterator.flatMap(delegate.asAttributes(_).attributes)
      }
    }
  }

  /** Captures a sequence of key-value pairs for use as element attributes.
    */
  trait Attributes {
    def attributes: Iterator[(String,String)]

    final def write(out: XMLStreamWriter): Unit = {
      for ((k,v) <- attributes)
        out.writeAttribute(k,v)
    }

    /**
     * Pairs from the left come first, and duplicate keys are not merged.
     */
    def ++(next: Attributes): Attributes = new Attributes {
      def attributes: Iterator[(String,String)] = Attributes.this.attributes ++ next.attributes
    }
  }
  object Attributes {
    def apply(pairs: (String,String)*): Attributes = apply(pairs)
    def apply(attrs: Iterable[(String,String)]): Attributes = new Attributes {
      def attributes: Iterator[(String,String)] = attrs.iterator
    }

    val empty: Attributes = Attributes()

    // allows simplifying method calls where Attributes are the last param
    implicit def autoWrap[T: AsAttributes](likeAttributes: T): Attributes =
      implicitly[AsAttributes[T]].asAttributes(likeAttributes)
  }

  object Implicits {

    implicit def forEither[T1: XmlWrite, T2: XmlWrite]: XmlWrite[Either[T1,T2]] = XmlWrite[Either[T1,T2]] { (either, writer) =>
      either match {
        // Either side is written by its own instance, with no wrapping element.
        case Left(t1)  => writer.write(t1)
        case Right(t2) => writer.write(t2)
      }
    }

    final implicit class BoundWriter(private val out: XMLStreamWriter) extends AnyVal {

      def write[T: XmlWrite](value: T): Unit = implicitly[XmlWrite[T]].write(value, out)

      /**
       * Attributes go out before inner runs, because StAX accepts attributes only directly after a
       * start element.
       */
      def writeElem[A](name: String, attributes: Attributes*)(inner: => A): A = {
        out.writeStartElement(name)
        for (as <- attributes)
          as.write(out)

        val result = inner
        out.writeEndElement()

        result
      }

      /**
       * Uses the standard Base64 alphabet with padding, written as character content.
       */
      def writeBase64(bytes: Array[Byte]): Unit =
        out.writeCharacters(Base64.getEncoder.encodeToString(bytes))
    }
  }
}
