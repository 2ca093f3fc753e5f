/*
 * Maps a raw score from a caller-given range onto 1 to 10, rounds it, and buckets it into a
 * Severity, while Mapper fixes that range once.
 */
package com.drasaro.publicsdk.util

import com.drasaro.publicsdk.data.Severity

object SeverityMap {

  import Severity._

  val drasaRoSeverityLow = 1.0
  val drasaRoSeverityHigh = 10.0

  case class Mapper(lowSeverity: Double, highSeverity: Double) {
    def mapSeverity(rawSeverity: Double) = SeverityMap.mapSeverity(rawSeverity, lowSeverity, highSeverity)
  }

  def mapSeverity(rawSeverity: Double, inputLow: Double, inputHigh: Double): Severity = {
    val drasaRoSeverityRange = drasaRoSeverityHigh - drasaRoSeverityLow
    val inputSeverityRange = inputHigh - inputLow

    // linearly rescale the raw value from the input range onto the Code Dx range, then round
    val outputSeverity = scala.math.round(drasaRoSeverityLow + (rawSeverity - inputLow) * (drasaRoSeverityRange / inputSeverityRange)).toDouble

    // For example, with range 0 to 100, a raw 50 gives 1 + 50 × 0.09 = 5.5, which rounds to 6, so
    // Medium. Results outside 1 to 10 become Unspecified.
    if (outputSeverity >= drasaRoSeverityLow && outputSeverity <= 3.0) Low
    else if (outputSeverity > 3.0 && outputSeverity <= 7.0) Medium
    else if (outputSeverity > 7.0 && outputSeverity <= drasaRoSeverityHigh) High
    else Unspecified
  }

}
