/*
 * Tests how SeverityMap places a score on a scale: the lower, middle and upper parts of the range
 * become Low, Medium and High, and scores outside the range become Unspecified.
 */
package com.drasaro.publicsdk.util

import com.drasaro.publicsdk.data.Severity._
import org.scalatest.funsuite.AnyFunSuite

class SeverityMapSpec extends AnyFunSuite {

	test("a score scales onto Low, Medium and High, and out of range to Unspecified") {
		val mapper = SeverityMap.Mapper(0, 100)
		// On 0 to 100 the cuts fall between 27 and 28 and between 72 and 73, and both bounds are
		// inside the scale.
		assert(List(0.0, 27.0, 28.0, 72.0, 73.0, 100.0).map(mapper.mapSeverity) === List(Low, Low, Medium, Medium, High, High))
		assert(mapper.mapSeverity(-10) === Unspecified)
		assert(mapper.mapSeverity(110) === Unspecified)
	}

	test("a scale running high to low, or with equal bounds") {
		// A scale given high to low still maps, and equal bounds give Unspecified even for a score
		// that lies on them.
		assert(SeverityMap.mapSeverity(1, 10, 1) === High)
		assert(SeverityMap.mapSeverity(5, 5, 5) === Unspecified)
	}
}
