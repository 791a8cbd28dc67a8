package com.obtelin.app

import com.obtelin.app.models.Movie
import com.obtelin.app.models.TvShow
import com.obtelin.app.models.Video
import com.obtelin.app.providers.TurkishProvider
import com.obtelin.app.providers.buildHomeRows
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteStub

/**
 * The start example (`mvn test -Dtest=Example`): Robolectric starts MinuitApp from the manifest, the
 * site stand-in runs, and the host's part is played: home rows, a search, a show and an episode's servers.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking<Unit> {
        SiteStub.start()
        println("App: ${MinuitApp.instance.javaClass.name}")
        buildHomeRows().forEach { row ->
            println("Row '${row.name}' (${row.seeAllTarget}): " + row.list.take(4).joinToString { (it as? Movie)?.title ?: (it as TvShow).title } + ", …")
        }
        println("Search 'الحب': " + TurkishProvider.search("الحب", 1).joinToString { (it as? Movie)?.id ?: (it as TvShow).id })
        val show = TurkishProvider.getTvShow("trs-ask-yolu")
        println("Show ${show.title}: " + show.seasons.joinToString { "${it.title} (${it.id})" })
        val episodes = TurkishProvider.getEpisodesBySeason(show.seasons.first().id)
        println("Episodes: " + episodes.joinToString { "${it.title} (${it.id})" })
        TurkishProvider.getServers(episodes.first().id, Video.Type.EPISODE).forEach { server ->
            val video = TurkishProvider.getVideo(server)
            println("${server.name}: ${video.source} ${video.headers}")
        }
    }
}
