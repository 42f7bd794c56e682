/*
 * Builds the Profile tab from the session, developer settings, banners and unread count.
 * profileRows turns those flags into an ordered list of entries, and the list order is the display
 * order. ProfileScreen shows an account header, then the banners, then those rows in one
 * LazyColumn. A tap on a row passes its destination to onOpen.
 */
package com.android.inkako

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.ui.theme.InkakoColors

/** The Profile tab's entries; the developer settings hide the optional ones. 我的消息 tells the unread count while there is one. */
internal fun profileRows(settings: DeveloperSettings, loggedIn: Boolean, unreadMessageCount: Int): List<ProfileRow> = buildList {
    // Account-only rows need both the account system switch and a login. Logging out hides
    // messages, cloud gallery and score at once.
    val account = settings.accountSystemEnabled && loggedIn
    // Zero or a negative count falls back to the generic subtitle. Example: 3 gives "3 条未读消息".
    val messagesSubtitle = if (unreadMessageCount > 0) "$unreadMessageCount 条未读消息" else "通知与系统消息"
    // Messages needs its own entry flag as well as the account condition.
    if (account && settings.messagesEntryEnabled) add(ProfileRow("我的消息", messagesSubtitle, AppDestination.Messages, ProfileIcon.Messages))
    // Devices, feedback and settings are added unconditionally, so the list is never empty.
    add(ProfileRow("我的设备", "NFC 与蓝牙设备", AppDestination.Devices, ProfileIcon.Devices))
    if (settings.castHistoryEntryEnabled) add(ProfileRow("投屏记录", "最近投屏的图片", AppDestination.CastHistory, ProfileIcon.CastHistory))
    if (settings.favoritesEntryEnabled) add(ProfileRow("我的收藏", "收藏的卡片与作品", AppDestination.Favorites, ProfileIcon.Favorites))
    if (settings.myGalleryEntryEnabled) add(ProfileRow("我的画册", "本地图册", AppDestination.MyGallery, ProfileIcon.MyGallery))
    if (account && settings.cloudGalleryEntryEnabled) add(ProfileRow("云端图册", "同步到云端的图册", AppDestination.CloudGallery, ProfileIcon.CloudGallery))
    // Both score rows share ProfileIcon.Score, and they appear or disappear together.
    if (account && settings.scoreFeatureEnabled) {
        add(ProfileRow("积分余额", "积分明细", AppDestination.ScoreCenter, ProfileIcon.Score))
        add(ProfileRow("任务中心", "签到与任务奖励", AppDestination.TaskCenter, ProfileIcon.Score))
    }
    if (settings.guideEntryEnabled) add(ProfileRow("新手引导", "了解如何使用", AppDestination.Guide, ProfileIcon.Guide))
    add(ProfileRow("问题反馈", "告诉我们你遇到的问题", AppDestination.Feedback, ProfileIcon.Feedback))
    add(ProfileRow("设置", "语言、协议与关于", AppDestination.Settings, ProfileIcon.Settings))
    // The master developer switch alone gates both developer rows. The per-entry flags do not
    // affect them.
    if (settings.enabled) {
        add(ProfileRow("开发者模式", "开发者设置", AppDestination.Developer, ProfileIcon.Developer))
        add(ProfileRow("NFC APDU 调试", "投屏数据写入测试", AppDestination.NfcApduDebug, ProfileIcon.Developer))
    }
}

/** The Profile tab: the account header and the entries of [profileRows]. */
@Composable
internal fun ProfileScreen(
    session: AndroidUserSession,
    developerSettings: DeveloperSettings,
    banners: List<RemoteBanner>,
    unreadMessageCount: Int,
    onOpen: (AppDestination) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // The header is clickable only when the account system is on. It then opens Account
            // when logged in and Login otherwise.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(InkakoColors.surface)
                    .clickable(enabled = developerSettings.accountSystemEnabled) {
                        onOpen(if (session.isLoggedIn) AppDestination.Account else AppDestination.Login)
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A blank avatar URL shows the bundled default image instead of a network load.
                if (session.avatar.isNotBlank()) {
                    RemoteBitmapImage(imageUrl = session.avatar, modifier = Modifier.size(52.dp).clip(CircleShape))
                } else {
                    Image(painterResource(R.drawable.default_avatar), contentDescription = null, modifier = Modifier.size(52.dp))
                }
                Column {
                    InkakoText(
                        if (session.isLoggedIn) session.displayName else "登录/注册",
                        color = InkakoColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The score line needs both a login and the score feature. Otherwise the
                    // header shows only the name.
                    if (session.isLoggedIn && developerSettings.scoreFeatureEnabled) {
                        InkakoText(inkakoFormat("积分 %d", session.score), color = InkakoColors.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
        // Banners are keyed by id. LazyColumn keys must be unique, so each id may appear only once
        // in the list.
        items(banners, key = { it.id }) { banner ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(InkakoColors.surfaceRaised)
                    .padding(12.dp),
            ) {
                InkakoText(banner.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.SemiBold)
                if (banner.subtitle.isNotBlank()) InkakoText(banner.subtitle, color = InkakoColors.textSecondary, fontSize = 13.sp)
            }
        }
        // Rows are keyed by title, so titles must stay unique. The list is rebuilt on every
        // composition, so settings changes show at once.
        items(profileRows(developerSettings, session.isLoggedIn, unreadMessageCount), key = { it.title }) { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(InkakoColors.surface)
                    .clickable { onOpen(row.destination) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each row brings its own tint, which colours both the icon and its tile.
                ProfileEntryIcon(row.icon, row.iconColor)
                Column {
                    InkakoText(row.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    InkakoText(row.subtitle, color = InkakoColors.textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}
