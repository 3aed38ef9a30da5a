/*
 * Shared helpers for the QRC tests. They set up a logged-in SDK on a located, online device and
 * run the main looper until a condition holds. They also find resumed fragments, read an
 * activity's final result and decode a QR bitmap. Over HTTP they act as the buyer or as another
 * merchant device. Because token scope, login and backend state are process-wide, initSdk must run
 * before any SDK screen is launched and tearDown after each test.
 */
package com.torlatro.sdk.feature.qrc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcFeature
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcFeature
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.TorlatroSDKActivity
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Success
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The QRC features in the SDK, for a merchant logged in at a known place, against the QRC
 * service's stand-in; the buyer's phone is played by requests to the service.
 */
object QrcTests {
    /**
     * One client serves every buyer and payment call, and use closes each response once it has
     * been read.
     */
    private val http = OkHttpClient()

    /**
     * Initializes the SDK with both QRC features and logs the merchant in with the OAuth [scopes].
     */
    fun initSdk(scopes: String = "READ:PAYMENT WRITE:PAYMENT READ:USERINFO") {
        // The scope is set first, ahead of the SDK start and the login below.
        TestBackend.tokenScope = scopes
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        onlineAndLocated()
        // The process's location follower may hold the application of an earlier test.
        LocationInfoController.Companion::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(LocationInfoController, null)
        TestBackend.initSdk(PayPalQrcFeature.Configuration, VenmoQrcFeature.Configuration)
        TorlatroSDKImpl.start()
        var login: Any? = null
        TorlatroAuth.instance.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { login = it }
        // The login callback stores the outcome. await runs the looper until it arrives, and check
        // fails setup unless it is Success.
        check(await { login } is Success<*>)
        val users = TorlatroSDKImpl.store!!.fetch(UserModule::class.java) as UserModule
        // Setup returns only once the user module reports an organization UUID.
        await { users.organizationUUID }
    }

    /**
     * The phone's location on, at a known place, and its network online.
     */
    fun onlineAndLocated() {
        val app = RuntimeEnvironment.getApplication()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix with 5 m accuracy, stamped with the current wall clock and elapsed-time clock.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.33
            longitude = 18.06
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability, so the device reads as online.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        )
    }

    fun tearDown() {
        TorlatroAuth.instance.logout()
        // Restores the same scope string that initSdk defaults to, so a test that widened the
        // scope leaves no trace.
        TestBackend.tokenScope = "READ:PAYMENT WRITE:PAYMENT READ:USERINFO"
        TestBackend.reset()
    }

    fun launch(intent: Intent): TorlatroSDKActivity =
        Robolectric.buildActivity(TorlatroSDKActivity::class.java, intent).setup().get()

    /**
     * Runs the main looper, its clock too, until [value] gives something.
     */
    fun <T> await(value: () -> T?): T {
        // Each round advances the looper clock by 20 ms and sleeps 10 ms of real time so other
        // threads can progress. The 1000 rounds give 20 s of looper time before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // repeat is inline, so this return leaves await itself as soon as value gives
            // non-null.
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("Nothing came")
    }

    /**
     * The code and result that the SDK's screen ends with.
     */
    fun result(activity: Activity): Pair<Int, TorlatroResult?> {
        // isFinishing is turned into null while false, so await keeps waiting until the activity
        // ends.
        await { activity.isFinishing.takeIf { it } }
        val shadow = shadowOf(activity)
        return shadow.resultCode to shadow.resultIntent.getParcelableExtra(TorlatroSDKActivity.EXTRA_RESULT)
    }

    /**
     * The shown fragment of type [F], at any depth.
     */
    inline fun <reified F : Fragment> fragment(activity: FragmentActivity): F? =
        fragments(activity.supportFragmentManager).filterIsInstance<F>().firstOrNull { it.isResumed }

    /**
     * Each fragment is listed before those in its child manager, depth first, so fragment picks
     * the outermost resumed match.
     */
    fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    fun decode(bitmap: Bitmap): String {
        // ZXing reads ARGB ints, so the bitmap is copied row by row into one array whose stride
        // equals the width.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // HybridBinarizer turns luminance into black and white. QRCodeReader throws if no code is
        // found, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * The buyer at the session that the QR code [payload] shows: "scan", "approve" or "cancel".
     */
    fun buyer(payload: String, answer: String): Int =
        http.newCall(Request.Builder().url("$payload/$answer").post(ByteArray(0).toRequestBody()).build()).execute().use { it.code }

    /**
     * A payment of [amount] made with [type] ("paypal" or "venmo") under [reference], as another
     * device of the merchant would make it.
     */
    fun pay(type: String, amount: Long, reference: String) {
        val checkout = JSONObject("""{"amount":$amount,"currency":"SEK","specifications":[{"products":[{"name":"Ride"}]}]}""")
        // The reference goes in the X-Payment-Reference header, and the response's qrcPayload is
        // the buyer's session address.
        val session = http.newCall(
            Request.Builder().url("${TestBackend.qrc.baseUrl}/$type/payment").header("X-Payment-Reference", reference)
                .post(checkout.toString().toRequestBody()).build()
        ).execute().use { JSONObject(it.body.string()) }
        val payload = session.getString("qrcPayload")
        // The buyer scans and approves at once, so the payment is complete before any refund or
        // lookup; check throws unless both calls answer 200.
        check(buyer(payload, "scan") == 200 && buyer(payload, "approve") == 200)
    }
}
