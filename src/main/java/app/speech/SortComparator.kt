/*
 * Orders elements of several unrelated types with a single comparator class, where the `kind`
 * chosen at construction picks both the element type and the key. Kinds 0 to 4 order `AudioChunk2`
 * by `sequence`, kind 5 orders maps by their `"name"` entry, kinds 6 and 7 order Bluetooth devices
 * by name, kind 8 orders reflected methods by name and kind 9 orders `KParameter` values by name.
 * Kind 10 defers to descriptor visibility ordering, and every other kind orders `GapWorker` tasks.
 * Elements that don't match the kind's type fail their cast and throw.
 */
package app.speech

import android.bluetooth.BluetoothDevice
import ai.obdanix.protocol.AudioChunk2
import androidx.recyclerview.widget.GapWorker
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility
import java.lang.reflect.Method

/**
 * One instance handles one element type; mixing types in a sorted collection throws on the first
 * mismatched cast.
 */
class SortComparator(val kind: Int) : Comparator<Any> {
    override fun compare(op1: Any, op2: Any): Int =
        when (kind) {
            // Kinds 0 through 4 share the same body, so any of them sorts chunks by ascending
            // sequence.
            0 -> {
                val left = (op1 as AudioChunk2).sequence
                val right = (op2 as AudioChunk2).sequence
                compareValues(left, right)
            }
            1 -> {
                val left = (op1 as AudioChunk2).sequence
                val right = (op2 as AudioChunk2).sequence
                compareValues(left, right)
            }
            2 -> {
                val left = (op1 as AudioChunk2).sequence
                val right = (op2 as AudioChunk2).sequence
                compareValues(left, right)
            }
            3 -> {
                val left = (op1 as AudioChunk2).sequence
                val right = (op2 as AudioChunk2).sequence
                compareValues(left, right)
            }
            4 -> {
                val left = (op1 as AudioChunk2).sequence
                val right = (op2 as AudioChunk2).sequence
                compareValues(left, right)
            }
            5 -> {
                // A map with no `"name"` entry, or a non-String value there, makes the cast throw
                // instead of sorting.
                val left = (op1 as Map<*, *>)["name"] as String
                val right = (op2 as Map<*, *>)["name"] as String
                compareValues(left, right)
            }
            6 -> {
                // A null device name becomes the empty string, so unnamed devices sort before
                // every named one.
                val left = (op1 as BluetoothDevice).name ?: ""
                val right = (op2 as BluetoothDevice).name ?: ""
                compareValues(left, right)
            }
            7 -> {
                val left = (op1 as BluetoothDevice).name ?: ""
                val right = (op2 as BluetoothDevice).name ?: ""
                compareValues(left, right)
            }
            8 -> {
                val left = (op1 as Method).name
                val right = (op2 as Method).name
                compareValues(left, right)
            }
            9 -> {
                // `KParameter.name` can be null, and `compareValues` counts null as smaller, so
                // unnamed parameters come first.
                val left = (op1 as kotlin.reflect.KParameter).name
                val right = (op2 as kotlin.reflect.KParameter).name
                compareValues(left, right)
            }
            // A null from DescriptorVisibilities.compare counts as equal.
            10 -> DescriptorVisibilities.compare(op1 as DescriptorVisibility, op2 as DescriptorVisibility) ?: 0
            else -> {
                val left = op1 as GapWorker.Task
                val right = op2 as GapWorker.Task
                // Order: tasks with a view first, then those needed next frame, then view velocity
                // descending, then distance ascending. Example: velocity 5 vs 3 gives 3 - 5 = -2,
                // so the velocity 5 entry comes first.
                when {
                    (left.view == null) != (right.view == null) ->
                        if (left.view == null) 1 else -1
                    left.neededNextFrame != right.neededNextFrame ->
                        if (left.neededNextFrame) -1 else 1
                    else -> {
                        val difference = right.viewVelocity - left.viewVelocity
                        // Equal velocity falls back to distance. Example: distances 2 and 7 give 2
                        // - 7 = -5, so the nearer task comes first.
                        if (difference != 0) difference else left.distanceToItem - right.distanceToItem
                    }
                }
            }
        }
}
