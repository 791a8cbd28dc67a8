/*
 * Checks how TurkishProvider finds, orders and opens video servers, and how it reads eval-packed
 * scripts, against the stub's player hosts.
 */
package com.obtelin.app.providers

import com.obtelin.app.models.Video
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class StreamsTest {
    @Before
    fun startSite() = SiteStub.start()

    @Test
    fun filmServersPutReachableHlsFirstAndUnreachableLast() = runBlocking<Unit> {
        // The watch page lists fp2, fp1 and vs2 in that order. The expected order puts vs2's m3u8
        // first, then fp2's mp4, which is read from a packed script. fp1 comes last because the
        // stub answers 404 for its file.
        val servers = TurkishProvider.getServers("trm-lailat-al-hub", Video.Type.MOVIE)
        val links = listOf("https://vidspeed.test/m/vs2.m3u8", "https://filmplayer.test/m/fp2.mp4", "https://filmplayer.test/m/fp1.m3u8")
        assertEquals(links, servers.map { it.src })
        // Names are expected to be numbered after sorting. A film with a single server gets the
        // bare name.
        assertEquals(listOf("Lecteur 1", "Lecteur 2", "Lecteur 3"), servers.map { it.name })
        assertEquals(listOf("Lecteur"), TurkishProvider.getServers("trm-tariq-wahid", Video.Type.MOVIE).map { it.name })
        // Without the trm- prefix no servers are expected.
        assertTrue(TurkishProvider.getServers("lailat-al-hub", Video.Type.MOVIE).isEmpty())
    }

    @Test
    fun episodeServersAreFoundWhetherTheEpisodeWasListedOrNot() = runBlocking<Unit> {
        val listed = TurkishProvider.getEpisodesBySeason("trs-ask-yolu/7002").first()
        val links = listOf("https://vidspeed.test/m/vs1.m3u8", "https://vidspeed.test/m/vs1.mp4")
        // Stub episode n uses player vs(2 − n mod 2). Episode 1 gets vs1, whose packed m3u8 and
        // plain mp4 are both expected, HLS first. Episode 2 of the other series was never listed,
        // yet it gets vs2.
        assertEquals(links, TurkishProvider.getServers(listed.id, Video.Type.EPISODE).map { it.src })
        assertEquals(listOf("https://vidspeed.test/m/vs2.m3u8"), TurkishProvider.getServers("trs-حب-اعمى/7101/2", Video.Type.EPISODE).map { it.src })
        // The stub's season 7101 has only two episodes, so episode 9 gives no servers.
        assertTrue(TurkishProvider.getServers("trs-حب-اعمى/7101/9", Video.Type.EPISODE).isEmpty())
    }

    @Test
    fun packedScriptsWithARadixAbove36AreUnpacked() {
        // 36 empty words put https at index 36 and m3u8 at index 40, for 41 words in all. With
        // radix 62, the tokens A to E must stand for 36 to 40. The token m maps to an empty entry,
        // so it must stay as written.
        val words = "|".repeat(36) + "https|vidspeed|test|vs9|m3u8"
        val script = "eval(function(p,a,c,k,e,d){return p}('A://B.C/m/D.E',62,41,'$words'.split('|')))"
        assertEquals(listOf("https://vidspeed.test/m/vs9.m3u8"), TurkishProvider.findMedia(TurkishProvider.unpackEval(script)))
    }

    @Test
    fun getVideoSendsTheRefererThatTheMediaHostWants() = runBlocking<Unit> {
        val speed = TurkishProvider.getVideo(Video.Server("1", "Lecteur", "https://vidspeed.test/m/vs1.m3u8"))
        assertEquals("https://vidspeed.test/m/vs1.m3u8", speed.source)
        // The vidspeed host is expected to get the site's Referer and Origin. Other hosts get
        // their own.
        assertEquals(mapOf("Referer" to "https://3sk.quest/", "Origin" to "https://3sk.quest"), speed.headers)
        val other = TurkishProvider.getVideo(Video.Server("2", "Lecteur", "https://filmplayer.test/m/fp2.mp4"))
        assertEquals(mapOf("Referer" to "https://filmplayer.test/", "Origin" to "https://filmplayer.test"), other.headers)
    }

    @Test
    fun streamsForFollowsFourOffSiteFramesHlsFirst() = runBlocking<Unit> {
        // The stub page has five off-site frames, counting the protocol-relative one. The on-site
        // embed is skipped, and fp2's mp4 is absent, so only the first four are followed.
        // gone.test adds nothing. vs2.m3u8, found in both vs2 and vs3, appears once, and m3u8
        // links come before mp4 links.
        val links = listOf("vs1.m3u8", "vs2.m3u8", "vs1.mp4", "vs3.mp4").map { "https://vidspeed.test/m/$it" }
        assertEquals(links, streamsFor("lailat-al-hub"))
    }
}
