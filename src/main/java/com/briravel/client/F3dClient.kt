/*
 * Sends the app's server requests through one AsyncHttpClient and hands each reply to the caller's
 * handler without waiting. The base address is read from a system property on every call, so
 * setting it before a request, as the tests do, redirects that request. JSON endpoints wrap their
 * request in an ApiRequest. Most signed-in calls add userId and token headers read from
 * SharedProperties; getMetadata takes them as arguments instead, and upload sends only a token
 * form field.
 */
package com.briravel.client

import android.content.Context
import android.os.Build
import com.briravel.BuildConfig
import com.briravel.SharedProperties
import com.briravel.client.model.ApiRequest
import com.briravel.client.model.DeleteRequest
import com.briravel.client.model.MetadataRequest
import com.briravel.client.model.RegisterRequest
import com.briravel.client.model.Request
import com.briravel.util.Utils
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ContentType
import cz.msebera.android.httpclient.entity.StringEntity
import cz.msebera.android.httpclient.message.BasicHeader
import java.io.ByteArrayInputStream

/**
 * HTTP client of the app's server. Request bodies are JSON `ApiRequest`s; replies are
 * `Response<T>`. The address is the setting "f3d.server.url" (a system property), by default
 * the production server.
 */
class F3dClient {
    private val client = AsyncHttpClient()
    private val gson = Gson()

    /**
     * Trailing slashes are trimmed before one slash is added, so a base with or without a final
     * slash gives a single slash before "register".
     */
    private fun url(path: String): String =
        System.getProperty("f3d.server.url", PRODUCTION_URL).trimEnd('/') + "/" + path

    /**
     * The request becomes the data field of an ApiRequest, which Gson serialises as the body.
     */
    private fun json(request: Request) =
        StringEntity(gson.toJson(ApiRequest().apply { data = request }), ContentType.APPLICATION_JSON)

    /**
     * A missing value is sent as an empty string, so both headers are always present.
     */
    private fun auth(userId: String?, token: String?): Array<Header> =
        arrayOf(BasicHeader("userId", userId ?: ""), BasicHeader("token", token ?: ""))

    /**
     * Reads both values on each call, so after logout() the headers are empty.
     */
    private fun auth(context: Context): Array<Header> =
        auth(SharedProperties.getString(context, "userId"), SharedProperties.getString(context, "token"))

    fun register(email: String, handler: AsyncHttpResponseHandler) {
        // Registration carries no auth headers, and the server's answer is left to the handler.
        client.post(null, url("register"), json(RegisterRequest().apply { this.email = email }), JSON, handler)
    }

    fun getMetadata(userId: String, token: String, email: String, title: String?, checksum: String?,
                    lastModifiedTimestamp: Long?, convertedPhoto: Boolean, handler: AsyncHttpResponseHandler) {
        val request = MetadataRequest().apply {
            this.userId = userId
            this.email = email
            this.htmlTitle = title
            this.checksum = checksum
            this.lastModifiedTimestamp = lastModifiedTimestamp
            this.convertedPhoto = convertedPhoto
            // Build and device details are added to every metadata request.
            appVersion = BuildConfig.VERSION_NAME
            sdkVersion = Build.VERSION.SDK_INT.toString()
            deviceModel = Build.MODEL
            deviceManufacturer = Build.MANUFACTURER
            osVersion = Build.VERSION.RELEASE
        }
        client.post(null, url("metadata"), auth(userId, token), json(request), JSON, handler)
    }

    /** [token] is the one-time upload token; a [fileToken] replaces that model. */
    fun upload(glbBytes: ByteArray, thumbnailBytes: ByteArray, fileToken: String?, token: String,
               handler: AsyncHttpResponseHandler) {
        // A multipart form with no auth headers: the one-time token is the only credential here.
        val params = RequestParams()
        params.put("token", token)
        fileToken?.let { params.put("fileToken", it) }
        // The build flag chooses between a gzip stream and the raw bytes for the glb part.
        if (BuildConfig.COMPRESS_GLB_ON_UPLOAD) {
            params.put("glb", Utils.gzipInputStream(ByteArrayInputStream(glbBytes)), "model.glb.gz", "application/gzip")
        } else {
            params.put("glb", ByteArrayInputStream(glbBytes), "model.glb", "application/json")
        }
        params.put("thumbnail", ByteArrayInputStream(thumbnailBytes), "thumbnail.jpg", "image/jpeg")
        client.post(url("upload"), params, handler)
    }

    fun delete(context: Context, fileToken: String, handler: AsyncHttpResponseHandler) {
        val request = DeleteRequest().apply {
            // The userId goes both in the body and, through auth(context), in the headers.
            userId = SharedProperties.getString(context, "userId") ?: ""
            this.fileToken = fileToken
        }
        client.post(context, url("delete"), auth(context), json(request), JSON, handler)
    }

    fun getTop3dSamples(handler: AsyncHttpResponseHandler) {
        client.get(url("top3dsamples"), handler)
    }

    fun getUserModels(context: Context, handler: AsyncHttpResponseHandler) {
        client.get(context, url("usermodels"), auth(context), null, handler)
    }

    fun getGeo(context: Context, coordinates: String, handler: AsyncHttpResponseHandler) {
        client.get(context, url("geo"), auth(context), RequestParams("coordinates", coordinates), handler)
    }

    fun convert(context: Context, imageBytes: ByteArray?, handler: AsyncHttpResponseHandler) {
        val params = RequestParams()
        // Null image bytes are sent as an empty part rather than left out.
        params.put("image", ByteArrayInputStream(imageBytes ?: ByteArray(0)), "image.jpg", "image/jpeg")
        client.post(context, url("convert"), auth(context), params, null, handler)
    }

    companion object {
        private const val PRODUCTION_URL = "https://api.viewer-app.example/"
        private const val JSON = "application/json"
    }
}
