/*
 * Maps a list index to the project at that index, then to its key.
 */
package com.ellatra.app.ui

import com.ellatra.app.domain.Project

internal class ProjectItemKey(
    private val key: (Project) -> Any,
    private val items: List<Project>,
) : Function1<Int, Any>
{
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
