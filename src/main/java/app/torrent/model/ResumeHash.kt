/*
 * Wraps one read-only hash string, passed through without any checks.
 */
package app.torrent.model

class ResumeHash(val hash: String)
