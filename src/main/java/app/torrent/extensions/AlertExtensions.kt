package app.torrent.extensions

import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.TorrentAlert

/**
 * Checks if an alert has a valid torrent handle.
 * 
 * @return true if the alert is a torrent alert with a valid handle
 */
fun Alert<*>.hasValidTorrentHandle(): Boolean {
    // Non-torrent alerts and a null handle() both give false, since null == true is false.
    return (this as? TorrentAlert<*>)?.handle()?.isValid == true
}

/**
 * Checks if an alert is related to a torrent.
 * 
 * @return true if the alert is torrent-related
 */
fun Alert<*>.isTorrentAlert(): Boolean {
    return this is TorrentAlert<*>
}
