/*
 * Defines six severity levels that sort by seriousness and convert to and from case-insensitive
 * names.
 */
package com.drasaro.publicsdk.data

sealed trait Severity extends Ordered[Severity] {
  import Severity.rank
  /**
   * Subtracting ranks gives the sign compare needs, so Low against High gives 2 - 4 = -2. Ranks
   * lie between 0 and 5, so the difference cannot overflow.
   */
  def compare(that: Severity) = rank(this) - rank(that)
}
object Severity {
  case object Critical extends Severity
  case object High extends Severity
  case object Medium extends Severity
  case object Low extends Severity
  case object Info extends Severity
  case object Unspecified extends Severity

  /**
   * Case is ignored, so "HIGH" yields Some(High), and any other text yields None.
   */
  def fromFormalName(formalName: String): Option[Severity] = {
    if (formalName equalsIgnoreCase "critical") Some(Critical)
    else if (formalName equalsIgnoreCase "high") Some(High)
    else if (formalName equalsIgnoreCase "medium") Some(Medium)
    else if (formalName equalsIgnoreCase "low") Some(Low)
    else if (formalName equalsIgnoreCase "info") Some(Info)
    else if (formalName equalsIgnoreCase "unspecified") Some(Unspecified)
    else None
  }

  /**
   * These names read back through fromFormalName to the same object.
   */
  def toFormalName(severity: Severity): String = {
    severity match {
      case Critical => "Critical"
      case High => "High"
      case Medium => "Medium"
      case Low => "Low"
      case Info => "Info"
      case Unspecified => "Unspecified"
    }
  }

  /**
   * Unspecified ranks below Info, so it sorts as the least serious level.
   */
  private def rank(s: Severity): Int = s match {
    case Critical => 5
    case High => 4
    case Medium => 3
    case Low => 2
    case Info => 1
    case Unspecified => 0
  }
}
