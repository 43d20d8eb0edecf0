/*
 * Robolectric tests of the sign-in screen, opened from the drawer of a fresh HomeActivity. Email
 * sign-up runs through a terms dialog and then a form, each found as the latest dialog. submitForm
 * fills the form and reports the snackbar text once the form has closed. Google and Facebook
 * sign-in are checked only up to the activity started for a result, and the Google result is fed
 * back by hand.
 */
package com.seltaria.ovenrecipes

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import app.auth.registration.HomeFragment
import app.auth.registration.RegistrationFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import dil.cook_recipe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private lateinit var activity: HomeActivity
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun openSignIn() {
        resetServices()
        activity = launchHome()
        pickFromDrawer(activity, R.id.navSignIn)
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
    /**
     * click finds views in whichever fragment currently sits in fragmentContainer.
     */
    private fun click(id: Int) = screen().requireView().findViewById<View>(id).performClick()
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Idling before lets the terms dialog appear, and idling after lets the form dialog become the
     * latest dialog.
     */
    private fun acceptTerms() {
        idle()
        latestDialog().findViewById<View>(R.id.accept).performClick()
        idle()
    }
    private fun submitForm(email: String, password: String, username: String = ""): String? {
        val form = latestDialog()
        form.findViewById<EditText>(R.id.textEmail).setText(email)
        form.findViewById<EditText>(R.id.textPassword).setText(password)
        form.findViewById<EditText>(R.id.textUsername).setText(username)
        form.findViewById<View>(R.id.registerButton).performClick()
        idle()
        // null means the form stayed open. Otherwise it returns the snackbar text, or null if
        // reading the snackbar fails.
        return if (form.isShowing) null else runCatching { snackbarText(activity) }.getOrNull()
    }

    @Test
    fun signUpWithEmailChecksEachFieldThenCreatesTheAccount() {
        // Each case blanks one field. A failed submit closes the form, so every case starts again
        // from the register button and the terms.
        val cases = listOf(Triple("", "secret1", "Ann") to "Enter your email",
            Triple("ann@example.com", "", "Ann") to "Enter a password",
            Triple("ann@example.com", "secret1", "") to "Enter a user name")
        for ((fields, message) in cases) {
            click(R.id.buttonRegister)
            acceptTerms()
            assertEquals(message, submitForm(fields.first, fields.second, fields.third))
        }
        click(R.id.buttonRegister)
        acceptTerms()
        submitForm("ann@example.com", "secret1", "Ann")
        // The user name becomes the account's display name, and success returns to the home
        // screen.
        assertEquals("Ann", auth.currentUser!!.displayName)
        assertTrue(screen() is HomeFragment)
    }

    @Test
    fun signInWithEmailChecksFieldsAndShowsFailures() {
        // The account is created and then signed out, so sign-in starts with no current user.
        auth.createUserWithEmailAndPassword("bob@example.com", "secret1")
        auth.signOut()
        idle()
        click(R.id.buttonEmailEnter)
        // The sign-in form has no terms dialog before it, and its user name stays empty.
        assertEquals("Enter a password", submitForm("bob@example.com", ""))
        click(R.id.buttonEmailEnter)
        assertEquals("The password is wrong for this email address.", submitForm("bob@example.com", "wrong99"))
        assertNull(auth.currentUser)
        click(R.id.buttonEmailEnter)
        // The spaces around the address must be trimmed for the sign-in to match the account.
        submitForm(" bob@example.com ", "secret1")
        assertEquals("bob@example.com", auth.currentUser!!.email)
        assertTrue(screen() is HomeFragment)
    }

    @Test
    fun googleSignInHandsOverAndKeepsTheReturnedToken() {
        click(R.id.buttonGoogle)
        acceptTerms()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.component!!.className)
        // The account is built by hand and returned as a successful result. The screen must sign
        // into Firebase and keep the token string under googlesign/id.
        val account = GoogleSignInAccount.zaa("1", "google-token", "cy@example.com", "Cy", null, null, null, 0L, "cy", emptySet<com.google.android.gms.common.api.Scope>())
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, data)
        idle()
        assertNotNull(auth.currentUser)
        assertEquals("google-token", activity.getSharedPreferences("googlesign", Context.MODE_PRIVATE).getString("id", null))
    }

    @Test
    fun facebookSignInHandsOverAfterTheTerms() {
        click(R.id.buttonFacebookCustom)
        acceptTerms()
        val login = shadowOf(activity).nextStartedActivityForResult
        // Only the class-name prefix is checked, so any Facebook login activity passes.
        assertTrue(login.intent.component!!.className.startsWith("com.facebook."))
    }

    @Test
    fun privacyLinkOpensTheBrowser() {
        click(R.id.buttonPrivacy)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://recipes-app.example/fb-privacy-policy.html"), intent.data)
    }

    @Test
    fun signedInUserLeavesTheSignInScreenOfTheRecipeFlow() {
        val controller = Robolectric.buildActivity(RegistrationActivity::class.java).setup()
        idle()
        val registration = controller.get()
        val fragment = registration.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as RegistrationFragment
        // Hosted by RegistrationActivity, the screen hides the drawer button and shows the review
        // heading. Signing in must then finish the activity.
        assertEquals(View.INVISIBLE, fragment.requireView().findViewById<ImageView>(R.id.navBarButton).visibility)
        assertEquals("Sign in to leave a review", text(fragment.requireView(), R.id.textView1))
        auth.createUserWithEmailAndPassword("dee@example.com", "secret1")
        idle()
        assertTrue(registration.isFinishing)
    }
}
