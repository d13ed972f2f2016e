package gallery.saver

import android.content.Context
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.SupportActionModeWrapper

/** A framework ActionMode over an AppCompat one that keeps the AppCompat mode it wraps at hand. */
class WrappedActionMode(context: Context, @JvmField val wrapped: ActionMode) :
    SupportActionModeWrapper(context, wrapped)
