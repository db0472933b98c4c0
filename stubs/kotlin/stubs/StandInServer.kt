/*
 * Stand-in, not part of the app: one small HTTPS server that answers, for this machine, the calls
 * the app makes to the servers it can't reach here (rutube.ru with its API, pangolin and multipass
 * paths, log.rutube.ru, the pictures and HLS media, segments.example, 300.ya.ru and
 * ota.updates.example). Every answer is computed from the request and from stubs/data.json; the
 * state a user changes (likes, subscriptions, positions, read marks, segments) lives in memory.
 * StandIn.start() sets the JVM-wide settings (SOCKS proxy and trust store) that lead the app's own
 * clients here, so the app's URLs stay as written.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** One request as the stand-in saw it. */
data class Seen(val method: String, val host: String, val path: String, val query: Map<String, String>, val body: String, val cookie: String)

class StandInServer(dataFile: File, private val media: File) : AutoCloseable {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val pageSize = data.getValue("page_size").jsonPrimitive.int
    private val searchPageSize = data.getValue("search_page_size").jsonPrimitive.int
    private val sessionCookie = data.obj("session").let { "${it.str("cookie")}=${it.str("value")}" }
    private val multipassCookie = data.obj("session").let { "${it.str("multipass_cookie")}=${it.str("multipass_value")}" }
    private val channels = data.getValue("channels").jsonArray.map { it.jsonObject }.associateBy { it.getValue("id").jsonPrimitive.long }
    private val videos = data.getValue("videos").jsonArray.map { it.jsonObject }.associateBy { it.str("id") }

    // what a user changes
    val votes = videos.mapValues { (_, v) -> v.getValue("votes").jsonArray.map { it.jsonPrimitive.int }.toMutableList() }.toMutableMap()
    private val reactions = mutableMapOf<String, String>()
    val liked = data.getValue("liked").jsonArray.map { it.jsonPrimitive.content }.toMutableList()
    val subscriptions = data.getValue("subscriptions").jsonArray.map { it.jsonPrimitive.long }.toMutableList()
    val history = data.getValue("history").jsonArray.associate { it.jsonObject.str("video") to it.jsonObject.getValue("position").jsonPrimitive.int }.toMutableMap()
    val notifications = data.getValue("notifications").jsonArray.map { it.jsonObject.toMutableMap() }.toMutableList()
    val segments = data.obj("segments").mapValues { (_, v) -> v.jsonArray.toMutableList() }.toMutableMap()
    val authorizedCodes = CopyOnWriteArrayList<String>()

    /** Subscriptions whose channel the site has banned. */
    val bannedChannels = mutableSetOf<Long>()
    val requests = CopyOnWriteArrayList<Seen>()

    /**
     * The authority is made in memory on every construction, so clients accept these certificates
     * only through the trust store and SSL context that StandIn installs. The real rutube.ru and
     * 300.ya.ru present certificates that chain to public authorities.
     */
    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Fenvinia stand-in CA").build()
    private val certificate = HeldCertificate.Builder().signedBy(ca).commonName("rutube.ru")
        .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50)

    val port: Int get() = server.address.port

    init {
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build()
        server.httpsConfigurator = HttpsConfigurator(serverCertificates.sslContext())
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { it.printStackTrace() }; exchange.close() }
        server.start()
    }

    /** A trust store that holds the stand-in's own authority, for javax.net.ssl.trustStore. */
    fun writeTrustStore(file: File, password: String) {
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("stand-in", ca.certificate)
        file.outputStream().use { store.store(it, password.toCharArray()) }
    }

    fun sslContextTrustingStandIn(): SSLContext = HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().sslContext()

    override fun close() = server.stop(0)

    private class Reply(val code: Int, val body: ByteArray, val type: String)

    private fun json(element: JsonElement, code: Int = 200) = Reply(code, element.toString().toByteArray(), "application/json; charset=utf-8")
    private fun refusal() = json(buildJsonObject { put("detail", "Authentication credentials were not provided.") }, 401)
    private fun notFound() = json(buildJsonObject { put("detail", "Not found.") }, 404)

    private fun handle(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val seen = Seen(exchange.requestMethod, host, exchange.requestURI.rawPath, query,
            exchange.requestBody.readBytes().toString(Charsets.UTF_8), exchange.requestHeaders.getFirst("Cookie").orEmpty())
        requests += seen
        val reply = route(seen, exchange.requestHeaders.getFirst("Authorization"))
        exchange.responseHeaders.add("Content-Type", reply.type)
        // Every reply closes its connection, whereas HTTP/1.1 keeps connections open by default.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(r: Seen, authorization: String?): Reply {
        val p = r.path.trimEnd('/')
        val signedIn = r.cookie.split(';').any { it.trim() == sessionCookie }
        val multipass = r.cookie.split(';').any { it.trim() == multipassCookie }
        val page = r.query["page"]?.toIntOrNull() ?: 1
        fun match(pattern: String) = Regex(pattern).matchEntire(p)?.groupValues
        return when (r.host) {
            "log.rutube.ru" -> json(buildJsonObject { put("ok", true) })
            "segments.example" -> segmentsRoute(r, p)
            "300.ya.ru" -> sharing(r, authorization)
            "ota.updates.example" -> if (p == "/ota/latest") json(data.getValue("ota")) else notFound()
            "pic.rutube.ru" -> Reply(200, picture(p), "image/png")
            "bl.rutube.ru" -> mediaRoute(p)
            else -> when {
                match("/pangolin/api/web/v2/feed/(.+)") != null ->
                    // a session the site no longer knows finds no feed at all
                    if (!signedIn && r.cookie.contains(sessionCookie.substringBefore('=') + "=")) feed("")
                    else feed(match("/pangolin/api/web/v2/feed/(.+)")!![1])
                p == "/api/feeds/resource" -> resource(r.query["id"]?.toIntOrNull(), page)
                p == "/api/v2/video/recommendation/main" ->
                    if (!signedIn) refusal() else videoPage(videos.keys.sortedByDescending { videos.getValue(it).channel() in subscriptions }, 1, r.query["limit"]?.toIntOrNull() ?: 30)
                match("/api/video/recommendation/(\\w+)") != null -> recommendations(match("/api/video/recommendation/(\\w+)")!![1])
                match("/api/play/options/(\\w+)") != null -> playOptions(match("/api/play/options/(\\w+)")!![1])
                match("/api/numerator/video/(\\w+)/vote") != null -> votesOf(match("/api/numerator/video/(\\w+)/vote")!![1])
                p == "/pangolin/api/web/reactions" -> if (!signedIn) refusal() else react(Json.parseToJsonElement(r.body).jsonObject)
                p == "/api/v2/reactions/videos/liked" -> if (!signedIn) refusal() else liked(r.query["limit"]?.toIntOrNull() ?: 20)
                p == "/api/search/suggest" -> suggest(r.query["query"].orEmpty())
                p == "/api/search/combined/video_playlist" -> search(r.query["query"].orEmpty(), page)
                p == "/api/search/combined/cards/list" -> channelSearch(r.query["query"].orEmpty())
                match("/api/profile/user/(\\d+)") != null -> channelInfo(match("/api/profile/user/(\\d+)")!![1].toLong())
                match("/api/video/person/(\\d+)") != null -> match("/api/video/person/(\\d+)")!![1].toLong().let { id ->
                    videoPage(videos.keys.filter { videos.getValue(it).channel() == id }, page, pageSize) }
                match("/api/metainfo/channel/(\\d+)") != null -> channelProjects(match("/api/metainfo/channel/(\\d+)")!![1].toLong(), page)
                match("/api/metainfo/tv/(\\d+)") != null -> project(match("/api/metainfo/tv/(\\d+)")!![1].toLong())
                match("/api/metainfo/tv/(\\d+)/video") != null ->
                    projectVideos(match("/api/metainfo/tv/(\\d+)/video")!![1].toLong(), r.query["season"], page, r.query["limit"]?.toIntOrNull() ?: pageSize)
                match("/api/playlist/user/(\\d+)") != null -> channelPlaylists(match("/api/playlist/user/(\\d+)")!![1].toLong())
                match("/api/playlist/custom/(\\d+)/videos") != null ->
                    playlistVideos(match("/api/playlist/custom/(\\d+)/videos")!![1].toLong(), page)
                p == "/api/v1/accounts/visitor" -> if (!signedIn) refusal() else json(data.getValue("user"))
                p == "/multipass/api/accounts/profile" -> if (!signedIn && !multipass) refusal() else json(data.getValue("user"))
                p == "/api/v1/subscription/cards/detail" -> if (!signedIn) refusal() else subscriptionList(r.query)
                match("/api/v2/subscription/card/userchannel/(\\d+)") != null -> if (!signedIn) refusal() else {
                    val id = match("/api/v2/subscription/card/userchannel/(\\d+)")!![1].toLong()
                    if (r.method == "DELETE") subscriptions.remove(id) else if (id !in subscriptions) subscriptions += id
                    json(buildJsonObject { put("subscribed", id in subscriptions) })
                }
                p == "/api/video/history" -> if (!signedIn) refusal() else historyRoute(r, page)
                p == "/api/v2/notifications" -> if (!signedIn) refusal() else notificationPage(page)
                p == "/api/notifications" && r.method == "PATCH" -> if (!signedIn) refusal() else {
                    notifications.forEach { it["read"] = JsonPrimitive(true) }
                    json(buildJsonObject { put("unread_count", 0) })
                }
                p == "/multipass/api/v3/oauth2/device/authorize" -> {
                    val code = Json.parseToJsonElement(r.body).jsonObject.str("user_code")
                    if (signedIn && data.getValue("device_codes").jsonArray.any { it.jsonPrimitive.content == code }) {
                        authorizedCodes += code
                        json(buildJsonObject { put("status", "ok") })
                    } else json(buildJsonObject { put("detail", "Invalid code") }, 400)
                }
                match("/api/v2/comments/video/(\\w+)") != null ->
                    comments(match("/api/v2/comments/video/(\\w+)")!![1], r.query["sort_by"], page)
                else -> notFound()
            }
        }
    }

    // ---- feed and videos ----

    private fun feed(slug: String): Reply {
        val feed = data.obj("feed")
        if (slug != feed.str("slug")) {
            return json(buildJsonObject { put("status", 404); put("detail", "Feed with slug '$slug' was not found") }, 404)
        }
        return json(buildJsonObject {
            putJsonObject("result") {
                putJsonObject("feed") {
                    put("id", feed.getValue("id")); put("slug", slug); put("name", feed.str("name"))
                    putJsonArray("tabs") {
                        feed.getValue("tabs").jsonArray.forEach { tab ->
                            add(buildJsonObject {
                                put("id", tab.jsonObject.getValue("id")); put("name", tab.jsonObject.getValue("name"))
                                putJsonArray("resources") {
                                    tab.jsonObject.getValue("resources").jsonArray.forEachIndexed { index, res ->
                                        val id = res.jsonObject.getValue("id").jsonPrimitive.int
                                        add(buildJsonObject {
                                            put("id", id); put("name", res.jsonObject.str("name")); put("object_id", "$id")
                                            put("order_number", index)
                                            put("url", when (res.jsonObject["kind"]?.jsonPrimitive?.content) {
                                                "history" -> "https://rutube.ru/api/video/history/?client=wdp"
                                                "banner" -> "https://rutube.ru/api/feeds/banner/?id=$id"
                                                "widget" -> "https://rutube.ru/api/feeds/resource/?id=$id&widget_type=carousel"
                                                else -> "https://rutube.ru/api/feeds/resource/?id=$id&client=wdp"
                                            })
                                        })
                                    }
                                }
                            })
                        }
                    }
                }
            }
        })
    }

    private fun resource(id: Int?, page: Int): Reply {
        val res = data.obj("feed").getValue("tabs").jsonArray.flatMap { it.jsonObject.getValue("resources").jsonArray }
            .map { it.jsonObject }.firstOrNull { it.getValue("id").jsonPrimitive.int == id } ?: return notFound()
        return videoPage(res.getValue("videos").jsonArray.map { it.jsonPrimitive.content }, page, pageSize)
    }

    private fun videoPage(ids: List<String>, page: Int, size: Int) = json(buildJsonObject {
        val chunk = ids.drop((page - 1) * size).take(size)
        put("has_next", ids.size > page * size)
        put("next", if (ids.size > page * size) JsonPrimitive("page=${page + 1}") else kotlinx.serialization.json.JsonNull)
        put("page", page); put("per_page", size)
        putJsonArray("results") { chunk.forEach { add(video(it)) } }
    })

    private fun video(id: String): JsonObject {
        val v = videos.getValue(id)
        val ch = channels.getValue(v.channel())
        return buildJsonObject {
            put("id", id); put("title", v.str("title")); put("description", v.str("description"))
            put("thumbnail_url", "https://pic.rutube.ru/video/$id.png")
            put("video_url", "https://rutube.ru/video/$id/")
            put("duration", v.getValue("duration")); put("created_ts", v.str("created_ts"))
            put("publication_ts", v.str("created_ts")); put("hits", v.getValue("hits"))
            putJsonObject("author") {
                put("id", ch.getValue("id")); put("name", ch.str("name"))
                put("avatar_url", "https://pic.rutube.ru/user/${ch.getValue("id")}.png")
                put("site_url", "https://rutube.ru/channel/${ch.getValue("id")}/")
            }
            putJsonObject("category") {
                put("id", v.obj("category").getValue("id")); put("name", v.obj("category").str("name"))
                put("category_url", "https://rutube.ru/video/category/${v.obj("category").getValue("id")}/")
            }
        }
    }

    private fun recommendations(id: String): Reply {
        val self = videos[id] ?: return notFound()
        val order = videos.keys.filter { it != id }.sortedByDescending { videos.getValue(it).channel() == self.channel() }
        return json(buildJsonArray {
            order.forEachIndexed { i, other -> add(buildJsonObject { put("video", video(other)); put("score", order.size - i); put("source", "channel") }) }
        })
    }

    private fun playOptions(id: String): Reply {
        val v = videos[id] ?: return json(buildJsonObject { put("detail", "Video not found") }, 404)
        val full = video(id)
        return json(buildJsonObject {
            put("title", v.str("title")); put("description", v.str("description")); put("author", full.getValue("author"))
            put("duration", v.getValue("duration"))
            putJsonObject("video_balancer") {
                put("m3u8", "https://bl.rutube.ru/hls/$id/master.m3u8"); put("default", "https://bl.rutube.ru/hls/$id/master.m3u8")
            }
            putJsonArray("captions") {
                v["captions"]?.jsonArray?.forEach { c ->
                    add(buildJsonObject {
                        put("sub_id", c.jsonObject.getValue("sub_id")); put("format", "vtt"); put("langTitle", c.jsonObject.str("langTitle"))
                        put("code", c.jsonObject.str("code"))
                        put("file", "https://bl.rutube.ru/captions/$id/${c.jsonObject.getValue("sub_id")}.vtt")
                    })
                }
            }
        })
    }

    private fun votesOf(id: String): Reply {
        val counts = votes[id] ?: return notFound()
        return json(buildJsonObject { put("positive", counts[0]); put("negative", counts[1]) })
    }

    private fun react(body: JsonObject): Reply {
        val id = body.str("videoId")
        val counts = votes[id] ?: return notFound()
        when (reactions.remove(id)) { "like" -> counts[0]--; "dislike" -> counts[1]-- }
        liked.remove(id)
        when (val reaction = body.str("reaction")) {
            "like" -> { counts[0]++; reactions[id] = reaction; liked.add(0, id) }
            "dislike" -> { counts[1]++; reactions[id] = reaction }
        }
        return votesOf(id)
    }

    private fun liked(limit: Int) = json(buildJsonObject {
        put("has_next", liked.size > limit); put("has_previous", false); put("per_page", limit)
        putJsonArray("results") { liked.take(limit).forEach { add(video(it)) } }
    })

    // ---- search ----

    private fun suggest(query: String): Reply {
        val q = query.lowercase()
        return json(buildJsonObject {
            putJsonArray("items") {
                data.getValue("suggestions").jsonArray.map { it.jsonPrimitive.content }.filter { q.isNotBlank() && it.startsWith(q) }
                    .forEach { add(buildJsonObject { put("type", "text"); put("text", it) }) }
                channels.values.filter { q.isNotBlank() && it.str("name").lowercase().contains(q) }.forEach {
                    add(buildJsonObject { put("type", "show"); put("id", it.getValue("id")); put("title", it.str("name")) })
                }
            }
        })
    }

    private fun search(query: String, page: Int): Reply {
        val q = query.lowercase()
        val found = data.getValue("playlists").jsonArray.map { it.jsonObject }.filter { it.str("title").lowercase().contains(q) }
            .map { JsonObject(playlist(it) + ("content_type" to JsonPrimitive("playlist"))) } +
            videos.keys.filter { videos.getValue(it).str("title").lowercase().contains(q) }.map { id ->
                JsonObject(video(id) + ("content_type" to JsonPrimitive("video")))
            }
        return json(buildJsonObject {
            put("has_next", found.size > page * searchPageSize)
            putJsonArray("results") { found.drop((page - 1) * searchPageSize).take(searchPageSize).forEach { add(it) } }
        })
    }

    private fun channelSearch(query: String) = json(buildJsonObject {
        put("has_next", false)
        putJsonArray("results") {
            channels.values.filter { query.isNotBlank() && it.str("name").lowercase().contains(query.lowercase()) }.forEach { ch ->
                add(buildJsonObject {
                    put("id", ch.getValue("id")); put("name", ch.str("name")); put("subscribers_count", ch.getValue("subscribers"))
                    put("picture", "https://pic.rutube.ru/user/${ch.getValue("id")}.png"); put("is_official", ch.getValue("official"))
                    put("video_count", videos.values.count { it.channel() == ch.getValue("id").jsonPrimitive.long })
                    putJsonObject("type") { put("id", 1); put("name", "user"); put("title", "Канал") }
                })
            }
        }
    })

    // ---- channels, playlists, projects ----

    private fun channelInfo(id: Long): Reply {
        val ch = channels[id] ?: return notFound()
        return json(buildJsonObject {
            put("id", id); put("name", ch.str("name")); put("description", ch.str("description"))
            put("is_official", ch.getValue("official")); put("video_count", videos.values.count { it.channel() == id })
            put("hits", ch.getValue("hits")); put("subscribers_count", ch.getValue("subscribers"))
            put("avatar_url", "https://pic.rutube.ru/user/$id.png"); put("date_joined", ch.str("date_joined"))
            putJsonObject("appearance") { put("cover_image", "https://pic.rutube.ru/cover/$id.png"); put("short_url", "https://rutube.ru/u/$id/") }
        })
    }

    private fun playlist(p: JsonObject): JsonObject {
        val ch = channels.getValue(p.getValue("channel").jsonPrimitive.long)
        val first = p.getValue("videos").jsonArray.first().jsonPrimitive.content
        return buildJsonObject {
            put("id", p.getValue("id")); put("title", p.str("title")); put("videos_count", p.getValue("videos").jsonArray.size)
            put("created_ts", "2024-01-01T00:00:00"); put("last_modified_ts", "2024-06-01T00:00:00")
            put("thumbnail_url", "https://pic.rutube.ru/video/$first.png")
            putJsonObject("author") {
                put("id", ch.getValue("id")); put("name", ch.str("name"))
                put("avatar_url", "https://pic.rutube.ru/user/${ch.getValue("id")}.png"); put("site_url", "https://rutube.ru/channel/${ch.getValue("id")}/")
            }
        }
    }

    private fun channelPlaylists(id: Long) = json(buildJsonObject {
        put("has_next", false); put("page", 1); put("per_page", 20)
        putJsonArray("results") {
            data.getValue("playlists").jsonArray.map { it.jsonObject }.filter { it.getValue("channel").jsonPrimitive.long == id }.forEach { add(playlist(it)) }
        }
    })

    private fun playlistVideos(id: Long, page: Int): Reply {
        val p = data.getValue("playlists").jsonArray.map { it.jsonObject }.firstOrNull { it.getValue("id").jsonPrimitive.long == id } ?: return notFound()
        return videoPage(p.getValue("videos").jsonArray.map { it.jsonPrimitive.content }, page, pageSize)
    }

    private fun projects() = data.getValue("projects").jsonArray.map { it.jsonObject }

    private fun channelProjects(id: Long, page: Int) = json(buildJsonObject {
        val list = projects().filter { it.getValue("channel").jsonPrimitive.long == id }
        put("has_next", list.size > page * pageSize); put("page", page); put("per_page", pageSize)
        putJsonArray("results") {
            list.drop((page - 1) * pageSize).take(pageSize).forEach {
                add(buildJsonObject {
                    put("id", it.getValue("id")); put("name", it.str("name")); put("absolute_url", "https://rutube.ru/metainfo/tv/${it.getValue("id")}/")
                    put("image", "https://pic.rutube.ru/project/${it.getValue("id")}.png")
                })
            }
        }
    })

    private fun project(id: Long): Reply {
        val p = projects().firstOrNull { it.getValue("id").jsonPrimitive.long == id } ?: return notFound()
        val ch = channels.getValue(p.getValue("channel").jsonPrimitive.long)
        return json(buildJsonObject {
            put("id", id); put("name", p.str("name")); put("description", p.str("description")); put("year", p.str("year"))
            putJsonArray("genres") { p.getValue("genres").jsonArray.forEachIndexed { i, g -> add(buildJsonObject { put("id", i + 1); put("name", g) }) } }
            putJsonArray("countries") {
                p.getValue("countries").jsonArray.forEach { c -> add(buildJsonObject { put("two_letter", c.jsonArray[0]); put("name", c.jsonArray[1]) }) }
            }
            put("poster_url", "https://pic.rutube.ru/project/$id.png"); put("absolute_url", "https://rutube.ru/metainfo/tv/$id/")
            put("seasons_count", p.obj("seasons").size)
            putJsonObject("channel") {
                put("channel_id", ch.getValue("id")); put("name", ch.str("name")); put("link", "https://rutube.ru/channel/${ch.getValue("id")}/")
                put("avatar_image", "https://pic.rutube.ru/user/${ch.getValue("id")}.png")
            }
        })
    }

    private fun projectVideos(id: Long, season: String?, page: Int, limit: Int): Reply {
        val p = projects().firstOrNull { it.getValue("id").jsonPrimitive.long == id } ?: return notFound()
        val seasons = p.obj("seasons")
        val ids = (if (season != null) listOfNotNull(seasons[season]) else seasons.values).flatMap { it.jsonArray.map { v -> v.jsonPrimitive.content } }
        return videoPage(ids, page, limit)
    }

    // ---- account ----

    private fun subscriptionList(query: Map<String, String>): Reply {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 100
        return json(buildJsonObject {
            putJsonObject("pagination") { put("offset", offset); put("limit", limit); put("total", subscriptions.size) }
            putJsonArray("results") {
                subscriptions.drop(offset).take(limit).forEach { id ->
                    val ch = channels.getValue(id)
                    add(buildJsonObject {
                        put("id", 80000 + id)
                        putJsonObject("content_type") { put("id", 1); put("app_label", "user"); put("model", "userchannel") }
                        put("object_id", id); put("user", data.obj("user").getValue("id"))
                        put("created_ts", "2024-01-01T00:00:00"); put("last_updated_ts", "2024-01-01T00:00:00")
                        put("subscription_type", "default"); put("is_banned", id in bannedChannels); put("is_deleted", false)
                        putJsonObject("object") {
                            put("id", id); put("name", ch.str("name")); put("description", ch.str("description")); put("can_subscribe", true)
                            put("picture", "https://pic.rutube.ru/user/$id.png"); put("absolute_url", "https://rutube.ru/channel/$id/")
                            put("content", "user"); put("view_url", "https://rutube.ru/channel/$id/")
                            put("subscription_url", "https://rutube.ru/api/v2/subscription/card/userchannel/$id")
                            put("video_count", videos.values.count { it.channel() == id }); put("subscribers_count", ch.getValue("subscribers"))
                        }
                    })
                }
            }
        })
    }

    private fun historyRoute(r: Seen, page: Int): Reply {
        if (r.method == "POST") {
            val body = Json.parseToJsonElement(r.body).jsonObject
            val id = body.str("video_id")
            history.remove(id)
            history[id] = body.getValue("position").jsonPrimitive.int
            return json(buildJsonObject { put("status", "ok") })
        }
        var ids = history.keys.reversed()
        if (r.query["filter"] == "continue_watching") ids = ids.filter { history.getValue(it) > 0 }
        val size = r.query["limit"]?.toIntOrNull() ?: pageSize
        return json(buildJsonObject {
            put("has_next", ids.size > page * size); put("page", page); put("per_page", size)
            put("num_pages", maxOf(1, (ids.size + size - 1) / size))
            putJsonArray("results") {
                ids.drop((page - 1) * size).take(size).forEach {
                    add(buildJsonObject {
                        put("position", history.getValue(it)); put("video", video(it))
                        put("modified", "2026-12-01T10:00:00"); put("created", "2026-11-01T10:00:00")
                    })
                }
            }
        })
    }

    private fun notificationPage(page: Int) = json(buildJsonObject {
        put("bell_marker", notifications.any { it["read"]?.jsonPrimitive?.content == "false" })
        put("has_next", notifications.size > page * pageSize); put("per_page", pageSize)
        put("unread_count", notifications.count { it["read"]?.jsonPrimitive?.content == "false" })
        putJsonArray("results") {
            notifications.sortedByDescending { it.getValue("created").jsonPrimitive.content }.drop((page - 1) * pageSize).take(pageSize).forEachIndexed { i, n ->
                val id = n.getValue("video").jsonPrimitive.content
                val ch = channels.getValue(n.getValue("channel").jsonPrimitive.long)
                add(buildJsonObject {
                    put("created_ts", n.getValue("created")); put("notification_type", "new_video")
                    putJsonObject("target_data") {
                        put("link", "https://rutube.ru/video/$id/"); put("name", ch.str("name"))
                        put("picture", "https://pic.rutube.ru/user/${ch.getValue("id")}.png")
                        put("video_name", videos.getValue(id).str("title")); put("video_thumbnail", "https://pic.rutube.ru/video/$id.png")
                    }
                    put("target_id", id); put("target_specifier", "video"); put("target_type", "video"); put("task_id", 600 + i)
                    put("user_reason", "subscription"); put("user_reason_id", ch.getValue("id")); put("was_read", n.getValue("read"))
                    put("action_type_id", 1); put("route_id", 1)
                })
            }
        }
    })

    /** Adds a new unread notification, as the site does when a subscribed channel publishes. */
    fun publish(videoId: String) {
        notifications += mutableMapOf("video" to JsonPrimitive(videoId), "channel" to JsonPrimitive(videos.getValue(videoId).channel()),
            "read" to JsonPrimitive(false), "created" to JsonPrimitive("2026-12-15T09:00:00"))
    }

    private fun comments(id: String, sortBy: String?, page: Int): Reply {
        val all = data.obj("comments")[id]?.jsonArray?.map { it.jsonObject }.orEmpty()
            .let { list -> if (sortBy == "likes") list.sortedByDescending { it.getValue("likes").jsonPrimitive.int } else list }
        return json(buildJsonObject {
            put("comments_count", all.size); put("has_next", all.size > page * pageSize)
            putJsonArray("results") {
                all.drop((page - 1) * pageSize).take(pageSize).forEachIndexed { i, c ->
                    add(buildJsonObject {
                        put("id", c.str("id")); put("text", c.str("text")); put("video_id", id); put("created_ts", c.str("created"))
                        put("created_ts_real", 1714550400L + i); put("updated_ts_real", 1714550400L + i)
                        putJsonObject("user") {
                            put("id", 2000 + i); put("name", c.str("user")); put("site_url", "https://rutube.ru/channel/${2000 + i}/")
                            put("avatar_url", "https://pic.rutube.ru/user/${2000 + i}.png"); put("is_official", false)
                        }
                        put("replies_number", 0); put("likes_number", c.getValue("likes")); put("dislikes_number", 0); put("state", 1)
                        put("is_deleted", false); put("is_pinned", false); put("is_parent", true); put("author_replied", false)
                        put("current_user_liked", false); put("current_user_disliked", false)
                    })
                }
            }
        })
    }

    // ---- other hosts ----

    private fun segmentsRoute(r: Seen, p: String): Reply {
        if (p == "/api/rutube/info") {
            val url = Json.parseToJsonElement(r.body).jsonObject.str("url")
            val v = videos[url.trimEnd('/').substringAfterLast('/')] ?: return notFound()
            return json(buildJsonObject { put("title", v.str("title")); put("url", url); put("type", "video") })
        }
        val id = p.removePrefix("/api/timestamps/")
        if (r.method == "POST") {
            val body = Json.parseToJsonElement(r.body).jsonObject
            segments.getOrPut(id) { mutableListOf() } += buildJsonObject { put("start", body.getValue("start")); put("end", body.getValue("end")); put("type", body.getValue("type")) }
            return json(buildJsonObject { put("status", "saved") })
        }
        return json(buildJsonObject { putJsonArray("timestamps") { segments[id].orEmpty().forEach { add(it) } } })
    }

    private fun sharing(r: Seen, authorization: String?): Reply {
        if (authorization != "OAuth ${data.str("yandex_key")}") {
            return json(buildJsonObject { put("status", "error"); put("message", "Unauthorized") }, 401)
        }
        val article = Json.parseToJsonElement(r.body).jsonObject.str("article_url")
        return json(buildJsonObject { put("status", "success"); put("sharing_url", "https://300.ya.ru/s/${Integer.toHexString(article.hashCode())}") })
    }

    private fun mediaRoute(p: String): Reply {
        Regex("/captions/(\\w+)/(\\d+).vtt").matchEntire(p)?.let { m ->
            val caption = videos[m.groupValues[1]]?.get("captions")?.jsonArray?.map { it.jsonObject }
                ?.firstOrNull { it.getValue("sub_id").jsonPrimitive.content == m.groupValues[2] } ?: return notFound()
            val cues = caption.getValue("text").jsonArray.mapIndexed { i, t -> "00:00:0${i * 3}.000 --> 00:00:0${i * 3 + 2}.500\n${t.jsonPrimitive.content}\n" }
            return Reply(200, ("WEBVTT\n\n" + cues.joinToString("\n")).toByteArray(), "text/vtt")
        }
        val m = Regex("/hls/(\\w+)/(.+)").matchEntire(p) ?: return notFound()
        if (m.groupValues[1] !in videos) return notFound()
        val name = m.groupValues[2]
        if (name == "master.m3u8") {
            // BANDWIDTH is the height times 1000 (240000 and 360000) rather than a measured peak
            // bit rate as HLS defines it, so choosing a variant by bandwidth here is the same as
            // choosing by height.
            val text = "#EXTM3U\n" + VARIANTS.joinToString("") { (height, width) ->
                "#EXT-X-STREAM-INF:BANDWIDTH=${height * 1000},RESOLUTION=${width}x$height\n$height.m3u8\n"
            }
            return Reply(200, text.toByteArray(), "application/vnd.apple.mpegurl")
        }
        // Every known video id gets the same files: /hls/<id>/360.m3u8 reads 360.m3u8 from the one
        // media folder, so all videos play the same stream, unlike the real media host.
        val file = File(media, name).takeIf { it.isFile && it.parentFile == media } ?: return notFound()
        return Reply(200, file.readBytes(), if (name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t")
    }

    /** A plain picture of one colour that tells the pictured things apart. */
    private fun picture(path: String): ByteArray {
        val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((path.hashCode() and 0xff) / 255f, 0.5f, 0.8f)
        graphics.fillRect(0, 0, 160, 90)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.obj(key: String) = getValue(key).jsonObject
    private fun JsonObject.channel() = getValue("channel").jsonPrimitive.long

    companion object {
        val HOSTS = listOf("rutube.ru", "*.rutube.ru", "log.rutube.ru", "segments.example", "300.ya.ru", "ota.updates.example")

        /** The HLS variants (height to width) made for every video. */
        val VARIANTS = listOf(240 to 426, 360 to 640)
    }
}
