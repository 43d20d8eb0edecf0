package recipes

import android.view.View

/** Gives a fresh view id for views added in code, which ConstraintSet needs. */
object ViewIdGenerator {
    fun generate(): Int = View.generateViewId()
}
