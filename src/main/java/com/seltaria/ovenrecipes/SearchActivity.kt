/*
 * Builds recipe rows from the shared HomeActivity.recipeList and shows them in a RecyclerView that
 * ends with a footer row. It reorders or refilters that one list in place. onCreate fills items,
 * hands the same ArrayList to the adapter and then wires the sort spinner. Each keystroke in the
 * search box calls filterRecipes, which refills items and reapplies the spinner's order, and every
 * sort ends with notifyDataSetChanged. A banner is added to mainLayout only when neither the
 * premium value nor a recent reward is stored, and tapping a row opens RecipeActivity with the
 * matching Recipe.
 */
package com.seltaria.ovenrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.registration.Recipe
import app.auth.registration.ImageLoader
import app.auth.registration.RecipeLoader
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.joooonho.SelectableRoundedImageView
import dil.cook_recipe.R
import java.util.concurrent.TimeUnit

/**
 * Lists recipes from HomeActivity.recipeList, optionally limited to the code passed as the
 * "numCategory" extra, filtered live by the search text and ordered by the spinner choice.
 */
class SearchActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    /**
     * Holds the same ArrayList as items, so sorts and filters change its data directly and then
     * only need to notify.
     */
    var adapter: RecipeAdapter? = null
        private set
    /**
     * Returned by getActivityContext to the adapter and to BannerAdListener. It starts as this and
     * is set to this again in onCreate.
     */
    private var context: Context = this
    private var searchView: SearchView? = null
    private var sortSpinner: Spinner? = null
    /**
     * Each map holds TITLE (String), NUMBER (the recipe number as a String) and NUMARRAY (an Int
     * index into HomeActivity.recipeList). It is created in onCreate before any sort or filter can
     * run.
     */
    private lateinit var items: ArrayList<HashMap<String, Any>>
    /**
     * Public so BannerAdListener can remove and null adView and then set maxAdView in its place.
     */
    var adView: AdView? = null
    var maxAdView: MaxAdView? = null
    private val numberKey = "NUMBER"
    private val titleKey = "TITLE"
    private val numArrayKey = "NUMARRAY"
    /**
     * shouldLoadAds reads this file and key, and any non-empty stored value suppresses the banner.
     */
    private val prefsName = "premium"
    private val numbersKey = "numbers"
    /**
     * An empty value means no category limit. Otherwise the value is compared as a string with
     * categoryId (when it is 99 or more) or with category.
     */
    private var numCategory = ""
    private lateinit var prefs: SharedPreferences

    private fun sortByTitleDesc() {
        // sortedWith returns a new list, so the result is copied back into items in place and the
        // adapter, which holds that same list, sees the new order.
        val tempItems = ArrayList<HashMap<String, Any>>()
        tempItems.addAll(items.sortedWith(TitleDescComparator()))
        items.clear()
        items.addAll(tempItems)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Spinner position 1: newest first by numeric NUMBER.
     */
    private fun sortByNumberDesc() {
        val tempItems = ArrayList<HashMap<String, Any>>()
        tempItems.addAll(items.sortedWith(NumberDescComparator()))
        items.clear()
        items.addAll(tempItems)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Spinner position 0, which is also the first entry the spinner shows.
     */
    private fun sortByNumberAsc() {
        val tempItems = ArrayList<HashMap<String, Any>>()
        tempItems.addAll(items.sortedWith(NumberAscComparator()))
        items.clear()
        items.addAll(tempItems)
        adapter!!.notifyDataSetChanged()
    }

    fun getActivityContext(): Context {
        return context
    }


    /**
     * Rows come first, and the footer sits at position items.size. Both branches of getItemCount
     * give items.size + 1, so an empty list still shows the footer alone.
     */
    inner class RecipeAdapter(private val items: ArrayList<HashMap<String, Any>>) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        /**
         * Rows use the default type 0 from super.getItemViewType, so 1 marks only the footer.
         */
        private val footerViewType = 1 // View type for the footer

        inner class RecipeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            private var imageView: SelectableRoundedImageView? = null
            private var titleView: TextView? = null

            /**
             * Footer holders leave both views null. onBindViewHolder skips the footer position, so
             * its !! calls only reach row holders.
             */
            init {
                if (viewType != footerViewType) {
                    titleView = itemView.findViewById(R.id.recipeTitle)
                    imageView = itemView.findViewById(R.id.recipeImage)
                }
            }

            fun getImageView(): SelectableRoundedImageView? {
                return imageView
            }

            fun getTitleView(): TextView? {
                return titleView
            }
        }

        /**
         * The bounds check ignores the footer position. The Recipe is sent wrapped in a
         * one-element ArrayList under the numRecipe extra.
         */
        private fun openRecipe(p: Int, activity: SearchActivity, v: View) {
            if (p < activity.items.size) {
                val intentRecipe = Intent(activity, RecipeActivity::class.java)
                val recipeList = ArrayList<Recipe>()
                val recipes = HomeActivity.recipeList!!
                // NUMARRAY is used as an index into HomeActivity.recipeList, so the opened recipe
                // comes from the shared list, not from the row map.
                recipeList.add(recipes[activity.items[p][numArrayKey] as Int])
                intentRecipe.putExtra("numRecipe", recipeList)
                activity.startActivity(intentRecipe)

            }
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            if (position < items.size) {
                // A new ImageLoader is made for each bind, and the image is chosen by the NUMBER
                // string.
                val imageLoader = ImageLoader()
                imageLoader.loadImage(
                    items[position][numberKey].toString(),
                    holder.getImageView()!!,
                    getActivityContext()
                )

                // The click listener captures this bind's position. Every list change calls
                // notifyDataSetChanged, so rows are rebound and the captured position is
                // refreshed.
                holder.getTitleView()!!.text = items[position][titleKey] as CharSequence?
                holder.itemView.setOnClickListener { v ->
                    openRecipe(position, this@SearchActivity, v)
                }
            }
        }

        /**
         * attachToRoot is false because RecyclerView attaches the returned view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = if (viewType == footerViewType) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.transparent_footer, parent, false)

            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.item_for_search, parent, false)
            }

            return RecipeViewHolder(view, viewType)
        }

        override fun getItemCount(): Int {
            return if (items.size != 0
            ) {
                1 + items.size
            } else {
                1
            }
        }

        /**
         * Example: with 3 rows, positions 0–2 are rows and 3 is the footer. With no rows, position
         * 0 is the footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == items.size) {
                footerViewType
            } else {
                super.getItemViewType(position)
            }
        }
    }
    /**
     * Treats the value under reward/numbers as a millisecond timestamp and is true for 24 hours
     * after it. Example: stored 1000 and now 1000 + 86,399,999 gives true, while one millisecond
     * later gives false.
     */
    private fun isRewardActive(): Boolean {
        val now = System.currentTimeMillis()
        val sharedPreferencesBonus = this.getSharedPreferences("reward", MODE_PRIVATE)
        val numbers = if (sharedPreferencesBonus.contains("numbers")) {
            sharedPreferencesBonus.getString("numbers", "")!!
        } else ""
        // An empty or one-character value counts as no reward. Longer values must parse as a Long.
        return if (numbers.length > 1) {
            val lastRewardDate = numbers.toLong()
            val diff = now - lastRewardDate
            diff < TimeUnit.DAYS.toMillis(1)
        } else {
            false
        }
    }
    /**
     * Converts the screen width from pixels to dp for the anchored adaptive size. For example,
     * 1080 px at density 2.75 gives 392 dp, because toInt truncates 392.7.
     */
    private fun getBannerAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    /**
     * Runs the banner only when shouldLoadAds returns false. The generated id lets
     * BannerAdListener target the view with ConstraintSet. adView is assigned even without
     * mainLayout, but it is attached and loaded only when that layout exists.
     */
    private fun loadBannerAd() {
        if (!shouldLoadAds()) {
            val layout = findViewById<ConstraintLayout>(R.id.mainLayout)
            adView = AdView(this)
            val adView = adView
            adView!!.id = View.generateViewId()
            if (layout != null) {
                layout.addView(adView)
                adView.adUnitId = getString(R.string.banner_search)
                adView.adSize = getBannerAdSize()
                val adRequest = AdRequest.Builder().build()
                adView.loadAd(adRequest)
                adView.adListener = BannerAdListener(layout, this)
            }
        }
    }
    /**
     * The sort and filter methods dereference adapter, so this must run before the spinner
     * listener is set. It leaves adapter null if recipeListFind is absent.
     */
    private fun setupRecyclerView() {
        val recipeRecyclerView = recyclerView ?: return
        recipeRecyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        recipeRecyclerView.layoutManager = layoutManager
        adapter = RecipeAdapter(items)
        recipeRecyclerView.adapter = adapter
    }
    /**
     * Returns true when the premium numbers value is non-empty or a reward is still active, and
     * loadBannerAd adds a banner only when this is false. It also initialises prefs as a side
     * effect.
     */
    private fun shouldLoadAds(): Boolean {
        prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        var numbers = if (prefs.contains(numbersKey)) {
            prefs.getString(numbersKey, "")!!
        } else ""
        if (numbers.isEmpty() && isRewardActive()) {
            numbers = "1"
        }
        return numbers.isNotEmpty()
    }
    /**
     * Codes "0"–"14" select textCategory1–15 and "100"–"103" the meal strings, each formatted into
     * textSearchBy. Any other value, including the empty no-category value, uses generalSearch.
     * Example: "3" gives textSearchBy filled with textCategory4.
     */
    private fun setupToolbar() {
        val searchLayout = findViewById<Toolbar>(R.id.toolbar)
        when (numCategory) {
            "0" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory1))
            "1" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory2))
            "2" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory3))
            "3" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory4))
            "4" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory5))
            "5" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory6))
            "6" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory7))
            "7" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory8))
            "8" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory9))
            "9" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory10))
            "10" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory11))
            "11" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory12))
            "12" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory13))
            "13" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory14))
            "14" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textCategory15))
            "100" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textBreakfast))
            "101" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textSupper))
            "102" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textLunch))
            "103" -> searchLayout.title =
                String.format(getString(R.string.textSearchBy), getString(R.string.textDinner))
            else -> searchLayout.title = getString(R.string.generalSearch)
        }
        searchLayout.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        searchLayout.setTitleTextColor(ContextCompat.getColor(context, R.color.tintForToolbar))
        // The support action bar, which hosts the options menu and its search item, is the view
        // with id searchView, not the toolbar titled above.
        setSupportActionBar(findViewById(R.id.searchView))
    }
    /**
     * Spinner position 2. String's natural compareTo is case-sensitive, so titles starting with
     * uppercase letters come before lowercase ones.
     */
    private fun sortByTitleAsc() {
        val tempItems = ArrayList<HashMap<String, Any>>()
        tempItems.addAll(items.sortedWith(TitleAscComparator()))
        items.clear()
        items.addAll(tempItems)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * The order matters here. items must exist before setupRecyclerView hands it to the adapter,
     * and the adapter must exist before the spinner listener, because every sort dereferences it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        if (intent != null && intent.getStringExtra("numCategory") != null) {
            numCategory = intent.getStringExtra("numCategory")!!
        }
        recyclerView = findViewById(R.id.recipeListFind)
        loadBannerAd()
        context = this
        setupToolbar()
        items = ArrayList()
        // The shared list is loaded only if no other screen has already set it. Later reads here
        // and in filterRecipes and openRecipe assume it is non-null.
        if (HomeActivity.recipeList == null) {
            HomeActivity.recipeList = RecipeLoader(context).loadRecipes()
        }
        val recipes = HomeActivity.recipeList!!
        for (i in recipes.indices) {
            val recipe = recipes[i]
            if (numCategory.isNotEmpty()) {
                // A categoryId of 99 or more is matched as a string, so "100"–"103" select meal
                // groups. category is always checked as well. Example: numCategory "2" matches a
                // recipe with category 2 even when its categoryId is 100.
                if (((recipe.categoryId >= 99) && recipe.categoryId.toString() == numCategory) || recipe.category.toString() == numCategory) {
                    val item = HashMap<String, Any>()
                    item[titleKey] = recipe.title
                    item[numberKey] = recipe.number.toString()
                    // openRecipe uses this as an index into HomeActivity.recipeList, so listIndex
                    // must equal the recipe's position in that list.
                    item[numArrayKey] = recipe.listIndex
                    items.add(item)
                }
            } else {
                val item = HashMap<String, Any>()
                item[titleKey] = recipe.title
                item[numberKey] = recipe.number.toString()
                item[numArrayKey] = recipe.listIndex
                items.add(item)
            }
        }

        setupRecyclerView()
        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        // These positions match the when blocks in onItemSelected and filterRecipes: 0 number
        // ascending, 1 number descending, 2 title A–Z and 3 title Z–A.
        val sortStrings = arrayOf(
            getString(R.string.textOldFirst),
            getString(R.string.textNewFirst),
            getString(R.string.textByAlphabet),
            getString(R.string.textAlphabetReverse)
        )
        sortSpinner = findViewById(R.id.spinner)
        val sp = sortSpinner!!
        sp.dropDownWidth = width
        // This local val shadows the RecipeAdapter property of the same name for the rest of
        // onCreate. spinner_item_top draws the closed spinner through its textItem view.
        val adapter =
            ArrayAdapter(context, R.layout.spinner_item_top, R.id.textItem, sortStrings)
        adapter.setDropDownViewResource(R.layout.spinner_item)
        sp.adapter=adapter
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Each choice re-sorts items in place and refreshes the list. Positions outside
                // 0–3 leave the order unchanged.
                when (position) {
                    0 -> sortByNumberAsc()
                    1 -> sortByNumberDesc()
                    2 -> sortByTitleAsc()
                    3 -> sortByTitleDesc()
                    else -> {
                        print("11")
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

        }
    }

    /**
     * Expands the search item at once and styles its inner text field and plate through the
     * appcompat view ids. It then filters the list on every change to the query text.
     */
    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_kcal, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.action_search)
        if (searchItem != null) {
            searchItem.expandActionView()
            searchView = searchItem.actionView as SearchView
            val sv = searchView!!
            sv.setIconifiedByDefault(true)
            sv.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackgroundMain))
            val findText = sv.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
            findText.setHintTextColor(ContextCompat.getColor(context, R.color.text30))
            findText.setTextColor(ContextCompat.getColor(context, R.color.text87))
            findText.textSize = 16f
            sv.queryHint=getText(R.string.findText2)
            val searchPlate = sv.findViewById<View>(androidx.appcompat.R.id.search_plate)
            searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackgroundMain))
            // Removes the default width cap so the field can span the whole bar.
            sv.maxWidth= Integer.MAX_VALUE
            findText.typeface= ResourcesCompat.getFont(context, R.font.open_sans)
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return false
                }

                // Collapsing the search view leaves the screen through onBackPressed.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    onBackPressed()
                    return false
                }
            })
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // filterRecipes already notifies through its sort. This extra call also refreshes
                // the list when the spinner position falls outside 0–3.
                override fun onQueryTextChange(newText: String): Boolean {
                    filterRecipes(newText)
                    adapter!!.notifyDataSetChanged()
                    return false
                }
            })
            // Links the view to this activity's searchable configuration, so submitted queries can
            // arrive as ACTION_SEARCH intents in onNewIntent.
            sv.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Copies a delivered search query into the box without submitting it. The text-change listener
     * then runs the filter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)

            searchView?.setQuery(query, false)
        }
    }
    /**
     * Rebuilds items from the full shared list each time, so deleting characters brings rows back
     * and an empty query restores the whole category. Matching is a lowercase substring test on
     * the title joined directly to searchText, so a query can span the end of one and the start of
     * the other.
     */
    fun filterRecipes(findText: String) {
        items.clear()
        val recipes = HomeActivity.recipeList!!
        for (i in recipes.indices) {
            val query = findText.lowercase()
            val recipe = recipes[i]
            val title = recipe.title.lowercase()
            val search = recipe.searchText.lowercase()
            val searchableString = title + search

            if (numCategory.isNotEmpty()) {
                if (searchableString.contains(query)) {
                    if (((recipe.categoryId >= 99) && recipe.categoryId.toString() == numCategory) || recipe.category.toString() == numCategory) {
                        val item = HashMap<String, Any>()
                        item[titleKey] = recipe.title
                        item[numberKey] = recipe.number.toString()
                        item[numArrayKey] = recipe.listIndex
                        items.add(item)
                    }
                }
            } else {
                if (searchableString.contains(query)) {
                    val item = HashMap<String, Any>()
                    item[titleKey] = recipe.title
                    item[numberKey] = recipe.number.toString()
                    item[numArrayKey] = recipe.listIndex
                    items.add(item)
                }
            }
        }
        // The rebuilt list follows HomeActivity.recipeList order, so the current spinner order is
        // reapplied; the sort also notifies the adapter.
        val sortNum = sortSpinner!!.selectedItemPosition
        when (sortNum) {
            0 -> sortByNumberAsc()
            1 -> sortByNumberDesc()
            2 -> sortByTitleAsc()
            3 -> sortByTitleDesc()
            else -> {
                print("11")
            }
        }

    }
}
