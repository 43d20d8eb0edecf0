/*
 * Reads the whole asset into memory, parses it as one JSON array and builds a Recipe for each
 * element by index. joinLines flattens the ingredients and steps arrays into newline-joined text.
 */
package app.auth.registration

import android.content.Context
import org.json.JSONArray

/**
 * Reads the asset file recipes.json into a list of recipes, in file order; each recipe's
 * listIndex is its position in that list.
 */
class RecipeLoader(private val context: Context) {

    fun loadRecipes(): ArrayList<Recipe> {
        // use closes the asset stream even if reading fails; the bytes are decoded as UTF-8.
        val text = context.assets.open("recipes.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val array = JSONArray(text)
        val recipes = ArrayList<Recipe>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // getInt, getString and getJSONArray throw JSONException when a key is missing, so one
            // bad element stops the whole load; only the two flags fall back to 0.
            recipes.add(
                Recipe(
                    number = item.getInt("number"),
                    title = item.getString("title"),
                    category = item.getInt("category"),
                    categoryId = item.getInt("categoryId"),
                    searchText = item.getString("searchText"),
                    ingredients = joinLines(item.getJSONArray("ingredients")),
                    steps = joinLines(item.getJSONArray("steps")),
                    menuFlag = item.optInt("menuFlag", 0),
                    newFlag = item.optInt("newFlag", 0),
                    listIndex = i
                )
            )
        }
        return recipes
    }

    /**
     * For example, ["a","b"] gives "a\nb" and an empty array gives "".
     */
    private fun joinLines(lines: JSONArray): String {
        val parts = ArrayList<String>()
        for (i in 0 until lines.length()) {
            parts.add(lines.getString(i))
        }
        return parts.joinToString("\n")
    }
}
