/*
 * Adapts a remote coverage tree view model into a Swing tree model that loads nodes lazily. The
 * tree asks for the root and children on the background invoker. Each request starts an RD call
 * and blocks in a spin wait until the result arrives, a write action becomes pending, or the error
 * timeout passes. Fetched nodes are cached by id, and each parent keeps its list of children. When
 * the remote model reports a structure, data or search change, the cache and root id are reset on
 * the background invoker, and a structure change is then fired on the event dispatch thread.
 */
package com.jetbrains.dotCover.ui.coverageTree

import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.createLifetime
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.util.concurrency.Invoker
import com.intellij.util.concurrency.InvokerSupplier
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.framework.isCanceled
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.measureTimeMillis
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rider.model.RdDotCoverCoverageNode
import com.jetbrains.rider.model.RdDotCoverCoverageTreeSearch
import com.jetbrains.rider.model.RdDotCoverCoverageTreeViewModel
import java.time.Duration
import java.util.concurrent.TimeoutException

class RiderDotCoverCoverageTreeModel(private val rdTreeModel: RdDotCoverCoverageTreeViewModel, rdTreeSearch: RdDotCoverCoverageTreeSearch)
    : BaseTreeModel<RiderDotCoverCoverageTreeNode>(), InvokerSupplier {

    /**
     * The warning threshold is 3000 ms and the error threshold 30000 ms: a call slower than the
     * first is logged, and a call still unfinished at the second throws.
     */
    private val myRpcTimeout = RpcTimeouts(3000, 30000)
    private val myForeground = Invoker.forEventDispatchThread(this)
    private val myBackground = Invoker.forBackgroundThreadWithReadAction(this)
    /**
     * Null until the root is first requested, and set back to null on every remote change so that
     * the next request for the root's children fetches the root again.
     */
    private var myRootId: Int? = null
    /**
     * Read and cleared only on the background invoker, so the tree's requests and the reset never
     * interleave.
     */
    private val myNodesCache = HashMap<Int, RiderDotCoverCoverageTreeNode>()
    /**
     * A local placeholder root whose single child is the remote root node.
     */
    private val myTreeRoot = RootNode()

    private val lifetime = createLifetime()

    /**
     * Fired before the cache reset is queued, so listeners hear of a change before the tree
     * reloads.
     */
    val onRdTreeModelChanged = Signal.Void()

    var comparator: Comparator<RiderDotCoverCoverageTreeNode>? = null
        set(value) {
            // Must be set on the event dispatch thread. Setting the same value does nothing, and a
            // new value fires a full structure change so that every expanded parent is sorted
            // again.
            assert(myForeground.isValidThread) { decodeString(-131594280 - -14108, -131594280 - -15419, 84322961332938L.toInt()) }
            if (field == value) return

            field = value
            treeStructureChanged(null, null, null)
        }

    init {
        // All three remote signals lead to the same reset.
        rdTreeModel.treeStructureChanged.advise(lifetime) { onRdTreeModelChanged() }
        rdTreeModel.treeDataChanged.advise(lifetime) { onRdTreeModelChanged() }
        rdTreeSearch.searchIsFinished.advise(lifetime) { onRdTreeModelChanged() }
    }

    override fun getRoot(): Any {
        assert(myBackground.isValidThread) {
            decodeString(550756140 - 30899, -550756140 - -(-18865).toChar().code, 47983925346886L.toInt())
        }
        return myTreeRoot
    }

    override fun getChildren(parent: Any?): List<RiderDotCoverCoverageTreeNode> {
        assert(myBackground.isValidThread) {
            decodeString(1475979270 - (-13075).toChar().code, -1475848200 + -(-4683).toChar().code, 99361249361702L.toInt())
        }
        if (parent is RootNode) {
            if (myRootId == null) myRootId = prepareRoot(lifetime)
            // The double-bang is safe only because prepareRoot has just cached this id, and a
            // reset can't run in between on the same invoker.
            return listOf(myNodesCache[myRootId!!]!!)
        }
        if (parent !is RiderDotCoverCoverageTreeNode) {
            return listOf()
        }
        if (parent.children == null)
            // Children are fetched once per node object. After a reset the nodes are new objects,
            // so the old lists go away with the old nodes.
            parent.children = prepareChildren(lifetime, parent).map { myNodesCache[it]!! }
        // Assigned on every call, so the sorted view always uses the current comparator.
        parent.comparator = comparator

        return parent.sortedChildren!!
    }

    override fun getInvoker(): Invoker {
        return myBackground
    }

    private fun prepareRoot(lifetime: Lifetime): Int {
        return createNode(executeCancelableSyncCall(rdTreeModel.getRoot.start(lifetime, Unit, SynchronousScheduler),
            decodeString(-924436710 + -(-6596).toChar().code, -924567780 - -(-11044).toChar().code, 69457286624482L.toInt())))
    }

    private fun prepareChildren(lifetime: Lifetime, parent: RiderDotCoverCoverageTreeNode): List<Int> {
        val result: List<RdDotCoverCoverageNode> = executeCancelableSyncCall(rdTreeModel.getChildren.start(lifetime, parent.id, SynchronousScheduler),
            decodeString(-1726191900 - -24245, -1726191900 - -13157, 137703515283876L.toInt()))!!
        val ids: MutableList<Int> = mutableListOf()
        for (node in result) {
            // A cached id keeps its existing node and any children it has already loaded. Only
            // unseen ids create nodes: for children [5, 7] with 5 cached, 5 is reused and 7 is
            // created.
            ids.add(if (myNodesCache.containsKey(node.id)) node.id else createNode(node))
        }
        return ids
    }

    private fun createNode(rdNode: RdDotCoverCoverageNode): Int {
        val node = RiderDotCoverCoverageTreeNode(rdNode)
        // A node with an id that is already cached replaces the earlier entry.
        myNodesCache[node.id] = node
        return node.id
    }

    /**
     * Blocks the calling thread until the task has a result, polling with an eternal lifetime so
     * that only the timeout or the cancel check can end the wait early. With the values above, a
     * result arriving at 4000 ms is returned but logged. No result by 30000 ms throws a
     * TimeoutException naming the call and the limit.
     */
    private fun <TRes> executeCancelableSyncCall(task: IRdTask<out TRes>, name: String): TRes {
        val time = measureTimeMillis {
            val errorAwaitTimeMs = myRpcTimeout.errorAwaitTimeMs

            val isFinished = SpinWait.spinUntil(Lifetime.Eternal, Duration.ofMillis(errorAwaitTimeMs)) {
                val hasValue = task.result.hasValue
                if (!hasValue) {
                    // The write-action check runs only while no result has arrived, so a finished
                    // call still returns even if a write action is then pending.
                    executeCancelableSyncCallCheckForCanceled()
                }
                hasValue
            }
            if (!isFinished) throw TimeoutException(
                decodeString(1659084060 + 8279, 1659084060 + 10225, 93567521626437L.toInt()) + name +
                        decodeString(1659084060 + 8278, -1659084060 - -2768, 93567521626437L.toInt()) + errorAwaitTimeMs +
                        decodeString(1659084060 + 8277, -1659084060 - 10521, 93567521626437L.toInt()))
        }

        // The measured time covers the whole wait. Passing the warning threshold only logs and
        // never throws.
        if (time > myRpcTimeout.warnAwaitTimeMs) {
            RdReactiveBase.logAssert.error {
                decodeString(-776851890 - 7340, 776851890 + 8193, 67851116492176L.toInt()) + name +
                        decodeString(-776851890 - 7339, -776851890 - 10493, 67851116492176L.toInt()) + time +
                        decodeString(-776851890 - 7342, -776851890 - -6954, 67851116492176L.toInt())
            }
        }

        // A task cancelled on the remote side surfaces as a ProcessCanceledException rather than
        // as a result.
        if (task.isCanceled) {
            throw ProcessCanceledException()
        }

        @Suppress("UNCHECKED_CAST")
        return (task.result.valueOrThrow as RdTaskResult<TRes>).unwrap()
    }

    private fun onRdTreeModelChanged() {
        onRdTreeModelChanged.fire(Unit)
        // The clearing is queued on the background invoker so that it runs on the thread that
        // reads the cache. The structure change is queued on the event dispatch thread only after
        // the cache is empty, so the reload fetches fresh nodes.
        myBackground.invoke {
            myNodesCache.clear()
            myRootId = null
            myForeground.invokeLater { treeStructureChanged(null, null, null) }
        }
    }

    // Aborts the synchronous wait while a write action is pending
    private fun executeCancelableSyncCallCheckForCanceled() {
        // Throwing here abandons the wait, so the background read action does not hold up a
        // pending write.
        if (ApplicationManagerEx.getApplicationEx().isWriteActionPending) {
            throw ProcessCanceledException()
        }
    }

    /**
     * A distinct type, so that getChildren can tell the placeholder root from real nodes.
     */
    class RootNode {
        override fun toString(): String {
            return label
        }

        companion object {
            private val LABEL_KEY = intArrayOf(79, 55, 124, 68, 52, 15, 68)

            // Decoded once from its XOR-encoded form
            private val label: String = "".toCharArray().let { chars ->
                for (i in chars.indices) {
                    // Each character is XORed with the key value at its position, cycling through
                    // the key.
                    chars[i] = (chars[i].code xor LABEL_KEY[i % LABEL_KEY.size]).toChar()
                }
                String(chars).intern()
            }
        }
    }

    companion object {
        /**
         * A seven-value mask, cycled over the characters of each packed string.
         */
        private val PACK_KEY = intArrayOf(87, 34, 112, 68, 100, 46, 85)

        private val CHAR_KEYS = intArrayOf(
            20, 223, 228, 209, 165, 164, 21, 183, 18, 126,
            233, 224, 156, 17, 122, 197, 134, 97, 247, 44,
            230, 192, 94, 248, 86, 139, 104, 202, 91, 111,
            7, 39, 180, 133, 31, 145, 117, 231, 226, 154,
            174, 57, 73, 251, 136, 106, 149, 30, 171, 62,
            130, 211, 157, 6, 244, 212, 79, 170, 16, 182,
            229, 206, 166, 235, 253, 213, 56, 187, 144, 152,
            59, 88, 9, 205, 15, 240, 137, 35, 58, 43,
            194, 195, 72, 186, 191, 161, 222, 71, 150, 138,
            95, 14, 12, 0, 116, 151, 173, 142, 172, 32,
            45, 118, 81, 184, 69, 93, 3, 132, 13, 114,
            227, 163, 232, 245, 89, 167, 219, 254, 75, 37,
            107, 162, 2, 65, 52, 27, 108, 193, 112, 100,
            22, 29, 147, 199, 8, 61, 33, 1, 90, 201,
            141, 64, 115, 210, 85, 82, 148, 51, 53, 109,
            214, 38, 207, 46, 80, 252, 120, 125, 198, 128,
            40, 215, 68, 239, 169, 54, 129, 41, 135, 66,
            23, 60, 28, 101, 127, 238, 250, 175, 216, 87,
            119, 140, 63, 160, 225, 218, 67, 181, 124, 121,
            84, 196, 26, 177, 123, 96, 208, 55, 102, 76,
            34, 5, 78, 158, 185, 217, 255, 236, 103, 47,
            189, 178, 220, 221, 179, 190, 200, 105, 10, 113,
            50, 131, 234, 70, 25, 83, 188, 110, 243, 159,
            168, 176, 42, 92, 36, 203, 155, 249, 49, 146,
            24, 48, 98, 11, 246, 143, 237, 204, 77, 153,
            19, 99, 74, 241, 4, 242
        )

        // Encoded strings, unpacked from length-prefixed XOR-masked blobs
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Filled lazily by decodeString, one slot per entry of the unpacked table.
         */
        private val decodedStrings = arrayOfNulls<String>(17)

        /**
         * Each blob holds strings back to back. The first length comes with the blob, and every
         * later string is preceded by one character whose code is its length. With a first length
         * of 11, the string is characters 0 to 10, the length character is at 11, and the next
         * string starts at 12.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(17)
            var count = 0
            // The count carries on across blobs, so both fill one table in order.
            for ((blob, firstLength) in listOf("" to 11, "" to 2)) {
                var index = -1
                var length = firstLength
                while (blob.isNotEmpty()) {
                    index++
                    val chars = blob.substring(index, index + length).toCharArray()
                    for (i in chars.indices) {
                        chars[i] = (chars[i].code xor PACK_KEY[i % PACK_KEY.size]).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    index += length
                    if (index >= blob.length) break
                    length = blob[index].code
                }
            }
            return strings
        }

        private fun decodeString(selector: Int, seed: Int, key: Int): String {
            // The slot comes from the low 16 bits of key xor selector xor 9274. Each call site
            // passes a triple chosen to give its own slot.
            val index = 0xFFFF and (key xor selector xor 9274)
            decodedStrings[index]?.let { return it }
            // An empty slot returns an empty string, and nothing is cached for it.
            val chars = encodedStrings[index]?.toCharArray() ?: return ""
            // The low byte of the first character picks an offset from the table.
            val offset = CHAR_KEYS[chars[0].code and 0xFF]
            val mixed = seed xor key
            // The two starting keys are the low byte and the next byte of seed xor key, each minus
            // the offset and wrapped into 0 to 255.
            var evenKey = ((mixed and 0xFF) - offset).let { if (it < 0) it + 256 else it }
            var oddKey = (((mixed and 0xFFFF) ushr 8) - offset).let { if (it < 0) it + 256 else it }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits and then XORed with the
                    // character just decoded. Each character therefore depends on the earlier
                    // characters of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xFF
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xFF
                }
            }
            val s = String(chars).intern()
            // Later calls for the same slot return this cached string.
            decodedStrings[index] = s
            return s
        }
    }
}
