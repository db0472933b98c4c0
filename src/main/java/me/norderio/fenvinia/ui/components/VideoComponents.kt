/*
 * Renders a vertical feed of video cards in Compose. VideoGrid places one VideoCard per item, and
 * each card shows a cropped thumbnail with a duration badge, a round author avatar, a title of up
 * to two lines and a one-line subtitle. The subtitle joins the author name, view count and an
 * optional relative publish date with " • " separators. Whether the date appears depends on a
 * preference flow from AppPreferences collected as state, so changing it recomposes the cards. The
 * helpers below turn seconds, hit counts and timestamp strings into Russian display text, choosing
 * plural forms from the last one and two digits.
 */
package me.norderio.fenvinia.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import io.sentry.android.core.SentryLogcatAdapter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.data.preferences.AppPreferences

@Composable
fun VideoCard(
    video: Video,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps one preferences object for this card across recompositions, so getInstance is
    // not called again on every recomposition.
    val preferences = remember { AppPreferences.getInstance(context) }
    // collectAsState subscribes to the flow; when the flag changes, the card recomposes and the
    // subtitle is rebuilt with or without the date.
    val showPublishDate by preferences.showPublishDate.collectAsState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(bottom = 16.dp)
    ) {
        // Video thumbnail with duration badge
        Box {
            // Thumbnail image with fallback support
            SubcomposeAsyncImage(
                model = video.thumbnail_url ?: video.picture_url,
                contentDescription = video.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                loading = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    )
                },
                error = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    )
                },
                contentScale = ContentScale.Crop
            )
            
            // Duration badge in bottom right
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // The badge shows formatDuration's output, e.g. 3725 seconds becomes "1:02:05" and
                // 59 becomes "0:59".
                Text(
                    text = formatDuration(video.duration),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        
        // Video info row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp)
        ) {
            // Author avatar
            SubcomposeAsyncImage(
                model = video.author?.avatar_url,
                contentDescription = video.author?.name,
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape),
                loading = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    )
                },
                error = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    )
                },
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Title and details
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = video.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // A " • " separator is added before a segment only when an earlier segment exists.
                // For example, with no author and 1500 hits the subtitle starts directly with the
                // view text and has no leading separator.
                val subtitle = buildString {
                    video.author?.let { append(it.name) }
                    // Zero or negative hit counts leave out the views segment and its separator.
                    video.hits.takeIf {  it > 0 }?.let {
                        if (video.author != null) append(" • ")
                        append("${formatViews(it)} просмотров")
                    }
                    
                    // Add publication date if enabled and available
                    if (showPublishDate) {
                        // publication_ts is preferred and created_ts is the fallback; the result
                        // is used without a null check, so created_ts is non-null here.
                        val publicationDate = video.publication_ts ?: video.created_ts
                        
                        // An empty timestamp skips both the date and its separator.
                        if (publicationDate.isNotEmpty()) {
                            Log.d("VideoCard", "Video: ${video.title}, Publication date: $publicationDate")
                            // This repeats the two earlier conditions so the date gets a separator
                            // only when an author or views segment was appended.
                            if (video.author != null || video.hits > 0) append(" • ")
                            append(formatPublishDate(publicationDate))
                        }
                    }
                }

                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
fun VideoGrid(
    videos: List<Video>,
    modifier: Modifier = Modifier,
    onVideoClick: (Video) -> Unit = {}
) {
    // A plain Column composes every card at once and does not scroll on its own, so any scrolling
    // comes from the caller's modifier or parent.
    Column(
        modifier = modifier
    ) {
        // Each click lambda captures its own video, so onVideoClick receives the card that was
        // tapped.
        videos.forEach { video ->
            VideoCard(
                video = video,
                onClick = { onVideoClick(video) }
            )
        }
    }
}

// Helper function to format duration from seconds to M:SS or H:MM:SS
internal fun formatDuration(seconds: Int): String {
    // Integer division splits the total into parts, e.g. 3725 gives 1 hour, 2 minutes and 5
    // seconds, and the hour field is printed only when it is non-zero.
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val remainingSeconds = seconds % 60
    
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, remainingSeconds)
    } else {
        String.format("%d:%02d", minutes, remainingSeconds)
    }
}

// Helper function to format view counts
private fun formatViews(views: Int): String {
    return when {
        // Thresholds are checked from largest to smallest and %.1f rounds to one decimal, so
        // 2_450_000 gives about "2.5 млн" and 999 stays "999". String.format uses the default
        // locale, so the decimal mark may be a comma.
        views >= 1_000_000 -> String.format("%.1f млн", views / 1_000_000.0)
        views >= 1_000 -> String.format("%.1f тыс", views / 1_000.0)
        else -> views.toString()
    }
}

// Helper function to format publish date in Russian
private fun formatPublishDate(createdTs: String): String {
    // Any failure, including one rethrown from the inner parse, ends in the outer catch, which
    // logs the error and returns an empty string.
    return try {
        Log.d("VideoCard", "Parsing date: $createdTs")

        // Try to parse as Instant first, then as LocalDateTime if that fails
        val instant = try {
            // This first attempt handles ISO-8601 instants that end in Z.
            Instant.parse(createdTs)
        } catch (e: Exception) {
            // A timestamp that already carries a zone is not retried
            if (createdTs.endsWith("Z") || createdTs.contains("+")) throw e
            try {
                // A timestamp without a zone is read in the device's time zone. Appending "Z" and
                // reading it as UTC is tried only if this local parse also fails.
                LocalDateTime.parse(createdTs).atZone(ZoneId.systemDefault()).toInstant()
            } catch (e2: Exception) {
                // If the format doesn't include timezone, try adding Z (UTC)
                Instant.parse(createdTs + "Z")
            }
        }
        val now = Instant.now()
        // Calculate the difference in days
        val daysDiff = ChronoUnit.DAYS.between(instant, now)

        // Branches are checked in order on the truncated day count. For example, 47 hours ago
        // gives 1 day and "Вчера", 20 days gives 2 weeks, 45 days gives 1 month, and 400 days
        // gives the absolute date in dd.MM.yyyy in the device zone.
        when {
            daysDiff == 0L -> "Сегодня"
            daysDiff == 1L -> "Вчера"
            daysDiff < 7L -> "${daysDiff} ${getDaysWord(daysDiff.toInt())} назад"
            daysDiff < 30L -> {
                // Weeks are truncated, so 13 days counts as 1 week; callers pass 1 to 4 here.
                val weeks = daysDiff / 7
                "${weeks} ${getWeeksWord(weeks.toInt())} назад"
            }
            daysDiff < 365L -> {
                // Months are treated as 30 days and truncated, so 364 days gives 12 months.
                val months = daysDiff / 30
                "${months} ${getMonthsWord(months.toInt())} назад"
            }
            else -> DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(instant)
        }
    } catch (e: Exception) {
        // The error goes to SentryLogcatAdapter, and the empty result leaves no date text in the
        // subtitle.
        SentryLogcatAdapter.e("VideoCard", "Error parsing date: $createdTs", e)
        ""
    }
}

// Helper function for Russian pluralization of "день"
private fun getDaysWord(days: Int): String {
    // Russian plural forms depend on the last digits. Numbers like 1, 21 and 101 take the
    // singular, 2–4 and 22–24 take the second form, and 11–14 and everything else take the
    // genitive plural. From formatPublishDate, only 2 to 6 reach here.
    val mod10 = days % 10
    val mod100 = days % 100
    
    return when {
        mod10 == 1 && mod100 != 11 -> "день"
        mod10 in 2..4 && mod100 !in 12..14 -> "дня"
        else -> "дней"
    }
}

// Helper function for Russian pluralization of "неделя"
private fun getWeeksWord(weeks: Int): String {
    // This uses the same digit rules as getDaysWord, with accusative forms to fit "назад".
    val mod10 = weeks % 10
    val mod100 = weeks % 100
    
    return when {
        mod10 == 1 && mod100 != 11 -> "неделю"
        mod10 in 2..4 && mod100 !in 12..14 -> "недели"
        else -> "недель"
    }
}

// Helper function for Russian pluralization of "месяц"
private fun getMonthsWord(months: Int): String {
    // This uses the same digit rules again; callers pass 1 to 12, so 1 gives "месяц", 2–4 give
    // "месяца", and 5–12 give "месяцев".
    val mod10 = months % 10
    val mod100 = months % 100
    
    return when {
        mod10 == 1 && mod100 != 11 -> "месяц"
        mod10 in 2..4 && mod100 !in 12..14 -> "месяца"
        else -> "месяцев"
    }
}
