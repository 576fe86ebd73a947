/*
 * Shows a legal document from the app assets as a full-screen overlay. The text is loaded off the
 * main thread through produceState. It goes to a small line-by-line Markdown renderer, which turns
 * each line into a Compose element. Inline markup is removed from each line by clean before it is
 * shown, so headings, bullets, table rows, quotes and plain text all appear without markdown
 * symbols.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Versión de los textos legales.
const val LEGAL_VERSION = "1.0 (19/08/2026)"

/**
 * Overlay a pantalla completa con una página legal leída de los assets. Si el
 * idioma del dispositivo es inglés se intenta la variante `-en.md` y, si falla,
 * el documento original.
 */
@Composable
fun LegalOverlay(doc: LegalDoc, onClose: () -> Unit) {
    val context = LocalContext.current
    val loading = stringResource(R.string.editor_loading)
    val unavailable = stringResource(R.string.legal_unavailable)
    // Keyed on doc, so a new document restarts loading. The loading string is shown until the IO
    // block returns a result.
    val md by produceState(initialValue = loading, doc) {
        value = withContext(Dispatchers.IO) {
            // Only the first configured locale is checked.
            val lang = context.resources.configuration.locales[0].language
            // Every ".md" occurrence is replaced, for example "terms.md" becomes "terms-en.md". A
            // path without ".md" stays the same, so the fallback rereads the same asset.
            val path = if (lang == "en") doc.asset.replace(".md", "-en.md") else doc.asset
            // runCatching catches any exception from opening or reading. A missing English variant
            // falls back to the original asset, and if that also fails the unavailable string is
            // shown.
            runCatching { readAsset(context, path) }.getOrElse {
                runCatching { readAsset(context, doc.asset) }.getOrDefault(unavailable)
            }
        }
    }
    // System bar insets are applied before the horizontal padding, so the content stays clear of
    // status and navigation bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 22.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(doc.titleRes),
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            CircleButton(Icons.Filled.Close, stringResource(R.string.viewer_close), onClose)
        }
        // weight(1f) gives the scrolling body all the height left below the header row.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) {
            MarkdownText(md)
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Render mínimo de Markdown: encabezados #/##/###, viñetas, tablas como línea
 * compacta, citas y texto.
 */
@Composable
private fun MarkdownText(s: String) {
    // Each line is rendered on its own, so markup that spans several lines is not recognised.
    s.lineSequence().forEach { raw ->
        val line = raw.trimEnd()
        // Branch order matters. "## x" does not match "# " because its second character is '#', so
        // each heading level reaches its own branch.
        when {
            line.isBlank() -> Spacer(Modifier.height(8.dp))
            line.startsWith("# ") -> Section(line.removePrefix("# "), 24.sp, 6.dp)
            line.startsWith("## ") -> Section(line.removePrefix("## "), 18.sp, 14.dp)
            line.startsWith("### ") -> Section(line.removePrefix("### "), 15.sp, 10.dp)
            // drop(2) removes the marker and its space, "- item" gives "item".
            line.startsWith("- ") || line.startsWith("* ") ->
                Row(Modifier.padding(start = 4.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("•  ", color = InkSoft, fontSize = 13.5.sp)
                    Text(clean(line.drop(2)), color = Ink, fontSize = 13.5.sp)
                }
            // The outer pipes are trimmed and inner ones become separators, "|a|b|" gives "a · b".
            // Separator rows such as "|---|---|" show as "--- · ---".
            line.startsWith("|") -> Text(
                clean(line.trim('|').replace("|", " · ")),
                color = InkSoft,
                fontSize = 12.5.sp,
                modifier = Modifier.padding(vertical = 1.dp),
            )
            // Only "> " with a space counts as a quote; a bare ">" falls through to plain text.
            line.startsWith("> ") -> Box(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(8.dp)).background(Cloud).padding(10.dp),
            ) {
                Text(clean(line.removePrefix("> ")), color = Ink, fontSize = 13.sp)
            }
            else -> Text(
                clean(line),
                color = Ink,
                fontSize = 13.5.sp,
                modifier = Modifier.padding(vertical = 2.dp),
            )
        }
    }
}

/**
 * Adds top spacing, the cleaned heading and then 4dp below it, so each level gets a different gap
 * above it.
 */
@Composable
private fun Section(s: String, size: androidx.compose.ui.unit.TextUnit, topPad: androidx.compose.ui.unit.Dp) {
    Spacer(Modifier.height(topPad))
    Text(clean(s), color = Ink, fontSize = size, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
}

// Quita negritas/código/enlaces inline para texto plano ordenado.
private fun clean(s: String): String =
    s.replace("**", "").replace("`", "")
        .replace(Regex("\\[([^\\]]+)\\]\\([^)]+\\)"), "$1")
        .replace("*", "")

/**
 * use closes the reader even when readText throws, and the exception then reaches the caller's
 * runCatching.
 */
private fun readAsset(context: Context, name: String): String =
    context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
