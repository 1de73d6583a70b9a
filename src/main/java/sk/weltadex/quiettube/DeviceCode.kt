/*
 * Groups device and user codes with a verification URL, expiry and interval.
 */
package sk.weltadex.quiettube

data class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val expiresIn: Int,
    val interval: Int
)
