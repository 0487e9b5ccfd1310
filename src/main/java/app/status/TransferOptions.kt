package app.status

/**
 * One download mode row of TransmissionModeDialog; mode defaults to 2, everything else to 0 or
 * false.
 */
class TransferOptions {

    var downloadSpeed: Int = 0

    var mode: Int = 2

    var checked: Boolean = false

    var uploadSpeed: Int = 0

    var activeLimit: Int = 0

}
