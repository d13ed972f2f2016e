package app.speech

import android.bluetooth.BluetoothDevice
import ai.obdanix.protocol.AudioChunk2
import java.lang.reflect.Method

/**
 * kind selects the ordering. Kinds 0–4 all sort AudioChunk2 by ascending sequence, and kinds 6 and
 * 7 both sort devices by name.
 */
class SortComparator(val kind: Int) : Comparator<Any> {
    override fun compare(op1: Any, op2: Any): Int =
        when (kind) {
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
                // A missing or non-String "name" entry throws.
                val left = (op1 as Map<*, *>)["name"] as String
                val right = (op2 as Map<*, *>)["name"] as String
                compareValues(left, right)
            }
            6 -> {
                // Devices with a null name compare as "", so they sort first.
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
                val left = (op1 as c4.l_2 as f4.T_2).a()
                val right = (op2 as c4.l_2 as f4.T_2).a()
                compareValues(left, right)
            }
            // A null from l4.o_2.b counts as equal.
            10 -> l4.o_2.b(op1 as l4.n_2, op2 as l4.n_2) ?: 0
            else -> {
                val left = op1 as m1.g_2
                val right = op2 as m1.g_2
                // Order: non-null d first, then a == true first, then b descending, then c
                // ascending. Example: b 5 vs 3 gives 3 - 5 = -2, so the b = 5 entry comes first.
                when {
                    (left.d == null) != (right.d == null) ->
                        if (left.d == null) 1 else -1
                    left.a != right.a ->
                        if (left.a) -1 else 1
                    else -> {
                        val difference = right.b - left.b
                        if (difference != 0) difference else left.c - right.c
                    }
                }
            }
        }
}
