/*
 * Models a tree of folders and files in which each folder keys its children by name, and folders
 * work out their size, downloaded bytes and selection from their children when asked. Children
 * keep insertion order in a LinkedHashMap. setChecked and setPriority push a new value down
 * through the descendants and notify the parent, which recomputes its own value from its children
 * and passes the change on toward the root. setSelected and setPriorityOnly change only the node's
 * own field and propagate nothing, which is how FileTreeBuilder seeds each new node.
 */
package app.files

import java.io.File

/**
 * Represents a node in the file tree structure.
 * A node can be either a folder (directory) or a file.
 */
open class FileTreeNode {
    companion object {
        private const val TYPE_FILE = 0
        private const val TYPE_FOLDER = 1
        private const val PARENT_NAME = ".."
        private val SEPARATOR = File.separator

        fun getFolderType() = TYPE_FOLDER
        fun getFileType() = TYPE_FILE
        fun getParentName() = PARENT_NAME
        fun getSeparator() = SEPARATOR
    }

    /**
     * Fixed at construction, so a node never switches between file and folder.
     */
    private val file: Boolean
    /**
     * FileTreeBuilder gives folders -1 and leaves their file's index; FileTreeBuilder.toStates
     * skips any index outside 0 until the array size.
     */
    private val index: Int
    private val name: String
    private val parent: FileTreeNode?
    private val children: LinkedHashMap<String, FileTreeNode> = LinkedHashMap()

    private var selected: Boolean = false
    private var size: Long = 0
    private var downloadedBytes: Long = 0
    /**
     * Counts the updateCheckedState calls received since the last reset. It returns to 0 each time
     * it reaches the number of children.
     */
    private var notifiedChildCount: Long = 0
    private var priority: FilePriority

    constructor(
        index: Int,
        name: String,
        size: Long,
        downloadedBytes: Long,
        type: Int,
        parent: FileTreeNode?
    ) {
        this.priority = FilePriority(FilePriority.Priority.NORMAL)
        this.index = index
        this.name = name
        this.parent = parent
        // Any type other than TYPE_FILE gives a folder node.
        this.file = (type == TYPE_FILE)
        this.selected = false
        this.size = size
        this.downloadedBytes = downloadedBytes
        this.notifiedChildCount = 0
    }

    open fun setDownloadedBytes(value: Long) {
        downloadedBytes = value
    }

    open fun getSize(): Long {
        // A folder built with size 0 sums its children once and stores the total in size, so later
        // calls return that stored total. For example, children of 100 and 50 make the folder 150
        // from then on. The sum is redone only while the stored value is still 0.
        if (size == 0L && children.isNotEmpty()) {
            for (child in children.values) {
                size += child.getSize()
            }
        }
        return size
    }

    open fun addChild(child: FileTreeNode) {
        // Keyed by the child's name, so a second child with the same name replaces the first.
        children[child.name] = child
    }

    open fun hasChild(key: String?): Boolean = children.containsKey(key)

    open fun getChild(key: String?): FileTreeNode? = children[key]

    open fun getChildren(): Collection<FileTreeNode> = children.values

    open fun getChildCount(): Int = children.size

    open fun getPriority(): FilePriority = priority

    fun getIndex(): Int = index

    fun getName(): String = name

    fun getParent(): FileTreeNode? = parent

    /**
     * Construct the file path from the root (excluded) down to this node.
     */
    open fun getPath(): String {
        var result = ""
        var node: FileTreeNode? = this
        // Stops at the node whose parent is null, so the root's name is never part of the path.
        // For root/a/b.txt this gives "a" + separator + "b.txt", and for the root itself it gives
        // "".
        while (node?.parent != null) {
            result = if (result.isNotEmpty()) {
                "${node.name}${File.separator}$result"
            } else {
                node.name
            }
            node = node.parent
        }
        return result
    }

    open fun getDownloadedBytes(): Long {
        // A folder overwrites its stored value on every call with the sum over its selected
        // children only. A leaf returns whatever setDownloadedBytes last stored.
        if (children.isNotEmpty()) {
            downloadedBytes = 0L
            for (child in children.values) {
                if (child.isSelected()) {
                    downloadedBytes += child.getDownloadedBytes()
                }
            }
        }
        return downloadedBytes
    }

    open fun isFile(): Boolean = file

    open fun isSelected(): Boolean {
        if (children.isNotEmpty()) {
            // A folder counts as selected when any child does, recursively, and its own field is
            // ignored. A node without children returns its own field.
            return children.values.any { it.isSelected() }
        }
        return selected
    }

    /**
     * Recompute this node's priority from its children (NORMAL when they differ)
     * and pass it on to the parent.
     */
    open fun updatePriority(priority: FilePriority, sameAsParent: Boolean) {
        // When sameAsParent is false, or the node has no children, nothing changes and the call
        // goes no further up.
        if (children.isNotEmpty() && sameAsParent) {
            var commonPriority: FilePriority? = null
            for (child in children.values) {
                if (commonPriority == null) {
                    commonPriority = child.priority
                } else if (commonPriority != child.priority) {
                    commonPriority = FilePriority(FilePriority.Priority.NORMAL)
                    break
                }
            }
            // Not null here, because the loop has run at least once over the non-empty children.
            this.priority = commonPriority!!
            parent?.updatePriority(this.priority, sameAsParent)
        }
    }

    open fun setChecked(selected: Boolean, shouldUpdateParent: Boolean) {
        propagateChecked(selected, true, shouldUpdateParent)
    }

    /**
     * Set the selected state on this node and all descendants, notifying the parent when called directly.
     */
    private fun propagateChecked(selected: Boolean, isDirectCaller: Boolean, shouldUpdateParent: Boolean) {
        this.selected = selected

        if (isDirectCaller) {
            // Only the node that setChecked was called on notifies its parent. Its descendants
            // pass isDirectCaller = false.
            parent?.updateCheckedState(shouldUpdateParent)
        }

        if (getChildCount() != 0) {
            for (child in children.values) {
                // A child whose field already equals the new value is not visited, and neither is
                // its subtree.
                if (child.selected != selected) {
                    child.propagateChecked(selected, false, shouldUpdateParent)
                }
            }
        }
    }

    open fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    /**
     * Called by a child; recomputes the selected state when forced or once every child has reported.
     */
    @Synchronized
    private fun updateCheckedState(shouldUpdate: Boolean) {
        // Synchronized per node because this counter is shared between calls. For a folder with 3
        // children and shouldUpdate false, the first two calls only count. The third call resets
        // the count, recomputes, and notifies the parent. With shouldUpdate true, every call
        // recomputes.
        notifiedChildCount++
        val allNotified = (notifiedChildCount == children.size.toLong())
        if (allNotified) {
            notifiedChildCount = 0
        }
        if (children.isNotEmpty() && (shouldUpdate || allNotified)) {
            var checkedChildren: Long = 0
            for (child in children.values) {
                if (child.selected) checkedChildren++
            }
            selected = (checkedChildren > 0)
            parent?.updateCheckedState(shouldUpdate)
        }
    }

    open fun getSelectedSize(): Long {
        if (children.isNotEmpty()) {
            var total: Long = 0
            for (child in children.values) {
                if (child.isSelected()) {
                    total += child.getSelectedSize()
                }
            }
            return total
        }
        // A leaf contributes its size only while it is selected.
        return if (isSelected()) getSize() else 0
    }

    open fun setPriority(priority: FilePriority, recursive: Boolean) {
        applyPriority(priority, true, recursive)
    }

    open fun setPriorityOnly(priority: FilePriority) {
        this.priority = priority
    }

    /**
     * Set the priority for this node and all descendants, notifying the parent when called directly.
     */
    private fun applyPriority(priority: FilePriority, isDirectCaller: Boolean, shouldUpdateParent: Boolean) {
        this.priority = priority

        if (isDirectCaller) {
            parent?.updatePriority(priority, shouldUpdateParent)
        }

        if (children.isNotEmpty()) {
            for (child in children.values) {
                // Compares getType() rather than the priority objects, and skips children that
                // already have the same type.
                if (child.priority.getType() != priority.getType()) {
                    child.applyPriority(priority, false, shouldUpdateParent)
                }
            }
        }
    }
}
