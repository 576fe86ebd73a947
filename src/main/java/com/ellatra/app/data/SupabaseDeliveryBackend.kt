/*
 * Publishes a delivery in two phases. First, a single JSON POST to a backend function declares the
 * photographer, the delivery and each photo's sizes, and gets back a client URL, a token and
 * per-photo upload URLs. Then each local file is PUT to its URL. Both HTTP paths end in
 * readResponse, which turns any non-2xx status into an exception whose message starts with "HTTP
 * <code>", and putRetry relies on that prefix.
 */
package com.ellatra.app.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SupabaseDeliveryBackend(private val cfg: BackendConfig) {

    /** Publie un dossier complet : JSON -> backend, puis upload des image */
    fun publish(
        photographer: JSONObject,
        delivery: JSONObject,
        photos: List<DeliveryPhotoUpload>,
        accessToken: String = "",
        onProgress: ((done: Int, total: Int) -> Unit)? = null
    ): Result<DeliveryResult> = runCatching {
        // The IllegalArgumentException thrown here is caught by runCatching, so an unconfigured
        // backend yields a failed Result rather than a crash.
        require(cfg.isConfigured) { "Backend non configuré" }

        // 1) Déclaration -> URLs signées
        val payload = JSONObject().apply {
            put("photographer", photographer)
            put("delivery", delivery)
            put("photos", JSONArray().apply { photos.forEach { p ->
                put(JSONObject().apply {
                    put("file_name", p.fileName)
                    put("position", p.position)
                    put("width", p.width); put("height", p.height)
                    // Only optional renditions whose local file exists are declared, while uhd and
                    // preview sizes are always sent.
                    put("renditions", JSONArray().apply {
                        if (p.hdFile != null) put("hd")
                        if (p.socialFile != null) put("social")
                    })
                    put("bytes", JSONObject().apply {
                        put("uhd", p.originalFile.length())
                        put("preview", p.previewFile.length())
                        if (p.hdFile != null) put("hd", p.hdFile.length())
                        if (p.socialFile != null) put("social", p.socialFile.length())
                    })
                })
            }})
        }
        val resp = JSONObject(postJson("${cfg.functionsBase()}/publish-delivery", payload.toString(), accessToken))
        // A 2xx body carrying an "error" key still fails the whole publish, with that text as the
        // message.
        if (resp.has("error")) error(resp.getString("error"))

        val clientUrl = resp.getString("client_url")
        val token = resp.getString("token")
        val publicPhotos = resp.getJSONArray("photos")

        // 2) Upload de chaque image sur son URL signée (préview, puis hd / social
        //    dont l'échec est ignoré, puis l'original UHD en dernier).
        for (i in 0 until publicPhotos.length()) {
            val p = publicPhotos.getJSONObject(i)
            // Response entries are paired with local photos by index. With 3 entries and 2 photos,
            // entry 2 is skipped and progress stops at (2, 3). Extra local photos are never
            // uploaded.
            val local = photos.getOrNull(i) ?: continue
            // Preview and original use getJSONObject and an unguarded putRetry, so a missing URL
            // or a final upload failure aborts the publish. Photos already uploaded stay uploaded.
            putRetry(p.getJSONObject("preview").getString("uploadUrl"), local.previewFile)
            val hdUrl = p.optJSONObject("hd")?.optString("uploadUrl").orEmpty()
            if (local.hdFile != null && hdUrl.isNotEmpty()) {
                // HD and social uploads get only 2 tries, and their failure is swallowed.
                runCatching { putRetry(hdUrl, local.hdFile, tries = 2) }
            }
            val socialUrl = p.optJSONObject("social")?.optString("uploadUrl").orEmpty()
            if (local.socialFile != null && socialUrl.isNotEmpty()) {
                runCatching { putRetry(socialUrl, local.socialFile, tries = 2) }
            }
            putRetry(p.getJSONObject("original").getString("uploadUrl"), local.originalFile)
            onProgress?.invoke(i + 1, publicPhotos.length())
        }

        DeliveryResult(clientUrl, token)
    }

    // -------- HTTP bas niveau --------

    private fun postJson(url: String, body: String, userToken: String = ""): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", cfg.anonKey)
            setRequestProperty("Authorization", "Bearer ${cfg.anonKey}")
            setRequestProperty("x-photographer-key", cfg.deviceKey)
            // Langue : "en" si l'appareil est en anglais, sinon "fr"
            setRequestProperty("x-lang", if (Locale.getDefault().language == "en") "en" else "fr")
            // Jeton utilisateur, envoyé seulement s'il est renseigné
            if (userToken.isNotBlank()) setRequestProperty("x-user-token", userToken)
        }
        // toByteArray encodes as UTF-8, matching the JSON content type.
        conn.outputStream.use { it.write(body.toByteArray()) }
        return readResponse(conn)
    }

    /**
     * Upload avec retry (pause croissante entre les tentatives).
     * À partir de la deuxième tentative, une image déjà présente côté Storage
     * (HTTP 409/Duplicate) est une réussite déguisée : une tentative
     * précédente a abouti mais sa réponse s'est perdue.
     */
    private fun putRetry(uploadUrl: String, file: File, tries: Int = 3) {
        var last: Throwable? = null
        // The return inside repeat exits putRetry itself, because repeat is inline. With tries =
        // 3, the waits are 1500 ms after attempt 0 and 3000 ms after attempt 1. No wait follows
        // the last attempt before the throw.
        repeat(tries) { attempt ->
            try { putFile(uploadUrl, file); return; }
            catch (e: Throwable) {
                last = e
                // A 409 on the first attempt is still treated as a failure, because only later
                // attempts can follow a lost success.
                if (attempt > 0 && (e.message?.startsWith("HTTP 409") == true
                        || e.message?.contains("Duplicate", ignoreCase = true) == true)) return
                if (attempt < tries - 1) Thread.sleep(1500L * (attempt + 1))
            }
        }
        // last is non-null whenever at least one attempt ran, so the fallback exception only
        // covers tries ≤ 0.
        throw last ?: IllegalStateException("upload")
    }

    private fun putFile(uploadUrl: String, file: File) {
        val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 20_000
            readTimeout = 120_000
            doOutput = true
            setRequestProperty("Content-Type", "image/jpeg")
            setRequestProperty("x-upsert", "true")
            // Streaming in fixed-length mode sends the file without buffering it in memory. The
            // declared length must equal the bytes copied, or the request fails.
            setFixedLengthStreamingMode(file.length())
        }
        conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
        // The body is discarded, and the call is kept only for its status check.
        readResponse(conn)
    }

    private fun readResponse(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // errorStream can be null, hence the safe calls and orEmpty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        // The "HTTP 409 : …" format is what putRetry matches. The body is cut to 300 characters to
        // keep messages short.
        if (code !in 200..299) error("HTTP $code : ${text.take(300)}")
        return text
    }
}
