package app.torrent.extensions

import e.a.c0.c_2
import e.a.c0.y1

/**
 * Checks if an alert has a valid torrent handle.
 * 
 * @return true if the alert is a torrent alert with a valid handle
 */
fun c_2<*>.hasValidTorrentHandle(): Boolean {
    // Non-y1 alerts and a null e() both give false, since null == true is false.
    return (this as? y1)?.e()?.n() == true
}

/**
 * Checks if an alert is related to a torrent.
 * 
 * @return true if the alert is torrent-related
 */
fun c_2<*>.isTorrentAlert(): Boolean {
    return this is y1
}
