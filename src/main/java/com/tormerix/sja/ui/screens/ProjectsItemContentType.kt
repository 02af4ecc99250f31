/*
 * Supplies null as the lazy-list content type for each project row index.
 */
package com.tormerix.sja.ui.screens

import com.tormerix.sja.data.model.Project

class ProjectsItemContentType(
    private val items: List<Project>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
