/*
 * Robolectric tests of the saved-recipes screen, which reads favourites as a string of six-digit
 * numbers from the numbers key of myfavoritesnew. open writes that string, or leaves it unset for
 * null, then launches HomeActivity and picks the drawer's favourites item. The helpers read rows
 * of the two-column grid and check its empty-state view.
 */
package com.seltaria.ovenrecipes

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import dil.cook_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedRecipesTest {
    private lateinit var activity: HomeActivity

    @Before
    fun start() = resetServices()

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
    private fun open(saved: String?) {
        saved?.let { prefs().edit().putString("numbers", it).commit() }
        activity = launchHome()
        pickFromDrawer(activity, R.id.navFavorites)
    }
    private fun screen(): View = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    private fun list(): RecyclerView = layOut(screen().findViewById(R.id.recycleView))
    private fun titles() = (0 until list().adapter!!.itemCount).map { text(row(list(), it), R.id.textTitle) }
    private fun assertEmpty() {
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.noLayout).visibility)
        assertEquals(View.INVISIBLE, list().visibility)
    }

    @Test
    fun savedRecipesShowInOrderInTwoColumnsWithLiveMarks() {
        // "000002000005" splits into recipes 2 and 5, shown in that order.
        open("000002000005")
        assertEquals(listOf("Baked Chicken Thighs", "Eggplant Lasagna"), titles())
        assertEquals(2, (list().layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.VISIBLE, list().visibility)
        assertEquals("0", text(row(list(), 1), R.id.textKol))
        FirebaseDatabase.getInstance().reference.child("posts").child("marks").child("000005")
            .setValue(mapOf("quantity" to 3, "mark" to 4.5))
        // A mark written for 000005 changes only row 1, and row 0 keeps 0.
        assertEquals("3", text(row(list(), 1), R.id.textKol))
        assertEquals("4.5", text(row(list(), 1), R.id.textMark))
        assertEquals("0", text(row(list(), 0), R.id.textKol))
    }

    @Test
    fun noSavedRecipesShowsTheEmptyScreen() {
        open(null)
        assertEmpty()
    }

    @Test
    fun tappingASavedRecipeOpensIt() {
        open("000002000005")
        row(list(), 1).performClick()
        assertEquals(5, handedRecipe(startedRecipeScreen(activity)).number)
    }

    @Test
    fun trashRemovesFromListAndPrefsUntilEmpty() {
        open("000002000005")
        // On this screen buttonFavor removes the recipe from both the list and the stored string.
        row(list(), 0).findViewById<View>(R.id.buttonFavor).performClick()
        assertEquals(listOf("Eggplant Lasagna"), titles())
        assertEquals("000005", prefs().getString("numbers", null))
        row(list(), 0).findViewById<View>(R.id.buttonFavor).performClick()
        // After the last removal the string is "", and the empty view replaces the list.
        assertEquals("", prefs().getString("numbers", null))
        assertEmpty()
    }

    @Test
    fun trashStaysRemovedForASignedInUserAfterTheHomeScreen() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("zoe@example.org", "secret1")
        idle()
        // The signed-in user's database copy also lists 000010. After the trash, visiting home and
        // coming back must not restore it from there.
        FirebaseDatabase.getInstance().reference.child("Favorites").child(FirebaseAuth.getInstance().currentUser!!.uid).setValue("000010")
        open("000010")
        row(list(), 0).findViewById<View>(R.id.buttonFavor).performClick()
        pickFromDrawer(activity, R.id.navHome)
        pickFromDrawer(activity, R.id.navFavorites)
        assertEquals("", prefs().getString("numbers", null))
        assertEmpty()
    }

    @Test
    fun marksReachTheirOwnRecipeAfterATrashAndTheClosedScreenIsLetGo() {
        open("000002000005000010")
        // Removing the first of three shifts the rows, so marks for 000005 must land on row 0
        // while row 1 stays at 0.
        row(list(), 0).findViewById<View>(R.id.buttonFavor).performClick()
        FirebaseDatabase.getInstance().reference.child("posts").child("marks").child("000005")
            .setValue(mapOf("quantity" to 3, "mark" to 4.5))
        assertEquals("3", text(row(list(), 0), R.id.textKol))
        assertEquals("0", text(row(list(), 1), R.id.textKol))
        assertFalse(screenKeptAfterBack(activity))
    }

    @Test
    fun trashRemovesOnlyTheWholeIdNotAMatchAcrossTwoIds() {
        // "000001" also occurs across the boundary of 000010 and 000012, starting at index 5, so
        // only a whole six-character slot may be removed.
        open("000010000012000001")
        row(list(), 2).findViewById<View>(R.id.buttonFavor).performClick()
        assertEquals("000010000012", prefs().getString("numbers", null))
    }
}
