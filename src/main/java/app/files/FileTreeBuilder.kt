package app.files

import org.libtorrent4j.FileStorage
import org.libtorrent4j.Priority
import java.io.File

/**
 * Utility class responsible for constructing the file tree
 * from a torrent's file list.
 */
class FileTreeBuilder {

    companion object {

        /**
         * Creates a new node; leaf entries keep the file's data.
         */
        private fun createNode(
            index: Int,
            name: String,
            size: Long,
            downloadedBytes: Long,
            parentNode: FileTreeNode?,
            isLeaf: Boolean
        ): FileTreeNode {
            // Intermediate entries get index -1 and size 0, so getSize sums their children and
            // toStates skips them.
            return if (isLeaf) {
                FileTreeNode(index, name, size, downloadedBytes, FileTreeNode.getFileType(), parentNode)
            } else {
                FileTreeNode(-1, name, 0, 0, FileTreeNode.getFolderType(), parentNode)
            }
        }

        /**
         * Builds a tree structure from a list of raw [FileItem] entries.
         * @return Pair containing the root node and an array mapping each file index to its node.
         */
        fun buildTree(rawFileItems: List<FileItem>): Pair<FileTreeNode, Array<FileTreeNode?>> {
            val separator = FileTreeNode.getSeparator()
            val root = FileTreeNode(-1, separator, 0, 0, FileTreeNode.getFolderType(), null)
            val nodesByIndex = arrayOfNulls<FileTreeNode>(rawFileItems.size)

            // Sorting a copy leaves the caller's list untouched; the prefix reuse below only helps
            // when consecutive items share a directory.
            val sortedItems = ArrayList(rawFileItems)
            sortedItems.sort()

            var currentNode = root
            var previousPath = ""

            for (item in sortedItems) {
                val fileItem = item
                val pathFragment: String

                // Handle directory continuation or root reset
                if (previousPath.isNotEmpty()) {
                    // Compared ignoring case, so a prefix that differs from the previous item's
                    // only in case reuses the same nodes.
                    if (fileItem.path.regionMatches(0, previousPath, 0, previousPath.length, ignoreCase = true)) {
                        // currentNode is left at the node reached for the previous item, so only
                        // the remaining fragment is walked from there.
                        pathFragment = fileItem.path.substring(previousPath.length)
                    } else {
                        currentNode = root
                        pathFragment = fileItem.path
                    }
                } else {
                    currentNode = root
                    pathFragment = fileItem.path
                }

                val parts = pathFragment.split(Regex(File.separator)).toTypedArray()
                // previousPath is the item path without its last part, keeping the trailing
                // separator, e.g. "a/b/c.txt" gives "a/b/".
                previousPath = fileItem.path.substring(0, fileItem.path.length - parts[parts.size - 1].length)

                // Traverse or create the hierarchy for this file entry
                for (i in parts.indices) {
                    if (!currentNode.hasChild(parts[i])) {
                        val newNode = createNode(
                            fileItem.index,
                            parts[i],
                            fileItem.size,
                            fileItem.downloadedBytes,
                            currentNode,
                            i == parts.size - 1
                        )
                        // Every node created for an item is stored at its index, so the entry ends
                        // on the last one created, the leaf when it is new. fileItem.index must
                        // lie in 0 until rawFileItems.size.
                        nodesByIndex[fileItem.index] = newNode
                        currentNode.addChild(newNode)
                        // Intermediate nodes take the priority and selection of the first item
                        // that created them.
                        newNode.setPriorityOnly(fileItem.priority)
                        newNode.setSelected(fileItem.isWanted)
                    }

                    val child = currentNode.getChild(parts[i])
                    if (child != null && !child.isFile()) {
                        currentNode = child
                    }
                }
            }

            return Pair(root, nodesByIndex)
        }

        /**
         * Builds a tree from a [FileStorage] object reference.
         * Returns a pair of the file tree and its lookup array, or null without a source.
         */
        fun buildTreeFromInfo(torrentInfo: FileStorage?): Pair<FileTreeNode, Array<FileTreeNode?>>? {
            val fileList = ArrayList<FileItem>()
            // Returns null only for a null torrentInfo; a source with no entries still gives a
            // root with no children and an empty array.
            torrentInfo?.let {
                for (i in 0 until it.numFiles()) {
                    val path = it.filePath(i)
                    val size = it.fileSize(i)

                    fileList.add(
                        FileItem(
                            path,
                            i,
                            size,
                            FilePriority(FilePriority.Priority.NORMAL),
                            0,
                            true
                        )
                    )
                }
                return buildTree(fileList)
            }
            return null
        }

        /**
         * Converts an array of file nodes into their priority and selection state arrays.
         */
        fun toStates(root: Array<FileTreeNode?>?): Pair<Array<Priority?>?, Array<Boolean?>?> {
            if (root == null) {
                return Pair(null, null)
            }

            val priorities = arrayOfNulls<Priority>(root.size)
            val selections = arrayOfNulls<Boolean>(root.size)

            // A node lands at its own index, not its array position; null slots and out-of-range
            // indices such as -1 leave both arrays null there.
            for (node in root) {
                if (node != null && node.getIndex() >= 0 && node.getIndex() < root.size) {
                    priorities[node.getIndex()] = node.getPriority().getPriority()
                    selections[node.getIndex()] = node.isSelected()
                }
            }

            return Pair(priorities, selections)
        }
    }
}
