/*
 * Runs the PDF viewer plugin against a local HTTPS MockWebServer whose certificate the JVM is made
 * to trust. It checks that launch downloads the file with the session cookie, shows it in a
 * PDFView inside a dialog, closes the dialog on failure and rejects bad urls, and that
 * FileDownloader and Coil requests follow the same cookie rules. The pdfView and field helpers
 * reach into the view tree and into the viewer's private fields.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import coil.Coil
import coil.request.ImageRequest
import com.fendator.capacitor.api.FileDownloader
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.util.cookies.loadCookies
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FendatorPdfViewerTest {
    private val page = WebPage.start()
    private val server = MockWebServer().apply {
        // The server speaks HTTPS with the test certificate; the second argument leaves proxy
        // tunnelling off.
        useHttps(HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false)
        // Started at construction so its port is known when building urls.
        start()
    }

    /**
     * call waits for the plugin's reply; url may be null to cover the missing case.
     */
    private fun launch(url: String?) = page.call("FendatorPdfViewer", "launch", JSONObject().put("url", url))

    /**
     * Depth-first search through the view tree, returning the first PDFView found or null.
     */
    private fun View.pdfView(): PDFView? = this as? PDFView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).pdfView() } }

    /**
     * Walks up the class chain because the field may be declared in a superclass; firstNotNullOf
     * throws if no class declares it.
     */
    private fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { runCatching { it.getDeclaredField(name) }.getOrNull() }.apply { isAccessible = true }.get(this)

    /**
     * The 10-second timeout turns a request that never arrives into a failed !! instead of a hang.
     */
    private fun takeRequest() = server.takeRequest(10, TimeUnit.SECONDS)!!

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun launchDownloadsThePdfWithTheSessionCookieIntoTheViewer() {
        // Three cookies are set on the backend, but only sid_a_fendator is expected in the
        // request.
        CookieManager.getInstance().setCookie(BACKEND, "sid_testDE_x_fendator=old")
        CookieManager.getInstance().setCookie(BACKEND, "sid_b_other=no")
        CookieManager.getInstance().setCookie(BACKEND, "sid_a_fendator=yes")
        server.enqueue(MockResponse().setBody(Buffer().write(PDF)))

        assertTrue(launch("$BACKEND:${server.port}/doc.pdf").getBoolean("success"))

        val request = takeRequest()
        // The Cookie header carries that one cookie alone.
        assertEquals("sid_a_fendator=yes", request.getHeader("cookie"))
        // A fixed fendator-app header accompanies the backend request.
        assertEquals("fendator", request.getHeader("fendator-app"))
        val pdfView = ShadowDialog.getLatestDialog().window!!.decorView.pdfView()!!
        // Follows decodingAsyncTask, docSource and data to confirm the viewer decodes the
        // downloaded bytes unchanged.
        assertArrayEquals(PDF, pdfView.field("decodingAsyncTask").field("docSource").field("data") as ByteArray)
    }

    @Test
    fun failedDownloadsCloseTheViewerAndReject() {
        server.enqueue(MockResponse().setResponseCode(500))
        assertFalse(launch("$BACKEND:${server.port}/doc.pdf").getBoolean("success"))
        // A 500 reply makes launch report success false and closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Starting and at once shutting down a server yields a port with nothing listening, so the
        // connection is refused.
        val refused = MockWebServer().apply { start(); shutdown() }.port
        assertFalse(launch("$BACKEND:$refused/doc.pdf").getBoolean("success"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun urlRulesRejectWithTheirMessages() {
        mapOf(
            null to "Must provide a url to open",
            " " to "Must provide a url to open",
            "https://localhost/doc.txt" to "Must provide a valid pdf link",
            "http://localhost/doc.pdf" to "Cannot handle unsecure (http) urls",
        ).forEach { (url, message) -> assertEquals(message, launch(url).getJSONObject("error").getString("message")) }
        // The .pdf check ignores case and query parameters.
        assertTrue(PdfPresenter().isValidUrl("https://localhost/doc.PDF?token=1").response)
    }

    @Test
    fun sessionHeadersGoToTheBackendOnlyAlsoFromCoil() {
        CookieManager.getInstance().setCookie(BACKEND, "sid_a_fendator=yes")
        // Loads the backend cookies that the two requests below are checked against.
        page.bridge.getPlugin("FendatorPdfViewer").instance.loadCookies()

        server.enqueue(MockResponse().setBody("x"))
        FileDownloader.downloadFile("https://127.0.0.1:${server.port}/b.pdf") {}
        assertNull(takeRequest().getHeader("cookie"))

        server.enqueue(MockResponse().setBody("x"))
        Coil.imageLoader(page.activity).enqueue(ImageRequest.Builder(page.activity).data("$BACKEND:${server.port}/c.png").build())
        // Coil image requests to the backend host carry the session cookie too.
        assertEquals("sid_a_fendator=yes", takeRequest().getHeader("cookie"))
    }

    companion object {
        const val BACKEND = "https://localhost"
        /**
         * A minimal PDF with one empty 200 by 200 page.
         */
        val PDF = """%PDF-1.4
1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj
3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj
trailer << /Root 1 0 R >>
%%EOF
""".toByteArray()

        /** Trusted through the JVM's default trust store. */
        val CERTIFICATE: HeldCertificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build().also { certificate ->
                val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
                // A PKCS12 store holding only the test certificate, written to a temp file that is
                // deleted on exit.
                KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("test", certificate.certificate)
                    trustStore.outputStream().use { store(it, "test".toCharArray()) }
                }
                // The JVM reads these properties when it first builds its default SSL context, so
                // they are set here, when CERTIFICATE is first used by the server's setup.
                System.setProperty("javax.net.ssl.trustStore", trustStore.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "test")
            }
    }
}
