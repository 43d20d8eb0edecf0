package com.seltaria.ovenrecipes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import app.auth.registration.Recipe
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import dil.cook_recipe.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** Runs what the main looper has queued: posted callbacks, task listeners, snackbars. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Signs out and empties the in-memory database, which outlive a single test. */
fun resetServices() {
    FirebaseAuth.getInstance().signOut()
    // A null at the root removes every node, so the next test sees an empty tree.
    FirebaseDatabase.getInstance().reference.setValue(null)
    idle()
}

/** Starts the app as the host does: the manifest's MAIN/LAUNCHER activity. */
fun launchHome(): HomeActivity {
    val context = RuntimeEnvironment.getApplication()
    // The !! fails at once if the manifest names no launcher activity for this package.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
    idle()
    return activity
}

/** Lays a list out tall enough that every row, nested lists included, is bound. */
fun layOut(list: RecyclerView): RecyclerView {
    idle()
    // Exact specs fix the list at 1080 by 8000 pixels whatever its parent allows, so rows far down
    // are bound too.
    list.measure(
        View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY)
    )
    list.layout(0, 0, 1080, 8000)
    return list
}

/**
 * Throws if that position is not bound after layout, for instance past the adapter's end.
 */
fun row(list: RecyclerView, position: Int): View =
    layOut(list).findViewHolderForAdapterPosition(position)!!.itemView

fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

fun snackbarText(activity: Activity): String {
    idle()
    return text(activity.window.decorView, com.google.android.material.R.id.snackbar_text)
}

/** The intent of the recipe screen the activity just started. */
fun startedRecipeScreen(activity: Activity): Intent {
    // Robolectric hands each started intent out once, so a second call sees the next start; with
    // none started, reading component throws.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(RecipeActivity::class.java.name, intent.component!!.className)
    return intent
}

/** The recipe handed over as the one-element list "numRecipe". */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun handedRecipe(intent: Intent): Recipe = (intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()

fun homeList(activity: Activity): RecyclerView = activity.findViewById(R.id.recycleView)

/** Picks a drawer item, as a tap on it does, and lets the new screen settle. */
fun pickFromDrawer(activity: Activity, item: Int) {
    activity.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(item, 0)
    idle()
}

/** Leaves the shown screen with Back and tells whether anything still holds the closed screen. */
fun screenKeptAfterBack(activity: HomeActivity): Boolean {
    val screen = WeakReference(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!)
    activity.onBackPressedDispatcher.onBackPressed()
    idle()
    // gc is only a request, so true may also mean the collector has not run yet.
    System.gc()
    return screen.get() != null
}
