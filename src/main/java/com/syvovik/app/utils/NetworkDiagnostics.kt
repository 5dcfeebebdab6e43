/*
 * Reports the device's current connection as a NetworkInfo and times a HEAD request to a fixed
 * URL. getNetworkInfo reads the active network's capabilities and checks Wi-Fi before cellular, so
 * a network with both transports counts as Wi-Fi. The cellular branch adds an operator name and a
 * generation mapped from the telephony data network type. measureCloudPing runs on the IO
 * dispatcher and returns elapsed milliseconds, or -1 on failure; no state is kept between calls.
 */
package com.syvovik.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkDiagnostics {

    data class NetworkInfo(
        val type: String, // Wi-Fi, Cellulaire, Autre, Hors ligne
        val generation: String?, // 4G, 5G, etc.
        val carrierName: String? // Network operator name
    )

    fun getNetworkInfo(context: Context): NetworkInfo {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        /**
         * A null capabilities object, for example when there is no active network, and a network
         * without the internet capability both report offline, with no generation or carrier.
         */
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return NetworkInfo("Hors ligne", null, null)
        }

        return when {
            // The carrier comes from getCarrierName, which gives null rather than a placeholder
            // when the operator name is blank.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                NetworkInfo("Wi-Fi", null, getCarrierName(context))
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Unlike the Wi-Fi branch, a blank operator name here becomes "Inconnu" instead of
                // null.
                val carrierName = telephonyManager.networkOperatorName.takeIf { it.isNotBlank() } ?: "Inconnu"
                
                // Determine generation (may throw SecurityException without phone state permission)
                val generation = try {
                    // Only the listed types map to a generation. Any other value, including an
                    // unknown type, falls through to "Inconnu", and so does a SecurityException.
                    val networkType = telephonyManager.dataNetworkType
                    when (networkType) {
                        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                        TelephonyManager.NETWORK_TYPE_NR -> "5G"
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                        else -> "Inconnu"
                    }
                } catch (e: SecurityException) {
                    "Inconnu"
                }
                
                NetworkInfo("Cellulaire", generation, carrierName)
            }
            else -> NetworkInfo("Autre", null, null)
        }
    }

    private fun getCarrierName(context: Context): String? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrier = telephonyManager.networkOperatorName
        return if (carrier.isBlank()) null else carrier
    }

    /**
     * Measures approximate cloud ping latency.
     */
    suspend fun measureCloudPing(): Long = withContext(Dispatchers.IO) {
        // Timing starts before the connection opens, so the result includes connection setup and
        // the wait for the response status, each bounded by the 3000 ms timeouts below.
        val startTime = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            val url = URL("https://www.ping.example")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.connect()
            // A 302 counts as reachable, while a 404 or 500 returns -1, just like a thrown
            // exception.
            if (connection.responseCode in 200..399) {
                val endTime = System.currentTimeMillis()
                endTime - startTime
            } else {
                -1L
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1L // Offline or error
        } finally {
            // This runs on every path, and the null check covers a failure before openConnection
            // returns.
            connection?.disconnect()
        }
    }
}
