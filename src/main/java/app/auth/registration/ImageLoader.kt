/*
 * Builds an image address from two string resources and the padded recipe number, then has Glide
 * load it into the view.
 */
package app.auth.registration

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import dil.cook_recipe.R

/**
 * Loads a recipe picture from <url_for_recipes><path_to_database>images/img<six digits>.jpg, the
 * same address the share link uses.
 */
class ImageLoader {

    /** name is a recipe number as text, padded or not, e.g. "12" or "000012". */
    fun loadImage(name: String, imageView: ImageView, context: Context) {
        // padStart pads but never cuts: "12" gives img000012.jpg, while a seven-digit name keeps
        // all seven digits.
        val url = context.getString(R.string.url_for_recipes) + context.getString(R.string.path_to_database) +
                "images/img" + name.padStart(6, '0') + ".jpg"
        Glide.with(context).load(url).into(imageView)
    }
}
