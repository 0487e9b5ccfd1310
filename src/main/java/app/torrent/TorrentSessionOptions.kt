/*
 * Holds the options a torrent session is built with and turns them into a libtorrent4j
 * SettingsPack once, at construction. Rate, connection, DHT and anonymity values go into the pack.
 * saveTorrent, enableLogging, shouldStream, streamBufferSize, dhtNodeMinimum and
 * maxSimultaneousDownload are kept outside the pack.
 */
package app.torrent

import org.libtorrent4j.SettingsPack
import org.libtorrent4j.swig.settings_pack

data class TorrentSessionOptions(
    val saveTorrent: Boolean,
    private val anonymousMode: Boolean = false,
    val enableLogging: Boolean = false,
    val shouldStream: Boolean = false,
    val streamBufferSize: Int = 8,
    private val downloadRateLimit: Int = 0,
    private val uploadRateLimit: Int = 0,
    private val connectionsLimit: Int = 400,
    val dhtNodeMinimum: Int = 10,
    private val dhtNodeLimit: Int = 88,
    private val maxSimultaneousDownload: Int = 3
) {

    /**
     * Being set in init rather than declared in the constructor, this pack is left out of equals
     * and hashCode, and copy() builds a new pack.
     */
    val sessionSettings: SettingsPack

    init {
        // Rate limits of 0 pass straight through; the peer list size is fixed at 200 whatever the
        // options are.
        sessionSettings = SettingsPack()
            .downloadRateLimit(downloadRateLimit)
            .uploadRateLimit(uploadRateLimit)
            .connectionsLimit(connectionsLimit)
            .activeDhtLimit(dhtNodeLimit)
            .anonymousMode(anonymousMode)
            .maxPeerlistSize(200)
        sessionSettings.setString(settings_pack.string_types.user_agent.swigValue(), "InTorrent")
        // Bootstrap nodes are passed as one comma-separated host:port string.
        sessionSettings.setString(settings_pack.string_types.dht_bootstrap_nodes.swigValue(), defaultDhtRouters())
    }

    private fun defaultDhtRouters(): String {
        return "router.bittorrent.com:6681," +
                "dht.transmissionbt.com:6881," +
                "dht.libtorrent.org:25401," +
                "dht.aelitis.com:6881," +
                "router.bitcomet.com:6881," +
                "router.bitcomet.com:6881," +
                "dht.transmissionbt.com:6881," +
                "router.silotis.us:6881"
    }

}
