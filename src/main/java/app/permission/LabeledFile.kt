/*
 * Only getName changes; path, listing and existence checks still follow the real path.
 */
package app.permission

import java.io.File

/**
 * A folder listed under a label of its own ("..", a storage name) instead of its file name.
 */
class LabeledFile(path: String, private val label: String) : File(path) {

    override fun getName(): String = label
}
