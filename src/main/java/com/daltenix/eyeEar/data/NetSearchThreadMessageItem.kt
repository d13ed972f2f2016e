/*
 * Holds a thread message in which choice is the only nullable field and created_at is an Int.
 */
package com.daltenix.eyeEar.data

data class NetSearchThreadMessageItem(val created_at: Int, val id: String, val `object`: String, val status: String, val choice:List<Content>?) {

}
