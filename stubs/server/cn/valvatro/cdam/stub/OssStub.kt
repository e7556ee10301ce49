// Stand-in for Alibaba OSS object storage: stores what the OSS SDK PUTs with the STS credentials
// the stand-in server granted, and serves it back at the URLs the SDK presigns.
package cn.valvatro.cdam.stub

import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

internal object OssStub {

    /**
     * The endpoint is "http://localhost:<port>" and the SDK PUTs to "<endpoint>/<key>" (a host
     * name other than an OSS one is taken as a bound domain: no bucket in host or path). Its
     * presigned URLs, however, drop the port ("http://localhost/<key>?Expires=..."), so requests to
     * localhost without a port are routed to the storage, as an HTTP proxy that serves them.
     */
    fun route(storage: InetSocketAddress) {
        ProxySelector.setDefault(StorageRoute(storage, original))
    }

    private val original: ProxySelector? = ProxySelector.getDefault()?.takeUnless { it.javaClass.name == StorageRoute::class.java.name }

    private class StorageRoute(private val storage: InetSocketAddress, private val next: ProxySelector?) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> =
                if (uri.scheme == "http" && uri.host == "localhost" && (uri.port == -1 || uri.port == 80)) listOf(Proxy(Proxy.Type.HTTP, storage))
                else next?.select(uri) ?: listOf(Proxy.NO_PROXY)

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
            is Pair<*, *> -> ex.send(result.first as Int, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>${result.second}</Code>" +
                    "<Message>${result.second}</Message><RequestId>$id</RequestId></Error>").toByteArray(), "application/xml", headers)
        }
    }
}
