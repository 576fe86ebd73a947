package com.ellatra.app.gallery

/**
 * Fetches the original bytes of a camera photo: `/export` for a JPEG, `/raw` for
 * everything else.
 */
suspend fun fetchOriginalBytes(viewModel: GalleryViewModel, item: PhotoItem): ByteArray? =
    if (item.photo.isJpeg) viewModel.link.fetchExportBytes(item.photo)
    else viewModel.link.fetchRawBytes(item.photo)
