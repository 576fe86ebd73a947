/*
 * Stores the photographer profile as one JSON object string in private SharedPreferences, with
 * nested objects for payment and billing and an array for social links. write stores enums by name
 * and puts JSON null for absent optional values. read rebuilds the profile leniently, giving each
 * missing or unrecognised value a default. load returns a default PhotographerProfile when nothing
 * is stored or the text cannot be parsed.
 */
package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.domain.BillingIdentity
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.DiscoverySource
import com.ellatra.app.domain.PaymentKind
import com.ellatra.app.domain.PaymentMethods
import com.ellatra.app.domain.PhotographerActivity
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.ProfileType
import com.ellatra.app.domain.ProtectionMark
import com.ellatra.app.domain.SocialLink
import com.ellatra.app.domain.SocialPlatform
import com.ellatra.app.domain.ThemeMode
import org.json.JSONArray
import org.json.JSONObject

/** Persistance légère du profil photographe (SharedPreferences + JSON). */
object ProfileStore {
    private const val PREFS = "gunther_profile"
    private const val KEY = "profile"

    fun load(context: Context): PhotographerProfile {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return PhotographerProfile()
        // read throws only on malformed structure, such as a socials entry that is not an object.
        // In that case the whole profile falls back to defaults rather than being partly kept.
        return runCatching { read(JSONObject(raw)) }.getOrElse { PhotographerProfile() }
    }

    fun save(context: Context, p: PhotographerProfile) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, write(p).toString()).apply()
    }

    private fun write(p: PhotographerProfile): JSONObject = JSONObject().apply {
        put("displayName", p.displayName)
        put("email", p.email)
        put("brandName", p.brandName)
        // Null optional values are stored as JSONObject.NULL so the key still exists, and read
        // treats that value as absent.
        put("logoUri", p.logoUri ?: JSONObject.NULL)
        // Enums are stored by constant name, so renaming a constant makes a saved value fall back
        // to its default on read.
        put("protectionMark", p.protectionMark.name)
        put("theme", p.theme.name)
        put("status", p.status.name)
        put("defaultPricePerPhoto", p.defaultPricePerPhoto)
        put("offlineCacheMB", p.offlineCacheMB)
        put("profileType", p.profileType?.name ?: JSONObject.NULL)
        put("discoverySource", p.discoverySource?.name ?: JSONObject.NULL)
        put("activity", p.activity?.name ?: JSONObject.NULL)
        put("city", p.city)
        put("onboardingDone", p.onboardingDone)
        put("updatedAtMs", p.updatedAtMs)
        put("cguAcceptedVersion", p.cguAcceptedVersion)
        put("cguAcceptedAtMs", p.cguAcceptedAtMs)
        put("socials", JSONArray().apply {
            p.socials.forEach { put(JSONObject().put("platform", it.platform.name).put("handle", it.handle)) }
        })
        put("payment", JSONObject().apply {
            put("paypalEmail", p.payment.paypalEmail)
            put("iban", p.payment.iban)
            put("stripeConnected", p.payment.stripeConnected)
            put("preferred", p.payment.preferred.name)
        })
        put("billing", JSONObject().apply {
            put("name", p.billing.name)
            put("siret", p.billing.siret)
            put("address", p.billing.address)
            put("vat", p.billing.vat)
            put("vatRate", p.billing.vatRate)
        })
    }

    private fun read(o: JSONObject): PhotographerProfile {
        val socials = o.optJSONArray("socials")
        val payment = o.optJSONObject("payment")
        val billing = o.optJSONObject("billing")
        return PhotographerProfile(
            displayName = o.optString("displayName"),
            email = o.optString("email"),
            brandName = o.optString("brandName"),
            logoUri = o.optString("logoUri").takeIf { it.isNotBlank() && it != "null" },
            protectionMark = enum(o.optString("protectionMark"), ProtectionMark.TEXT),
            theme = enum(o.optString("theme"), ThemeMode.DAY),
            status = enum(o.optString("status"), BusinessStatus.MICRO),
            defaultPricePerPhoto = o.optInt("defaultPricePerPhoto", 15),
            offlineCacheMB = o.optInt("offlineCacheMB", 1024),
            profileType = o.optString("profileType").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { ProfileType.valueOf(it) }.getOrNull() },
            discoverySource = o.optString("discoverySource").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { DiscoverySource.valueOf(it) }.getOrNull() },
            activity = o.optString("activity").takeIf { it.isNotBlank() && it != "null" }
                ?.let { runCatching { PhotographerActivity.valueOf(it) }.getOrNull() },
            city = o.optString("city"),
            onboardingDone = o.optBoolean("onboardingDone", false),
            cguAcceptedVersion = o.optString("cguAcceptedVersion"),
            cguAcceptedAtMs = o.optLong("cguAcceptedAtMs", 0L),
            updatedAtMs = o.optLong("updatedAtMs", 0L),
            socials = buildList {
                // Entries whose platform is not a SocialPlatform name are skipped, so the list can
                // come back shorter than it was written.
                if (socials != null) for (i in 0 until socials.length()) {
                    val item = socials.getJSONObject(i)
                    runCatching { SocialPlatform.valueOf(item.optString("platform")) }.getOrNull()
                        ?.let { add(SocialLink(it, item.optString("handle"))) }
                }
            },
            payment = PaymentMethods(
                paypalEmail = payment?.optString("paypalEmail").orEmpty(),
                iban = payment?.optString("iban").orEmpty(),
                stripeConnected = payment?.optBoolean("stripeConnected", false) ?: false,
                preferred = enum(payment?.optString("preferred"), PaymentKind.PAYPAL),
            ),
            billing = BillingIdentity(
                name = billing?.optString("name").orEmpty(),
                siret = billing?.optString("siret").orEmpty(),
                address = billing?.optString("address").orEmpty(),
                vat = billing?.optString("vat").orEmpty(),
                vatRate = billing?.optInt("vatRate", 0) ?: 0,
            ),
        )
    }

    /**
     * Resolves a constant by its exact name. A null or unknown name returns default, so a
     * misspelled status reads as BusinessStatus.MICRO.
     */
    private inline fun <reified T : Enum<T>> enum(name: String?, default: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default
}
