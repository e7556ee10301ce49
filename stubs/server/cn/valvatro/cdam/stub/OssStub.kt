// Stand-in for Alibaba OSS object storage: stores what the OSS SDK PUTs with the STS credentials
// the stand-in server granted, and serves it back at the URLs the SDK presigns.
package cn.valvatro.cdam.stub

import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

internal object OssStub {

    /**
     * The storage's host name for a port: "oss-<port>.invalid". The SDK takes a name that is not an
     * address for a bound domain (no bucket in host or path), and its presigned URLs drop the port;
     * the reserved .invalid domain never resolves, so requests to such a host (by OkHttp or
     * HttpURLConnection) are routed, as through an HTTP proxy, to the storage on that loopback port.
     */
    fun host(port: Int) = "oss-$port.invalid"

    fun route() {
        val current = ProxySelector.getDefault()
        if (current?.javaClass?.name != StorageRoute::class.java.name) ProxySelector.setDefault(StorageRoute(current))
    }

    private class StorageRoute(private val next: ProxySelector?) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> = Regex("oss-(\\d+)\\.invalid").matchEntire(uri.host ?: "")?.let {
            listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), it.groupValues[1].toInt())))
        } ?: next?.select(uri) ?: listOf(Proxy.NO_PROXY)

        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }

    fun handle(ex: HttpExchange) {
        val key = ex.requestURI.path.trimStart('/')
        val q = StubApi.query(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        // Any method but PUT is served as a GET, so DELETE removes nothing, unlike OSS.
        val put = ex.requestMethod == "PUT"
        val result = StubServer.sync {
            // A PUT is signed "Authorization: OSS <AccessKeyId>:<signature>", a presigned GET carries
            // OSSAccessKeyId and Expires (seconds); the credentials must be live ones this server granted.
            val id = if (put) ex.requestHeaders.getFirst("Authorization")?.substringAfter("OSS ")?.substringBefore(':') else q["OSSAccessKeyId"]?.first()
            val cred = id?.let { creds[it] }?.takeIf { it.expires > now() }
            val obj = objects[key]
            when {
                put -> if (cred != null && key in cred.writable) Obj(body, ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream").also { objects[key] = it } else null
                obj == null -> "NoSuchKey"
                obj.public || cred != null && (q["Expires"]?.first()?.toLongOrNull() ?: 0) * 1000 > now() -> obj
                else -> null
            }
        }
        if (result is Obj) ex.send(200, if (put) ByteArray(0) else result.bytes, result.type, mapOf("ETag" to "\"${hex("MD5", result.bytes)}\""))
        else ex.send(if (result == null) 403 else 404, "<Error><Code>${result ?: "AccessDenied"}</Code></Error>".toByteArray(), "application/xml")
    }
}
