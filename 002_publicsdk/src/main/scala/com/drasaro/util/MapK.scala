package com.drasaro.util

import scala.language.higherKinds

/** A map whose keys carry the type of their values: a `K[A]` key holds a `V[A]` value.
  */
final class MapK[K[_], V[_]] private (entries: Map[Any, Any]) {

	/** Adds an entry, replacing any value already held under its key. */
	def +[A](entry: (K[A], V[A])): MapK[K, V] = new MapK[K, V](entries + entry)

	/** The value held under `key`, if any. */
	def get[A](key: K[A]): Option[V[A]] = entries.get(key).map(_.asInstanceOf[V[A]])
}

object MapK {
	def empty[K[_], V[_]]: MapK[K, V] = new MapK[K, V](Map.empty)
}
