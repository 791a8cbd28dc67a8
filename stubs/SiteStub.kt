/*
 * Stand-in for 3sk.quest and its video players' hosts, which can't be reached here: one HTTPS server on
 * 127.0.0.1:443 that renders, from the small catalogue below, the pages and answers that TurkishProvider
 * and StreamsForSlug.kt read. The JVM reaches it by settings only: stubs/hosts (-Djdk.net.hosts.file)
 * maps the host names to 127.0.0.1, and stubs/site.p12 (-Djavax.net.ssl.trustStore) holds its
 * self-signed certificate, which the server serves and the client trusts.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object SiteStub {
    private const val SITE = "3sk.quest"
    private const val SPEED = "vidspeed.test"
    private const val PLAYER = "filmplayer.test"
    private const val PAGE_SIZE = 24

    private class Watch(val slug: String, val title: String, val story: String = "", val players: List<String> = emptyList(), val frames: List<String> = emptyList())
    private class Season(val key: String, val number: Int, val episodes: List<Watch>)
    private class Series(val slug: String, val name: String, val postId: String, val seasons: List<Season>, val story: String = "")

    /** Players by host and id; each holds media files of its host, "+" before a file packs it, "!" marks it dead. */
    private val players = mapOf(
        "$SPEED/vs1" to listOf("+vs1.m3u8", "vs1.mp4"),
        "$SPEED/vs2" to listOf("vs2.m3u8"),
        "$SPEED/vs3" to listOf("vs2.m3u8", "+vs3.mp4"),
        "$PLAYER/fp1" to listOf("!fp1.m3u8"),
        "$PLAYER/fp2" to listOf("+fp2.mp4")
    )

    private val films = listOf(
        Watch(
            "lailat-al-hub", "فيلم ليلة الحب مترجم", "Deux inconnus se retrouvent une nuit à Istanbul.",
            players = listOf("https://$PLAYER/e/fp2", "https://$PLAYER/e/fp1", "https://$SPEED/e/vs2"),
            frames = listOf("https://$SITE/embed/1", "https://gone.test/e/1", "//$SPEED/e/vs1", "https://$SPEED/e/vs2", "https://$SPEED/e/vs3", "https://$PLAYER/e/fp2")
        ),
        Watch("tariq-wahid", "فيلم طريق واحد مترجم", players = listOf("https://$SPEED/e/vs2"))
    ) + (1..28).map { Watch("film-$it", "فيلم Film $it مترجم") }

    private val series = listOf(
        Series("ask-yolu", "طريق الحب", "501", listOf(season("ask-yolu", "طريق الحب", "7001", 1, 3), season("ask-yolu", "طريق الحب", "7002", 2, 2)), "Une route, deux familles."),
        Series("حب-اعمى", "حب اعمى", "502", listOf(season("حب-اعمى", "حب اعمى", "7101", 1, 2)))
    ) + (1..26).map { Series("series-$it", "Series $it", "${600 + it}", emptyList()) }

    private val episodes = series.flatMap { it.seasons }.flatMap { it.episodes }

    /** When set, the film listings answer 503, as a source that fails. */
    @Volatile var filmsDown = false

    private fun season(slug: String, name: String, key: String, number: Int, count: Int) = Season(key, number, (1..count).map {
        Watch("$slug-s$number-e$it", "مسلسل $name الحلقة $it مترجمة", players = listOf("https://$SPEED/e/vs${2 - it % 2}"))
    })

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(":")
        val path = exchange.requestURI.path
        if (host != SITE) return player(exchange, host, path)
        val query = form(exchange.requestURI.rawQuery)
        val parts = path.split("/").filter { it.isNotEmpty() }
        val listing = Regex("""^/(category/1-movi-tr|turk-series)/(?:page/(\d+)/)?$""").find(path)
        when {
            listing != null -> {
                val shows = listing.groupValues[1] == "turk-series"
                if (!shows && filmsDown) return send(exchange, 503, "")
                val cards = if (shows) series.map { Triple("series/${enc(it.slug)}", "مسلسل ${it.name} مترجم", it.slug) }
                else films.map { Triple("watch/${enc(it.slug)}", it.title, it.slug) }
                val page = listing.groupValues[2].ifEmpty { "1" }.toInt()
                val shown = cards.chunked(PAGE_SIZE).getOrNull(page - 1) ?: return send(exchange, 404, "")
                send(exchange, 200, shown.joinToString("\n", "<html><body><div class=\"posts\">", "</div></body></html>") { (href, title, slug) ->
                    "<article class=\"post\"><a href=\"https://$SITE/$href/\" title=\"$title\"><div class=\"poster\" data-image=\"/wp-content/uploads/${enc(slug)}.jpg\"></div></a></article>"
                })
            }
            path.startsWith("/wp-json/wp/v2/") -> {
                val term = query["search"].orEmpty()
                // Only titles are matched here, case-insensitively, while the search parameter of
                // WordPress's REST API also matches excerpts and content.
                val found = entries(parts[3]).filter { it.first.contains(term, ignoreCase = true) }
                val perPage = query["per_page"]?.toIntOrNull() ?: 10
                // A page past the last one gives an empty array in this stub, unlike WordPress,
                // which answers 400 with rest_post_invalid_page_number. per_page is also not
                // capped at 100 here, as WordPress caps it.
                val shown = found.chunked(perPage).getOrNull((query["page"]?.toIntOrNull() ?: 1) - 1).orEmpty()
                // Each entry here always carries _embedded with a featured image, whereas
                // WordPress adds _embedded only when the request has the _embed parameter.
                send(exchange, 200, JSONArray(shown.map { (title, link) ->
                    val slug = link.trimEnd('/').substringAfterLast("/")
                    JSONObject().put("title", JSONObject().put("rendered", title)).put("link", link).put("slug", slug)
                        .put("_embedded", JSONObject().put("wp:featuredmedia", JSONArray().put(JSONObject().put("source_url", "https://$SITE/wp-content/uploads/$slug.jpg"))))
                }).toString())
            }
            path.endsWith("/Ajax/Single/Episodes.php") -> {
                val sent = form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val season = series.filter { sent["series"] == null || it.postId == sent["series"] }
                    .flatMap { it.seasons }.firstOrNull { it.key == sent["season"] }
                send(exchange, 200, season?.let { episodeLinks(it) }.orEmpty())
            }
            parts.size == 2 && parts[0] == "series" -> {
                val show = series.firstOrNull { it.slug == parts[1] } ?: return send(exchange, 404, "")
                val active = show.seasons.lastOrNull()
                val tabs = show.seasons.joinToString("") {
                    "<li data-id=\"${it.key}\"${if (it === active) " class=\"active\"" else ""}><span>الموسم</span> <em>${it.number}</em></li>"
                }
                send(exchange, 200, "<html><head>${head("مسلسل ${show.name} مترجم", show.slug)}</head><body class=\"single\" data-id=\"${show.postId}\">" +
                    "<h1>مسلسل ${show.name} مترجم</h1><div class=\"story\">${show.story}</div>" +
                    "<div class=\"seasonsTans\"><ul>$tabs</ul></div><div id=\"epiList\">${active?.let { episodeLinks(it) }.orEmpty()}</div>" +
                    "<footer><a href=\"https://$SITE/watch/${enc(films.first().slug)}/\" title=\"${films.first().title}\">$SITE</a></footer></body></html>")
            }
            parts.size in 2..3 && parts[0] == "watch" -> {
                val watch = (films + episodes).firstOrNull { it.slug == parts[1] }
                    ?: return send(exchange, 404, "")
                if (parts.size == 3) {
                    if (parts[2] != "see") return send(exchange, 404, "")
                    return send(exchange, 200, "<html><body>${watch.frames.joinToString("") { "<iframe src=\"$it\" allowfullscreen></iframe>" }}</body></html>")
                }
                send(exchange, 200, "<html><head>${head(watch.title, watch.slug)}</head><body><h1>${watch.title}</h1><div class=\"story\">${watch.story}</div>" +
                    "<ul class=\"servers\">${watch.players.withIndex().joinToString("") { (i, url) -> "<li data-url=\"$url\">${i + 1}</li>" }}</ul></body></html>")
            }
            else -> send(exchange, 404, "")
        }
    }

    /** The players' pages and their media. */
    private fun player(exchange: HttpExchange, host: String, path: String) {
        val name = path.substringAfterLast("/")
        val media = players["$host/$name"]
        if (path.startsWith("/e/") && media != null) {
            val plain = media.filter { !it.startsWith("+") }.joinToString("") { "<source src=\"https://$host/m/${it.trimStart('!')}\">" }
            val packed = media.filter { it.startsWith("+") }.joinToString("") {
                "<script>${pack("jwplayer(\"player\").setup({sources:[{file:\"https://$host/m/${it.drop(1)}\"}]})")}</script>"
            }
            return send(exchange, 200, "<html><body><video>$plain</video>$packed</body></html>")
        }
        val live = path.startsWith("/m/") && players.filterKeys { it.startsWith("$host/") }.values.flatten().any { !it.startsWith("!") && it.trimStart('+') == name }
        when {
            !live -> send(exchange, 404, "")
            name.endsWith(".m3u8") -> send(exchange, 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n${name.substringBefore(".")}-0.ts\n#EXT-X-ENDLIST\n")
            else -> {
                val video = ByteArray(4096) { (it % 251).toByte() }
                val range = Regex("""bytes=(\d+)-(\d*)""").find(exchange.requestHeaders.getFirst("Range").orEmpty())
                    ?: return send(exchange, 200, video)
                val from = range.groupValues[1].toInt()
                val to = (range.groupValues[2].toIntOrNull() ?: (video.size - 1)).coerceAtMost(video.size - 1)
                exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${video.size}")
                send(exchange, 206, video.copyOfRange(from, to + 1))
            }
        }
    }

    /** The WordPress entries of a type: series, or posts of films (one posted twice) and episodes; title and link. */
    private fun entries(type: String): List<Pair<String, String>> = when (type) {
        "series" -> series.map { "مسلسل ${it.name}" to "https://$SITE/series/${enc(it.slug)}/" }
        "posts" -> (films + films.first() + episodes).map { it.title to "https://$SITE/watch/${enc(it.slug)}/" }
        else -> emptyList()
    }

    private fun episodeLinks(season: Season) = season.episodes.joinToString("") {
        "<a href=\"https://$SITE/watch/${enc(it.slug)}/\" title=\"${it.title}\"><span>الحلقة</span> <em>${it.slug.substringAfterLast("-e")}</em></a>"
    }

    private fun head(title: String, slug: String) =
        "<meta property=\"og:title\" content=\"$title\"><meta property=\"og:image\" content=\"https://$SITE/wp-content/uploads/${enc(slug)}.jpg\">"

    /** Packs code as eval(function(p,a,c,k,e,d){…}(…)): each word becomes its index in base 36 in a list of the words. */
    private fun pack(code: String): String {
        val word = Regex("""\b\w+\b""")
        val words = word.findAll(code).map { it.value }.distinct().toList()
        val payload = word.replace(code) { words.indexOf(it.value).toString(36) }
        // The function body here just returns p, so running this in a JavaScript engine gives back
        // the index-coded text. In the common p,a,c,k,e,d packer, the body replaces each base-a
        // token with its word from k and so rebuilds the original code before eval runs it.
        return "eval(function(p,a,c,k,e,d){return p}('$payload',36,${words.size},'${words.joinToString("|")}'.split('|')))"
    }

    private fun form(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun enc(slug: String) = URLEncoder.encode(slug, "UTF-8")

    private fun send(exchange: HttpExchange, status: Int, body: String) = send(exchange, status, body.toByteArray())

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
