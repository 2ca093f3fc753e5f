// Stand-in for the streaming parser library io.dylemma.spac, which no package registry here serves:
// only the members this project calls, written from those callers.
package io.dylemma.spac

/** Matches the stack of open elements (or JSON fields) from the root of a stream, one step after another,
  * and yields a value from the steps it matched.
  */
abstract class ContextMatcher[-Elem, +A] { self =>

	/** Matches the steps from `offset` on, giving the value and the offset after the matched steps. */
	def matchFrom(stack: IndexedSeq[Elem], offset: Int): Option[(A, Int)]

	/** The value where the matcher takes the whole stack. */
	def apply(stack: IndexedSeq[Elem]): Option[A] = matchFrom(stack, 0).collect { case (a, end) if end == stack.length => a }

	/** This step, then `next`; the value leaves out Unit parts. */
	def \[E2 <: Elem, B](next: ContextMatcher[E2, B])(implicit reduce: TypeReduce[A, B]): ContextMatcher[E2, reduce.Out] = new ContextMatcher[E2, reduce.Out] {
		def matchFrom(stack: IndexedSeq[E2], offset: Int) = for {
			(a, mid) <- self.matchFrom(stack, offset)
			(b, end) <- next.matchFrom(stack, mid)
		} yield (reduce(a, b), end)
	}

	/** Both matchers on the same steps, their values kept. */
	def &[E2 <: Elem, B](other: ContextMatcher[E2, B])(implicit reduce: TypeReduce[A, B]): ContextMatcher[E2, reduce.Out] = new ContextMatcher[E2, reduce.Out] {
		def matchFrom(stack: IndexedSeq[E2], offset: Int) = for {
			(a, end) <- self.matchFrom(stack, offset)
			(b, otherEnd) <- other.matchFrom(stack, offset) if otherEnd == end
		} yield (reduce(a, b), end)
	}

	/** Either matcher, this one first. */
	def |[E2 <: Elem, A2 >: A](other: ContextMatcher[E2, A2]): ContextMatcher[E2, A2] = new ContextMatcher[E2, A2] {
		def matchFrom(stack: IndexedSeq[E2], offset: Int) = self.matchFrom(stack, offset) orElse other.matchFrom(stack, offset)
	}

	def filter(p: A => Boolean): ContextMatcher[Elem, A] = flatMap(a => Some(a).filter(p))

	def flatMap[B](f: A => Option[B]): ContextMatcher[Elem, B] = new ContextMatcher[Elem, B] {
		def matchFrom(stack: IndexedSeq[Elem], offset: Int) = self.matchFrom(stack, offset).flatMap { case (a, end) => f(a).map(_ -> end) }
	}
}

object ContextMatcher {
	/** Matches one step, giving `f`'s value for it. */
	private[spac] def step[Elem, A](f: Elem => Option[A]): ContextMatcher[Elem, A] = new ContextMatcher[Elem, A] {
		def matchFrom(stack: IndexedSeq[Elem], offset: Int) =
			if (offset < stack.length) f(stack(offset)).map(_ -> (offset + 1)) else None
	}
}

/** Combines the values of two matchers, leaving out the Unit ones. */
trait TypeReduce[-A, -B] {
	type Out
	def apply(a: A, b: B): Out
}

object TypeReduce extends TypeReduceOneUnit {
	implicit val bothUnit: TypeReduce.Aux[Unit, Unit, Unit] = instance((_, _) => ())
}

trait TypeReduceOneUnit extends TypeReducePair {
	implicit def leftUnit[B]: TypeReduce.Aux[Unit, B, B] = TypeReduce.instance((_, b) => b)
	implicit def rightUnit[A]: TypeReduce.Aux[A, Unit, A] = TypeReduce.instance((a, _) => a)
}

trait TypeReducePair {
	type Aux[A, B, O] = TypeReduce[A, B] { type Out = O }
	def instance[A, B, O](f: (A, B) => O): Aux[A, B, O] = new TypeReduce[A, B] {
		type Out = O
		def apply(a: A, b: B): O = f(a, b)
	}
	implicit def pair[A, B]: Aux[A, B, (A, B)] = instance((a, b) => (a, b))
}
