/*
 * Runs ApiService's callback-style calls against a StubServer. Each test starts the server with a
 * daily upload limit of two and stops it afterwards, then checks what the callbacks receive and
 * what ends up in SharedProperties. await turns each call into a plain return value by idling
 * until its callback has run. Tests store an email in SharedProperties first. upload and convert
 * register on their own when only that email is present.
 */
package com.briravel.service

import android.content.Context
import com.briravel.Constants
import com.briravel.SharedProperties
import com.briravel.TestSupport
import com.briravel.TestSupport.idleUntil
import com.briravel.client.model.UploadResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private lateinit var server: StubServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = TestSupport.startServer(dailyUploadLimit = 2)
    }

    @After
    fun stop() = server.stop()

    /**
     * NONE is a private sentinel, so a callback that delivers null, as getGeo does for a bad
     * reply, still ends the wait. Starting from null would make idleUntil stop at once.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        idleUntil { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * The email is stored before ApiService.register reads the settings, and the three callback
     * values come back as one Triple.
     */
    private fun register(email: String?): Triple<Boolean, Int, String?> {
        SharedProperties.setString(context, "email", email)
        return await { done -> ApiService.register(context) { ok, status, error -> done(Triple(ok, status, error)) } }
    }

    private fun upload(fileToken: String? = null, glb: ByteArray = "{\"a\":1}".toByteArray()) =
        await<Pair<UploadResponse.Data?, Int>> { done ->
            ApiService.upload(context, "title", glb, byteArrayOf(1, 2), fileToken, "sum", 5L, false) { data, status, _ ->
                done(data to status)
            }
        }

    @Test
    fun registerStoresTheIdsAndFailsWithoutThem() {
        val (ok, status, _) = register("one@mail.example")
        assertTrue(ok)
        assertEquals(200, status)
        assertNotNull(SharedProperties.getString(context, "token"))
        // A reply without both ids is a failure that carries the server's error.
        assertEquals(Triple(false, 200, "email is required"), register(""))
        // With no email stored, the callback gets status -1 instead of a server status.
        assertEquals(-1, register(null).second)
    }

    @Test
    fun uploadRegistersFirstAndReuploadReplacesTheModel() {
        SharedProperties.setString(context, "email", "two@mail.example")
        val (data, status) = upload()
        assertEquals(200, status)
        assertTrue(data!!.htmlUrl!!.startsWith(Constants.SHARE_URL))
        // glbUrl serves back exactly the uploaded GLB bytes.
        assertArrayEquals("{\"a\":1}".toByteArray(), URL(data.glbUrl).readBytes())

        // Passing the first fileToken replaces that model: the token stays the same and its glbUrl
        // now serves the new bytes. This is the second upload of the day, so the next one is
        // refused.
        val again = upload(data.fileToken, "{\"a\":2}".toByteArray()).first!!
        assertEquals(data.fileToken, again.fileToken)
        assertArrayEquals("{\"a\":2}".toByteArray(), URL(again.glbUrl).readBytes())
        // The daily limit of two uploads is reached.
        assertEquals(null to 429, upload())
    }

    @Test
    fun listsSamplesAndUserModelsAndDeletesOnlyOwnModels() {
        register("three@mail.example")
        val fileToken = upload().first!!.fileToken!!
        val samples = await { done -> ApiService.getTop3dSamples { list, _ -> done(list!!) } }
        // The public sample list links to the uploaded model as SHARE_URL followed by its file
        // token.
        assertEquals(Constants.SHARE_URL + fileToken, samples.single().shareUrl)
        val own = await { done -> ApiService.getUserModels(context) { list, _ -> done(list!!) } }
        assertEquals("sum", own.single().checksum)
        assertEquals(5L, own.single().lastModifiedTimestamp)

        // Switching the stored email to another account hides the model from that account's list
        // and makes delete return false. Back on the owner's account, delete succeeds and the
        // sample disappears.
        register("other@mail.example")
        assertTrue(await { done -> ApiService.getUserModels(context) { list, _ -> done(list!!) } }.isEmpty())
        assertFalse(await { done -> ApiService.delete(context, fileToken, done) })
        register("three@mail.example")
        assertTrue(await { done -> ApiService.delete(context, fileToken, done) })
        assertTrue(await { done -> ApiService.getTop3dSamples { list, _ -> done(list!!) } }.isEmpty())
    }

    @Test
    fun geoNamesTheNearestPlace() {
        register("four@mail.example")
        assertEquals("Paris", await { done -> ApiService.getGeo(context, "48.85,2.29", done) })

        // A successful reply that isn't the expected JSON gives null, as a failure does.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        plain.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("[1]".toByteArray()) } }
        plain.start()
        // The f3d.server.url system property points ApiService at a bare HttpServer, which answers
        // 200 with a JSON array instead of the expected reply.
        System.setProperty("f3d.server.url", "http://127.0.0.1:${plain.address.port}")
        assertNull(await { done -> ApiService.getGeo(context, "48.85,2.29", done) })
        plain.stop(0)
    }

    @Test
    fun convertMakesADepthMapAndReportsAFailedRegister() {
        SharedProperties.setString(context, "email", "five@mail.example")
        val (token, error) = await<Pair<String?, String?>> { done ->
            ApiService.convert(context, TestSupport.jpeg()) { t, e -> done(t to e) }
        }
        assertNull(error)
        // The token from convert names the depth map on the stub server as dm_<token>.jpg, and
        // that file must hold more than 100 bytes.
        assertTrue(URL(server.url() + "/dm_$token.jpg").readBytes().size > 100)

        // Clearing both userId and email makes convert's register step fail. convert then reports
        // the Google-account message and no token.
        SharedProperties.setString(context, "userId", null)
        SharedProperties.setString(context, "email", null)
        val failed = await<Pair<String?, String?>> { done -> ApiService.convert(context, byteArrayOf(1)) { t, e -> done(t to e) } }
        assertEquals(null to "register api call failed: " + context.getString(com.briravel.R.string.msg_google_account_is_required), failed)
    }

    private companion object {
        val NONE = Any()
    }
}
