/*
 * Names the range lengths refresh uses for the per-project hours.
 */
package com.tormerix.sja.ui.viewmodel

enum class SubPeriod { Day, Week, Month }
