/*
 * Runs SupabaseAuth and SupabaseDeliveryBackend against an OnlineSpace server created for each
 * test instance and closed after it. Each error path is checked as a failed Result whose message
 * equals the matching string resource. The account test follows one fixed order: sign-up, sign-in
 * refused until the mailed link is opened, sign-in, recovery, refresh, and access checks from a
 * second device key. It then pushes and pulls the portal, publishes, and deletes the account.
 * Later steps reuse tokens and server state from earlier ones, so the steps cannot be reordered
 * freely.
 */
package com.ellatra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ellatra.app.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import onlinespace.OnlineSpace

/** The online-space client against the stand-in server: account, access, portal, publishing, error paths. */
@RunWith(RobolectricTestRunner::class)
class SupabaseAuthTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Fresh server per test instance; its url and anonKey feed cfg.
     */
    private val space = OnlineSpace(0)
    /**
     * The device key tells this client apart from the device-2 copy made further down.
     */
    private val cfg = BackendConfig(space.url(), space.anonKey, "device-1")
    private val auth = SupabaseAuth(cfg, app)

    @After fun stop() = space.close()

    /**
     * Message of a failed Result, or null on success, for comparison with string resources.
     */
    private fun err(r: Result<*>) = r.exceptionOrNull()?.message
    /**
     * Follows a mailed link and returns the HTTP status; 200 means the server accepted it.
     */
    private fun open(link: String) = (URL(link).openConnection() as HttpURLConnection).responseCode

    @Test
    fun accountLifeAndErrors() {
        // A default BackendConfig makes sign-in fail with the not-configured message.
        assertEquals(app.getString(R.string.autherr_server_not_configured), err(SupabaseAuth(BackendConfig(), app).signIn("a@b.fr", "secret1")))
        assertEquals(app.getString(R.string.autherr_invalid_email), err(auth.signUp("nope", "secret1", "Ana")))
        assertEquals(app.getString(R.string.autherr_password_short), err(auth.signUp("ana@x.fr", "123", "Ana")))
        // A valid sign-up returns a session that is not logged in yet.
        val pending = auth.signUp("ana@x.fr", "secret1", "Ana").getOrThrow()
        assertFalse(pending.isLoggedIn)
        assertEquals(app.getString(R.string.autherr_already_registered), err(auth.signUp("ana@x.fr", "other12", "Ana")))
        assertEquals(app.getString(R.string.autherr_email_not_confirmed), err(auth.signIn("ana@x.fr", "secret1")))
        assertTrue(auth.resendConfirmation("ana@x.fr").isSuccess)
        // Two mails, sign-up and resend; the last one is the link opened next.
        assertEquals(2, space.mailsTo("ana@x.fr").size)
        assertEquals(200, open(space.mailsTo("ana@x.fr").last()))
        assertEquals(app.getString(R.string.autherr_invalid_login), err(auth.signIn("ana@x.fr", "wrong!!")))
        val s = auth.signIn("ana@x.fr", "secret1").getOrThrow()
        assertTrue(s.isLoggedIn())
        assertEquals("Ana", s.fullName)
        assertTrue(auth.recover("ana@x.fr").isSuccess)
        val r = auth.refresh(s.refreshToken).getOrThrow()
        // Refreshing a second time with the same refresh token fails, so the later steps use r's
        // access token.
        assertEquals(app.getString(R.string.autherr_unexpected_response), err(auth.refresh(s.refreshToken)))

        // Not paid: inactive; another device is refused until it asks for the transfer.
        val a = auth.accessCheck(r.accessToken).getOrThrow()
        assertFalse(a.active || a.admin)
        assertEquals(app.getString(R.string.plan_free), a.planLabel)
        val other = SupabaseAuth(cfg.copy(deviceKey = "device-2"), app)
        assertEquals("device", other.checkAccess(r.accessToken).getOrThrow().reason)
        // Passing true as the second argument asks for the transfer, after which the reason comes
        // back empty.
        assertEquals("", other.accessCheck(r.accessToken, true).getOrThrow().reason)
        // makeActive marks the account as paid on the server, after which device-2 passes the
        // check.
        OnlineSpace.makeActive(space, "ana@x.fr")
        assertTrue(other.checkAccess(r.accessToken).getOrThrow().active)

        // Portal: pushed from one session, pulled from another device.
        auth.pushProfile(r.accessToken, JSONObject().put("action", "save_profile").put("brand", "Studio A")).getOrThrow()
        // save_projects sends each project as an id plus a payload, with keepOnly listing p1.
        auth.pushProfile(r.accessToken, JSONObject().put("action", "save_projects")
            .put("projects", JSONArray().put(JSONObject().put("id", "p1").put("payload", JSONObject().put("id", "p1").put("name", "Noces"))))
            .put("keepOnly", JSONArray().put("p1"))).getOrThrow()
        // Device-2 signs in with its own session; the portal it pulls must hold what device-1
        // pushed.
        val s2 = other.signIn("ana@x.fr", "secret1").getOrThrow()
        val portal = other.pullPortal(s2.accessToken).getOrThrow()
        assertEquals("Studio A", portal.getJSONObject("profile").getString("brand"))
        // updatedAt is filled in by the server; the client sent only brand.
        assertTrue(portal.getJSONObject("profile").getString("updatedAt").isNotBlank())
        assertEquals("Noces", portal.getJSONArray("projects").getJSONObject(0).getJSONObject("payload").getString("name"))
        assertEquals("Studio A", other.fetchProfile(s2.accessToken).getOrThrow().getString("brand"))

        // Publishing: files reach the server.
        val dir = File(app.cacheDir, "t").apply { mkdirs() }
        fun f(n: String, b: Int) = File(dir, n).apply { writeBytes(ByteArray(b) { 7 }) }
        // Files of 10, 30 and 20 bytes; the checks expect the 30-byte one stored as 0_original.jpg
        // and the 20-byte one as 0_hd.jpg.
        val up = DeliveryPhotoUpload("a.jpg", 0, 10, 20, f("pv", 10), f("uhd", 30), f("hd", 20), null)
        val res = SupabaseDeliveryBackend(cfg).publish(JSONObject(), JSONObject(), listOf(up), s2.accessToken).getOrThrow()
        assertTrue(res.clientUrl.startsWith(space.url()))
        // Uploads land in a server folder named by the returned token, each file prefixed with the
        // photo index 0.
        assertEquals(30L, space.folder().resolve(res.token).resolve("0_original.jpg").toFile().length())
        assertEquals(20L, space.folder().resolve(res.token).resolve("0_hd.jpg").toFile().length())

        assertTrue(auth.deleteAccount(s2.accessToken).isSuccess)
        // After deletion the same credentials are an invalid login, and the old access token no
        // longer reaches the portal.
        assertEquals(app.getString(R.string.autherr_invalid_login), err(auth.signIn("ana@x.fr", "secret1")))
        assertEquals(app.getString(R.string.autherr_unexpected_response), err(auth.pullPortal(s2.accessToken)))
    }
}
