/*
 * Fetches one image over HTTP GET on an AsyncTask worker thread and decodes it into a Bitmap. The
 * outcome goes to the TileLoadListener given to setListener. The listener is called directly from
 * doInBackground, so it runs on the worker thread, not the UI thread. The String result only tells
 * onPostExecute whether an exception was thrown: "" after a finished attempt, null after an
 * exception.
 */
package map.trajectory

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

class HttpBitmapTask : AsyncTask<String, Void, String>() {

    private val logTag = "HttpRequestTask"
    private var listener: TileLoadListener? = null

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): String? {
        // Only the first argument of execute is used.
        val url = params[0]
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 30 * 1000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "Application/json")
            connection.setRequestProperty("CharSet", "UTF-8")
            connection.setRequestProperty("Accept-CharSet", "UTF-8")

            val responseCode = connection.responseCode
            // Any status other than 200 counts as a failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream

                // decodeStream returns null when the bytes are not a decodable image, such as an
                // HTML error page.
                val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)
                if (bitmap != null) {
                    listener?.onBitmapReady(bitmap)
                } else {
                    listener?.onBitmapFailed()
                }
            } else {
                Log.e(logTag, "HTTP请求失败. 响应码: $responseCode")
                listener?.onBitmapFailed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onBitmapFailed()
            return null
        }
        // Returned even after a failed status or decode, so onPostExecute logs an empty response;
        // failures are reported only through the listener.
        return ""
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: String?) {
        if (result != null) {
            Log.d(logTag, "服务器响应内容: $result")
        } else {
            Log.e(logTag, "网络请求失败.")
        }
    }

    fun setListener(listener: TileLoadListener) {
        this.listener = listener
    }
}
