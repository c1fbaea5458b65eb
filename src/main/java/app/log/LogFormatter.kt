package app.log

import com.elvishew.xlog.formatter.border.BorderFormatter

/**
 * Border formatter of the file logger: logs are written without borders.
 */
class LogFormatter : BorderFormatter {
    override fun format(data: Array<String>): String {
        return ""
    }
}
