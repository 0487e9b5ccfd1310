/*
 * Field-less class; instances are told apart only by their type.
 */
package app.torrent.model

class PauseEvent
