/*
 * Names the two main stats tabs: by time or by project.
 */
package com.tormerix.sja.ui.viewmodel

enum class StatsMainTab { ByTime, ByProject }
