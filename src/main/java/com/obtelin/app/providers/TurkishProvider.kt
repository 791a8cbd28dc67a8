/*
 * Scrapes one streaming site and turns its pages into the app's Movie, TvShow, Season, Episode and
 * Video.Server models. Listing pages and the wp-json search become cards, series pages supply
 * season tabs and episode links, and watch pages supply player URLs whose HTML and unpacked eval
 * script are searched for m3u8/mp4 links. Ids are built as "trm-slug", "trs-slug", "trs-slug/key"
 * and "trs-slug/key/number", and the slug helpers strip these back. Most HTML comes through page,
 * which caches by URL. getEpisodesBySeason fills watchByEpisode so that getServers can map an
 * episode id to its watch slug, and reloadWatch rebuilds an entry when it is missing.
 */
package com.obtelin.app.providers

import com.obtelin.app.MinuitApp
import com.obtelin.app.R
import com.obtelin.app.adapters.AppAdapter
import com.obtelin.app.models.Category
import com.obtelin.app.models.Episode
import com.obtelin.app.models.Genre
import com.obtelin.app.models.Movie
import com.obtelin.app.models.People
import com.obtelin.app.models.Season
import com.obtelin.app.models.TvShow
import com.obtelin.app.models.Video
import com.obtelin.app.utils.NetworkClient
import com.obtelin.app.utils.UserPreferences
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

object TurkishProvider : Provider {
    override val name = "Turquie"
    override val baseUrl = "https://3sk.quest"
    override val logo = ""
    override val language = "tr"

    /**
     * Shared by every request in this object, including stream probes and episode posts; the
     * 12-second limit covers the whole call, not only connecting.
     */
    private val client = NetworkClient.default.newBuilder().callTimeout(12, TimeUnit.SECONDS).build()

    /**
     * URL to (fetch time in milliseconds, body). Only non-blank bodies are stored, and stale
     * entries are overwritten rather than removed.
     */
    private val pages = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * Episode id to watch-page slug; written by getEpisodesBySeason and reloadWatch, read by
     * getServers.
     */
    private val watchByEpisode = ConcurrentHashMap<String, String>()

    /**
     * Both first pages are fetched concurrently, and a category whose listing yields no cards is
     * dropped.
     */
    override suspend fun getHome(): List<Category> = coroutineScope {
        val newestMovies = async { movies(1) }
        val newestShows = async { shows(1) }
        listOf(
            Category(MinuitApp.instance.getString(R.string.category_new_movies), newestMovies.await()),
            Category(MinuitApp.instance.getString(R.string.category_new_series), newestShows.await())
        ).filter { it.list.isNotEmpty() }
    }

    override suspend fun getMovies(page: Int) = movies(page.coerceAtLeast(1))

    override suspend fun getTvShows(page: Int) = shows(page.coerceAtLeast(1))

    /**
     * Series results come before movies, so when two items share an id the series entry is kept.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        val term = query.trim()
        if (term.length < 2) return emptyList()
        val encoded = URLEncoder.encode(term, "UTF-8")
        val requestedPage = page.coerceAtLeast(1)
        val series = wpCards("series", encoded, requestedPage, show = true)
        val movies = wpCards("posts", encoded, requestedPage, show = false)
        // Movie and show ids carry different prefixes, so a movie and a series with the same slug
        // both survive.
        return (series + movies).distinctBy {
            when (it) {
                is Movie -> it.id
                is TvShow -> it.id
                else -> it.hashCode().toString()
            }
        }
    }

    override suspend fun getMovie(id: String): Movie {
        // removePrefix leaves a bare slug unchanged, so both "trm-abc" and "abc" load the same
        // page.
        val slug = movieSlug(id)
        val html = page("$baseUrl/watch/${encode(slug)}/")
        val doc = Jsoup.parse(html, baseUrl)
        // The first h1 is preferred; og:title is used only when the h1 is missing or blank, and
        // the slug is used if cleaning leaves nothing.
        val fallback = doc.selectFirst("h1")?.text().orEmpty().ifBlank { meta(html, "og:title") }
        val title = cleanTitle(fallback)
        val poster = abs(meta(html, "og:image"))
        return Movie(
            id = movieId(slug),
            title = title.ifBlank { slug },
            poster = poster,
            banner = poster,
            overview = story(html)
        ).also { it.providerName = name }
    }

    override suspend fun getTvShow(id: String): TvShow {
        val slug = showSlug(id)
        val html = page("$baseUrl/series/${encode(slug)}/")
        val doc = Jsoup.parse(html, baseUrl)
        val fallback = doc.selectFirst("h1")?.text().orEmpty().ifBlank { meta(html, "og:title") }
        val title = cleanTitle(fallback)
        val poster = abs(meta(html, "og:image"))
        val tabs = seasonTabs(html)
        // With zero or one tab there is a single season numbered 1, keyed by the lone tab's
        // data-id or by "1", so "trs-abc/1" is produced when the page has no tabs.
        val seasons = if (tabs.size < 2) {
            val key = tabs.firstOrNull()?.key ?: "1"
            listOf(Season(seasonId(slug, key), 1, seasonLabel(1)))
        } else {
            tabs.map { tab -> Season(seasonId(slug, tab.key), tab.number, seasonLabel(tab.number), poster) }
        }
        return TvShow(
            id = showId(slug),
            title = title.ifBlank { slug },
            poster = poster,
            banner = poster,
            overview = story(html),
            seasons = seasons
        ).also { it.providerName = name }
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // seasonId looks like "trs-abc/12", which gives slug "abc" and key "12"; an id without a
        // slash gives key "", which episodesFor treats as the first tab.
        val slug = showSlug(seasonId.substringBefore("/"))
        val key = seasonId.substringAfter("/", "")
        // This is the same URL that getTvShow loads, so within ten minutes it comes from the
        // cache.
        val html = page("$baseUrl/series/${encode(slug)}/")
        val items = episodesFor(slug, key, html)
        val poster = abs(meta(html, "og:image"))
        val show = TvShow(showId(slug), cleanTitle(Jsoup.parse(html).selectFirst("h1")?.text().orEmpty()), poster = poster)
        // The season number comes from the tab whose key matches, or is 1 when none does.
        val season = Season(seasonId, seasonTabs(html).firstOrNull { it.key == key }?.number ?: 1)
        return items.map { item ->
            val id = "$seasonId/${item.number}"
            // Cached so that getServers can resolve this episode without reparsing the series
            // page.
            watchByEpisode[id] = item.slug
            Episode(
                id = id,
                number = item.number,
                title = MinuitApp.instance.getString(R.string.episode_number, item.number),
                poster = poster,
                show = show,
                season = season
            )
        }
    }

    override suspend fun getGenre(id: String, page: Int) = Genre(id, "")

    override suspend fun getPeople(id: String, page: Int) = People(id, "")

    /**
     * Movie ids map straight to a slug, ids containing a slash are episode ids, and any other id
     * (such as "trs-abc") yields no servers.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        val slug = when {
            id.startsWith("trm-") -> movieSlug(id)
            id.contains("/") -> watchByEpisode[id] ?: reloadWatch(id)
            else -> return emptyList()
        }
        if (slug.isBlank()) return emptyList()
        val streams = usableFirst(streamsFor(slug))
        // Server ids are 1-based, and the label carries a number only when there is more than one
        // stream.
        return streams.mapIndexed { index, link ->
            Video.Server(
                id = (index + 1).toString(),
                name = if (streams.size == 1) {
                    MinuitApp.instance.getString(R.string.player_server_label)
                } else {
                    MinuitApp.instance.getString(R.string.player_server_label_n, index + 1)
                },
                src = link
            )
        }
    }

    /**
     * Headers are chosen from the stream URL's host by mediaHeaders.
     */
    override suspend fun getVideo(server: Video.Server) = Video(
        server.src,
        headers = mediaHeaders(server.src)
    )

    internal suspend fun movies(page: Int): List<Movie> {
        // Page 1 is the category root, and later pages use the "/page/n/" form of the same path.
        val url = if (page <= 1) "$baseUrl/category/1-movi-tr/" else "$baseUrl/category/1-movi-tr/page/$page/"
        return cards(page(url), show = false).map {
            Movie(movieId(it.slug), it.title, poster = it.poster, banner = it.poster).also { item -> item.providerName = name }
        }
    }

    internal suspend fun shows(page: Int): List<TvShow> {
        val url = if (page <= 1) "$baseUrl/turk-series/" else "$baseUrl/turk-series/page/$page/"
        return cards(page(url), show = true).map {
            TvShow(showId(it.slug), it.title, poster = it.poster, banner = it.poster).also { item -> item.providerName = name }
        }
    }

    /**
     * Extracts listing cards: each match is an anchor into the series or watch folder with a title
     * attribute, followed within 2500 characters by a data-image poster. Blank slugs or titles are
     * skipped, and so are repeated slugs, keeping the first.
     */
    private fun cards(html: String, show: Boolean): List<Card> {
        val kind = if (show) "series" else "watch"
        val regex = Regex("""<a href="(https://3sk\.quest/$kind/[^"]+)"[^>]*title="([^"]*)"[\s\S]{0,2500}?data-image="([^"]+)"""")
        val seen = linkedSetOf<String>()
        return regex.findAll(html).mapNotNull { match ->
            val slug = slugFrom(match.groupValues[1], kind)
            val title = cleanTitle(decode(match.groupValues[2]))
            if (slug.isBlank() || title.isBlank() || !seen.add(slug)) return@mapNotNull null
            Card(slug, title, abs(match.groupValues[3]), show)
        }.toList()
    }

    private fun wpCards(type: String, encoded: String, page: Int, show: Boolean): List<AppAdapter.Item> {
        // per_page=12 fixes the page size, and _embed pulls the featured image into the same
        // response so that posterOf can read it.
        val url = "$baseUrl/wp-json/wp/v2/$type?search=$encoded&per_page=12&page=$page&_embed=wp:featuredmedia"
        // A failed request or a body that is not a JSON array gives an empty list instead of an
        // error.
        val html = runCatching { http(url, referer = "$baseUrl/", json = true) }.getOrNull().orEmpty()
        val items = runCatching { JSONArray(html) }.getOrNull() ?: return emptyList()
        val kind = if (show) "series" else "watch"
        return buildList {
            for (index in 0 until items.length()) {
                val json = items.optJSONObject(index) ?: continue
                val titleHtml = json.optJSONObject("title")?.optString("rendered").orEmpty()
                // For movie searches, posts whose rendered title contains either of the first two
                // Arabic words, or lacks the third, are skipped.
                if (!show && (
                        titleHtml.contains("مسلسل") ||
                            titleHtml.contains("الحلقة") ||
                            !titleHtml.contains("فيلم")
                        )
                ) continue
                val link = json.optString("link")
                // The JSON slug is used only when the link has no usable segment after the folder.
                val slug = slugFrom(link, kind).ifBlank { json.optString("slug") }
                val title = cleanTitle(Jsoup.parse(titleHtml).text())
                if (slug.isBlank() || title.isBlank()) continue
                val poster = abs(posterOf(json))
                if (show) add(TvShow(showId(slug), title, poster = poster, banner = poster).also { it.providerName = name })
                else add(Movie(movieId(slug), title, poster = poster, banner = poster).also { it.providerName = name })
            }
        }
    }

    private fun posterOf(json: JSONObject): String {
        // Reads the first embedded featured-media entry's source_url; the result is "" when any
        // level is missing.
        val embedded = json.optJSONObject("_embedded")
        return embedded?.optJSONArray("wp:featuredmedia")?.optJSONObject(0)?.optString("source_url").orEmpty()
    }

    private fun seasonTabs(html: String): List<SeasonTab> {
        // Only the first seasonsTans block up to its first </ul> is searched.
        val box = Regex("""<div class="seasonsTans"[\s\S]*?</ul>""").find(html)?.value.orEmpty()
        // Each li needs a numeric data-id and a positive <em> number, or it is skipped. "active"
        // must appear as a whole word in the li attributes, and the tabs are sorted by season
        // number.
        return Regex("""<li([^>]*)>([\s\S]*?)</li>""").findAll(box).mapNotNull { item ->
            val key = Regex("""data-id="(\d+)"""").find(item.groupValues[1])?.groupValues?.get(1).orEmpty()
            val number = Regex("""<em>(\d+)</em>""").find(item.groupValues[2])?.groupValues?.get(1)?.toIntOrNull()
            if (number == null || key.isBlank() || number < 1) null
            else SeasonTab(key, number, Regex("\\bactive\\b").containsMatchIn(item.groupValues[1]))
        }.sortedBy { it.number }.toList()
    }

    /**
     * The series page lists only the active season's episodes, so other seasons are posted for.
     * Example: tabs 11 (season 1) and 12 (season 2, active) with key "11", or an unknown key that
     * falls back to tab 11, lead to postEpisodes("11", ...), while key "12" parses the page
     * itself.
     */
    private fun episodesFor(slug: String, seasonKey: String, html: String): List<ListedEpisode> {
        val tabs = seasonTabs(html)
        val current = episodesFrom(html)
        if (tabs.isEmpty()) return current

        val active = tabs.firstOrNull { it.active } ?: tabs.first()
        val wanted = tabs.firstOrNull { it.key == seasonKey } ?: tabs.first()
        if (wanted.key == active.key) return current

        // The body's data-id is sent as the series post id; the field is left out of the form when
        // it is absent.
        val pageSeriesId = Regex("""<body[^>]*data-id="(\d+)"""").find(html)?.groupValues?.get(1).orEmpty()
        return postEpisodes(wanted.key, pageSeriesId, "$baseUrl/series/${encode(slug)}/")
    }

    private fun episodesFrom(html: String): List<ListedEpisode> {
        // The text is taken from just after the first id="epiList" up to the first footer marker;
        // if there is no list marker, the whole document is scanned.
        val listStart = Regex("""id="epiList"([\s\S]*)$""").find(html)?.groupValues?.get(1) ?: html
        val listEnd = Regex("""<footer|id="footer"""").find(listStart)?.range?.first ?: listStart.length
        val list = listStart.substring(0, listEnd)
        val seen = linkedSetOf<String>()
        return Regex("""<a href="(https://3sk\.quest/watch/[^"]+)"[^>]*title="([^"]*)"""")
            .findAll(list)
            .mapNotNull { match ->
                val slug = slugFrom(match.groupValues[1], "watch")
                // The episode number is the digits after the Arabic word in the link title, e.g. a
                // title ending in that word and "12" gives 12. Links without it are dropped.
                val number = Regex("""الحلقة\s*(\d+)""").find(decode(match.groupValues[2]))?.groupValues?.get(1)?.toIntOrNull()
                if (slug.isBlank() || number == null || number < 1 || !seen.add(slug)) null
                else ListedEpisode(number, slug)
            }
            .sortedBy { it.number }
            .toList()
    }

    private fun postEpisodes(seasonKey: String, seriesPostId: String, referer: String): List<ListedEpisode> {
        val body = FormBody.Builder()
            .add("season", seasonKey)
            .apply { if (seriesPostId.isNotBlank()) add("series", seriesPostId) }
            .build()
        val request = Request.Builder()
            .url("$baseUrl/wp-content/themes/esheeq-speed/Inc/Ajax/Single/Episodes.php")
            .post(body)
            .header("User-Agent", USER_AGENT)
            .header("Referer", referer)
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "text/html")
            .header("Sec-Fetch-Mode", "cors")
            .header("Sec-Fetch-Dest", "empty")
            .build()
        // A thrown call or a non-2xx reply becomes "", which episodesFrom turns into an empty
        // list.
        val html = runCatching { client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" } }
            .getOrDefault("")
        return episodesFrom(html)
    }

    private suspend fun streamsFor(slug: String): List<String> = coroutineScope {
        // data-url values are kept in page order with duplicates removed, and each player page is
        // fetched concurrently through the cache.
        val html = page("$baseUrl/watch/${encode(slug)}/")
        val players = linkedSetOf<String>()
        Regex("""data-url="(https?://[^"'\s<>]+)"""").findAll(html).forEach { match ->
            players.add(decode(match.groupValues[1]))
        }

        players.map { url ->
            async {
                val player = runCatching { page(url) }.getOrDefault("")
                // Both the raw player HTML and any unpacked eval script are searched, because
                // links may appear only after unpacking; a failed fetch contributes nothing.
                findMedia(player + "\n" + unpackEval(player))
            }
        }.awaitAll().flatten()
            .distinct()
    }

    // Teste chaque lien : les liens joignables d'abord (HLS en tete), puis les autres.
    private fun usableFirst(urls: List<String>): List<String> {
        // Fewer than two links are returned without probing.
        if (urls.size < 2) return urls
        val usable = urls.map { url ->
            runCatching {
                // An mp4 is asked for only two bytes and counts as usable on any 2xx. Other links
                // must start with #EXTM3U within the first 4096 bytes. Links are probed one after
                // another, and any exception counts as unusable.
                val mp4 = url.contains(".mp4")
                client.newCall(
                    Request.Builder().url(url)
                        .header("User-Agent", USER_AGENT)
                        .apply { mediaHeaders(url).forEach { (name, value) -> header(name, value) } }
                        .apply { if (mp4) header("Range", "bytes=0-1") }
                        .build()
                ).execute().use { response ->
                    if (!response.isSuccessful) false
                    else if (mp4) true
                    else response.body?.source()?.let {
                        it.request(4096)
                        // Reading a clone of the buffer inspects the bytes without consuming them
                        // before the response is closed.
                        it.buffer.clone().readUtf8().contains("#EXTM3U")
                    } ?: false
                }
            }.getOrDefault(false)
        }
        // Order: usable m3u8 links, then other usable links, then unusable ones, each in original
        // order. Example: [a.mp4 ok, b.m3u8 ok, c.m3u8 failed] gives [b, a, c].
        return urls.filterIndexed { index, _ -> usable[index] }
            .let { usableLinks -> usableLinks.filter { it.contains(".m3u8") } + usableLinks.filter { !it.contains(".m3u8") } } +
            urls.filterIndexed { index, _ -> !usable[index] }
    }

    internal fun findMedia(source: String): List<String> {
        // JSON-escaped slashes and ampersands are undone first, so that escaped URLs inside
        // scripts still match.
        val normalized = source.replace("\\/", "/").replace("\\u0026", "&")
        // The lazy match stops at the first .m3u8 or .mp4 and keeps an optional query string.
        val values = Regex("""https?://[^"'\s<>]+?\.(?:m3u8|mp4)(?:\?[^"'\s<>]*)?""")
            .findAll(normalized)
            .map { it.value }
            .distinct()
            .toList()
        return values.filter { it.contains(".m3u8") } + values.filter { !it.contains(".m3u8") }
    }

    // Deballe les scripts eval(function(p,a,c,k,e,d){...}) en remplacant chaque jeton par son mot.
    internal fun unpackEval(html: String): String {
        // Only the first packed script is unpacked. The groups are payload, radix, word count and
        // the pipe-separated word list, and any failure, including a non-numeric radix, gives "".
        val match = Regex("""eval\(function\(p,a,c,k,e,d\)\{[\s\S]*?\}\('((?:\\'|[^'])*)',(\d+),(\d+),'((?:\\'|[^'])*)'\.split\('\|'\)\)\)""").find(html)
            ?: return ""
        return runCatching {
            var code = match.groupValues[1].replace("\\'", "'")
            val radix = match.groupValues[2].toInt()
            // Encodes n in the given radix: digits up to 35 use base-36 characters and higher ones
            // use the character at code digit+29. With radix 62: 10 gives "a", 40 gives "E" (code
            // 69) and 62 gives "10".
            fun token(n: Int): String = (if (n < radix) "" else token(n / radix)) + (n % radix).let { if (it > 35) (it + 29).toChar().toString() else it.toString(36) }
            val count = match.groupValues[3].toInt()
            val words = match.groupValues[4].replace("\\'", "'").split("|")
            // An empty word leaves its token unchanged. Word boundaries stop a token such as "1"
            // from matching inside "10".
            for (i in count - 1 downTo 0) {
                val word = words.getOrNull(i).orEmpty()
                // escapeReplacement keeps "$" and "\" in words literal.
                if (word.isNotEmpty()) code = code.replace(Regex("""\b${Regex.escape(token(i))}\b"""), Regex.escapeReplacement(word))
            }
            code
        }.getOrDefault("")
    }

    private fun reloadWatch(episodeId: String): String {
        // For "trs-abc/12/7" the base is "trs-abc/12" and the episode is 7; a non-numeric last
        // segment gives "".
        val base = episodeId.substringBeforeLast("/")
        val episode = episodeId.substringAfterLast("/").toIntOrNull() ?: return ""
        val slug = showSlug(base.substringBefore("/"))
        val key = base.substringAfter("/", "")
        // This calls http directly, bypassing the page cache, and a failed fetch leaves html empty
        // so that "" is returned.
        val html = runCatching { http("$baseUrl/series/${encode(slug)}/", referer = "$baseUrl/", json = false) }
            .getOrDefault("")
        val target = episodesFor(slug, key, html).firstOrNull { it.number == episode }?.slug ?: return ""
        watchByEpisode[episodeId] = target
        return target
    }

    private fun mediaHeaders(url: String): Map<String, String> {
        val host = runCatching { url.toHttpUrl().host.lowercase() }.getOrNull().orEmpty()
        // Hosts containing any of the listed fragments get the site root as Referer, while all
        // others get their own root. The Origin is the same value without the trailing slash.
        val referer = if (
            host.contains("brqz") || host.contains("cdnplus") || host.contains("cdnz") ||
            host.contains("vdesk") || host.contains("anafast") || host.contains("vidspeed") ||
            host.contains("mp4plus")
        ) "$baseUrl/"
        else "https://$host/"
        return mapOf("Referer" to referer, "Origin" to referer.trimEnd('/'))
    }

    // Les pages non vides restent en cache dix minutes.
    internal fun page(url: String): String {
        val cached = pages[url]
        // 600_000 ms is ten minutes. Concurrent callers that miss the cache may each fetch the
        // same URL.
        if (cached != null && System.currentTimeMillis() - cached.first < 600_000L) return cached.second
        val fresh = http(url, referer = "$baseUrl/")
        // Blank responses are not cached, so they are retried on the next call.
        if (fresh.isNotBlank()) pages[url] = System.currentTimeMillis() to fresh
        return fresh
    }

    internal fun http(
        url: String,
        referer: String,
        json: Boolean = false
    ): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Referer", referer)
            .header("Accept-Language", "ar,fr;q=0.8,en;q=0.6")
            .header("Accept", if (json) "application/json" else "text/html")
            .header("Sec-Fetch-Mode", if (json) "cors" else "navigate")
            .header("Sec-Fetch-Dest", if (json) "empty" else "document")
            .build()
        // A non-2xx reply gives "", while exceptions from execute, such as timeouts, reach the
        // caller.
        return client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
    }

    private fun movieId(slug: String) = "trm-$slug"
    private fun showId(slug: String) = "trs-$slug"
    private fun seasonId(slug: String, key: String) = "trs-$slug/$key"
    private fun movieSlug(id: String) = id.removePrefix("trm-")
    /**
     * Everything after the first slash is cut off, so season and episode ids also yield the bare
     * slug.
     */
    private fun showSlug(id: String) = id.removePrefix("trs-").substringBefore("/")
    /**
     * Labels are English only when the current language is "en"; every other language gets the
     * French form.
     */
    private fun seasonLabel(number: Int) = if (UserPreferences.currentLanguage == "en") "Season $number" else "Saison $number"

    /**
     * Returns the path segment that follows the folder, e.g. ".../watch/abc/" with "watch" gives
     * "abc". If the folder is absent, indexOf gives -1 and the first segment is taken instead.
     */
    private fun slugFrom(href: String, folder: String): String {
        return runCatching {
            val parts = href.toHttpUrl().pathSegments.filter { it.isNotBlank() }
            val index = parts.indexOf(folder)
            val raw = parts.getOrNull(index + 1).orEmpty()
            val decoded = URLDecoder.decode(raw, "UTF-8")
            // Decoded values equal to "see", or containing a slash or "..", are rejected so that
            // they cannot break the path built by encode. An invalid URL also gives "".
            if (decoded.isBlank() || decoded == "see" || decoded.contains("/") || decoded.contains("..")) "" else decoded
        }.getOrDefault("")
    }

    /**
     * Spaces become %20 rather than "+", because the result is used as a path segment.
     */
    internal fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    /**
     * Only these four entities are handled; other entities stay as they are.
     */
    internal fun decode(value: String) = value.replace("&amp;", "&").replace("&quot;", "\"").replace("&#039;", "'").replace("&apos;", "'")

    /**
     * Tags become spaces, and fixed Arabic phrases and the site name are removed. A leading Arabic
     * label word is dropped, as is a trailing Arabic word followed by digits together with
     * everything after it. Finally, whitespace is collapsed.
     */
    private fun cleanTitle(raw: String): String {
        return decode(raw)
            .replace(Regex("<[^>]+>"), " ")
            .replace(Regex("قصة\\s*عشق"), "")
            .replace(Regex("3sk\\.quest", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^فيلم\\s+"), "")
            .replace(Regex("^مسلسل\\s+"), "")
            .replace(Regex("\\s+مترجم(?:ة)?\\s*$"), "")
            .replace(Regex("\\s+الحلقة\\s+\\d+.*$"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    internal fun abs(value: String): String {
        val text = value.trim()
        return when {
            // Protocol-relative URLs get https, root-relative ones get baseUrl, e.g. "/img/a.jpg"
            // gives baseUrl + "/img/a.jpg", and other relative text is returned unchanged.
            text.isBlank() -> ""
            text.startsWith("//") -> "https:$text"
            text.startsWith("http") -> text
            text.startsWith("/") -> baseUrl + text
            else -> text
        }
    }

    private fun meta(html: String, property: String): String {
        // Attributes are matched in either order, property first or content first; the property
        // name goes into the pattern unescaped.
        val pattern = Regex("<meta[^>]+property=\"$property\"[^>]+content=\"([^\"]*)\"")
        val fallback = Regex("<meta[^>]+content=\"([^\"]*)\"[^>]+property=\"$property\"")
        return decode((pattern.find(html) ?: fallback.find(html))?.groupValues?.get(1).orEmpty())
    }

    private fun story(html: String): String {
        // The text comes from the first element with class story, or from og:description when
        // there is none. It then passes through cleanTitle and is cut to 320 characters.
        val value = Regex("class=\"story\"[^>]*>([\\s\\S]*?)</div>").find(html)?.groupValues?.get(1)
            ?.replace(Regex("<[^>]+>"), " ")
            ?: meta(html, "og:description")
        return cleanTitle(value).take(320)
    }

    private data class Card(val slug: String, val title: String, val poster: String, val show: Boolean)
    /**
     * key is the tab's data-id sent to the episodes endpoint, number is the displayed season
     * number and active marks the tab shown on page load.
     */
    data class SeasonTab(val key: String, val number: Int, val active: Boolean)
    data class ListedEpisode(val number: Int, val slug: String)
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36"
}
