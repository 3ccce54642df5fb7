/*
 * A form screen collects an email, a zipcode, an age value from a spinner and a sex from a radio
 * group, and shows a terms page in a WebView. The continue button is enabled only while the terms
 * box is checked. Submitting validates the fields, saves them to shared preferences, then starts
 * MainPlayer with the incoming extras and finishes. Touches and clicks outside the two text fields
 * clear focus, and a shared focus listener shows the soft keyboard only while one of those fields
 * holds focus.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CGUActivity extends AppCompatActivity {

    protected EditText emailField;
    protected EditText zipcodeField;
    protected Spinner birthdaySpinner;
    protected ScrollView scrollView;
    protected RadioButton maleRadio;
    protected RadioButton femaleRadio;
    protected RadioGroup sexGroup;
    protected CheckBox termsCheckBox;
    protected Button continueButton;

    /**
     * Views that may keep the soft keyboard open while focused. onCreate fills it with the email
     * and zipcode fields, so focus on any other view, or on no view, hides the keyboard.
     */
    protected Set<View> focusableViews = new HashSet<View>();


    /**
     * Drops focus from whichever view holds it, if any. When that view is a text field, its focus
     * listener then calls updateKeyboard, which decides whether the keyboard stays open.
     */
    protected void clearCurrentFocus() {
        View view = getCurrentFocus();
        if(view != null) {
            view.clearFocus();
        }
    }

    /**
     * Reads focus after the change has happened, so it reflects the view that now holds focus
     * rather than the one that lost it.
     */
    protected void updateKeyboard() {
        View view = getCurrentFocus();
        boolean keyboardOn = (view != null) && (focusableViews.contains(view));
        toggleSoftInput(keyboardOn, view);
    }

    /**
     * Hiding uses the scroll view's window token rather than the given view, so callers such as
     * the spinner listener can pass null when hiding.
     */
    protected void toggleSoftInput(boolean keyboardOn, View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(keyboardOn) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
        else {
            imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
        }
    }

    /**
     * Reads all inputs at the moment of the call, so it must run after onCreate has bound the
     * fields.
     */
    public void submitForm(){
        String email = this.emailField.getText().toString();
        String zipcode = this.zipcodeField.getText().toString();
        int agePosition = this.birthdaySpinner.getSelectedItemPosition();
        // The selected position indexes the LayoutIds.ageValuesId string array directly, so the
        // spinner entries and that array must keep the same order and length.
        String age = getResources().getStringArray(LayoutIds.ageValuesId)[agePosition];
        // Stays null when neither radio button is checked. That case passes validation and is
        // stored as a null preference value.
        String sex = null;
        if (this.sexGroup.getCheckedRadioButtonId() ==  R.id.radio_man) {
            sex = "M";
        } else if (this.sexGroup.getCheckedRadioButtonId() ==  R.id.radio_woman){
            sex = "F";
        }

        // Validate information
        boolean valid = true;
        String errorTitle = "";
        String errorMessage = "";

        // The email check runs first, so an address rejected by PlayerUtils.isValidEmail reports
        // only that error, even when the zipcode or age is also missing. The second branch catches
        // an empty zipcode or an age entry equal to "0".
        if (!PlayerUtils.isValidEmail(email)) {
            valid = false;
            errorTitle = getResources().getString(R.string.cgu_form_invalidemail);
            errorMessage = getResources().getString(R.string.cgu_form_invalidemailtxt);
        } else if (email.isEmpty() || zipcode.isEmpty() || age.equals("0")) {
            valid = false;
            errorTitle = getResources().getString(R.string.cgu_form_missinginfo);
            errorMessage = getResources().getString(R.string.cgu_form_missinginfotxt);
        }

        if (valid) {
            // commit writes synchronously, so the stored values are on disk before MainPlayer is
            // started below.
            SharedPreferences sharedPref = getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("email", email);
            editor.putString("zipcode", zipcode);
            editor.putString("birthday", age);
            editor.putString("sex", sex);
            editor.commit();

            Intent intent = new Intent(this, MainPlayer.class);
            // Forwards the extras this screen was launched with, such as screenOrientation, so
            // MainPlayer receives the same launch parameters.
            if ((getIntent() != null) && (getIntent().getExtras() != null)) {
                intent.putExtras(getIntent());
            }

            startActivity(intent);
            // Removes the form from the back stack, so Back from the player does not return here.
            finish();
        } else {
            PlayerUtils.showAlert(errorTitle, errorMessage, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the layout
        setContentView(ViewIds.termsLayoutId);

        this.birthdaySpinner = findViewById(R.id.spinner_birthday);
        this.emailField = findViewById(R.id.editTextTextEmailAddress);
        this.zipcodeField = findViewById(R.id.editZipcode);
        this.sexGroup = findViewById(R.id.radioGroup);
        scrollView = findViewById(R.id.cguScrollView);
        this.maleRadio = findViewById(R.id.radio_man);
        this.femaleRadio = findViewById(R.id.radio_woman);
        this.termsCheckBox = findViewById(R.id.checkBox_terms);
        continueButton = findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        submitForm();
                    }
                }
        );


        // Ties the button to the terms box: checked gives full opacity and enabled, unchecked
        // gives 0.25 alpha and disabled.
        termsCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        continueButton.setEnabled(isChecked);
                        continueButton.setAlpha(isChecked?1.0f:0.25f);
                    }
                }
        );

        // The change listener only fires when the checked state actually changes, so this call
        // updates the button only if the box started out checked.
        termsCheckBox.setChecked(false);

        // Handling the keyboards for the edittexts needed to hide it as soon as the user clicks on any other region.
        focusableViews.add(this.emailField);
        focusableViews.add(this.zipcodeField);


        // Requires the launch intent to carry extras. A value of -1 leaves orientation to the
        // system, 0 forces landscape, and any other value forces portrait. getInt returns 0 for a
        // missing key, so a bundle without this key gives landscape.
        int screenOrientation = getIntent().getExtras().getInt("screenOrientation");
        if(screenOrientation != -1){
            setRequestedOrientation(screenOrientation == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Load the terms page for the device language
        String lang = Locale.getDefault().getLanguage();
        WebView webView = findViewById(R.id.webView);
        // Only the language code "fr" selects the French page; every other locale gets the English
        // one.
        String url = (lang.equals("fr")) ? "file:///android_asset/cgu/CGU_fr.htm" : "file:///android_asset/cgu/CGU_en.htm";

        webView.loadUrl(url);

        // When a spinner item is selected, change the color
        birthdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Text color for the default selection (not text)
                int color;
                // Position 0 is the placeholder entry, so it gets the spinner hint colour, while a
                // real choice gets the accept-button colour.
                if(position == 0) {
                    color = ContextCompat.getColor(getApplicationContext(), ColorRes.txtSpinnerColorRes);
                } else {
                    color = ContextCompat.getColor(getApplicationContext(), ColorRes.btnAcceptBackgroundColorRes);
                }

                // Child 0 is the view showing the current selection. It can be null before the
                // spinner has laid out its first item.
                if(parentView.getChildAt(0) != null) {
                    ((TextView) parentView.getChildAt(0)).setTextColor(color);
                }
                // Picking an item always hides the keyboard, passing null because hiding does not
                // need a view.
                toggleSoftInput(false, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                toggleSoftInput(false, null);
            }
        });

        // For case when the item is not changed with focus on spinner
        birthdaySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Remove focus from whatever activity or button has been clicking previously
                // This is as a general catch all for clicking on the Spinner
                clearCurrentFocus();
            }
        });


        // Shared by both text fields, so moving focus between them or away from them re-evaluates
        // the keyboard each time.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateKeyboard();
            }
        };
        this.emailField.setOnFocusChangeListener(focusListener);
        this.zipcodeField.setOnFocusChangeListener(focusListener);

        // Returns false so the touch still reaches the view's own handling, keeping scrolling and
        // opening the spinner working after focus is cleared.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Remove focus from whatever activity or button has been clicking previously
                clearCurrentFocus();
                return false;
            }
        };

        // Clicking a radio button clears focus from a text field, which in turn lets its focus
        // listener hide the keyboard.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                clearCurrentFocus();
            }
        };

        this.scrollView.setOnTouchListener(touchListener);
        this.maleRadio.setOnClickListener(clickListener);
        this.femaleRadio.setOnClickListener(clickListener);
        this.birthdaySpinner.setOnTouchListener(touchListener);


    }
}
