/*
 * Puts a RegistrationFragment into fragmentContainer with the argument fromActivity set to
 * "Recipe".
 */
package com.seltaria.ovenrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.auth.registration.RegistrationFragment
import dil.cook_recipe.R

/**
 * Hosts the sign-in screen outside the drawer, with "fromActivity" = "Recipe"; the fragment
 * closes it once a user is signed in.
 */
class RegistrationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        // Runs only on first creation, since after recreation the fragment manager restores the
        // fragment together with its arguments.
        if (savedInstanceState == null) {
            val fragment = RegistrationFragment()
            fragment.arguments = Bundle().apply { putString("fromActivity", "Recipe") }
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
        }
    }
}
