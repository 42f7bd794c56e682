/*
 * Shows the beginner guides as a list of cards and, for one chosen guide, its steps as cards. Each
 * screen loads its data through the api into local Compose state and shows a failure message above
 * whatever has loaded. GuideScreen hands the tapped guide to its caller, which opens
 * GuideDetailScreen with that guide.
 */
package com.android.inkako

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/** The beginner guides; tapping one opens its steps. */
@Composable
internal fun GuideScreen(
    api: InkakoApi,
    onOpenGuide: (RemoteBeginnerGuide) -> Unit,
) {
    // Starts empty and is filled only by a successful load. remember keeps it across
    // recompositions but not after the screen leaves composition, so coming back to the screen
    // loads the list again.
    val guides = remember { mutableStateOf<List<RemoteBeginnerGuide>>(emptyList()) }
    // Blank means no error, because the error row below is added only for non-blank text.
    val errorMessage = remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The loader's Result sets exactly one of the two states. A failure whose message is null
        // shows the fixed fallback text instead, so the error row never appears empty.
        loadBeginnerGuides(api)
            .onSuccess { guides.value = it }
            .onFailure { errorMessage.value = it.message ?: "新手引导加载失败" }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (errorMessage.value.isNotBlank()) {
            item { InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 13.sp) }
        }
        // Keyed by guide id, so Compose keeps each card's state with its guide when the list
        // changes. Two guides with the same id would make LazyColumn throw.
        items(guides.value, key = { it.id }) { guide ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onOpenGuide(guide) },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            ) {
                // A guide with a blank cover URL shows only its text, with no empty image box. The
                // cover is 2:1, so a card 300 dp wide gets an image 150 dp tall.
                if (guide.coverUrl.isNotBlank()) {
                    RemoteBitmapImage(imageUrl = guide.coverUrl, modifier = Modifier.fillMaxWidth().aspectRatio(2f), contentDescription = guide.title)
                }
                Column(modifier = Modifier.padding(14.dp)) {
                    InkakoText(guide.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.Bold)
                    InkakoText(guide.subtitle, color = InkakoColors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/** The steps of one guide in order; a video step opens its video outside the app. */
@Composable
internal fun GuideDetailScreen(
    api: InkakoApi,
    guide: RemoteBeginnerGuide,
) {
    val context = LocalContext.current
    val steps = remember { mutableStateOf<List<RemoteBeginnerGuideStep>>(emptyList()) }
    val errorMessage = remember { mutableStateOf("") }
    // Keyed on guide.id, so opening a different guide cancels a load still running for the
    // previous one and starts loading the new steps.
    LaunchedEffect(guide.id) {
        loadBeginnerGuideSteps(api, guide)
            .onSuccess { steps.value = it }
            .onFailure { errorMessage.value = it.message ?: "新手引导加载失败" }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title comes from the guide passed in, so it shows before the steps arrive and also
        // when their load fails.
        item { InkakoText(guide.title, color = InkakoColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        if (errorMessage.value.isNotBlank()) {
            item { InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 13.sp) }
        }
        // Steps keep the order the loader returns them in and are keyed by step id, so their ids
        // must be unique within the list.
        items(steps.value, key = { it.id }) { step ->
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = InkakoColors.surface)) {
                if (step.imageUrl.isNotBlank()) {
                    // Step images use 4:3, so a card 300 dp wide gets an image 225 dp tall.
                    RemoteBitmapImage(imageUrl = step.imageUrl, modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentDescription = step.title)
                }
                Column(modifier = Modifier.padding(14.dp)) {
                    InkakoText(step.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.Bold)
                    InkakoText(step.subtitle, color = InkakoColors.textSecondary, fontSize = 12.sp)
                    // The button needs both a video step and a non-blank URL, so a video step
                    // without a URL shows only its text.
                    if (step.isVideo() && step.videoUrl.isNotBlank()) {
                        // runCatching absorbs the exception thrown when no app can handle the URL,
                        // so such a tap does nothing instead of crashing. FLAG_ACTIVITY_NEW_TASK
                        // lets the start succeed even when the context is not an activity.
                        TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(step.videoUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) {
                            InkakoText("播放视频", color = InkakoColors.brand)
                        }
                    }
                }
            }
        }
    }
}
