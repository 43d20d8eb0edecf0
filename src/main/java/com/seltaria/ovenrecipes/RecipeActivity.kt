/*
 * Reads the one-element recipe list from the starting intent, fills the title, ingredient and step
 * views, and loads the picture by recipe number.
 */
package com.seltaria.ovenrecipes

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.registration.ImageLoader
import app.auth.registration.Recipe
import dil.cook_recipe.R

/**
 * Shows the recipe handed over as the one-element list "numRecipe": title, image, ingredients
 * and steps.
 */
class RecipeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)
        // The cast throws if the extra is missing or is not a list, and [0] throws on an empty
        // list.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val recipe = (intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>)[0]
        findViewById<TextView>(R.id.recipeTitle).text = recipe.title
        findViewById<TextView>(R.id.textIngredients).text = recipe.ingredients
        findViewById<TextView>(R.id.textSteps).text = recipe.steps
        // The number goes unpadded because ImageLoader pads it; for example, 14 loads
        // img000014.jpg.
        ImageLoader().loadImage("${recipe.number}", findViewById<ImageView>(R.id.recipeImage), this)
    }
}
