package com.ellatra.app.ui

import androidx.compose.runtime.Composable
import com.ellatra.app.camera.CapturedPhoto

/** Second line of a list row: format and size, e.g. "RAW · 24.3 MB". */
@Composable
internal fun photoSub(photo: CapturedPhoto): String = "${photo.formatLabel} · ${formatSize(photo.sizeBytes)}"
