/*
 * Names the two ways a component can be matched and maps each to and from a lowercase keyword.
 */
package com.drasaro.publicsdk.data

import cats.Inject

/** How closely a tool matched a [[Component]]. */
sealed trait MatchType
object MatchType {
	case object Exact extends MatchType
	case object Partial extends MatchType

	object AsKeyword extends Inject[MatchType, String] {
		def inj: MatchType => String = {
			case Exact => "exact"
			case Partial => "partial"
		}

		/**
		 * Matching is exact, so "Exact" or any other spelling reads as None.
		 */
		def prj: String => Option[MatchType] = {
			case "exact" => Some(Exact)
			case "partial" => Some(Partial)
			case _ => None
		}
	}
}
