package com.tormerix.sja.ui.viewmodel

/**
 * 表示用户当前所在的认证页面。
 */
enum class AuthDestination { LOGIN, REGISTER, FORGOT_PASSWORD }
