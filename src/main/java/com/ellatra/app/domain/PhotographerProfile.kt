package com.ellatra.app.domain

/**
 * The photographer's profile: identity, branding, payment and billing
 * details, and onboarding answers.
 */
data class PhotographerProfile(
    val displayName: String = "",
    val email: String = "",
    val brandName: String = "",
    val logoUri: String? = null,
    val protectionMark: ProtectionMark = ProtectionMark.TEXT,
    val socials: List<SocialLink> = emptyList(),
    val theme: ThemeMode = ThemeMode.DAY,
    val payment: PaymentMethods = PaymentMethods(),
    val status: BusinessStatus = BusinessStatus.MICRO,
    val billing: BillingIdentity = BillingIdentity(),
    val defaultPricePerPhoto: Int = 15,
    /** MB. */
    val offlineCacheMB: Int = 1024,

    /** Onboarding answers. Optional: blank/null means not answered. */
    val profileType: ProfileType? = null,
    val discoverySource: DiscoverySource? = null,
    val activity: PhotographerActivity? = null,
    val city: String = "",

    val onboardingDone: Boolean = false,
    /** When the onboarding answers were given (epoch ms); 0 = not yet. */
    val onboardedAt: Long = 0L,

    /** Version of the accepted CGU and the time it was accepted. */
    val cguAcceptedVersion: String = "",
    val cguAcceptedAtMs: Long = 0L,

    val updatedAtMs: Long = 0L,
)
