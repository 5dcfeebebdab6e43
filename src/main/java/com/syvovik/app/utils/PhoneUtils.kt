package com.syvovik.app.utils

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

object PhoneUtils {

    /**
     * Normalizes a phone number string into E.164 international format.
     * If parsing or region detection fails, returns a best-effort string with '+' prefix.
     */
    fun normalizeToE164(context: Context, phoneNumber: String): String {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        // Filter out non-digit chars but keep '+' signs if they exist
        var cleanPhone = phoneNumber.replace(Regex("[^0-9+]"), "")

        // Standardize 00 prefix to + prefix
        if (cleanPhone.startsWith("00")) {
            // Example: "0033 6 12 34 56 78" is first stripped to "0033612345678", then becomes
            // "+33612345678".
            cleanPhone = "+" + cleanPhone.substring(2)
        }

        val regionIso = currentRegion(context)

        try {
            // The region only matters when the number has no leading "+". With a "+", the country
            // code in the number decides.
            val parsed = phoneUtil.parse(cleanPhone, regionIso)
            if (phoneUtil.isValidNumber(parsed)) {
                return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
            }
        } catch (e: Exception) {
            // Fall back if parse fails
        }

        // If it wasn't parsed, try prefixing it with + if it doesn't have it
        if (!cleanPhone.startsWith("+")) {
            try {
                // This retry reads the digits as already starting with a country code, e.g.
                // "212612345678" becomes "+212612345678".
                val parsedWithPrefix = phoneUtil.parse("+$cleanPhone", regionIso)
                if (phoneUtil.isValidNumber(parsedWithPrefix)) {
                    return phoneUtil.format(parsedWithPrefix, PhoneNumberUtil.PhoneNumberFormat.E164)
                }
            } catch (ignored: Exception) {}
            
            // Returned even when the number is not valid, so every path yields a string starting
            // with "+". Empty input yields "+".
            return "+$cleanPhone"
        }

        return cleanPhone
    }

    /** The region that numbers without a country code are read in. */
    private fun currentRegion(context: Context): String {
        // Find current network country ISO code (e.g. "ma" or "fr")
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // libphonenumber expects upper-case region codes. With no network registration this is
        // empty, so the locale is used instead.
        var regionIso = telephonyManager?.networkCountryIso?.uppercase()

        // Fallback to locale country (e.g. "MA")
        if (regionIso.isNullOrBlank()) {
            regionIso = Locale.getDefault().country
        }
        // Hard fallback to "MA" (Morocco)
        if (regionIso.isNullOrBlank()) {
            regionIso = "MA"
        }
        return regionIso
    }

    /**
     * The national form, digits only, of an E.164 number of the region that normalizeToE164 uses
     * (in France "+33899123456" gives "0899123456"); null for another region's number.
     */
    fun toNationalForm(context: Context, e164Number: String): String? {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        return try {
            val parsed = phoneUtil.parse(e164Number, null)
            if (parsed.countryCode != phoneUtil.getCountryCodeForRegion(currentRegion(context))) null
            else phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replace(Regex("[^0-9]"), "")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Attempts to get the Contact Name from device contacts matching the given phone number.
     */
    fun getContactName(context: Context, phoneNumber: String): String? {
        // Missing permission returns null without querying, which is the same result as no match.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return null
        }

        try {
            // Encoding keeps "+" and "#" intact inside the lookup path. Number matching is left to
            // the contacts provider.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    if (index >= 0) {
                        // Only the first matching contact's name is used.
                        return cursor.getString(index)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Determines a standard emoji flag representing the phone number's region.
     */
    fun getCountryFlagEmoji(context: Context, phoneNumber: String): String {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        try {
            val normalized = normalizeToE164(context, phoneNumber)
            // The region can be null because normalizeToE164 always adds a leading "+". A bare "+"
            // makes parse throw, so it falls through to the globe.
            val parsed = phoneUtil.parse(normalized, null)
            val region = phoneUtil.getRegionCodeForNumber(parsed)
            if (region != null) {
                return getFlagEmojiForRegion(region)
            }
        } catch (e: Exception) {
            // fail safely
        }
        return "🌐" // global/unknown
    }

    private fun getFlagEmojiForRegion(regionCode: String): String {
        if (regionCode.length != 2) return "🌐"
        val code = regionCode.uppercase()
        // Map A-Z to regional indicator symbols
        val firstChar = Character.codePointAt(code, 0) - 'A'.code + 0x1F1E6
        val secondChar = Character.codePointAt(code, 1) - 'A'.code + 0x1F1E6
        return String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
    }
}
