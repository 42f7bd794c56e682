/*
 * Translates UI text into the language held in LocalAppLanguage, using the source text itself as
 * the lookup key. A string is first matched exactly by a resource name built from its hash. If
 * that fails, its numbers are swapped for format placeholders and the lookup is retried. Last, it
 * is matched against regex templates loaded from a raw JSON resource. Resource ids are cached per
 * source string and the templates are parsed once, so repeated lookups skip reflection and
 * parsing; the composables read the current context and language and delegate to the Context
 * extensions.
 */
package com.android.inkako.localization

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.android.inkako.R
import org.json.JSONArray
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * With no provider, lookups use SimplifiedChinese, for which localizedKnownText returns the source
 * unchanged.
 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.SimplifiedChinese }
/**
 * With no provider, the default setter ignores the chosen language.
 */
val LocalAppLanguageSetter = staticCompositionLocalOf<(AppLanguage) -> Unit> { {} }

@Composable
fun inkakoString(@StringRes id: Int, vararg args: Any): String =
    LocalContext.current.localizedString(id, LocalAppLanguage.current, *args)

/**
 * Maps source text to its string resource id, including 0 for names with no resource, so each
 * distinct string hits getIdentifier about once.
 */
private val iosLocalizationIdCache = ConcurrentHashMap<String, Int>()

// Loaded once from the raw resource; guarded by iosLocalizationIdCache.
@Volatile
private var localizationTemplates: List<LocalizationTemplate>? = null

/**
 * The template is translated before substitution; null arguments become empty strings, and
 * placeholders left without an argument stay in the output.
 */
@Composable
fun inkakoFormat(sourceTemplate: String, vararg arguments: Any?): String {
    val template = inkakoTranslatedText(sourceTemplate)
    val values = arguments.map { it?.toString().orEmpty() }
    return replaceIosFormatArguments(template, values)
}

@Composable
fun inkakoTranslatedText(source: String): String =
    LocalContext.current.localizedKnownText(source, LocalAppLanguage.current)

@Composable
fun InkakoText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        text = inkakoTranslatedText(text),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = style,
    )
}

/**
 * Unlike the String overload, the annotated text is shown as given, with no translation.
 */
@Composable
fun InkakoText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        inlineContent = inlineContent,
        onTextLayout = onTextLayout,
        style = style,
    )
}

/**
 * Builds a context whose locale is the chosen language, so the resource is resolved in that
 * language whatever the device locale is; with no args the string is fetched without formatting,
 * so a literal % in it is left alone.
 */
fun Context.localizedString(@StringRes id: Int, language: AppLanguage, vararg args: Any): String {
    val config = Configuration(resources.configuration)
    config.setLocale(Locale.forLanguageTag(language.localeTag))
    return createConfigurationContext(config).let { context ->
        if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
    }
}

// Resource name derived from the first 8 bytes of the SHA-256 of the source text.
fun iosLocalizationResourceName(source: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
    // Masking with 0xff keeps negative bytes as two hex digits, so the 8 bytes always give 16
    // characters.
    val hash = digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return "ios_l10n_$hash"
}

fun Context.localizedKnownText(source: String, language: AppLanguage): String {
    // Blank input and SimplifiedChinese skip every lookup and return the source unchanged.
    if (language == AppLanguage.SimplifiedChinese || source.isBlank()) return source

    // getIdentifier yields 0 when no resource has that name, which is treated as no exact match.
    val id = localizationResourceId(source).takeIf { it != 0 }
    if (id != null) return localizedString(id, language)

    // Fallbacks run in order: numeric placeholders, then runtime templates, then the untranslated
    // source.
    localizedNumericTemplate(source, language)?.let { return it }
    localizedRuntimeTemplate(source, language)?.let { return it }
    return source
}

private fun Context.localizationResourceId(source: String): Int =
    iosLocalizationIdCache.getOrPut(source) {
        resources.getIdentifier(
            iosLocalizationResourceName(source),
            "string",
            packageName,
        )
    }

private val localizedNumberPattern = Regex("""-?\d+(?:\.\d+)?""")

/**
 * For example, "Page 3 of 10" is tried as "Page %lld of %lld", then "Page %d of %d", then "Page %@
 * of %@", and the first with a resource gets ["3","10"] filled back in order.
 */
private fun Context.localizedNumericTemplate(source: String, language: AppLanguage): String? {
    val matches = localizedNumberPattern.findAll(source).toList()
    if (matches.isEmpty()) return null
    val arguments = matches.map { it.value }

    listOf("%lld", "%d", "%@").forEach { placeholder ->
        val template = localizedNumberPattern.replace(source, placeholder)
        val id = localizationResourceId(template).takeIf { it != 0 } ?: return@forEach
        return replaceIosFormatArguments(localizedString(id, language), arguments)
    }
    return null
}

/**
 * Templates are tried longest first, and the first whose regex matches the whole string and whose
 * resource exists wins, its captured groups becoming the arguments.
 */
private fun Context.localizedRuntimeTemplate(source: String, language: AppLanguage): String? {
    runtimeLocalizationTemplates().forEach { template ->
        val match = template.pattern.matchEntire(source) ?: return@forEach
        // Resource names from the JSON are looked up on each match and not cached in
        // iosLocalizationIdCache.
        val id = resources.getIdentifier(template.resourceName, "string", packageName)
        if (id == 0) return@forEach

        return replaceIosFormatArguments(
            localizedString(id, language),
            match.groupValues.drop(1),
        )
    }
    return null
}

private fun Context.runtimeLocalizationTemplates(): List<LocalizationTemplate> {
    // Double-checked read: the volatile field is checked without the lock, then again inside it,
    // so only one thread parses the file.
    localizationTemplates?.let { return it }

    synchronized(iosLocalizationIdCache) {
        localizationTemplates?.let { return it }

        val json = resources.openRawResource(R.raw.ios_localization_templates)
            .bufferedReader()
            .use { it.readText() }
        val array = JSONArray(json)
        // Longest sources first so the most specific template matches.
        val templates = buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects, or that lack a source or resource (optString gives
                // ""), are skipped.
                val item = array.optJSONObject(index) ?: continue
                val source = item.optString("source")
                val resource = item.optString("resource")
                if (source.isBlank() || resource.isBlank()) continue
                add(LocalizationTemplate(source, resource, iosTemplateRegex(source)))
            }
        }.sortedByDescending { it.source.length }

        localizationTemplates = templates
        return templates
    }
}

/**
 * Matches %d, %ld, %lld, %@, %f and %.Nf, each with an optional positional n$ prefix.
 */
private val iosFormatPattern = Regex("""%(?:\d+\$)?(?:lld|ld|d|@|(?:\.\d+)?f)""")

/**
 * For example, "Saved %d of %@" becomes ^Saved (-?\d+(?:\.\d+)?) of (.+?)$, with the literal parts
 * quoted so regex characters in them match themselves.
 */
private fun iosTemplateRegex(template: String): Regex {
    val pattern = buildString {
        append("^")
        var lastEnd = 0
        iosFormatPattern.findAll(template).forEach { match ->
            append(Regex.escape(template.substring(lastEnd, match.range.first)))
            // The lazy group for %@ still has to reach the text that follows or the end anchor, so
            // it can span several words.
            append(if (match.value.endsWith("@")) "(.+?)" else "(-?\\d+(?:\\.\\d+)?)")
            lastEnd = match.range.last + 1
        }
        append(Regex.escape(template.substring(lastEnd)))
        append("$")
    }
    return Regex(pattern)
}

/**
 * Returns null when the text does not fit the template; otherwise the captured values in
 * placeholder order.
 */
fun iosTemplateArguments(template: String, actual: String): List<String>? =
    iosTemplateRegex(template).matchEntire(actual)?.groupValues?.drop(1)

/**
 * Arguments fill placeholders strictly left to right, ignoring any n$ prefix; for example, "%@ of
 * %@" with ["3"] gives "3 of %@", and extra arguments are dropped.
 */
private fun replaceIosFormatArguments(template: String, arguments: List<String>): String {
    var index = 0
    return iosFormatPattern.replace(template) { match ->
        arguments.getOrNull(index++) ?: match.value
    }
}
