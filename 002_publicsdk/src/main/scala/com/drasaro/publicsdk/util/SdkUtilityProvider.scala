package com.drasaro.publicsdk.util

/** Gives a tool reader the utilities of the program that loads it, each found by its key.
  */
trait SdkUtilityProvider {
	def get[A](implicit key: SdkUtilityKey[A]): A
}

/** Names a utility that an [[SdkUtilityProvider]] supplies; found implicitly, so `provider.get[SmartReader]` picks its key.
  */
sealed trait SdkUtilityKey[A]

object SdkUtilityKey {
	implicit case object SmartReaderUtilityKey extends SdkUtilityKey[SmartReader]
	implicit case object ToolHeaderMatcherKey extends SdkUtilityKey[ToolHeaderMatcher]
}
