/*
 * Holds leveled text lines (info, warning or error) in a Chain; single-line constructors and a
 * Monoid let feedback from separate steps be concatenated in order.
 */
package com.drasaro.publicsdk

import cats._
import cats.data.Chain

case class Feedback(lines: Chain[Feedback.Line])

object Feedback {
  def empty: Feedback = Feedback(Chain.nil)
  def info(line: String): Feedback = Feedback(Chain.one(Line(line, Level.Info)))
  def warning(line: String): Feedback = Feedback(Chain.one(Line(line, Level.Warning)))
  def error(line: String): Feedback = Feedback(Chain.one(Line(line, Level.Error)))

  case class Line(text: String, level: Feedback.Level)

  sealed trait Level
  object Level {
    case object Info extends Level
    case object Warning extends Level
    case object Error extends Level
  }

  implicit val catsMonoidForFeedback: Monoid[Feedback] = new Monoid[Feedback] {
    // Puts all of y's lines after x's, so the order of combining is kept; Chain concatenation
    // makes this cheap, and empty is the identity.
    def combine(x: Feedback, y: Feedback): Feedback = Feedback(x.lines ++ y.lines)
    def empty: Feedback = Feedback.empty
  }
}
