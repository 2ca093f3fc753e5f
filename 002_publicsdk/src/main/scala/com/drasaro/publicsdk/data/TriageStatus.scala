/*
 * Models the closed set of triage statuses and maps each one to a lowercase id string through a
 * cats Inject instance, so a status can be turned into its id and an id parsed back, with unknown
 * text giving None.
 */
package com.drasaro.publicsdk.data

import cats.Inject

/**
 * Sealed, so matches on it such as inj are checked by the compiler for all nine statuses.
 */
sealed trait TriageStatus
object TriageStatus {

	case object TriageNew           extends TriageStatus
	case object TriageEscalated     extends TriageStatus
	case object TriageIgnored       extends TriageStatus
	case object TriageFalsePositive extends TriageStatus
	case object TriageFixed         extends TriageStatus
	case object TriageUnresolved    extends TriageStatus
	case object TriageGone          extends TriageStatus
	case object TriageMitigated     extends TriageStatus
	case object TriageReopened      extends TriageStatus

    object AsIdString extends Inject[TriageStatus, String] {

        // define mapping between triage statuses and their id strings
        def inj: TriageStatus => String = {
            case TriageNew           => "new"
            case TriageEscalated     => "escalated"
            case TriageIgnored       => "ignored"
            case TriageFalsePositive => "false-positive"
            case TriageFixed         => "fixed"
            case TriageUnresolved    => "unresolved"
            case TriageGone          => "gone"
            case TriageMitigated     => "mitigated"
            case TriageReopened      => "reopened"
        }

		/**
		 * Inverse of inj: prj(inj(s)) is Some(s) for each status, and matching is exact and
		 * case-sensitive, so "Fixed" yields None.
		 */
		def prj: String => Option[TriageStatus] = {
            case "new"            => Some(TriageNew)
            case "escalated"      => Some(TriageEscalated)
            case "ignored"        => Some(TriageIgnored)
            case "false-positive" => Some(TriageFalsePositive)
            case "fixed"          => Some(TriageFixed)
            case "unresolved"     => Some(TriageUnresolved)
            case "gone"           => Some(TriageGone)
            case "mitigated"      => Some(TriageMitigated)
            case "reopened"       => Some(TriageReopened)
			// Any other text lands here as None instead of throwing a MatchError.
			case _                => None
		}
	}
}
