/*
 * Robolectric tests of SearchActivity, built directly with an optional numCategory extra. The list
 * always holds one row more than there are recipes, so titles reads every row but the last. The
 * spinner positions tested are 0 for number ascending, 1 for number descending, 2 for title A–Z
 * and 3 for title Z–A. filterRecipes narrows the rows within the chosen category. The last tests
 * check the bottom banner and the preferences that hide it.
 */
package com.seltaria.ovenrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import dil.cook_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @Before
    fun start() = resetServices()

    private fun intent(category: String? = null) =
        Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).apply { category?.let { putExtra("numCategory", it) } }
    private fun search(category: String? = null) = Robolectric.buildActivity(SearchActivity::class.java, intent(category)).setup()
    private fun list(activity: SearchActivity): RecyclerView = activity.findViewById(R.id.recipeListFind)
    private fun titles(activity: SearchActivity): List<String> {
        val list = layOut(list(activity))
        // itemCount - 1 leaves out the extra last row; for example, 3 items give 2 breakfast
        // titles.
        return (0 until list.adapter!!.itemCount - 1).map { text(row(list, it), R.id.recipeTitle) }
    }
    private fun title(activity: SearchActivity) = activity.findViewById<Toolbar>(R.id.toolbar).title.toString()
    private fun sort(activity: SearchActivity, position: Int) {
        activity.findViewById<Spinner>(R.id.spinner).setSelection(position)
        idle()
    }
    /**
     * Writes value under numbers in the named preferences file, and commit finishes before the
     * next screen is built.
     */
    private fun prefs(name: String, value: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("numbers", value).commit()

    @Test
    fun categoryExtraPicksRecipesAndTitle() {
        val breakfast = search("100").get()
        assertEquals(listOf("Apple Cinnamon Oatmeal", "Cheese Omelette"), titles(breakfast))
        assertEquals(3, list(breakfast).adapter!!.itemCount)
        // Category "100" is breakfast and names the toolbar; with no extra, every recipe is listed
        // under the title All recipes.
        assertEquals("Search by Breakfast", title(breakfast))
        val meat = search("2").get()
        assertEquals(listOf("Cheese Omelette", "Honey Glazed Carrots"), titles(meat))
        assertEquals("Search by Meat", title(meat))
        val all = search().get()
        assertEquals(HomeActivity.recipeList!!.map { it.title }, titles(all))
        // 15 rows: every recipe of HomeActivity.recipeList plus the extra row.
        assertEquals(15, list(all).adapter!!.itemCount)
        assertEquals("All recipes", title(all))
    }

    @Test
    fun spinnerSortsTheRows() {
        val activity = search().get()
        val recipes = HomeActivity.recipeList!!
        // Position 0 is tried last, so the test also shows the order returns to ascending numbers
        // after the other sorts.
        val orders = listOf(
            1 to recipes.sortedByDescending { it.number }.map { it.title },
            2 to recipes.map { it.title }.sorted(),
            3 to recipes.map { it.title }.sortedDescending(),
            0 to recipes.sortedBy { it.number }.map { it.title })
        for ((position, expected) in orders) {
            sort(activity, position)
            assertEquals("spinner $position", expected, titles(activity))
        }
    }

    @Test
    fun searchTextFiltersByTitleAndSearchWordsInsideTheCategory() {
        val activity = search("100").get()
        // Matching ignores case, so "OMELETTE" finds Cheese Omelette. "oats" is in no breakfast
        // title, so it matches through searchText. "salad" leaves only the extra row, and ""
        // brings the whole category back.
        activity.filterRecipes("OMELETTE")
        assertEquals(listOf("Cheese Omelette"), titles(activity))
        activity.filterRecipes("oats")
        assertEquals(listOf("Apple Cinnamon Oatmeal"), titles(activity))
        activity.filterRecipes("salad")
        assertEquals(1, list(activity).adapter!!.itemCount)
        activity.filterRecipes("")
        assertEquals(listOf("Apple Cinnamon Oatmeal", "Cheese Omelette"), titles(activity))
    }

    @Test
    fun searchIntentFillsTheSearchFieldAndKeepsTheOrder() {
        val controller = search()
        val activity = controller.get()
        idle()
        sort(activity, 3)
        // A search intent after sorting Z–A must fill the search field and keep the Z–A order, so
        // Eggplant Lasagna comes before Baked Chicken Thighs.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "oven"))
        val searchView = activity.findViewById<Toolbar>(R.id.searchView).menu.findItem(R.id.action_search).actionView as SearchView
        assertEquals("oven", searchView.query.toString())
        assertEquals(listOf("Eggplant Lasagna", "Baked Chicken Thighs"), titles(activity))
    }

    @Test
    fun tappingARowOpensThatRecipe() {
        val activity = search().get()
        // Sorting by number descending puts recipe 14 first. The started intent then opens
        // RecipeActivity, which shows the ingredients one per line.
        sort(activity, 1)
        row(list(activity), 0).performClick()
        val intent = startedRecipeScreen(activity)
        assertEquals(14, handedRecipe(intent).number)
        val recipe = Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get()
        val screen = recipe.window.decorView
        assertEquals("Nutty Granola Bars", text(screen, R.id.recipeTitle))
        assertEquals("200 g oats\n100 g mixed nuts\n80 ml honey\n50 g butter", text(screen, R.id.textIngredients))
        assertEquals("Melt honey and butter together.", text(screen, R.id.textSteps).lines().first())
        assertEquals(4, text(screen, R.id.textSteps).lines().size)
    }

    @Test
    fun failedBannerIsReplacedByAnAppLovinBannerAtTheBottom() {
        val activity = search().get()
        idle()
        // A null adView with maxAdView set means the fallback banner took over, attached to
        // mainLayout and pinned to the parent's bottom, left and right.
        assertNull(activity.adView)
        val banner = activity.maxAdView!!
        assertSame(activity.findViewById<ConstraintLayout>(R.id.mainLayout), banner.parent)
        val params = banner.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.bottomToBottom)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.leftToLeft)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.rightToRight)
    }

    @Test
    fun premiumOrARecentRewardHidesTheBanner() {
        // banner() builds a new screen on each call, so each preference change is read fresh.
        fun banner(): Any? = search().get().let { idle(); it.adView ?: it.maxAdView }
        prefs("premium", "1")
        assertNull(banner())
        prefs("premium", "")
        // A reward one hour old (3_600_000 ms) hides the banner, but one two days old (2 ×
        // 86_400_000 ms) does not.
        prefs("reward", (System.currentTimeMillis() - 3_600_000).toString())
        assertNull(banner())
        prefs("reward", (System.currentTimeMillis() - 2 * 86_400_000).toString())
        assertNotNull(banner())
    }
}
