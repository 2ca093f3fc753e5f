// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

/** JSON events from jackson-core, and the context matcher of a JSON splitter. */
package object json {
	type JsonParser[+A] = Parser[JsonEvent, A]

	/** An open field with the given name. */
	def field(name: String): ContextMatcher[JsonStackElem, Unit] = ContextMatcher.step(f => if (f.name == name) Some(()) else None)
}
