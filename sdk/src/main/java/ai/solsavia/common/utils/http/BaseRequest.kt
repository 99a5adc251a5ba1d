/*
 * Builds HttpURLConnection requests for POST, GET and file download, and assembles the JSON of
 * device and app fields sent with requests. Every request opens its connection through
 * openConWithProxy, which sets the timeouts and the proxy choice, then applies headers through
 * HttpHelper. It reads the response through HttpHelper.readResponse and disconnects in a finally
 * block. post and get let IOExceptions escape to the caller, while download catches every
 * exception, logs it and returns null.
 */
package ai.solsavia.common.utils.http

import ai.solsavia.common.log.isDevDebugEnabled
import ai.solsavia.common.log.logW
import ai.solsavia.common.DeviceIdsManager
import ai.solsavia.common.utils.AppUtils
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.DeviceUtils
import ai.solsavia.common.utils.IOUtils
import ai.solsavia.common.utils.NetworkUtils
import ai.solsavia.common.utils.ScreenUtils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.FileUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

class BaseRequest private constructor() {

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun postWithException(
            url: String, requestHeadMap: MutableMap<String, String>?, data: ByteArray?
        ): HttpResponse? {
            // An empty URL returns null before any connection is opened; a malformed non-empty URL
            // makes URL() throw instead.
            if (url.isEmpty()) {
                return null
            }
            // The connection is opened outside the try, so a failure here propagates without
            // reaching the finally block's disconnect.
            val connection = openConWithProxy(url);
            return try {
                // 设置方法和发送数据的必要参数
                connection.run {
                    requestMethod = "POST"
                    useCaches = false
                    doInput = true
                    instanceFollowRedirects = false
                    HttpHelper.applyHeaders(this, requestHeadMap);
                    // The body is written only when data is non-null. doOutput has to be set
                    // before outputStream is requested, and use closes the stream before the
                    // response is read.
                    data?.let {
                        doOutput = true
                        outputStream.use { os ->
                            os.write(it)
                            os.flush()
                        }
                    }
                    HttpHelper.readResponse(connection, true);
                }
            } finally {
                HttpHelper.disconnect(connection);
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun openConWithProxy(url: String): HttpURLConnection {
            val requestUrl = URL(url)
            // Only when dev debug is enabled does the connection use the system's proxy settings;
            // otherwise Proxy.NO_PROXY makes it connect directly.
            val connection = if (isDevDebugEnabled()) {
                requestUrl.openConnection()
            } else {
                requestUrl.openConnection(Proxy.NO_PROXY)
            }
            // The connect timeout is 10 000 ms and the read timeout is 30 000 ms.
            connection.connectTimeout = 10 * 1000
            connection.readTimeout = 30 * 1000
            return connection as HttpURLConnection
        }

        /**
         * 获取基础请求属性
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
        fun baseRequestFields(): JSONObject {
            val context = ContextUtils.getApplication() as Context
            return JSONObject().apply {
                // Install and first-open times are converted from milliseconds to seconds by
                // integer division.
                put("fit", AppUtils.getFirstInstallTime() / 1000);
                put("flt", AppUtils.getFirstOpenTime() / 1000);
                // rawOffset is in milliseconds and ignores daylight saving. For example, UTC+8
                // gives 28 800 000 / 60 000 = 480 minutes, and UTC-5 gives -300.
                put("zo", TimeZone.getDefault().rawOffset / (60 * 1000))
                put("tz", TimeZone.getDefault().id)
                put("session", DeviceUtils.getSessionId())
                put("uid", DeviceUtils.getUUID())
                val oaidStr: String = DeviceIdsManager.getOaid()
                // The oaid and lang keys are omitted rather than sent as empty strings.
                if (oaidStr.isNotEmpty()) {
                    put("oaid", oaidStr)
                }
                val lang: String = Locale.getDefault().language
                if (lang.isNotEmpty()) {
                    put("lang", lang)
                }
                put("bundle", context.packageName)
                put("make", Build.MANUFACTURER)
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
                // OS codes: 2 when DeviceUtils reports HarmonyOS, otherwise 1.
                put("os", if (DeviceUtils.isHarmonyOS()) 2 else 1) // Android（1） 鸿蒙（2）
                put("sdk", 1)
                put("osv", Build.VERSION.RELEASE) //操作系统版本
                put("appv", AppUtils.getAppVersionName())
                put("sdkv", "1.3.1")
                put("width", ScreenUtils.getPhoneWidth(context))
                put("height", ScreenUtils.getPhoneHeight(context))
                // 获取当前时间戳（毫秒级）
                put("ts", System.currentTimeMillis())
                put("contype", NetworkUtils.getConnectType())
                put("carrier", NetworkUtils.getNetworkOperator())
                put("mccmnc", NetworkUtils.getMCCMNC())
                // gcy is added only when the country ISO is both non-null and non-empty.
                NetworkUtils.getNetworkCountryIso()?.also { gcy->
                    if (gcy.isNotEmpty()){
                        put("gcy",gcy);
                    }
                }
            }
        }

        /**
         * 通过 GET请求下载文件
         */
        @JvmStatic
        fun download(
            url: String, file: File, requestHeadMap: MutableMap<String, String>?
        ): HttpResponse? {
            // Both are declared outside the try so that the finally block can release them even
            // when opening or reading fails.
            var conn: HttpURLConnection? = null;
            var inputStream: InputStream? = null
            try {
                conn = openConWithProxy(url);
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = true
                HttpHelper.applyHeaders(conn, requestHeadMap)
                // Only HTTP 200 writes the file; any other status returns null, and the file is
                // not opened in that case.
                return if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.inputStream
                    FileOutputStream(file).use { os ->
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                            FileUtils.copy(inputStream,os);
                        }else{
                            IOUtils.copy(inputStream,os);
                        }
                    }
                    HttpHelper.readResponse(conn, false);
                } else {
                    null
                }
            } catch (e: Exception) {
                logW("a download file url $url, error : ", e)
                return null
            } finally {
                // The input stream is closed before the connection is disconnected, on success, on
                // a non-200 status and on an exception.
                IOUtils.close(inputStream)
                HttpHelper.disconnect(conn);
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun get(url: String, requestHeadMap: MutableMap<String, String>?, isSSL: Boolean): HttpResponse? {
            val connection = openConWithProxy(url);
            return try {
                connection.run {
                    requestMethod = "GET"
                    // Redirects are followed only when isSSL is true.
                    instanceFollowRedirects = isSSL
                    HttpHelper.applyHeaders(this, requestHeadMap)
                    HttpHelper.readResponse(connection, true);
                }
            } finally {
                HttpHelper.disconnect(connection);
            }
        }
    }
}
