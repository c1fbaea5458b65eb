package app.stepcounter

import android.content.Context

/**
 * Represents a source to read steps
 */
interface StepSource {

    /**
     * 获取数据来源
     *
     * @return 数据来源名称
     */
    fun getName(): String

    /**
     * 查询有没有权限
     */
    fun hasPermission(context: Context): Boolean

    /**
     * 查询手机的系统有没有提供数据源
     * @param context 上下文
     */
    fun isSupported(context: Context): Boolean

    /**
     * to init this source
     */
    fun init()

    /**
     * to stop step service
     */
    fun stopService()

    /**
     * 读取其他数据源的步数
     */
    fun readSteps(): StepCountData
}
