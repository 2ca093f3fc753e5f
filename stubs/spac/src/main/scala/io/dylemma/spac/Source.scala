// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

/** Events from a resource: `iterateWith` opens it, hands over a lazy iterator of its events and closes it after. */
trait Source[+A] {
	def iterateWith[T](f: Iterator[A] => T): T
}

object Source {
	private[spac] def fromIterator[A](open: () => Iterator[A] with AutoCloseable): Source[A] = new Source[A] {
		def iterateWith[T](f: Iterator[A] => T): T = {
			val it = open()
			try f(it) finally it.close()
		}
	}
}
