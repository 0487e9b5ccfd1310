/*
 * Empty class with no fields, distinguished only by its type.
 */
package app.torrent.model

class IdleEvent
