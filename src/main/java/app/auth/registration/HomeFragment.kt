/*
 * Builds a home screen as one vertical list of four rows: meal-time menu buttons, a recipe of the
 * day picked by numDay, a horizontal strip of three recipes drawn from the last ten in
 * HomeActivity.recipeList, and a grid of category tiles. onCreateView attaches Firebase Realtime
 * Database listeners whose rating values fill the counters that rows 1 and 2 read when they bind.
 * Favorites are one string of six-digit recipe numbers. It is kept in SharedPreferences, mirrored
 * to Favorites/<uid> for a signed-in user, and held in favor with a "*" after each number.
 * onResume needs mDatabase and mAdapter, which onCreateView sets only for a non-empty recipe list.
 */
package app.auth.registration

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.ovenrecipes.HomeActivity
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.joooonho.SelectableRoundedImageView
import dil.cook_recipe.R
import java.math.BigDecimal
import java.util.Locale
import java.util.Random
import kotlin.math.floor

/**
 * Holds the outer RecipeAdapter and the two nested adapters as inner classes, so all three read
 * the same favor string, rating lists and numDay of this fragment instance.
 */
class HomeFragment : Fragment() {

    /**
     * Cached root view. onCreateView inflates only while this is null, so the chosen day recipe
     * and random picks stay the same for the life of the fragment instance, even when the view is
     * recreated.
     */
    private var viewMain: View? = null
    /**
     * Rating count of the recipe of the day. The daily marks listener writes it and row 1 shows
     * it. It stays 0 until the first snapshot with data arrives.
     */
    private var quantity : Int = 0
    /**
     * Average mark of the recipe of the day, taken from the "mark" child of the same snapshot and
     * formatted by roundUp when row 1 binds.
     */
    private var kolStarsRandom : Float  = 0F
    /**
     * Context captured in onCreate and used with !! during binding and image loading, so the
     * adapters expect onCreate to have run first.
     */
    private var con: Context? = null
    /**
     * Index into HomeActivity.recipeList of the recipe shown in row 1. Sharing and opening the day
     * recipe also use it.
     */
    private var numDay : Int = 0
    /**
     * Scratch value for the random picks in onCreateView. Only the copies stored in listRandom are
     * used afterwards.
     */
    private var randomPosition : Int = 0
    private lateinit var mAdapter: RecipeAdapter
    private lateinit var mDatabase : DatabaseReference
    private lateinit var mAuth : FirebaseAuth
    /**
     * Set in onResume for a signed-in user and otherwise null. While it is null, the favorite
     * toggles write only to SharedPreferences.
     */
    private var mFavoritesRef : DatabaseReference? = null
    /**
     * Kept so that onPause can detach exactly the listener that onResume attached.
     */
    private var mFavoritesListener : ValueEventListener? = null
    /**
     * Each database reference paired with the listener added to it, so onDestroyView can remove
     * every marks listener it owns.
     */
    private val markListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private lateinit var mSettings : SharedPreferences
    /**
     * Three recipe indices for row 2. kolFeedNew and kolStarsNew are parallel to this list: index
     * i of each describes the same recipe.
     */
    private lateinit var listRandom : ArrayList<Int>
    private lateinit var kolFeedNew : ArrayList<Int>
    private lateinit var kolStarsNew : ArrayList<Float>

    /**
     * In-memory favorites with a "*" after every six-digit number, for example "000012*000345*".
     * The stored copies leave the stars out.
     */
    private var favor: String? = ""
    /**
     * Preference key for the favorites string inside the "myfavoritesnew" file.
     */
    private val APP_PREFERENCES_COUNTER = "numbers"

    /**
     * Rounds half up after converting through the float's string form. For example, 4.25f with
     * digits 1 gives 4.3, and 3.0f with digits 0 gives 3.
     */
    fun roundUp(value: Float, digits: Int): BigDecimal{
        return BigDecimal("" + value).setScale(digits, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Runs before onCreateView and sets the context, preferences and auth instance that the later
     * callbacks rely on. It also logs one home_screen analytics event each time the fragment is
     * created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        con = requireContext()
        mSettings = requireActivity().getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE)
        mAuth = FirebaseAuth.getInstance()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(con!!)
        val bundle = Bundle()
        bundle.putString("full_text", "home screen")
        firebaseAnalytics.logEvent("home_screen", bundle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // HomeActivity holds the recipe list. RecipeLoader fills it only when a screen finds it
        // null, and later screens share that list.
        if (HomeActivity.recipeList == null){
            val recipeLoader = RecipeLoader(con!!)
            HomeActivity.recipeList = recipeLoader.loadRecipes()
        }

        // This block runs once per fragment instance, so a returning view reuses the same day
        // recipe and the same random picks.
        if (viewMain == null){
            viewMain = inflater.inflate(R.layout.fragment_home, null)
            listRandom = ArrayList()
            kolFeedNew = ArrayList()
            kolStarsNew = ArrayList()

            // A missing arguments bundle and a missing key both give 50. Any negative value asks
            // for a random day.
            numDay = arguments?.getInt("numDay", 50) ?: 50
            // Random().nextInt(size - 1) gives 0 to size - 2. With 120 recipes, the day recipe is
            // one of indices 0 to 118.
            if (numDay < 0) {
                numDay = Random().nextInt(HomeActivity.recipeList.size - 1)
            }

            // This is the first pick. size - 1 - nextInt(10) lands in the last ten indices, for
            // example 110 to 119 for 120 recipes. Each pick adds a zero to kolFeedNew and
            // kolStarsNew so that all three lists keep the same length.
            randomPosition = HomeActivity.recipeList.size - 1 - Random().nextInt(10)
            kolFeedNew.add(0)
            kolStarsNew.add(0F)
            listRandom.add(randomPosition)

            // pick two more recipes among the last ten, all different from each other
            while (listRandom.size > 0){
                randomPosition = HomeActivity.recipeList.size - 1 - Random().nextInt(10)
                if (randomPosition == listRandom[0]){
                    continue
                }
                listRandom.add(randomPosition)
                kolFeedNew.add(0)
                kolStarsNew.add(0F)
                // Retries until the third index differs from both earlier ones. listRandom.size is
                // always above zero here, so only the break leaves this loop.
                while (listRandom.size > 0){
                    randomPosition = HomeActivity.recipeList.size - 1 - Random().nextInt(10)
                    if (randomPosition != listRandom[0] && randomPosition != listRandom[1]){
                        listRandom.add(randomPosition)
                        kolFeedNew.add(0)
                        kolStarsNew.add(0F)
                        break
                    }
                }
                // Leaves the outer loop after one accepted second pick, so listRandom, kolFeedNew
                // and kolStarsNew each end with exactly three entries.
                break
            }
        }


        // The adapter and database listeners are set up only for a non-empty list. Otherwise the
        // view is returned with no adapter attached.
        if (HomeActivity.recipeList != null && HomeActivity.recipeList.size > 0){
            setupRecycler()


            // mDatabase is assigned here, and onResume later reads it to build the favorites path.
            mDatabase =
                FirebaseDatabase.getInstance().reference
            // Rating path for the day recipe is <posts node>/marks/<six-digit number>. For
            // example, recipe 42 reads the child "000042".
            val dailyRef = mDatabase.child(getText(R.string.name_database_posts)
                .toString()).child("marks")
                .child(padToSixDigits("${HomeActivity.recipeList[numDay].number}"))
            // Keeps this path mirrored in the local database cache, so later snapshots can come
            // from local data.
            dailyRef.keepSynced(true)
            // addValueEventListener returns the listener it was given, so the stored pair can
            // later be passed back to removeEventListener.
            markListeners.add(dailyRef to dailyRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        val mapRating = dataSnapshot.child("quantity")
                        val mapStars = dataSnapshot.child("mark")
                        // Values pass through their string form: a stored 5 becomes "5" and then
                        // 5, and a mark of 4.5 becomes 4.5f. A snapshot that does not exist leaves
                        // the earlier numbers in place.
                        quantity = "${mapRating.value}".toInt()
                        kolStarsRandom = mapStars.value!!.toString().toFloat()
                        // Rebinds only row 1 so that the new count and mark appear on the day
                        // recipe.
                        mAdapter.notifyItemChanged(1)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            }))

            // Adds one listener per random pick. Each listener captures its loop index i, so its
            // snapshot updates the matching slot in kolFeedNew and kolStarsNew.
            for (i in 0 until listRandom.size) {
                val randomRef = mDatabase.child(getText(R.string.name_database_posts)
                    .toString()).child("marks")
                    .child(
                        padToSixDigits(
                            "${HomeActivity.recipeList[listRandom[i]].number}"
                        )
                    )
                randomRef.keepSynced(true)
                markListeners.add(randomRef to randomRef.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            val mapRating = dataSnapshot.child("quantity")
                            val mapStars = dataSnapshot.child("mark")
                            kolFeedNew[i] = "${mapRating.value}".toInt()
                            kolStarsNew[i] = mapStars.value!!.toString().toFloat()
                            // Rebinds the whole row 2. That bind creates a fresh
                            // RandomListAdapter, which reads the updated lists.
                            mAdapter.notifyItemChanged(2)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                }))
            }

        }
        return viewMain
    }


    /**
     * Detaches every marks listener so their callbacks stop notifying this adapter. The cached
     * viewMain is kept for the next onCreateView.
     */
    override fun onDestroyView() {
        // onCreateView adds the marks listeners again when the view comes back.
        markListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        markListeners.clear()
        super.onDestroyView()
    }


    /**
     * For a signed-in user, the remote favorites overwrite the local copy. A signed-out user gets
     * the string already stored in preferences.
     */
    override fun onResume() {
        super.onResume()
        val currentUser: FirebaseUser? = mAuth.currentUser
        if (currentUser != null){
            // Each user's favorites sit under Favorites/<uid> as the same star-free string of
            // six-digit numbers that is kept locally.
            mFavoritesRef = mDatabase.child("Favorites").child(currentUser.uid)
            mFavoritesRef!!.keepSynced(true)
            mFavoritesListener = mFavoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A null value means no favorites node exists. In that case the preferences
                    // and favor are left as they are, and no row is rebound.
                    if (dataSnapshot.value != null){
                        favor = dataSnapshot.value!!.toString()
                        val editor = mSettings.edit()
                        editor.putString(APP_PREFERENCES_COUNTER, favor)
                        editor.apply()
                        // The new string is saved to preferences first because loadFavorites reads
                        // favor back from there before adding the stars.
                        loadFavorites()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        }else{
            // No remote listener is attached without a user, so the stored string alone decides
            // which hearts are filled.
            loadFavorites()
        }
    }

    /**
     * Works with onResume so that at most one favorites listener is attached at a time.
     */
    override fun onPause() {
        // onResume listens again, and hears the current value at once.
        mFavoritesListener?.let { mFavoritesRef?.removeEventListener(it) }
        mFavoritesListener = null
        super.onPause()
    }

    // Reads the saved favorites and separates the six-digit numbers with "*"
    private fun loadFavorites() {
        // When the key is absent, favor keeps whatever value it already holds.
        if (mSettings.contains(APP_PREFERENCES_COUNTER)) {
            favor = mSettings.getString(APP_PREFERENCES_COUNTER, "")
        }
        if (favor != null) {
            // Inserts from the end backwards so earlier offsets do not shift. "000012000345" gets
            // a star at offset 12 and then at 6, giving "000012*000345*". The stars stop a
            // six-digit search from matching across two neighbours, as "012000" would in the form
            // without stars.
            for (i in favor!!.length / 6 downTo 1){
                favor = StringBuilder(favor!!).insert((i*6), "*").toString()
            }
        }

        // Rebinds rows 0 and 2 after the string changes. Row 2 then rebuilds its nested list and
        // reads each heart from favor again.
        mAdapter.notifyItemChanged(0)
        mAdapter.notifyItemChanged(2)
    }


    private fun showSnackbar(text: String) {
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout), text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Left-pads with zeros to six characters, so "42" becomes "000042". Input of six or more
     * characters is returned unchanged. The nested checks add at most five zeros.
     */
    fun padToSixDigits(posts: String) : String{
        var number = ""
        if (posts.length < 6) {
            number = "0" + posts
            if (number.length < 6) {
                number = "0" + number
                if (number.length < 6) {
                    number = "0" + number
                    if (number.length < 6) {
                        number = "0" + number
                        if (number.length < 6) {
                            number = "0" + number
                        }
                    }
                }
            }
        } else {
            number = posts
        }
        return number
    }



    /**
     * Builds the outer list from a one-entry data list. RecipeAdapter.getItemCount turns that
     * single entry into four rows.
     */
    private fun setupRecycler() {
        // ArrayList - это аналог JS-массива
        val data = ArrayList<HashMap<String, Any>>()
        // HashMap<String, Any> - это аналог JS-объекта {}
        val listItem = HashMap<String, Any>().apply {
            put("TITLE", getText(R.string.textCategory1))
        }
        data.add(listItem)



        // Looks the list up in viewMain, so this must run after the view has been inflated.
        val recyclerView = viewMain!!.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(con!!)

        // mAdapter is set here before any database callback can call notifyItemChanged on it,
        // because the listeners are added only after setupRecycler returns.
        mAdapter = RecipeAdapter(data)




        recyclerView.adapter = mAdapter
    }


    /**
     * Builds a long Firebase Dynamic Link for the recipe, asks the service to shorten it, and
     * passes the short link to onDynamicLinkCreated. Only success is handled, so a failed
     * shortening shows nothing.
     */
    private fun shareRecipeLink(postId: String) {
        // The deep link and the preview image both use the padded number. For example, recipe 42
        // maps to recipe000042.html and img000042.jpg.
        val deepLink = Uri.parse(getString(R.string.url_for_deeplink) + "recipe"+padToSixDigits(postId)+".html")
        val domenDeepLink = getString(R.string.domen_deeplink)
        val imageUrl = "${getText(R.string.url_for_recipes)}${getText(R.string.path_to_database)}" +
                "images/img${padToSixDigits(postId)}.jpg"
        // The minimum app version is parsed as an Int from a string resource. The preview title is
        // read from recipeList[numDay]. The share button in row 1 passes that same recipe's number
        // as postId.
        val dynamicLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(deepLink)
            .setDomainUriPrefix(domenDeepLink)
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder(requireActivity().packageName).setMinimumVersion(getString(R.string.version_for_share_link).toInt()).build())
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(HomeActivity.recipeList[numDay].title)
                    .setImageUrl(Uri.parse(imageUrl))
                    .build()
            )
            .buildDynamicLink()
        val dynamicLinkUri = dynamicLink.uri

        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(dynamicLinkUri)
            .buildShortDynamicLink()

            .addOnSuccessListener { shortLink ->
                onDynamicLinkCreated(shortLink)
            }
    }

    /**
     * Puts the short link as plain text into an ACTION_SEND intent and lets the user pick the
     * target app from a chooser.
     */
    private fun onDynamicLinkCreated(link: ShortDynamicLink) {
        val shortLink = link.shortLink

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())
        startActivity(Intent.createChooser(shareIntent, getText(R.string.textShare)))
    }

    /**
     * Outer adapter with fixed row positions: 0 menu, 1 recipe of the day, 2 random strip, 3
     * categories. Only the size of items affects it.
     */
    inner class RecipeAdapter(private val items: ArrayList<HashMap<String, Any>>?) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        /**
         * Type ids returned by getItemViewType. Row 3 falls back to the default type 0, which
         * matches none of these and so gets the category layout.
         */
        private val viewTypeMenu = 2
        private val viewTypeNew = 3
        private val viewTypeDaily = 1
        /**
         * Pool shared by the nested lists. It is replaced each time a row 2 or row 3 holder is
         * created, and read when those rows bind.
         */
        private var recycledPool: RecyclerView.RecycledViewPool? = null

        /**
         * Looks up only the views of the layout its viewType inflated, and the other fields stay
         * null. Each bind branch must therefore use only the fields of its own row.
         */
        inner class RecipeViewHolder(itemView: View, viewType : Int) : RecyclerView.ViewHolder(itemView) {
            var categoryTitle: TextView? = null
            var categoryRecycler: RecyclerView? = null
            var newRecipesRecycler: RecyclerView? = null
            var seeMoreButton: TextView? = null
            var breakfastButton : CardView? = null
            var lunchButton : CardView? = null
            var dinnerButton : CardView? = null
            var supperButton : CardView? = null
            var titleText: TextView? = null
            var recipeImage: SelectableRoundedImageView? = null
            var kolText: TextView? = null
            var markText: TextView? = null
            var recipeCard: CardView? = null
            var ingredientsText: TextView? = null
            var favorButton: ImageView? = null
            var shareButton: ImageView? = null
            init {
                if (viewType == viewTypeDaily){
                    titleText = itemView.findViewById(R.id.textTitle)
                    recipeImage = itemView.findViewById(R.id.imageRecipe)
                    kolText = itemView.findViewById(R.id.textKol)
                    markText = itemView.findViewById(R.id.textMark)
                    recipeCard = itemView.findViewById(R.id.cardView)
                    ingredientsText = itemView.findViewById(R.id.textIngredients)
                    favorButton = itemView.findViewById(R.id.buttonFavor)
                    shareButton = itemView.findViewById(R.id.buttonShare)

                }
                else if (viewType == viewTypeMenu){
                    breakfastButton = itemView.findViewById(R.id.breakfastButton)
                    lunchButton = itemView.findViewById(R.id.lunchButton)
                    dinnerButton = itemView.findViewById(R.id.dinnerButton)
                    supperButton = itemView.findViewById(R.id.supperButton)
                }else if (viewType == viewTypeNew){
                    categoryTitle = itemView.findViewById(R.id.nameCategory)
                    newRecipesRecycler = itemView.findViewById(R.id.recycleView)
                    seeMoreButton = itemView.findViewById(R.id.buttonSeeMore)
                    // Calls the outer adapter's setRecycledPool, so the adapter-wide pool is
                    // swapped for a new one rather than a holder field being set.
                    setRecycledPool(RecyclerView.RecycledViewPool())
                }
                else{
                    categoryTitle = itemView.findViewById(R.id.nameCategory)
                    categoryRecycler = itemView.findViewById(R.id.recycleView)
                    setRecycledPool(RecyclerView.RecycledViewPool())
                }
            }
        }


        /**
         * Chooses the layout by the same type ids that getItemViewType returns. Every other id
         * gets the category layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = when (viewType) {
                viewTypeDaily -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_for_main_daily, parent, false)
                viewTypeMenu -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_for_menu, parent, false)
                viewTypeNew -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_menu_with_recycleview_new, parent, false)
                else -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_menu_with_recycleview_category, parent, false)
            }
            return RecipeViewHolder(view, viewType)
        }

        /**
         * Binds by position rather than by view type. This works because getItemViewType maps each
         * of positions 0 to 3 to its own layout.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            when (position) {
                0 -> {

                    // The menuFlag of the first recipe in the list decides whether the menu row is
                    // shown at all.
                    if (HomeActivity.recipeList[0].menuFlag != 0){
                        // Breakfast passes 100 and supper passes 101 to HomeActivity.openCategory.
                        // Lunch and dinner pass 102 and 103 from their own helpers.
                        holder.breakfastButton!!.setOnClickListener{ view ->
                            openCategoryMenu(this@HomeFragment,100, view)
                        }
                        holder.lunchButton!!.setOnClickListener{ view ->
                            openLunchMenu(this@HomeFragment, view)
                        }
                        holder.dinnerButton!!.setOnClickListener{ view ->
                            openDinnerMenu(this@HomeFragment, view)
                        }
                        holder.supperButton!!.setOnClickListener{ view ->
                            openSupperMenu(this@HomeFragment, view)
                        }
                    }else{
                        // Hides the row with zero height plus GONE. The row keeps its position, so
                        // the numbers of the other rows stay fixed.
                        val layoutParams: ViewGroup.LayoutParams = holder.itemView.layoutParams
                        layoutParams.height = 0
                        holder.itemView.layoutParams = layoutParams
                        holder.itemView.visibility = View.GONE
                    }
                }
                1 -> {
                    // Row 1 reads only numDay. quantity and kolStarsRandom are whatever the daily
                    // listener last stored, or 0 before any data arrives.
                    holder.titleText!!.text = HomeActivity.recipeList[numDay].title


                    ImageLoader().loadImage("${HomeActivity.recipeList[numDay].number}", holder.recipeImage!!, con!!)

                    holder.recipeCard!!.setOnClickListener{ view ->
                        openRecipeDetails(this@HomeFragment, view)
                    }

                    holder.kolText!!.text = "$quantity"

                    // Whole marks lose their decimals, as in the other lists: 4.0 shows as "4".
                    if (floor(kolStarsRandom.toDouble()).toFloat() == kolStarsRandom){
                        holder.markText!!.text = "${roundUp(kolStarsRandom, 0)}"
                    }else{
                        holder.markText!!.text = "${roundUp(kolStarsRandom, 1)}"
                    }

                    // Counts lines after dropping trailing empty ones: "a\nb\n" splits into "a",
                    // "b", "" and counts 2. The ingredient and step counts fill the two
                    // placeholders of ingredientsPlusSteps.
                    holder.ingredientsText!!.text = getString(R.string.ingredientsPlusSteps, HomeActivity.recipeList[numDay].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(), HomeActivity.recipeList[numDay].steps.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString())

                    // The heart state is checked against the starred favor string, so the padded
                    // number matches only a whole entry.
                    if (favor!!.contains(padToSixDigits("${HomeActivity.recipeList[numDay].number}"))){
                        holder.favorButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                        holder.favorButton!!.setColorFilter(ContextCompat.getColor(con!!, R.color.activeFavor))
                    }else{
                        holder.favorButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                        holder.favorButton!!.setColorFilter(ContextCompat.getColor(con!!, R.color.tintForIcon))
                    }

                    // The click handler checks favor again instead of relying on the icon, so
                    // repeated taps alternate between removing and adding.
                    holder.favorButton!!.setOnClickListener{ view ->
                        val editor = mSettings.edit()
                        if (favor!!.contains(padToSixDigits("${HomeActivity.recipeList[numDay].number}"))){
                            holder.favorButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                            holder.favorButton!!.setColorFilter(ContextCompat.getColor(con!!, R.color.tintForIcon))
                            // Removing deletes "<number>*" from favor, then saves the remaining
                            // string without stars locally and, when signed in, under
                            // Favorites/<uid>.
                            favor = favor!!.replace("${padToSixDigits("${HomeActivity.recipeList[numDay].number}")}*", "")
                            val newFavor = favor!!.replace("*", "")
                            editor.putString(APP_PREFERENCES_COUNTER, newFavor)
                            editor.apply()
                            if (mFavoritesRef != null) {
                                mFavoritesRef!!.setValue(newFavor)
                            }
                            showSnackbar(getString(R.string.dellFromFavorites))
                        }else{
                            holder.favorButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                            holder.favorButton!!.setColorFilter(ContextCompat.getColor(con!!, R.color.activeFavor))
                            // The saved value is built from the star-free string before favor
                            // gains the new entry. For example, favor "000012*" plus recipe 42
                            // saves "000012000042" and leaves favor as "000012*000042*".
                            val newFavor = favor!!.replace("*", "") + padToSixDigits("${HomeActivity.recipeList[numDay].number}")
                            editor.putString(APP_PREFERENCES_COUNTER, newFavor)
                            editor.apply()
                            if (mFavoritesRef != null) {
                                mFavoritesRef!!.setValue(newFavor)
                            }
                            // While the favorites listener is attached, the remote write also
                            // comes back through onDataChange, which saves the string again and
                            // reruns loadFavorites.
                            favor += padToSixDigits("${HomeActivity.recipeList[numDay].number}") + "*"
                            showSnackbar(getString(R.string.addedToFavorites))
                        }
                    }

                    holder.shareButton!!.setOnClickListener{ view ->
                        shareDailyRecipe(this@HomeFragment, view)
                    }
                }
                2 -> {
                    // The newFlag of the first recipe decides whether the random strip is shown.
                    if (HomeActivity.recipeList.first().newFlag != 0){
                        holder.newRecipesRecycler!!.setHasFixedSize(true)
                        holder.newRecipesRecycler!!.setRecycledViewPool(recycledPool)
                        holder.categoryTitle!!.text = getString(R.string.textNewRecipes)
                        val layoutManager = LinearLayoutManager(con!!, LinearLayoutManager.HORIZONTAL, false)
                        layoutManager.setInitialPrefetchItemCount(3)
                        holder.newRecipesRecycler!!.layoutManager = layoutManager
                        // A new nested adapter is created on every bind of this row. This is how
                        // rating and favorite changes reach the three cards.
                        holder.newRecipesRecycler!!.adapter = RandomListAdapter(listRandom)
                        holder.seeMoreButton!!.setOnClickListener{ view ->
                            openNewRecipes(this@HomeFragment, view)
                        }
                    }else{
                        val layoutParams: ViewGroup.LayoutParams = holder.itemView.layoutParams
                        layoutParams.height = 0
                        holder.itemView.layoutParams = layoutParams
                        holder.itemView.visibility = View.GONE
                    }

                }
                3 -> {
                    // Category row. CategoryAdapter binds by position, so only the size of
                    // listData matters here.
                    holder.categoryTitle!!.text = getText(R.string.textCategory)


                    val listData = ArrayList<Int>()

                    val languageUser = Locale.getDefault().language


                    // Five tiles by default. The two-column grid lays them out as three rows, and
                    // the last row holds one tile.
                    listData.add(0)
                    listData.add(0)
                    listData.add(0)
                    listData.add(0)
                    listData.add(0)

                    // These four language codes, together with "be" below, get two extra category
                    // tiles. That makes 7 instead of 5, laid out in two columns as 4 rows.
                    val getsExtraCategories = languageUser == "uk" || languageUser == "ru" || languageUser == "kk" || languageUser == "az"
                    if (languageUser == "be" || getsExtraCategories){
                        listData.add(0)
                        listData.add(0)
                    }

                    holder.categoryRecycler!!.setRecycledViewPool(recycledPool)
                    // GridLayoutManager extends LinearLayoutManager, which lets it sit in this
                    // variable. It arranges the tiles in 2 columns.
                    val layoutManager: LinearLayoutManager = GridLayoutManager(con!!, 2)
                    layoutManager.setInitialPrefetchItemCount(3)
                    holder.categoryRecycler!!.layoutManager = layoutManager

                    val nestedAdapter = CategoryAdapter(listData)
                    holder.categoryRecycler!!.adapter = nestedAdapter

                }
            }
        }

        /**
         * Each helper casts the fragment's activity to HomeActivity, so the fragment must be
         * hosted by HomeActivity.
         */
        private fun openCategoryMenu(fragment: HomeFragment, i: Int, view: View) {
            (fragment.activity as HomeActivity).openCategory(i)
        }
        private fun openLunchMenu(fragment: HomeFragment, view: View) {
            (fragment.activity as HomeActivity).openCategory(102)
        }
        private fun openDinnerMenu(fragment: HomeFragment, view: View) {
            (fragment.activity as HomeActivity).openCategory(103)
        }
        private fun openSupperMenu(fragment: HomeFragment, view: View) {
            (fragment.activity as HomeActivity).openCategory(101)
        }
        private fun openNewRecipes(fragment: HomeFragment, view: View) {
            (fragment.activity as HomeActivity).showNewRecipes()
        }

        /**
         * Shares the day recipe by its raw number, and shareRecipeLink pads it to six digits.
         */
        private fun shareDailyRecipe(fragment: HomeFragment, view: View) {
            val recipeId = "${HomeActivity.recipeList[fragment.numDay].number}"
            fragment.shareRecipeLink(recipeId)
        }
        /**
         * Opens the recipe by its listIndex, not by its position in recipeList.
         */
        private fun openRecipeDetails(fragment: HomeFragment, view: View) {
            val index = fragment.numDay
            (fragment.activity as HomeActivity).openRecipe(HomeActivity.recipeList[index].listIndex)
        }

        /**
         * A null items gives 0 rows. Otherwise three rows are added to its size, so the one-entry
         * list from setupRecycler gives 4 and an empty list gives 3.
         */
        override fun getItemCount(): Int {
            if (items == null) {
                return 0
            } else {
                return if (items.size != 0) items.size + 3 else 3
            }
        }
        /**
         * Position 3 and any later position fall to the default type 0.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> viewTypeMenu
                1 -> viewTypeDaily
                2 -> viewTypeNew
                else -> super.getItemViewType(position)
            }
        }

        /**
         * Stores the pool that rows 2 and 3 pass to their nested lists the next time they bind.
         */
        fun setRecycledPool(recycledPool: RecyclerView.RecycledViewPool?) {
            this.recycledPool = recycledPool
        }
    }


    // Внутренний адаптер для вложенного RecyclerView
    inner class CategoryAdapter(private val items: ArrayList<Int>?) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
        /**
         * Every tile uses the same layout, so both views are always looked up.
         */
        inner class CategoryViewHolder(itemView: View, viewType : Int) : RecyclerView.ViewHolder(itemView) {
            var categoryImage: SelectableRoundedImageView? = null
            var categoryText: TextView? = null
            init {
                categoryImage = itemView.findViewById(R.id.imageRecipe)
                categoryText = itemView.findViewById(R.id.textCategory)
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_for_main_category, parent, false)
            return CategoryViewHolder(view, viewType)
        }
        /**
         * Returns the size of items, or 0 for null. With the grid row this is 5 or 7.
         */
        override fun getItemCount(): Int {
            if (items == null) {
                return 0
            } else {
                return if (items.size != 0) items.size else 0
            }
        }

        /**
         * Position p loads imageCategory(p+1) and textCategory(p+1) and opens category p. Each
         * branch resets the image, caption and click handler, so a recycled tile keeps nothing
         * from its earlier position.
         */
        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            when (position) {
                0 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory1), holder.categoryImage!!, con!!)

                    // openCategory forwards the tile position unchanged, so tile 0 opens category
                    // 0; only positions 0 to 14 have a tile binding.
                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory1)
                }
                1 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory2), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory2)
                }
                2 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory3), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory3)
                }
                3 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory4), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory4)
                }
                4 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory5), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory5)
                }
                5 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory6), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory6)
                }
                6 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory7), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory7)
                }
                7 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory8), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory8)
                }
                8 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory9), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory9)
                }
                9 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory10), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory10)
                }
                10 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory11), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory11)
                }
                11 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory12), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory12)
                }
                12 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory13), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory13)
                }
                13 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory14), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory14)
                }
                14 -> {

                    ImageLoader().loadImage(getString(R.string.imageCategory15), holder.categoryImage!!, con!!)

                    holder.itemView.setOnClickListener{ view ->
                        openCategory(this@HomeFragment, position, view)
                    }
                    holder.categoryText!!.text = getString(R.string.textCategory15)
                }
            }

        }
        private fun openCategory(fragment: HomeFragment, i: Int, view: View) {
            (fragment.activity as HomeActivity).openCategory(i)
        }
    }

    /**
     * Nested adapter for row 2. items holds recipe indices, and position p also indexes kolFeedNew
     * and kolStarsNew, so all three lists must keep the same length.
     */
    inner class RandomListAdapter(private val items: ArrayList<Int>?) : RecyclerView.Adapter<RandomListAdapter.RandomViewHolder>() {

        inner class RandomViewHolder(itemView: View, viewType : Int) : RecyclerView.ViewHolder(itemView) {
            var titleText: TextView? = null
            var recipeImage: SelectableRoundedImageView? = null
            var kolText: TextView? = null
            var markText: TextView? = null
            var ingredientsText: TextView? = null
            var favorButton: ImageView? = null
            init {
                titleText = itemView.findViewById(R.id.textTitle)
                recipeImage = itemView.findViewById(R.id.imageRecipe)
                kolText = itemView.findViewById(R.id.textKol)
                markText = itemView.findViewById(R.id.textMark)
                ingredientsText = itemView.findViewById(R.id.textIngredients)
                favorButton = itemView.findViewById(R.id.buttonFavor)
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RandomViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_for_random_list, parent, false)
            return RandomViewHolder(view, viewType)
        }

        /**
         * Binds one card from recipeList[items[position]] together with the rating counters stored
         * at the same position.
         */
        override fun onBindViewHolder(holder: RandomViewHolder, position: Int) {
            holder.titleText!!.text = HomeActivity.recipeList[items!![position]].title

            ImageLoader().loadImage("${HomeActivity.recipeList[items[position]].number}", holder.recipeImage!!, con!!)

            holder.itemView.setOnClickListener{ view ->
                openRandomItem(this@HomeFragment, this,  position, view)
            }

            holder.kolText!!.text = "${kolFeedNew[position]}"

            // Uses the same whole-number check as row 1: a mark of 4.0 shows "4" and 4.35 shows
            // "4.4".
            if (floor(kolStarsNew[position].toDouble()).toFloat() == kolStarsNew[position]){
                holder.markText!!.text = "${roundUp(kolStarsNew[position], 0)}"
            }else{
                holder.markText!!.text = "${roundUp(kolStarsNew[position], 1)}"
            }

            holder.ingredientsText!!.text = getString(R.string.ingredientsPlusSteps, HomeActivity.recipeList[items[position]].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString(),
                HomeActivity.recipeList[items[position]].steps.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size.toString())

            if (favor!!.contains(padToSixDigits("${HomeActivity.recipeList[items[position]].number}"))){
                holder.favorButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                holder.favorButton!!.setColorFilter(ContextCompat.getColor(con!!, R.color.activeFavor))
            }else{
                holder.favorButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                holder.favorButton!!.setColorFilter(ContextCompat.getColor(con!!, R.color.tintForIcon))
            }
            // A toggle here updates favor and storage but notifies no adapter, so only this card's
            // heart changes at once.
            holder.favorButton!!.setOnClickListener{ view ->
                toggleRandomFavorite(this@HomeFragment, this,  position, holder, view)
            }
        }


        /**
         * Resolves the position through the adapter's items list and opens that recipe by its
         * listIndex.
         */
        private fun openRandomItem(fragment: HomeFragment, randomListAdapter: RandomListAdapter, i: Int, view: View) {
            (fragment.activity as HomeActivity).openRecipe(HomeActivity.recipeList[randomListAdapter.items!![i]].listIndex)
        }

        /**
         * Same toggle as the row-1 heart, reached through the fragment parameter. It removes
         * "<number>*" or appends the number, then saves the star-free string locally and, when
         * mFavoritesRef is set, remotely.
         */
        private fun toggleRandomFavorite(fragment: HomeFragment, randomListAdapter: RandomListAdapter, i: Int, holder: RandomViewHolder, view: View) {
            val editor = fragment.mSettings.edit()
            if (fragment.favor!!.contains(fragment.padToSixDigits("${HomeActivity.recipeList[randomListAdapter.items!![i]].number}"))){
                holder.favorButton!!.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                holder.favorButton!!.setColorFilter(ContextCompat.getColor(fragment.con!!, R.color.tintForIcon))
                fragment.favor = fragment.favor!!.replace("${fragment.padToSixDigits("${HomeActivity.recipeList[randomListAdapter.items[i]].number}")}*", "")
                val newFavor = fragment.favor!!.replace("*", "")
                editor.putString(fragment.APP_PREFERENCES_COUNTER, newFavor)
                editor.apply()
                if (fragment.mFavoritesRef != null) {
                    fragment.mFavoritesRef!!.setValue(newFavor)
                }
                fragment.showSnackbar(fragment.getString(R.string.dellFromFavorites))
            }else{
                holder.favorButton!!.setImageResource(R.drawable.ic_heart_black_24dp)
                holder.favorButton!!.setColorFilter(ContextCompat.getColor(fragment.con!!, R.color.activeFavor))
                val newFavor = fragment.favor!!.replace("*", "") + fragment.padToSixDigits("${HomeActivity.recipeList[randomListAdapter.items[i]].number}")
                editor.putString(fragment.APP_PREFERENCES_COUNTER, newFavor)
                editor.apply()
                if (fragment.mFavoritesRef != null) {
                    fragment.mFavoritesRef!!.setValue(newFavor)
                }
                fragment.favor += fragment.padToSixDigits("${HomeActivity.recipeList[randomListAdapter.items[i]].number}") + "*"
                fragment.showSnackbar(fragment.getString(R.string.addedToFavorites))
            }
        }



        /**
         * Gives three for the list built in onCreateView.
         */
        override fun getItemCount(): Int {
            if (items == null) {
                return 0
            } else {
                return items.size
            }
        }
    }
}
