/*
 * Wraps the asynchronous HTTP calls of one F3dClient, decodes each JSON reply with Gson into a
 * response model and hands the result to a caller-supplied lambda. Credentials are shared through
 * SharedProperties: register reads the stored email and writes back userId and token, which the
 * later calls depend on. Upload runs as a chain: prepareForUpload registers if needed, getMetadata
 * then fetches an upload token, and only then is client.upload called. convert follows the same
 * register-when-missing order. A status of -1 marks an outcome that did not come from an HTTP
 * reply.
 */
package com.briravel.service

import android.content.Context
import android.util.Log
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.client.F3dClient
import com.briravel.client.model.ConvertResponse
import com.briravel.client.model.GeoResponse
import com.briravel.client.model.RegisterResponse
import com.briravel.client.model.TokenResponse
import com.briravel.client.model.Top3DSamplesResponse
import com.briravel.client.model.UploadResponse
import com.briravel.client.model.UserModelsResponse
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.apache.commons.lang3.StringUtils
import kotlin.text.Charsets

/**
 * A singleton, so every call goes through this single client instance.
 */
object ApiService {
    private val client = F3dClient()



    /**
     * Needs an email already stored; without one it fails at once with status -1 and a string
     * resource, before any network call.
     */
    fun register(context: Context, callable:  (success: Boolean, status: Int, error: String?) -> Unit) {
        val email = SharedProperties.getString(context, "email")
        if (email == null) {
            callable(false, -1, context.getString(R.string.msg_google_account_is_required))
            return
        }
        client.register(email, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                val responseString = String(responseBody!!, Charsets.UTF_8)
                // Gson returns null for an empty body, which is why every field below is read
                // through safe calls.
                val responseModel = Gson().fromJson(responseString, RegisterResponse::class.java)
                val userId = responseModel?.data?.userId
                val token = responseModel?.data?.token
                // Both values must be non-empty before either is saved. A reply with a userId but
                // no token saves nothing and reports the server's error field instead.
                if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(token)) {
                    SharedProperties.setString(context, "userId", userId)
                    SharedProperties.setString(context, "token", token)
                    callable(true, statusCode, null)
                    return
                }
                callable(false, statusCode, responseModel?.error)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                callable(false, statusCode, error?.localizedMessage)
            }

            // The library routes exceptions thrown inside onSuccess here, for example a Gson parse
            // error, so those are reported with status -1.
            override fun onUserException(error: Throwable?) {
                callable(false, -1, error?.localizedMessage)
            }
        })
    }

    /**
     * Produces the token that upload needs. It requires email, userId and token all non-empty;
     * otherwise it answers with status -1 and a "Not registered" message.
     */
    fun getMetadata(context: Context, title: String?, checksum: String?, lastModifiedTimestamp: Long?,
                            convertedPhoto: Boolean, callable:  (token: String?, status: Int, error: String?) -> Unit) {
        val email = SharedProperties.getString(context, "email")
        val userId = SharedProperties.getString(context, "userId")
        val token = SharedProperties.getString(context, "token")
        // isNotEmpty has already ruled out null for all three values, so the !! assertions in the
        // call below hold.
        if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(token)) {
            client.getMetadata(userId!!, token!!,email!!, title, checksum, lastModifiedTimestamp, convertedPhoto, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    val responseString = String(responseBody!!, Charsets.UTF_8)
                    val responseModel = Gson().fromJson(responseString, TokenResponse::class.java)
                    // A 2xx reply can still carry a null token; in that case the server's error
                    // text is passed along so upload can report it.
                    callable(responseModel?.data?.token, statusCode, responseModel?.error)
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable?
                ) {
                    callable(null, statusCode, error?.localizedMessage)
                }

                override fun onUserException(error: Throwable?) {
                    callable(null, -1, error?.localizedMessage)
                }
            })
            return
        }

        callable(null, -1, "Failed to get metadata for upload. Not registered.")
    }

    /**
     * The metadata token fetched first authorizes the upload of both byte arrays; fileToken is
     * passed to the client unchanged.
     */
    fun upload(context: Context, title: String?, glbFileBytes: ByteArray, thumbnailFileBytes: ByteArray,
               fileToken: String?, checksum: String?, lastModifiedTimestamp: Long?,
               convertedPhoto: Boolean, callable:  (uploadData: UploadResponse.Data?, status: Int, error: String?) -> Unit) {
        prepareForUpload(context, title, checksum, lastModifiedTimestamp,convertedPhoto) { token: String?, status: Int, error: String? ->
            if (StringUtils.isNotEmpty(token)) {
                client.upload(glbFileBytes, thumbnailFileBytes, fileToken, token!!, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                        val responseString = String(responseBody!!, Charsets.UTF_8)
                        val responseModel = Gson().fromJson(responseString, UploadResponse::class.java)
                        callable(responseModel?.data, statusCode, responseModel?.error)
                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<Header>?,
                        responseBody: ByteArray?,
                        error: Throwable?
                    ) {
                        callable(null, statusCode, error?.localizedMessage)
                    }

                    override fun onUserException(error: Throwable?) {
                        callable(null, -1, error?.localizedMessage)
                    }
                })
                // Returns from the lambda only, so the failure callback below is not also fired
                // once an upload has started.
                return@prepareForUpload
            }

            callable(null, status, error)
        }
    }

    /**
     * Reports only success or failure; the status code and error are dropped.
     */
    fun delete(context: Context, fileToken: String, callable: (success: Boolean) -> Unit) {
        client.delete(context, fileToken, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                callable(true)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                callable(false)
            }
        })
    }

    /**
     * Reads no stored credentials, so it works whether or not the user has registered.
     */
    fun getTop3dSamples(callable: (List<Top3DSamplesResponse.Entity>?, String?) -> Unit) {
        client.getTop3dSamples(object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                val responseString = String(responseBody!!, Charsets.UTF_8)
                val responseModel = Gson().fromJson(responseString, Top3DSamplesResponse::class.java)
                callable(responseModel?.data, responseModel?.error)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                callable(null, error?.localizedMessage)
            }

            override fun onUserException(error: Throwable?) {
                callable(null, error?.localizedMessage)
            }
        })
    }

    fun getUserModels(context: Context, callable: (List<UserModelsResponse.UserModel>?, String?) -> Unit) {
        client.getUserModels(context, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                val responseString = String(responseBody!!, Charsets.UTF_8)
                // The raw reply body is logged before parsing.
                Log.d("RESPONSE_CLOUD_MODELS", responseString)
                val responseModel = Gson().fromJson(responseString, UserModelsResponse::class.java)
                callable(responseModel?.data, responseModel?.error)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                callable(null, error?.localizedMessage)
            }

            override fun onUserException(error: Throwable?) {
                callable(null, error?.localizedMessage)
            }

            // False asks the handler to post its callbacks through its Looper instead of running
            // them on the request thread.
            override fun getUseSynchronousMode(): Boolean {
                return false
            }
        })
    }

    /**
     * Failure, an unreadable reply and a missing locationEng field all yield null, so callers can't
     * tell them apart.
     */
    fun getGeo(context: Context, coordinates: String, callable: (String?) -> Unit) {
        client.getGeo(context, coordinates, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                val responseString = String(responseBody!!, Charsets.UTF_8)
                val responseModel = Gson().fromJson(responseString, GeoResponse::class.java)
                callable(responseModel?.data?.locationEng)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                callable(null)
            }

            override fun onUserException(error: Throwable?) {
                callable(null)
            }
        })
    }

    /**
     * A null context fails immediately with a fixed message, before anything is read or sent.
     */
    fun convert(context: Context?, imageFileBytes: ByteArray?, callable: (token: String?, error:String?) -> Unit) {
        if (context == null) {
            callable(null, "Context is null")
            return
        }

        // Held as a lambda so that the same request can run either directly or after a successful
        // register.
        val doConvertCall = {
            client.convert(context, imageFileBytes, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    val responseString = String(responseBody!!, Charsets.UTF_8)
                    val responseModel = Gson().fromJson(responseString, ConvertResponse::class.java)
                    // Unlike the other calls, a successful reply always reports a null error, even
                    // when it has no token.
                    callable(responseModel?.data?.token, null)
                }

                override fun onUserException(error: Throwable?) {
                    callable(null, error?.localizedMessage)
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable?
                ) {
                    callable(null, error?.localizedMessage)
                }
            })
        }

        // Registers first when no user id/token is stored yet
        if (isRegistered(context)) {
            doConvertCall()
        }
        else {
            // On failure the register error is prefixed so the caller can see which step failed;
            // the status is not used.
            register(context) { success, status, error ->
                if (success) {
                    doConvertCall()
                    return@register
                }
                callable(null, "register api call failed: $error")
            }
        }

    }

    /**
     * Checks only userId and token, not email. Stored ids without an email pass this check, and
     * getMetadata then answers "Not registered".
     */
    private fun isRegistered(context: Context): Boolean {
        return StringUtils.isNotEmpty(SharedProperties.getString(context, "userId")) &&
                StringUtils.isNotEmpty(SharedProperties.getString(context, "token"))
    }

    /**
     * Hands callable through unchanged, so a failed register delivers its own status and error to
     * upload's callback.
     */
    private fun prepareForUpload(context: Context, title: String?, checksum: String?,
                                 lastModifiedTimestamp: Long?, convertedPhoto: Boolean,
                                 callable: (token: String?, status: Int, error: String?) -> Unit) {
        if (isRegistered(context)) {
            getMetadata(context, title, checksum, lastModifiedTimestamp, convertedPhoto, callable)
        }
        else {
            register(context) { success, status, error ->
                if (success) {
                    getMetadata(context, title, checksum, lastModifiedTimestamp, convertedPhoto, callable)
                    return@register
                }
                callable(null, status, error)
            }
        }
    }


}
