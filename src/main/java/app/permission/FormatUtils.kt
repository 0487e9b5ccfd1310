/*
 * Turns byte counts and second counts into short readable strings, using 1024 steps for sizes and
 * day, hour and minute units for durations.
 */
package app.permission

class FormatUtils {

    companion object {

        /**
         * Tests run from TB down, so the largest unit reached wins; e.g. 1,572,864 is at least
         * 1024 * 1024 and prints 1.50MB. Anything under 1024 prints whole bytes, so 0 gives 0B.
         */
        fun formatSize(size: Long): String {
            if (size >= 1024L * 1024 * 1024 * 1024) {
                val tb: Double = size.toDouble() / (1024L * 1024 * 1024 * 1024)
                return String.format("%.2fTB", tb)
            }
            if (size >= 1024 * 1024 * 1024) {
                val gb: Double = size.toDouble() / (1024 * 1024 * 1024)
                return String.format("%.2fGB", gb)
            }
            if (size >= 1024 * 1024) {
                val mb: Double = size.toDouble() / (1024 * 1024)
                return String.format("%.2fMB", mb)
            }
            if (size >= 1024) {
                val kb: Double = size.toDouble() / 1024
                return String.format("%.2fKB", kb)
            }
            return "${size}B"
        }

        /**
         * Shows only the two largest nonzero units; e.g. 3,725 gives 0 days, 1 hour, 2 minutes and
         * 5 seconds, printed as 1h 2m with the seconds dropped.
         */
        fun formatDuration(seconds: Long): String {
            val days: Long = seconds / (60 * 60 * 24)
            val hours: Long = (seconds % (60 * 60 * 24)) / (60 * 60)
            val minutes: Long = (seconds % (60 * 60)) / 60
            val secondsLeft: Long = seconds % 60
            return when {
                days > 0 -> {
                    String.format("%sd %sh", days, hours)
                }
                hours > 0 -> {
                    String.format("%sh %sm", hours, minutes)
                }
                minutes > 0 -> {
                    String.format("%sm %ss", minutes, secondsLeft)
                }
                else -> {
                    String.format("%ss", secondsLeft)
                }
            }
        }
    }
}
