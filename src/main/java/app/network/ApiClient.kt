/*
 * Callers take the lazily created singleton, call builder(), set the path, JSON body and callback,
 * then send(). send() resolves the path against baseUrl and enqueues a POST on the shared
 * OkHttpClient. Each outcome is posted to the main-looper handler before the callback runs.
 */
package app.network

import android.os.Handler
import android.os.Looper
import com.cytevel.autotransfer.MyApplication
import net.cytevel.autotransfer.lite.R
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * JSON POST client of the licence server. Both callbacks run on the main looper.
 */
class ApiClient private constructor() {
    interface Callback {
        /** Called for any HTTP code with the whole body. */
        fun onResponse(body: String, call: Call, response: Response)

        fun onFailure(call: Call, e: Exception)
    }

    /** The server's address: the api_base_url setting unless changed. */
    @Volatile
    var baseUrl: String = MyApplication.getAppContext().getString(R.string.api_base_url)

    /**
     * One client serves every request, so its connection pool and dispatcher are shared.
     */
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun builder(): RequestBuilder = RequestBuilder()

    inner class RequestBuilder {
        // With no post() or json(), send() posts "{}" to the root of the base URL's host.
        private var path = "/"
        private var json = JSONObject()
        private var callback: Callback? = null

        fun post(path: String): RequestBuilder = apply { this.path = path }

        fun json(json: JSONObject): RequestBuilder = apply { this.json = json }

        fun callback(callback: Callback): RequestBuilder = apply { this.callback = callback }

        fun send() {
            // The callback is captured at send time; without one the result is dropped.
            val cb = callback
            val request = Request.Builder()
                .url(baseUrl.toHttpUrl().resolve(path)!!)
                .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mainHandler.post { cb?.onFailure(call, e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = try {
                        // The body is read on OkHttp's thread and the response is closed by use. A
                        // missing body becomes "".
                        response.use { it.body?.string() ?: "" }
                    } catch (e: IOException) {
                        mainHandler.post { cb?.onFailure(call, e) }
                        // Returning skips onResponse, so each send reports exactly once.
                        return
                    }
                    mainHandler.post { cb?.onResponse(body, call, response) }
                }
            })
        }
    }

    companion object {
        /**
         * The instance is created on first access, which needs the application context to read
         * api_base_url.
         */
        val instance: ApiClient by lazy { ApiClient() }
    }
}
