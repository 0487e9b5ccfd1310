/*
 * Field-less class, distinguished only by its type, with no data.
 */
package app.torrent.model

class StopEvent
