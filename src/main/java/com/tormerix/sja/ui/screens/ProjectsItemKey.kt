/*
 * Builds each row's key by passing the index and its project to key.
 */
package com.tormerix.sja.ui.screens

import com.tormerix.sja.data.model.Project

class ProjectsItemKey(
    private val key: (Int, Project) -> Any,
    private val items: List<Project>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
