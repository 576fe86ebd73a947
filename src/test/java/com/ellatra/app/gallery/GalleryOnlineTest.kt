/*
 * Drives GalleryViewModel against an OnlineSpace server the way the app's screens do. answer turns
 * each action's callback into a return value, and kit.restarted checks what was stored. One test
 * walks an account from sign-up through a delivery refused while unpaid, activation, a real
 * delivery of a camera photo, and deletion. The other test pushes a profile and a project from one
 * device. They come back on a second device only after it asks for the device transfer.
 */
package com.ellatra.app.gallery

import com.ellatra.app.R
import com.ellatra.app.data.SupabaseAuth
import com.ellatra.stubs.camera.StandInCamera
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import onlinespace.OnlineSpace
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The online space (the stand-in server) as the view model uses it: account, access, publishing, sync. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class])
class GalleryOnlineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val kit = VmKit()
    private val space = OnlineSpace(0)
    private val mail = "ana@x.fr"
    private var camera: StandInCamera? = null
    @After fun stop() { camera?.unplug(kit.app); kit.clear(); space.close() }
    private fun str(id: Int) = kit.app.getString(id)

    /** What a call of the view model hands to its onResult. */
    private fun answer(call: ((String?) -> Unit) -> Unit): String? {
        // Wrapping the result in a list tells a null answer apart from no answer yet.
        var got: List<String?>? = null
        call { got = listOf(it) }
        until("answer") { got != null }
        return got!![0]
    }
    private fun openMailedLink() = (URL(space.mailsTo(mail).last()).openConnection() as HttpURLConnection).responseCode
    /**
     * URL and key are passed with surrounding spaces; the restart check below expects them stored
     * trimmed.
     */
    private fun online(vm: GalleryViewModel) = vm.updateBackendConfig(" ${space.url()} ", space.anonKey + " ")

    @Test fun accountAccessCheckAndDelivery() {
        val vm = kit.newVm()
        online(vm)
        // The settings survive a restart, trimmed.
        assertEquals(space.url() to space.anonKey, kit.restarted { it.backendConfig.value.let { c -> c.url to c.key } })
        // Sign-up answers CONFIRM:: plus the address and sets cguAcceptedAtMs.
        assertEquals("CONFIRM::$mail", answer { vm.signUp("Ana", mail, "secret1", it) })
        assertTrue(vm.profile.value.cguAcceptedAtMs > 0)
        assertEquals(str(R.string.autherr_email_not_confirmed), answer { vm.signIn(mail, "secret1", it) })
        // A null answer means success.
        assertNull(answer { vm.resendConfirmation(mail, it) })
        assertEquals(2, space.mailsTo(mail).size)
        assertEquals(200, openMailedLink())
        assertNull(answer { vm.signIn(mail, "secret1", it) })
        assertEquals(mail to "Ana", vm.profile.value.let { it.email to it.displayName })
        // Not paid: the check leaves the account inactive and publishing is refused.
        assertEquals(str(R.string.gvm_access_ended), runBlocking { vm.createDelivery(emptyList()) }.exceptionOrNull()?.message)
        vm.signOut()
        // The signed-out state also holds after a restart.
        assertFalse(kit.restarted { it.authSession.value.isLoggedIn })
        OnlineSpace.makeActive(space, mail)
        assertNull(answer { vm.signIn(mail, "secret1", it) })
        // Access is checked on its own after sign-in; until waits for it to turn active.
        until("access checked after sign-in") { vm.access.value.active }
        assertNull(answer { vm.recoverPassword(mail, it) })
        // Third mail: sign-up, resend, then recovery.
        assertEquals(3, space.mailsTo(mail).size)
        val dir = tmp.newFolder("cam").also { photo(it, "IMG_1.JPG", 1_700_000_000_000L, 800, 600) }
        camera = StandInCamera(dir).also { it.plugIn(kit.app) }
        until("photo") { vm.items.value.size == 1 }
        vm.project("Noces")
        val item = vm.items.value.single()
        val res = runBlocking { vm.createDelivery(listOf(item)) }.getOrThrow()
        val sent = space.folder().resolve(res.token).toFile()
        // The delivery uploads both the original and the preview under the returned token.
        assertTrue(File(sent, "0_original.jpg").length() > 0 && File(sent, "0_preview.jpg").length() > 0)
        assertEquals(res.clientUrl, vm.deliveries.value.last().clientUrl)
        // The delivered item's handle is marked as sent.
        assertEquals(setOf(item.handle), vm.sentHandles.value)
        assertNull(answer { vm.deleteAccount(it) })
        assertFalse(vm.authSession.value.isLoggedIn)
        assertEquals(str(R.string.autherr_invalid_login), answer { vm.signIn(mail, "secret1", it) })
    }

    @Test fun profileAndProjectsComeBackOnAnotherDevice() {
        val vm = kit.newVm()
        online(vm)
        answer { vm.signUp("Ana", mail, "secret1", it) }
        openMailedLink()
        OnlineSpace.makeActive(space, mail)
        assertNull(answer { vm.signIn(mail, "secret1", it) })
        until("active") { vm.access.value.active }
        vm.updateProfile(vm.profile.value.copy(brandName = "Studio A"))
        vm.project("Noces")
        val auth = SupabaseAuth(vm.backendConfig.value, kit.app)
        // Polls the server directly with the session's token until the brand and exactly one
        // project have been pushed.
        until("on the server") {
            auth.pullPortal(vm.authSession.value.accessToken).getOrNull()?.let {
                it.optJSONObject("profile")?.optString("brand") == "Studio A" && it.getJSONArray("projects").length() == 1
            } == true
        }
        kit.clear()
        // Another phone: nothing stored, its own device key.
        for (p in listOf("gunther_backend", "gunther_session", "gunther_profile", "gunther_projects"))
            kit.app.getSharedPreferences(p, 0).edit().clear().commit()
        val other = kit.newVm()
        online(other)
        assertNull(answer { other.signIn(mail, "secret1", it) })
        // The account is bound to the first phone: refused here, as the app's root screen asks it.
        assertEquals("device", runBlocking { fetchAccessStatus(other, other.authSession.value) }.getOrThrow().reason)
        assertFalse(other.access.value.active)
        // After the transfer, the profile and the project are pulled onto this device.
        other.transferDevice()
        until("pulled") { other.projects.value.map { it.name } == listOf("Noces") && other.profile.value.brandName == "Studio A" }
    }
}
