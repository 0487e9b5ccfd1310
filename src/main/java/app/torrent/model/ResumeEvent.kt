/*
 * Field-less class; NetCallback posts a new instance on the EventBus whenever networkType is
 * assigned.
 */
package app.torrent.model

class ResumeEvent
