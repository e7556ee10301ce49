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
        val id = "R" + rnd(8)
        val result: Any = StubServer.sync {
            val now = now()
            when (ex.requestMethod) {
                "PUT" -> {
                    // Authorization: "OSS <AccessKeyId>:<signature>"
                    val cred = ex.requestHeaders.getFirst("Authorization")?.removePrefix("OSS ")?.substringBefore(':')?.let { creds[it] }
                    when {
                        cred == null || cred.expires < now -> 403 to "InvalidAccessKeyId"
                        key !in cred.writable -> 403 to "AccessDenied"
                        else -> Obj(body, ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream").also { objects[key] = it }
                    }
                }
                "GET" -> {
                    val obj = objects[key]
                    val cred = q["OSSAccessKeyId"]?.firstOrNull()?.let { creds[it] }
                    when {
                        obj == null -> 404 to "NoSuchKey"
                        obj.public -> obj
                        cred == null || cred.expires < now || (q["Expires"]?.firstOrNull()?.toLongOrNull() ?: 0) * 1000 < now -> 403 to "AccessDenied"
                        else -> obj
                    }
                }
                else -> 405 to "MethodNotAllowed"
            }
        }
        val headers = mapOf("x-oss-request-id" to id)
        when (result) {
            is Obj -> ex.send(200, if (ex.requestMethod == "GET") result.bytes else ByteArray(0), result.type,
                    headers + ("ETag" to "\"${hex("MD5", result.bytes)}\""))
            is Pair<*, *> -> ex.send(result.first as Int, "<Error><Code>${result.second}</Code><RequestId>$id</RequestId></Error>"
                    .toByteArray(), "application/xml", headers)
        }
    }
}
