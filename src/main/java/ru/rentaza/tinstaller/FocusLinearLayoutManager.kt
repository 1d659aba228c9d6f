/*
 * Keeps keypad focus inside the list at its ends. When focus would move up from the first row or
 * down from the last row, the search returns the focused view itself, so focus stays where it is.
 */
package ru.rentaza.tinstaller

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

class FocusLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // focused may be a control inside a row, such as the review button
        val row = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        // With 5 items, pressing down on position 4 returns focused, and focus does not leave the
        // list.
        val position = getPosition(row)
        if (position == 0 && direction == View.FOCUS_UP) return focused
        if (position == itemCount - 1 && direction == View.FOCUS_DOWN) return focused
        return super.onInterceptFocusSearch(focused, direction)
    }
}
