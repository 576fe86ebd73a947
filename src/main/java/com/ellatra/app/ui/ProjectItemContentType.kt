/*
 * Turns a per-project contentType lambda into an index-based function by reading items at that
 * index.
 */
package com.ellatra.app.ui

import com.ellatra.app.domain.Project

internal class ProjectItemContentType(
    private val contentType: (Project) -> Any?,
    private val items: List<Project>,
) : Function1<Int, Any?>
{
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
