/*
 * A ViewPager whose swipe handling can be switched off with lock and back on with unlock.
 */
package com.briravel.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockableViewPager : ViewPager {

    private var locked: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // While locked, the pager neither consumes nor intercepts touches, so swipes do nothing
        // but children still receive events. Page changes made in code are unaffected.
        return if (locked) {
            false
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (locked) {
            false
        } else super.onInterceptTouchEvent(ev)
    }

    public fun lock(){
        locked = true
    }

    public fun unlock(){
        locked = false
    }
}
