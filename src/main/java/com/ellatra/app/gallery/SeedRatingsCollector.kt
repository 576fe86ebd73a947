package com.ellatra.app.gallery

import com.ellatra.app.camera.CapturedPhoto
import kotlinx.coroutines.flow.FlowCollector

/** Collecte le camera-rating des photos et le seed dans [viewModel]. */
internal class SeedRatingsCollector(private val viewModel: GalleryViewModel) : FlowCollector<List<CapturedPhoto>> {
    override suspend fun emit(value: List<CapturedPhoto>) {
        // Seeds each photo in every emitted list; an empty list seeds nothing.
        for (p in value) viewModel.seedCameraRating(p.handle, p.cameraRating)
    }
}
