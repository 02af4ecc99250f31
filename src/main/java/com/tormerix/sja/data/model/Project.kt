package com.tormerix.sja.data.model

/**
 * 项目实体
 * @param name 项目名
 * @param description 项目描述
 * @param manager 项目经理
 * @param hourlyRate 小时费率
 * @param amount 项目金额
 * @param status 状态: 进行中 / 已暂停 / 已归档
 * @param color 项目颜色标记
 * @param createdAt 创建时间戳
 * @param updatedAt 更新时间戳
 */
data class Project(
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val manager: String = "",
    val hourlyRate: Double = 0.0,
    val amount: Double = 0.0,
    val status: String = STATUS_ACTIVE,  // 进行中 / 已暂停 / 已归档
    val color: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val sortOrder: Int = 0
) {
    /**
     * The status field stores the label text itself rather than a code, so checks should compare
     * against these constants; STATUS_ACTIVE is the default.
     */
    companion object {
        const val STATUS_ACTIVE = "进行中"
        const val STATUS_PAUSED = "已暂停"
        const val STATUS_ARCHIVED = "已归档"
    }
}
