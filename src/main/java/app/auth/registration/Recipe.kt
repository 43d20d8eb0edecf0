package app.auth.registration

/**
 * One recipe from recipes.json. Serializable so a list of recipes can travel in an Intent extra.
 * ingredients and steps hold one entry per line, separated by "\n".
 */
class Recipe(
    val number: Int,
    val title: String,
    val category: Int,
    val categoryId: Int,
    val searchText: String,
    val ingredients: String,
    val steps: String,
    val menuFlag: Int,
    val newFlag: Int,
    val listIndex: Int
) : java.io.Serializable
