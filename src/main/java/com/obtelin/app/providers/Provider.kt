/*
 * Declares what a content source supplies, with every call suspending so callers run it in a
 * coroutine. Listing and search calls take a page number. Detail calls take an id from a listed
 * item. A show's seasons lead to getEpisodesBySeason. A film or episode id goes to getServers, and
 * getVideo turns one of the returned servers into a playable Video.
 */
package com.obtelin.app.providers

import com.obtelin.app.adapters.AppAdapter
import com.obtelin.app.models.Category
import com.obtelin.app.models.Episode
import com.obtelin.app.models.Genre
import com.obtelin.app.models.Movie
import com.obtelin.app.models.People
import com.obtelin.app.models.TvShow
import com.obtelin.app.models.Video

interface Provider {
    val name: String
    val baseUrl: String
    val logo: String
    val language: String

    suspend fun getHome(): List<Category>

    suspend fun search(query: String, page: Int): List<AppAdapter.Item>

    suspend fun getMovies(page: Int): List<Movie>

    suspend fun getTvShows(page: Int): List<TvShow>

    suspend fun getMovie(id: String): Movie

    suspend fun getTvShow(id: String): TvShow

    suspend fun getEpisodesBySeason(seasonId: String): List<Episode>

    suspend fun getGenre(id: String, page: Int): Genre

    suspend fun getPeople(id: String, page: Int): People

    suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server>

    suspend fun getVideo(server: Video.Server): Video
}
