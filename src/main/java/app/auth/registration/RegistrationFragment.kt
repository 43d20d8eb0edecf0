/*
 * Runs the sign-in and sign-up screen through three routes, Google, Facebook and email with
 * password, each ending in a Firebase Authentication sign-in. The Google and Facebook routes, and
 * email sign-up, first show a terms dialog in a WebView. Accepting it starts the Google sign-in
 * activity, clicks the Facebook LoginButton, or opens a bottom-sheet form that creates an account.
 * Email sign-in opens its form directly. Google and Facebook results both return through
 * onActivityResult and become Firebase credentials. An auth state listener, added in onStart and
 * removed in onStop, backs out of the host activity once a user exists, so each success path only
 * has to sign in.
 */
package app.auth.registration

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.seltaria.ovenrecipes.HomeActivity
import com.seltaria.ovenrecipes.RegistrationActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import dil.cook_recipe.R

class RegistrationFragment : Fragment() {

    /**
     * Set in onCreate from requireContext and used to build the terms dialogs and the sign-up
     * sheet.
     */
    private lateinit var context: Context
    /**
     * Set in onAttach. It is used for snackbars, keyboard hiding and shared preferences, and as
     * the lifecycle owner of the email-auth completion listeners.
     */
    private lateinit var hostActivity: FragmentActivity
    private lateinit var rootView: View
    /**
     * The value "Recipe" means the host is cast to RegistrationActivity, the nav button is hidden
     * and the heading changes. Any other value, including the empty default, treats the host as
     * HomeActivity.
     */
    private var sourceActivityName = ""

    private lateinit var auth: FirebaseAuth
    private lateinit var authStateListener: FirebaseAuth.AuthStateListener
    /**
     * Request code for the Google sign-in intent. onActivityResult sends every other code to the
     * Facebook callbackManager.
     */
    private var signInRequestCode = 1

    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Assigned by showSignInDialog, or by accepting terms in showTermsForEmail. Because it is
     * lateinit, showErrorMessage, hideDialogKeyboard and submitEmailForm throw if they run before
     * either has assigned it.
     */
    private lateinit var signInDialog: Dialog
    private lateinit var callbackManager: CallbackManager
    private lateinit var loginButton: LoginButton
    private lateinit var facebookButton: CardView
    /**
     * Assigned in the Facebook onSuccess callback before sign-in starts, so the sign-in completion
     * handler can read it as the profile photo.
     */
    private lateinit var facebookImageUri: Uri


    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = requireContext()
        // If there are no arguments or the key is absent, this resolves to "".
        sourceActivityName = arguments?.getString("fromActivity", "") ?: ""
        auth = Firebase.auth
        // The ID token request makes the returned account carry the idToken that
        // firebaseAuthWithGoogle turns into a credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_registration, null)
        // Firebase invokes this when it is added and on each auth change. With a signed-in user it
        // calls onBackPressed on the host, so a user who is already signed in leaves this screen
        // at onStart.
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null) {
                if (sourceActivityName == "Recipe") {
                    (activity as RegistrationActivity).onBackPressed()
                } else {
                    (activity as HomeActivity).onBackPressed()
                }
            }
        }
        rootView.findViewById<CardView>(R.id.buttonGoogle).setOnClickListener {
            showGoogleTerms()
        }

        // The SDK is initialised before the CallbackManager and LoginButton below are created and
        // used.
        FacebookSdk.sdkInitialize(requireContext())
        facebookButton = rootView.findViewById<CardView>(R.id.buttonFacebookCustom)
        callbackManager = CallbackManager.Factory.create()
        // The SDK's own button starts the Facebook flow. The custom card facebookButton triggers
        // it through performClick, but only after the terms are accepted.
        loginButton = rootView.findViewById<LoginButton>(R.id.buttonFacebook)
        loginButton.setPermissions("email", "public_profile")
        // Results reach this callback only because onActivityResult forwards non-Google request
        // codes to callbackManager.
        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() { }

            override fun onError(error: FacebookException) { }

            override fun onSuccess(loginResult: LoginResult) {
                // Builds a profile picture URI from the Facebook user id, before the Firebase
                // sign-in that later applies it.
                facebookImageUri = Uri.parse("https://graph.facebook.com/" + loginResult.accessToken.userId + "/picture?type=large")
                firebaseAuthWithFacebook(loginResult.accessToken)
            }
        })

        facebookButton.setOnClickListener {
            val termDialog = Dialog(context)
            termDialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
            // requestFeature must come before setContentView, or Android throws when the feature
            // is requested after content is added.
            termDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            termDialog.setContentView(R.layout.dialog_term_accept)
            termDialog.setCancelable(true)
            val webView = termDialog.findViewById<WebView>(R.id.webView)
            val metrics = resources.displayMetrics
            val params = webView.layoutParams
            // Sizes the WebView to two thirds of the screen height. Multiplying before dividing
            // keeps integer precision: 2000 px gives 4000 / 3 = 1333, while 2000 / 3 * 2 would
            // give 1332.
            params.height = 2 * metrics.heightPixels / 3
            webView.layoutParams = params
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?,
                ): Boolean {
                    // Loading the URL in the same view and returning true keeps followed links
                    // inside the dialog instead of handing them to another app.
                    view?.loadUrl(url!!)
                    return true
                }
            }
            webView.loadUrl("https://recipes-app.example/terms.html")
            termDialog.findViewById<TextView>(R.id.decline).setOnClickListener {
                termDialog.cancel()
            }
            termDialog.findViewById<TextView>(R.id.accept).setOnClickListener {
                termDialog.cancel()
                // Starts the Facebook login. Its result comes back through onActivityResult to the
                // callback registered above.
                loginButton.performClick()
            }
            termDialog.show()
        }

        // Register goes through the terms to the sign-up form. buttonEmailEnter opens the sign-in
        // form with no terms step.
        rootView.findViewById<TextView>(R.id.buttonRegister).setOnClickListener {
            showTermsForEmail()
        }
        rootView.findViewById<ConstraintLayout>(R.id.buttonEmailEnter).setOnClickListener {
            showSignInDialog()
        }
        rootView.findViewById<ImageView>(R.id.navBarButton).apply {
            setOnClickListener {
                (activity as HomeActivity).openNavBar()
            }
            // INVISIBLE hides the nav button but keeps its layout space. The heading is swapped
            // for the review prompt.
            if(sourceActivityName == "Recipe") {
                visibility = View.INVISIBLE
                rootView.findViewById<TextView>(R.id.textView1).text =
                    getString(R.string.textRegisterToLeaveReview)
            }
        }
        rootView.findViewById<TextView>(R.id.buttonPrivacy).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://recipes-app.example/fb-privacy-policy.html"))
            startActivity(intent)
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // The listener is paired with removal in onStop, so it can only pop the host while the
        // fragment is started.
        auth.addAuthStateListener(authStateListener)
    }

    override fun onStop() {
        auth.removeAuthStateListener(authStateListener)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google path. getResult throws ApiException on a failed or cancelled sign-in, which is
        // caught and logged, and nothing else happens.
        if (requestCode == signInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)!!
                Log.d("", "firebaseAuthWithGoogle:" + account.id)
                val idToken = account.idToken!!
                firebaseAuthWithGoogle(idToken)
            } catch (e: ApiException) {
                Log.w("TAG", "Google sign in failed", e)
            }
        } else {
            // Any other request code is passed to the Facebook SDK, which dispatches it to the
            // LoginButton callback.
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // A Google credential needs only the ID token here, so the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // On success, the ID token is saved under key "id" in the "googlesign"
                    // preferences. Navigation is left to the auth state listener.
                    val prefs: SharedPreferences =
                        hostActivity.getSharedPreferences("googlesign", Context.MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = prefs.edit()
                    editor.putString("id", idToken)
                    editor.apply()
                }
            }
    }

    private fun firebaseAuthWithFacebook(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // The photo is set only after sign-in succeeds. The outcome of updateProfile
                    // is not checked.
                    val user = auth.currentUser
                    // Use the Facebook profile picture as the account photo
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setPhotoUri(facebookImageUri)
                        .build()
                    user?.updateProfile(profileUpdates)
                        ?.addOnCompleteListener { _ -> }
                } else {
                    // If sign in fails, display a message to the user.
                    showSnackbar(task.exception!!.localizedMessage!!)
                }
            }
    }

    private fun showSignInDialog() {
        // Reuses the sign-up layout for sign-in by relabelling the button and hiding the username
        // field.
        signInDialog = BottomSheetDialog(requireActivity(), R.style.AppBottomSheetDialogTheme)
        signInDialog.setContentView(R.layout.dialog_register_email)
        signInDialog.setCancelable(true)
        val buttonSignIn = signInDialog.findViewById<Button>(R.id.registerButton)
        buttonSignIn.text = getString(R.string.textSignIn)
        val textPassword = signInDialog.findViewById<EditText>(R.id.textPassword)
        val textEmail = signInDialog.findViewById<EditText>(R.id.textEmail)
        val textUserName = signInDialog.findViewById<EditText>(R.id.textUsername)
        textUserName.visibility = View.GONE
        // The keyboard Done action runs the same checks as the button. Returning true consumes the
        // action, and false lets other actions proceed normally.
        textPassword.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Email is checked before password, so only the first empty field is reported.
                    // The password is sent exactly as typed.
                    if (textEmail.length() > 0) {
                        if (textPassword.length() > 0) {
                            // strip leading and trailing spaces and control characters
                            signInWithEmail(
                                textEmail.text.toString().trim { it <= ' ' },
                                textPassword.text.toString()
                            )
                        } else {
                            showErrorMessage(getString(R.string.textNoPassword))
                        }
                    } else {
                        showErrorMessage(getString(R.string.textNoEmail))
                    }
                    true
                }
                else -> false
            }
        }
        buttonSignIn.setOnClickListener {
            if (textEmail.length() > 0) {
                if (textPassword.length() > 0) {
                    signInWithEmail(textEmail.text.toString().trim { it <= ' ' }, textPassword.text.toString())
                } else {
                    showErrorMessage(getString(R.string.textNoPassword))
                }
            } else {
                showErrorMessage(getString(R.string.textNoEmail))
            }
        }
        // Closes any keyboard open on the activity before the sheet appears.
        hideKeyboard()
        signInDialog.show()
    }

    /**
     * Creates the account, then sets the display name. The auth state listener sees the new
     * signed-in user and leaves the screen.
     */
    private fun firebaseSignUpComplete(
        email: String,
        password: String,
        username: String
    ) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(hostActivity) { task ->
                if (task.isSuccessful) {
                    // Account created, store the chosen user name as display name
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(username)
                        .build()
                    // currentUser is non-null after a successful create, since creating an account
                    // also signs it in.
                    val user = auth.currentUser!!

                    user.updateProfile(profileUpdates)
                        .addOnCompleteListener { task1 ->
                            if (task1.isSuccessful) {
                                Log.d("", "User profile updated.")
                            }
                        }
                    // Dismissal happens as soon as the profile update is started, without waiting
                    // for it to finish.
                    signInDialog.dismiss()
                    hideKeyboard()
                } else {
                    // If sign up fails, display a message to the user.
                    if(task.exception != null) {
                        // showErrorMessage also dismisses the sheet, so after a failed sign-up the
                        // form must be opened again.
                        showErrorMessage(task.exception!!.localizedMessage!!)
                    }
                }
            }
    }

    private fun signInWithEmail(email: String, password: String) {
        // Binding the listener to hostActivity removes it when that activity stops, so a late
        // result is then dropped.
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(hostActivity) { task ->
                if (task.isSuccessful) {
                    signInDialog.dismiss()
                    hideKeyboard()
                } else {
                    if (task.exception != null) {
                        showErrorMessage(task.exception!!.localizedMessage!!)
                    }
                }
            }
    }

    /**
     * Hides the keyboard only if the activity has a focused view with a window token. Otherwise it
     * does nothing.
     */
    private fun hideKeyboard() {
        val imm: InputMethodManager =
            hostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hostActivity.currentFocus?.windowToken != null) imm.hideSoftInputFromWindow(
            hostActivity.currentFocus!!.windowToken,
            0
        )
    }

    /**
     * The sheet has its own window, so its focused field is found through the dialog's window
     * rather than the activity's.
     */
    private fun hideDialogKeyboard() {
        val imm: InputMethodManager =
            signInDialog.window!!.decorView.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = signInDialog.window!!.currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Every form error closes the keyboard and the sheet first, then shows the message on the
     * activity's content view, where it stays visible after dismissal.
     */
    private fun showErrorMessage(message: String) {
        hideDialogKeyboard()
        signInDialog.dismiss()
        val snackView = hostActivity.findViewById<View>(android.R.id.content)
        Snackbar.make(snackView, message,
            Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Shows a snackbar without touching signInDialog, so the Facebook path can report errors even
     * when no sheet was ever created.
     */
    private fun showSnackbar(message: String) {
        val snackView = hostActivity.findViewById<View>(android.R.id.content)
        Snackbar.make(snackView, message,
            Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Accepting starts the Google sign-in activity with signInRequestCode. Its result is handled
     * in onActivityResult.
     */
    private fun showGoogleTerms() {
        val termDialog = Dialog(context)
        termDialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        termDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        termDialog.setContentView(R.layout.dialog_term_accept)
        termDialog.setCancelable(true)
        val webView = termDialog.findViewById<WebView>(R.id.webView)
        val metrics = resources.displayMetrics
        val params = webView.layoutParams
        params.height = 2 * metrics.heightPixels / 3
        webView.layoutParams = params
        webView.settings.javaScriptEnabled = true
        // GoogleTermsClient, like the inline client in the Facebook handler, keeps link navigation
        // inside this WebView.
        webView.webViewClient = GoogleTermsClient()
        webView.loadUrl("https://recipes-app.example/terms.html")
        termDialog.findViewById<TextView>(R.id.decline).setOnClickListener {
            termDialog.cancel()
        }
        termDialog.findViewById<TextView>(R.id.accept).setOnClickListener {
            termDialog.cancel()
            val signInIntent = googleSignInClient.signInIntent
            // startActivityForResult on the fragment routes the result back to this fragment's
            // onActivityResult.
            startActivityForResult(signInIntent, signInRequestCode)
        }
        termDialog.show()
    }

    private fun showTermsForEmail() {
        val termDialog = Dialog(context)
        termDialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        termDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        termDialog.setContentView(R.layout.dialog_term_accept)
        termDialog.setCancelable(true)
        val webView = termDialog.findViewById<WebView>(R.id.webView)
        val metrics = resources.displayMetrics
        val params = webView.layoutParams
        params.height = 2 * metrics.heightPixels / 3
        webView.layoutParams = params
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = TermsOpenClient()
        webView.loadUrl("https://recipes-app.example/terms.html")
        termDialog.findViewById<TextView>(R.id.decline).setOnClickListener {
            termDialog.cancel()
        }
        termDialog.findViewById<TextView>(R.id.accept).setOnClickListener {
            termDialog.cancel()
            // Each acceptance builds a new sheet and replaces signInDialog. Here the username
            // field stays visible and the button keeps its layout label.
            signInDialog = BottomSheetDialog(context, R.style.AppBottomSheetDialogTheme)
            signInDialog.setContentView(R.layout.dialog_register_email)
            signInDialog.setCancelable(true)
            val buttonRegister = signInDialog.findViewById<Button>(R.id.registerButton)
            val textPassword = signInDialog.findViewById<EditText>(R.id.textPassword)
            textPassword.setOnEditorActionListener { _, actionId, _ ->
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        submitEmailForm()
                        true
                    }
                    else -> false
                }
            }
            buttonRegister.setOnClickListener {
                submitEmailForm()
            }
            hideKeyboard()
            signInDialog.show()
        }
        termDialog.show()
    }

    /**
     * Reads the three fields from whatever sheet signInDialog holds when submit runs. Unlike
     * sign-in, the email is not trimmed.
     */
    private fun submitEmailForm() {
        val password = signInDialog.findViewById<EditText>(R.id.textPassword).text.toString()
        val email = signInDialog.findViewById<EditText>(R.id.textEmail).text.toString()
        val username = signInDialog.findViewById<EditText>(R.id.textUsername).text.toString()

        // The checks run in order: email, then password, then username. Only the first empty one
        // is reported. For example, if all three are blank, only the no-email message appears.
        if (email.length > 0) {
            if (password.length > 0) {
                if (username.length > 0)
                    firebaseSignUpComplete(
                        email,
                        password,
                        username
                    ) else
                    showErrorMessage(getString(R.string.textNoUsername))
            } else
                showErrorMessage(getString(R.string.textNoPassword))
        } else
            showErrorMessage(getString(R.string.textNoEmail))
    }

    /**
     * Keeps every link clicked inside the terms WebView, including a null URL passed to loadUrl
     * through the non-null assertion.
     */
    class TermsOpenClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url!!)
            return true
        }
    }

    /**
     * Behaves the same as TermsOpenClient and is used by the Google terms dialog.
     */
    class GoogleTermsClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url!!)
            return true
        }
    }
}
