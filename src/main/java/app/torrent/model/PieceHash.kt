/*
 * Single read-only hash string, stored as given with no checks.
 */
package app.torrent.model

class PieceHash(val hash: String)
