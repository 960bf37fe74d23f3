package com.galvera.Galvera.account;

/**
 * Reply to the verification reset; nothing waits for it.
 */
final class ResetVerificationCallback extends CheckVerifiedCallback
{
	ResetVerificationCallback()
	{}
}
