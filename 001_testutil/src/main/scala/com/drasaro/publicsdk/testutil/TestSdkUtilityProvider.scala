package com.drasaro.publicsdk.testutil

import com.drasaro.publicsdk.testutil.utilimpl.{TestSmartReaderImpl, TestToolHeaderMatcherImpl}
import com.drasaro.publicsdk.util.{SdkUtilityKey, SdkUtilityProvider}

/** Minimal utility provider for testing in the SDK; supplies test implementations of `SmartReader` and `ToolHeaderMatcher`.
  */
object TestSdkUtilityProvider extends SdkUtilityProvider {
	/**
	 * Any other key throws MatchError, and the cast relies on each key matching its
	 * implementation's type.
	 */
	override def get[A](implicit key: SdkUtilityKey[A]): A = (key match {
		case SdkUtilityKey.SmartReaderUtilityKey => TestSmartReaderImpl
		case SdkUtilityKey.ToolHeaderMatcherKey => TestToolHeaderMatcherImpl
	}).asInstanceOf[A]
}
