/*
 * Models the fields a host record can carry: a closed set of built-in fields plus tool-defined
 * custom ones. Two cats `Inject` instances convert built-in fields to and from strings, one using
 * lowercase hyphenated keywords and one using display labels. In each, `prj` exactly inverts `inj`
 * and returns `None` for any other string.
 */
package com.drasaro.publicsdk.data

import cats.Inject

/**
 * Sealed, so pattern matches over host fields are checked for exhaustiveness within this file's
 * cases.
 */
sealed trait HostField

object HostField {

	sealed trait Native extends HostField
	case object Hostname extends Native
	case object Fqdn extends Native
	case object IpAddress extends Native
	case object MacAddress extends Native
	case object NetBiosName extends Native
	case object OperatingSystem extends Native
	case object Port extends Native
	case object Environment extends Native

	/**
	 * Only `Native` values have string mappings here, so `Custom` fields must be converted some
	 * other way.
	 */
	case class Custom(tool: ToolName, identifier: String, friendlyName: String, isIdentifying: Boolean) extends HostField
	
	object Native {

		/**
		 * Round trip example: `inj(IpAddress)` gives "ip-address" and `prj("ip-address")` gives
		 * `Some(IpAddress)`.
		 */
		object AsKeyword extends Inject[Native, String] {

			/** Injects a `Native` instance into a `String`.
				*/
			override def inj: Native => String = {
				case Hostname          => "hostname"
				case Fqdn              => "fqdn"
				case IpAddress         => "ip-address"
				case MacAddress        => "mac-address"
				case NetBiosName       => "netbios-name"
				case OperatingSystem   => "operating-system"
				case Port              => "port"
				case Environment       => "environment"
			}

			/** Tries to match the given `String` value to a `Native` case object.
				*/
			override def prj: String => Option[Native] = {
				case "hostname"          => Some(Hostname)
				case "fqdn"              => Some(Fqdn)
				case "ip-address"        => Some(IpAddress)
				case "mac-address"       => Some(MacAddress)
				case "netbios-name"      => Some(NetBiosName)
				case "operating-system"  => Some(OperatingSystem)
				case "port"              => Some(Port)
				case "environment"       => Some(Environment)
				// Matching is exact and case-sensitive, so "Hostname" or "IP Address" fall through
				// to `None` here.
				case _                   => None
			}
		}

		/**
		 * The labels are disjoint from the keywords, so `prj("ip-address")` here yields `None`;
		 * callers must use the instance matching the string's format.
		 */
		object AsFriendlyName extends Inject[Native, String] {

			/** Injects a `Native` instance into a `String`.
				*/
			override def inj: Native => String = {
				case Hostname          => "Hostname"
				case Fqdn              => "FQDN"
				case IpAddress         => "IP Address"
				case MacAddress        => "MAC Address"
				case NetBiosName       => "NetBIOS Name"
				case OperatingSystem   => "Operating System"
				case Port              => "Port"
				case Environment       => "Environment"
			}

			/** Tries to match the given `String` value to a `Native` case object.
				*/
			override def prj: String => Option[Native] = {
				case "Hostname"          => Some(Hostname)
				case "FQDN"              => Some(Fqdn)
				case "IP Address"        => Some(IpAddress)
				case "MAC Address"       => Some(MacAddress)
				case "NetBIOS Name"      => Some(NetBiosName)
				case "Operating System"  => Some(OperatingSystem)
				case "Port"              => Some(Port)
				case "Environment"       => Some(Environment)
				case _                   => None
			}
		}
	}
}
