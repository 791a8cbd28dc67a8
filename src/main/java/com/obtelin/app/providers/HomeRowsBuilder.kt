/*
 * Builds the home rows by loading films and series concurrently and waiting for both. It then adds
 * a featured row, a films row and a shows row, each only when it has items, so no input gives an
 * empty list.
 */
package com.obtelin.app.providers

import com.obtelin.app.MinuitApp
import com.obtelin.app.R
import com.obtelin.app.models.Category
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun buildHomeRows(): List<Category> = coroutineScope {
    val filmsJob = async { loadHomeFilms() }
    val seriesJob = async { loadHomeSeries() }
    val films = filmsJob.await()
    val series = seriesJob.await()

    val featured = buildList {
        // The featured row has up to four films then two shows, and the poster stands in for a
        // missing banner; for example, 10 films and 1 show give 5 items.
        films.take(4).forEach { movie -> add(movie.copy(banner = movie.banner ?: movie.poster)) }
        series.take(2).forEach { show -> add(show.copy(banner = show.banner ?: show.poster)) }
    }

    buildList {
        if (featured.isNotEmpty()) add(Category("", featured))
        if (films.isNotEmpty()) {
            add(Category(MinuitApp.instance.getString(R.string.home_row_movies), films.take(20)).apply { seeAllTarget = "movies" })
        }
        if (series.isNotEmpty()) {
            add(Category(MinuitApp.instance.getString(R.string.home_row_shows), series.take(20)).apply { seeAllTarget = "tv_shows" })
        }
    }
}
