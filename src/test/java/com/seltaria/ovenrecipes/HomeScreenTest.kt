/*
 * Robolectric tests of the home screen's four-row list: row 0 holds the meal buttons, row 1 the
 * daily recipe card, row 2 the new-recipes carousel and row 3 the category tiles. Each test calls
 * resetServices, launches HomeActivity and clicks views. It then checks the started intent, the
 * shared preferences or the Firebase database. Helpers find the recipe behind a row by matching
 * its shown title against HomeActivity.recipeList.
 */
package com.seltaria.ovenrecipes

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import app.auth.registration.FavoriteMadeFragment
import app.auth.registration.HomeFragment
import app.auth.registration.Recipe
import app.auth.registration.RegistrationFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import dil.cook_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private lateinit var activity: HomeActivity
    private lateinit var list: RecyclerView

    @Before
    fun start() {
        resetServices()
        activity = launchHome()
        list = homeList(activity)
    }

    /**
     * Matching is by title, so the first recipe with that title wins, and first throws
     * NoSuchElementException if none matches.
     */
    private fun daily(): Recipe = HomeActivity.recipeList.first { it.title == text(row(list, 1), R.id.textTitle) }
    private fun newRecipes(): RecyclerView = row(list, 2).findViewById(R.id.recycleView)
    private fun startedRecipe(): Recipe = handedRecipe(startedRecipeScreen(activity))
    private fun startedCategory(): String? {
        // nextStartedActivity removes the intent it returns, so each call checks the next start.
        // If nothing was started, intent is null and the call fails.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("numCategory")
    }
    /**
     * createdFromResId tells which drawable resource the heart image came from.
     */
    private fun heart(view: android.view.View) =
        shadowOf(view.findViewById<ImageView>(R.id.buttonFavor).drawable).createdFromResId
    private fun favourites() = activity.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", "")

    @Test
    fun launcherShowsHomeScreen() {
        assertEquals(4, list.adapter!!.itemCount)
        val recipe = daily()
        // Counts newline-separated entries; for example, "a\nb\nc" gives 3, and an empty string
        // still counts as 1.
        val lines = { s: String -> s.split("\n").size }
        assertEquals("${lines(recipe.ingredients)} ingredients, ${lines(recipe.steps)} steps", text(row(list, 1), R.id.textIngredients))
        assertEquals("0", text(row(list, 1), R.id.textKol))
        val titles = (0 until 3).map { text(row(newRecipes(), it), R.id.textTitle) }
        val lastTen = HomeActivity.recipeList.takeLast(10).map { it.title }
        // The three carousel titles must be distinct and all among the last ten recipes of the
        // list.
        assertEquals(3, titles.toSet().size)
        assertTrue(lastTen.containsAll(titles))
        // The default locale gets five tiles; the ru test below expects seven.
        assertEquals(5, (row(list, 3).findViewById<RecyclerView>(R.id.recycleView)).adapter!!.itemCount)
    }

    @Test
    @Config(qualifiers = "ru")
    fun cyrillicLanguagesGetSevenCategoryTiles() {
        assertEquals(7, (row(list, 3).findViewById<RecyclerView>(R.id.recycleView)).adapter!!.itemCount)
    }

    @Test
    fun tilesMealButtonsAndSeeMoreOpenTheSearchScreen() {
        // The third tile carries category code 2.
        row(row(list, 3).findViewById(R.id.recycleView), 2).performClick()
        assertEquals("2", startedCategory())
        val menu = row(list, 0)
        // The meal codes do not follow the button order: supper is 101 and lunch is 102.
        val codes = listOf(R.id.breakfastButton to "100", R.id.lunchButton to "102", R.id.dinnerButton to "103", R.id.supperButton to "101")
        for ((button, code) in codes) {
            menu.findViewById<android.view.View>(button).performClick()
            assertEquals(code, startedCategory())
        }
        row(list, 2).findViewById<android.view.View>(R.id.buttonSeeMore).performClick()
        assertNull(startedCategory())
    }

    @Test
    fun dailyCardAndNewRecipesOpenTheRecipeScreen() {
        val recipe = daily()
        row(list, 1).findViewById<android.view.View>(R.id.cardView).performClick()
        // The daily card is checked by number, but the carousel row only by title, since its
        // recipe is known only from the title.
        assertEquals(recipe.number, startedRecipe().number)
        val newTitle = text(row(newRecipes(), 1), R.id.textTitle)
        row(newRecipes(), 1).performClick()
        assertEquals(newTitle, startedRecipe().title)
    }

    @Test
    fun heartAddsAndRemovesAFavouriteWithASnackbar() {
        // Stored numbers are six digits; for example, 5 is saved as "000005", so with one
        // favourite the whole string equals it.
        val number = "%06d".format(daily().number)
        row(list, 1).findViewById<ImageView>(R.id.buttonFavor).performClick()
        assertEquals("Added to favourites", snackbarText(activity))
        assertEquals(number, favourites())
        // The heart switches to the filled icon after adding and back to the outline after
        // removing.
        assertEquals(R.drawable.ic_heart_black_24dp, heart(row(list, 1)))
        row(list, 1).findViewById<ImageView>(R.id.buttonFavor).performClick()
        assertEquals("Removed from favourites", snackbarText(activity))
        assertEquals("", favourites())
        assertEquals(R.drawable.ic_heart_outline_black_24dp, heart(row(list, 1)))
    }

    @Test
    fun signedInHeartIsSavedUnderTheUserAndComesBack() {
        // Creating the account also signs it in, and relaunching makes the home screen start with
        // that user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cook@example.com", "secret1")
        activity = launchHome()
        list = homeList(activity)
        val recipe = HomeActivity.recipeList.first { it.title == text(row(newRecipes(), 0), R.id.textTitle) }
        row(newRecipes(), 0).findViewById<ImageView>(R.id.buttonFavor).performClick()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        var saved: Any? = null
        // saved is checked right after the listener is added, so the test expects the callback to
        // have already run.
        FirebaseDatabase.getInstance().reference.child("Favorites").child(uid)
            .addValueEventListener(object : com.google.firebase.database.ValueEventListener {
                override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) { saved = snapshot.value }
                override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
            })
        assertEquals("%06d".format(recipe.number), saved)
        // Clearing the local favourites and relaunching checks that a signed-in user's list comes
        // back from Favorites/<uid> in the database.
        activity.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().clear().commit()
        activity = launchHome()
        list = homeList(activity)
        assertEquals("%06d".format(recipe.number), favourites())
        pickFromDrawer(activity, R.id.navFavorites)
        assertEquals(recipe.title, text(row(activity.findViewById(R.id.recycleView), 0), R.id.textTitle))
    }

    @Test
    fun shareOpensTheChooserWithTheShortLink() {
        row(list, 1).findViewById<ImageView>(R.id.buttonShare).performClick()
        // The looper runs first so that the chooser has been started before it is looked up.
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val link = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must be a short link whose path is only lowercase letters and digits.
        // The link itself is the failure message.
        assertTrue(link, link.matches(Regex("https://recipes\\.page\\.link/[0-9a-z]+")))
    }

    @Test
    fun marksComeLiveFromTheDatabase() {
        val marks = FirebaseDatabase.getInstance().reference.child("posts").child("marks")
        // Marks live under posts/marks/<six-digit number> with a quantity and a mark, and writing
        // there updates the card without a relaunch.
        marks.child("%06d".format(daily().number)).setValue(mapOf("quantity" to 7, "mark" to 4.0))
        assertEquals("7", text(row(list, 1), R.id.textKol))
        assertEquals("4", text(row(list, 1), R.id.textMark))
        val newRecipe = HomeActivity.recipeList.first { it.title == text(row(newRecipes(), 0), R.id.textTitle) }
        marks.child("%06d".format(newRecipe.number)).setValue(mapOf("quantity" to 2, "mark" to 4.25))
        assertEquals("2", text(row(newRecipes(), 0), R.id.textKol))
        // A mark of 4.0 shows as "4" and 4.25 as "4.3": whole values drop the decimals, and others
        // show one rounded decimal.
        assertEquals("4.3", text(row(newRecipes(), 0), R.id.textMark))
    }

    @Test
    fun homeHearsMarksAfterComingBackAndIsLetGoWhenClosed() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("baker@example.com", "secret1")
        // Going to favourites and back rebuilds the home view from the back stack. A mark written
        // afterwards must still reach it, and after Home is picked again screenKeptAfterBack must
        // be false.
        pickFromDrawer(activity, R.id.navFavorites)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        FirebaseDatabase.getInstance().reference.child("posts").child("marks").child("%06d".format(daily().number))
            .setValue(mapOf("quantity" to 7, "mark" to 4.0))
        assertEquals("7", text(row(list, 1), R.id.textKol))
        pickFromDrawer(activity, R.id.navHome)
        assertFalse(screenKeptAfterBack(activity))
    }

    @Test
    fun drawerReachesHomeSavedRecipesAndSignIn() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        activity.openNavBar()
        // Idling for a second and then calling computeScroll finish the drawer slide. A left edge
        // of 0 means the drawer is fully open.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        drawer.computeScroll() // settles the slide, as the next frame would
        assertEquals(0, activity.findViewById<NavigationView>(R.id.navView).left)
        val screens = listOf(R.id.navFavorites to FavoriteMadeFragment::class.java,
            R.id.navSignIn to RegistrationFragment::class.java, R.id.navHome to HomeFragment::class.java)
        // Each pick must put that item's fragment class in fragmentContainer, with Home checked
        // last.
        for ((item, screen) in screens) {
            pickFromDrawer(activity, item)
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass)
        }
    }
}
