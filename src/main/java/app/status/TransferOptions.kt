package app.status

/**
 * Mutable settings holder; retryLimit defaults to 2, everything else to zero or false.
 */
class TransferOptions {

    var maxConnections: Int = 0

    var retryLimit: Int = 2

    var autoStart: Boolean = false

    var port: Int = 0

    var timeout: Int = 0

    companion object

}
