/*
 * Sets up the launcher. The toolbar's navigation icon opens the drawer, and each drawer item swaps
 * a new fragment into fragmentContainer through showScreen, which pushes the change on the back
 * stack. The public open and show methods start SearchActivity or RecipeActivity with extras.
 * recipeList is a static shared by every screen; openRecipe indexes it directly, so it must be
 * filled before that call.
 */
package com.seltaria.ovenrecipes;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import app.auth.registration.FavoriteMadeFragment;
import app.auth.registration.HomeFragment;
import app.auth.registration.Recipe;
import app.auth.registration.RegistrationFragment;
import dil.cook_recipe.R;

/**
 * The launcher: a navigation drawer around one fragment container, opening on the home screen.
 * Screens opened from the drawer go on the back stack.
 */
public class HomeActivity extends AppCompatActivity {
    /** All recipes, loaded once by whichever screen needs them first. */
    public static ArrayList<Recipe> recipeList;

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.drawerLayout);
        Toolbar toolbar = findViewById(R.id.homeToolbar);
        toolbar.setNavigationOnClickListener(v -> openNavBar());
        NavigationView navView = findViewById(R.id.navView);
        // Home always gets a fresh HomeFragment. An unknown id still closes the drawer, and
        // returning true marks the item as selected.
        navView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.navHome) {
                showScreen(homeFragment(), true);
            } else if (id == R.id.navFavorites) {
                showScreen(new FavoriteMadeFragment(), true);
            } else if (id == R.id.navSignIn) {
                showScreen(new RegistrationFragment(), true);
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
        // After recreation the fragment manager restores the screen that was showing, so adding
        // home again is skipped.
        if (savedInstanceState == null) {
            // Kept off the back stack so that Back from home leaves the activity instead of
            // showing an empty container.
            showScreen(homeFragment(), false);
        }
    }

    /** numDay -1 lets the fragment pick the daily recipe itself. */
    private Fragment homeFragment() {
        HomeFragment fragment = new HomeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("numDay", -1);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void showScreen(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void openCategory(int code) {
        Intent intent = new Intent(this, SearchActivity.class);
        // The code is sent as text; for example, category 2 is sent as "2".
        intent.putExtra("numCategory", String.valueOf(code));
        startActivity(intent);
    }

    /** Opens the recipe at this listIndex, handed over as SearchActivity does. */
    public void openRecipe(int listIndex) {
        Intent intent = new Intent(this, RecipeActivity.class);
        ArrayList<Recipe> recipe = new ArrayList<>();
        // get throws if recipeList is null or the index is out of range. The recipe is wrapped in
        // a one-element list because RecipeActivity reads element 0 of an ArrayList.
        recipe.add(recipeList.get(listIndex));
        intent.putExtra("numRecipe", recipe);
        startActivity(intent);
    }

    public void showNewRecipes() {
        // No numCategory extra is sent, so the search screen lists every recipe.
        startActivity(new Intent(this, SearchActivity.class));
    }

    public void openNavBar() {
        drawerLayout.openDrawer(GravityCompat.START);
    }
}
