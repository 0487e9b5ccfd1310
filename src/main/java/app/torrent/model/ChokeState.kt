/*
 * Field-less class whose instances carry nothing beyond their type.
 */
package app.torrent.model

class ChokeState
