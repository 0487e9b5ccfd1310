/*
 * Bundles a mutable ArrayList of TorrentItem with a Boolean flag; the list is stored by reference.
 */
package app.torrent.model

import app.status.TorrentItem

class ItemsHolder(val items : java.util.ArrayList<TorrentItem>, val flag: Boolean)
