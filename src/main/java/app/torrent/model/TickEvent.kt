/*
 * Empty class with no fields; an instance carries only its type.
 */
package app.torrent.model

class TickEvent
