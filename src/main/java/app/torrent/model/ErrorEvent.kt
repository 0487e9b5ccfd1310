/*
 * Field-less class; an instance carries no data besides its type.
 */
package app.torrent.model

class ErrorEvent
