/*
 * Shows the user's favourite recipes in a two-column grid, built from a string of joined 6-digit
 * recipe ids kept in shared preferences. Each resume reads that string, splits it into ids,
 * matches them against HomeActivity.recipeList, rebuilds the item list, layout manager and
 * adapter, then attaches database listeners that fill in each item's quantity and mark.
 * onCreateView must run first, since it sets the views, preferences and context used later;
 * onPause detaches the listeners. Tapping an item opens it through HomeActivity and remembers its
 * position for the next resume, while the trash button removes the id from preferences, from
 * Favorites/<uid> when signed in, and from the grid.
 */
package app.auth.registration

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.ovenrecipes.HomeActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import dil.cook_recipe.R
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

class FavoriteMadeFragment : Fragment() {

    private lateinit var rootView: View

    /**
     * Rebuilt on every load; each map holds the keys below, with KOL an Int and MARK a Float that
     * start at 0 and are overwritten by MarkValueListener. The adapter holds this same list
     * object, so removals here change what it shows.
     */
    private lateinit var recipeList: ArrayList<HashMap<String, Any>>
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLayout: ConstraintLayout

    /**
     * Set to the tapped item's index; onResume scrolls back to it only while it is still below the
     * item count.
     */
    private var scrollPosition: Int = 0

    private lateinit var settings: SharedPreferences
    private val sharedPreferencesName = "myfavoritesnew"
    private val sharedPreferencesKeyNumbers = "numbers"
    /**
     * Joined 6-digit ids, for example "000012000345" for recipes 12 and 345; loadRecipeIds and the
     * trash button keep it in step with preferences.
     */
    private var recipeIds: String? = ""
    private lateinit var context: Context
    private lateinit var auth: FirebaseAuth

    /**
     * The 6-character chunks of recipeIds, cleared and refilled on each load.
     */
    private var recipeNumbers = ArrayList<String>()
    /**
     * Each reference paired with the listener registered on it, so onPause removes exactly those.
     */
    private val markListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    private val keyTitle = "TITLE"
    private val keyNumber = "NUMBER"
    private val keyNumArray = "NUMARRAY"
    private var keyIngredients = "INGREDIENTS"
    private var keyDirections = "DIRECTIONS"
    private var keyKol = "KOL"
    private var keyMark = "MARK"

    private var language: String = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_favorites_made, null)

        emptyLayout = rootView.findViewById(R.id.noLayout)
        recyclerView = rootView.findViewById(R.id.recycleView)
        language = Locale.getDefault().language
        auth = FirebaseAuth.getInstance()
        settings = requireActivity().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
        context = requireContext()

        return rootView
    }


    override fun onResume() {
        super.onResume()

        // Ids must be read before loadRecipes parses them, and loadRecipes creates the
        // layoutManager the scroll step below uses.
        loadRecipeIds()
        loadRecipes()

        if (scrollPosition != -1) {
            // Guards against a list that shrank since the tap, for example position 5 when only 4
            // items remain.
            if (scrollPosition < layoutManager.itemCount) layoutManager.scrollToPosition(scrollPosition)
        }
    }


    override fun onPause() {
        // loadMarks adds the listeners again on the next resume.
        markListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        markListeners.clear()
        super.onPause()
    }


    private fun loadRecipes() {
        recipeNumbers.clear()

        recipeList = ArrayList()

        // Copied to a local so the null check holds for the substring calls.
        val ids = recipeIds
        if (ids != null) {
            // Integer division drops a trailing partial chunk: 14 characters give 2 ids and the
            // last 2 characters are ignored.
            val amount = ids.length / 6
            for (index in 0 until amount) {
                val prefix: String = ids.substring(index * 6, index * 6 + 6)
                recipeNumbers.add(prefix)
            }
        }

        // The recipe catalogue is loaded once and then reused.
        if (HomeActivity.recipeList == null) {
            HomeActivity.recipeList = RecipeLoader(context).loadRecipes()
        }

        // Each id is parsed ("000345" gives 345) and searched linearly, stopping at the first
        // match; ids with no matching recipe are skipped, so items follow the stored order.
        for (index in recipeNumbers.indices) {
            val number: Int = recipeNumbers[index].toInt()
            for (recipe in HomeActivity.recipeList) {
                if (recipe.number == number) {
                    val hashMap: HashMap<String, Any> = HashMap()
                    hashMap[keyTitle] = recipe.title
                    // Stored unpadded; loadMarks, the image loader and the trash button work from
                    // this text.
                    hashMap[keyNumber] = "" + recipe.number
                    hashMap[keyNumArray] = recipe.listIndex
                    hashMap[keyIngredients] = recipe.ingredients
                    hashMap[keyDirections] = recipe.steps
                    hashMap[keyKol] = 0
                    hashMap[keyMark] = 0f
                    recipeList.add(hashMap)
                    break
                }
            }
        }

        if (recipeList.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            emptyLayout.visibility = View.INVISIBLE
        } else {
            recyclerView.visibility = View.INVISIBLE
            emptyLayout.visibility = View.VISIBLE
        }

        // A new adapter and layout manager are made on every load, which resets the scroll
        // position, so onResume scrolls afterwards.
        setupRecyclerView()
        loadMarks()
    }


    private fun setupRecyclerView() {
        recyclerView.setHasFixedSize(true)
        // Two columns; the adapter sets margins by column from the position's parity.
        layoutManager = GridLayoutManager(context, 2)
        recyclerView.layoutManager = layoutManager

        adapter = RecipeAdapter(recipeList)
        recyclerView.adapter = adapter
    }


    private fun loadRecipeIds() {
        // Only overwrites when the key exists, so otherwise the previous value, initially "",
        // stays.
        if (settings.contains(sharedPreferencesKeyNumbers)) {
            recipeIds = settings.getString(sharedPreferencesKeyNumbers, "")
        }
    }


    /**
     * Adds one listener per listed recipe on posts/marks/<6-digit id>, until the next pause. Each
     * listener is tied to its recipe's item in the list.
     */
    private fun loadMarks() {
        val database = FirebaseDatabase.getInstance().reference

        for (index in recipeList.indices) {
            val number: String = recipeList[index][keyNumber] as String
            val recipeNumber = padRecipeNumber(number)

            val postsRef: DatabaseReference = database
                .child(getText(R.string.name_database_posts).toString())
                .child("marks")
                .child(recipeNumber)

            // Keeps a local copy of this node synced, so marks can show from cache.
            postsRef.keepSynced(true)
            markListeners.add(postsRef to postsRef.addValueEventListener(MarkValueListener(recipeList[index], this)))
        }
    }


    /**
     * Left-pads with zeros to 6 characters, one step per missing digit, for example "345" becomes
     * "000345"; text already 6 or more characters long is returned unchanged.
     */
    fun padRecipeNumber(value: String): String {
        var number = value
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        return number
    }


    /**
     * Holds the item map itself rather than an index, so later removals do not point it at the
     * wrong item.
     */
    private class MarkValueListener(
        private val recipe: HashMap<String, Any>,
        private val fragment: FavoriteMadeFragment
    ) : ValueEventListener {
        /**
         * Errors are ignored, so the item keeps its 0 quantity and mark.
         */
        override fun onCancelled(databaseError: DatabaseError) {}

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // The item's current index is looked up because items before it may have been
            // removed since the listener was added; a removed item gives -1.
            val position = fragment.recipeList.indexOfFirst { it === recipe }
            if (dataSnapshot.exists() && position != -1) {
                // Both children are read as text and parsed, for example "3" gives 3 and "4.5"
                // gives 4.5f.
                var value: String = dataSnapshot.child("quantity").value.toString()
                fragment.recipeList[position][fragment.keyKol] = value.toInt()
                value = dataSnapshot.child("mark").value.toString()
                fragment.recipeList[position][fragment.keyMark] = value.toFloat()
                fragment.adapter.notifyItemChanged(position)
            }
        }
    }


    /**
     * The BigDecimal is built from the Float's text, so 4.45f rounds half up to 4.5 from its
     * decimal form; digits 0 gives a whole number.
     */
    fun roundMark(mark: Float, digits: Int): BigDecimal {
        val bigDecimal = BigDecimal("$mark")
        return bigDecimal.setScale(digits, BigDecimal.ROUND_HALF_UP)
    }



    /**
     * Binds one item map per grid cell and handles opening and deleting items; it reads the
     * fragment's keys, settings and list directly.
     */
    inner class RecipeAdapter(
        private val recipes: ArrayList<HashMap<String, Any>>?
    ) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_for_recipes_list, parent, false)
            return RecipeViewHolder(view, viewType)
        }

        override fun getItemCount(): Int { return recipes?.size ?: 0 }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {

            // The image is looked up by the unpadded recipe number.
            val imageLoader = ImageLoader()
            imageLoader.loadImage(recipes!![position][keyNumber].toString(), holder.imageView, context)

            // Counts lines: "a\nb\n" splits into "a", "b" and an empty last part, which is
            // dropped, giving 2.
            holder.ingredientsView.text = getString(
                R.string.ingredientsPlusSteps,
                recipes[position][keyIngredients].toString().split("\n").dropLastWhile { it.isEmpty() }.size.toString(),
                recipes[position][keyDirections].toString().split("\n").dropLastWhile { it.isEmpty() }.size.toString()
            )
            holder.titleView.text = recipes[position][keyTitle] as String?
            holder.kolView!!.text = recipes[position][keyKol].toString()
            // A whole mark such as 4.0 shows as "4"; 4.25 shows as "4.3".
            val mark: Float = recipes[position][keyMark] as Float
            val fl = floor(mark.toDouble()).toFloat()
            if (fl == mark) {
                holder.markView!!.text = roundMark(mark, 0).toString()
            } else {
                holder.markView!!.text = roundMark(mark, 1).toString()
            }

            // The position is captured at bind time; after a removal the range notify rebinds
            // later items so their handlers get new positions, and the size check skips a handler
            // left over from before.
            holder.itemView.setOnClickListener {
                if (position < recipes.size) {
                    (activity as HomeActivity).openRecipe(recipes[position][keyNumArray] as Int)
                    scrollPosition = position
                }
            }

            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Odd positions sit in the right column and get the bigger right margin, even ones the
            // bigger left margin, so the outer edges are wider than the gap between columns.
            if (position % 2 != 0) {
                params.setMargins(
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            } else {
                params.setMargins(
                    resources.getDimension(R.dimen.marginListBigger).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt(),
                    resources.getDimension(R.dimen.marginListSmaller).toInt()
                )
            }
            holder.itemView.layoutParams = params


            holder.favorButton!!.setImageResource(R.drawable.ic_trash_red)
            holder.favorButton!!.setOnClickListener {
                val editor: SharedPreferences.Editor = settings.edit()
                // Removes the padded id from the stored id string, chunk by chunk so that a match
                // across two neighbouring ids is not taken. apply() writes it asynchronously.
                val removed = padRecipeNumber(recipes[position][keyNumber].toString())
                recipeIds = recipeIds!!.chunked(6).filter { it != removed }.joinToString("")
                editor.putString(sharedPreferencesKeyNumbers, recipeIds)
                editor.apply()
                // A signed-in user's list also lives in Favorites/<uid>, which the home screen copies
                // back over the prefs, so the removal is written there too.
                auth.currentUser?.let { FirebaseDatabase.getInstance().reference.child("Favorites").child(it.uid).setValue(recipeIds) }
                // recipeList and recipes are the same list object, so this removal also changes
                // getItemCount.
                recipeList.removeAt(position)
                notifyItemRemoved(position)
                // Rebinds every item after the removed one so their click handlers capture their
                // shifted positions.
                notifyItemRangeChanged(position, recipes.size - position)

                // The empty view appears once the last item is deleted, without waiting for a
                // reload.
                if (recipes.size == 0) {
                    recyclerView.visibility = View.INVISIBLE
                    emptyLayout.visibility = View.VISIBLE
                }
            }
        }


        /**
         * Views of one grid cell; the count, mark and trash views are nullable and are unwrapped
         * with !! when bound.
         */
        inner class RecipeViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
            val kolView: TextView? = view.findViewById(R.id.textKol)
            val markView: TextView? = view.findViewById(R.id.textMark)
            val imageView: SelectableRoundedImageView = view.findViewById<SelectableRoundedImageView>(R.id.imageRecipe)!!
            val titleView: TextView = view.findViewById(R.id.textTitle)
            val ingredientsView: TextView = view.findViewById(R.id.textIngredients)
            val favorButton: ImageView? = view.findViewById(R.id.buttonFavor)
         }

    }



}
