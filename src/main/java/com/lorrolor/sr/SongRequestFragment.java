/*
 * Runs a song request form. On creation it fetches the project list and options from a URL built
 * by substituting the user id and name. It then fills the project field and shows or hides the
 * amount and card inputs based on each project's minimum amount. Fields are checked when they lose
 * focus and again, in a fixed order, on submit. Free projects post at once; paid ones first get a
 * card token, either from the card widget through Stripe or from the Google Pay sheet, whose
 * result comes back through onActivityResult. performRequest posts the form, and
 * postDataTaskComplete either swaps in a confirmation fragment or shows a snackbar.
 */
package com.lorrolor.sr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.ListviewActivity;
import com.lorrolor.PostDataTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.util.SoftKeyboardUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.soundcloud.api.Http;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.GooglePayConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PostDataTask delegate, so the post started in performRequest reports back through
 * postDataTaskComplete on this same instance.
 */
public class SongRequestFragment extends Fragment implements PostDataTask.PostDataTaskTaskDelegate {
    private Activity activity;
    private ProgressDialog loadingDialog;
    private TextInputEditText tvProjects, tvName, tvEmailAddress, tvSongRequest, tvComments, tvAmount;
    private TextInputLayout tlAmount;
    private TextView tvTopMessage;
    /**
     * Index into jProjects of the chosen project, or -1 while none is chosen. The startup fallback
     * checks it, and it is passed to the picker as the "selected" extra.
     */
    private int iSelectedProject = -1;
    /**
     * Set while a submission is in progress so that repeated taps on submit do nothing. Only
     * hideSignupProgressBar clears it.
     */
    private boolean mIsAttemptingSignup;
    private boolean mIsSignupProgressBarSetup;
    private AppCompatButton btnSubmit;
    private ProgressBar mSignupProgressBar;
    /**
     * Background of the name field as it was at creation. removeFieldError puts it back on any
     * field, so every field ends up with the name field's look after an error is cleared.
     */
    private Drawable mDefaultEditTextDrawable;
    /**
     * Minimum payment for the selected project, taken from its "min_amount". A value of 0 means no
     * payment is taken and the amount and card inputs are hidden.
     */
    private Double minAmount = 0D;
    /**
     * Groups thousands and keeps at most two decimals, so 1234.5 formats as "1,234.5" and 5.0 as
     * "5".
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("#,###.##");
    private CardInputWidget mCardInputWidget;
    private View mCardInputWidgetLine;
    private JSONArray jProjects;
    /**
     * Request code for the project picker; onActivityResult matches on it.
     */
    private static final int LOAD_PROJECTS = 900;
    /**
     * The chosen project's "projectid" as a string; performRequest sends it as "projectid".
     */
    private String strSelectedProjectId = "";
    /**
     * Read from the options block of the project feed and sent as "client_key". It stays null if
     * the feed has no such entry.
     */
    private String strClientKey;
    /**
     * Chooses the Google Pay branch over the card widget branch when a payment is due.
     */
    private boolean bUseGooglePay = false;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_requests, container, false);

        tvProjects = view.findViewById(R.id.etProjects);
        tvTopMessage = view.findViewById(R.id.tvTopMessage);
        String strURL = "";
        // The loading dialog and the feed URL are only set up when the fragment is attached.
        // Otherwise the URL stays empty.
        if ((activity = getActivity()) != null) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setCancelable(true);
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            strURL = activity.getResources().getString(R.string.url_getSRProjects);
            strURL = strURL.replace("USERID", activity.getResources().getString(R.string.userid)).replace("USERNAME", activity.getResources().getString(R.string.username));
        }
        new RetrieveFeedTask(result -> {
            try {
                String strContent = Http.formatJSON(result);
                JSONObject jResult = new JSONObject(strContent);
                // With no "default_projectid" in the options, this stays 0, so a project whose id
                // is 0 would count as the default.
                int iDefaultProjectId = 0;
                if (jResult.has("response") && jResult.getJSONObject("response").has("options")) {
                    JSONObject jOptions = jResult.getJSONObject("response").getJSONObject("options");
                    if (jOptions.has("message")) {
                        tvTopMessage.setText(jOptions.getString("message"));
                    }
                    if (jOptions.has("default_projectid")) {
                        iDefaultProjectId = jOptions.getInt("default_projectid");
                    }
                    if (jOptions.has("client_key")) {
                        strClientKey = jOptions.getString("client_key");
                    }
                }

                if (jResult.has("response") && jResult.getJSONObject("response").has("projects")) {
                    jProjects = jResult.getJSONObject("response").getJSONArray("projects");
                    if (jProjects.length() > 0) {
                        // Every entry whose id equals the default calls changeProject, so if ids
                        // repeat, the last match is the one left selected. Entries missing
                        // "projectid" or "project" are skipped.
                        for (int i = 0; i < jProjects.length(); i++) {
                            JSONObject jProject = jProjects.optJSONObject(i);
                            if (jProject.has("projectid") && jProject.has("project")) {
                                if (jProject.getInt("projectid") == iDefaultProjectId) {
                                    changeProject(i);
                                }
                            }
                        }
                        // Falls back to the first project when no id matched. For example, with a
                        // default id of 7 and projects 3 and 4, project 3 at index 0 is selected.
                        if (iSelectedProject == -1 && jProjects.optJSONObject(0).has("project")) {
                            changeProject(0);
                        }
                    }
                }
                // The dialog is hidden on both the success and the exception path, so a malformed
                // response still leaves the form usable.
                loadingDialog.hide();
            } catch (Exception ex) {
                ex.printStackTrace();
                loadingDialog.hide();
            }
        }, null, "", "", "").execute(strURL);
        tvName = view.findViewById(R.id.etName);
        tvEmailAddress = view.findViewById(R.id.etEmail);
        tvSongRequest = view.findViewById(R.id.etRequest);
        tvComments = view.findViewById(R.id.etComments);
        tvAmount = view.findViewById(R.id.etAmount);
        mSignupProgressBar = view.findViewById(R.id.pbSubmit);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        tlAmount = view.findViewById(R.id.tlAmount);

        // Captured before any error tint is applied, so it holds the undecorated background.
        mDefaultEditTextDrawable = tvName.getBackground();
        mCardInputWidget = view.findViewById(R.id.card_input_widget);
        mCardInputWidgetLine = view.findViewById(R.id.card_input_widget_line);
        // Prefills name and email from the values that showConfirmationFragment saves after a
        // successful request.
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String strSRName = prefs.getString("SONG_REQUEST_NAME", "");
            tvName.setText(strSRName);
            String strSREmail = prefs.getString("SONG_REQUEST_EMAIL", "");
            tvEmailAddress.setText(strSREmail);
        }

        final RelativeLayout layout = view.findViewById(R.id.main_content);
        if (layout != null) {
            // A touch on the background hides the keyboard and moves focus off the fields, which
            // also fires their focus-loss validators. Returning false lets the touch continue to
            // other handlers.
            layout.setOnTouchListener((v, motionEvent) -> {
                if (activity != null) {
                    SoftKeyboardUtils.HideSoftKeyboard(activity);
                }
                layout.requestFocus();
                return false;
            });
        }

        TextInputLayout tlProjects = view.findViewById(R.id.tlProjects);
        // The end icon opens ListviewActivity with the project names. Entries without "project"
        // stay null in the array. The chosen index comes back in onActivityResult under
        // LOAD_PROJECTS.
        tlProjects.setEndIconOnClickListener(v -> {
            if (jProjects != null && jProjects.length() > 0) {
                try {
                    String[] lstProjects = new String[jProjects.length()];
                    for (int i = 0; i < jProjects.length(); i++) {
                        JSONObject jProject = jProjects.optJSONObject(i);
                        if (jProject.has("project")) {
                            lstProjects[i] = jProject.getString("project");
                        }
                    }
                    startActivityForResult(new Intent(activity, ListviewActivity.class)
                            .putExtra("title", activity.getResources().getString(R.string.songRequestProjects))
                            .putExtra("selected", iSelectedProject)
                            .putExtra("list", lstProjects), LOAD_PROJECTS);
                } catch(Exception exx) {
                    exx.printStackTrace();
                }
            }
        });

        // Validates only when focus leaves a non-empty field. On gaining focus, or on leaving the
        // field empty, the stored name is wiped, so it is saved again only after a successful
        // submit.
        tvName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && tvName.getText() != null && !tvName.getText().toString().isEmpty()) {
                validateName();
            } else {
                if (activity != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("SONG_REQUEST_NAME", "");
                    editor.apply();
                }
            }
        });
        // Same pattern as the name field: it validates on leaving with text and otherwise clears
        // the stored email.
        tvEmailAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && tvEmailAddress.getText() != null && !tvEmailAddress.getText().toString().isEmpty()) {
                validateEmailAddress();
            } else {
                if (activity != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("SONG_REQUEST_EMAIL", "");
                    editor.apply();
                }
            }
        });
        // Request and amount are only checked when left non-empty. Empty values are caught later
        // by validateFieldsBeforeSubmitting.
        tvSongRequest.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && tvSongRequest.getText() != null && !tvSongRequest.getText().toString().isEmpty()) {
                validateRequest();
            }
        });
        tvAmount.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && tvAmount.getText() != null && !tvAmount.getText().toString().isEmpty()) {
                validateAmount();
            }
        });
        btnSubmit.setOnClickListener(v -> validateFieldsBeforeSubmitting());
        // The payments client uses the production Wallet environment and is only used by the
        // Google Pay branch of submission.
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .build();
        paymentsClient = Wallet.getPaymentsClient(activity, walletOptions);
        // Hiding the keyboard and focusing the layout keeps any text field from starting focused.
        if (activity != null) {
            SoftKeyboardUtils.HideSoftKeyboard(activity);
        }
        if (layout != null) {
            layout.requestFocus();
        }
        return view;
    }

    /**
     * Flags the field when the text is null or fails the platform email pattern, and otherwise
     * restores its background.
     */
    private void validateEmailAddress() {
        if (tvEmailAddress.getText() == null || !isValidEmail(tvEmailAddress.getText().toString())) {
            showFieldError(tvEmailAddress, getString(R.string.error_email_invalid));
        } else {
            removeFieldError(tvEmailAddress);
        }
    }

    /**
     * Limit of 50 characters: a 51-character name shows error_name, while 50 characters pass.
     */
    private void validateName() {
        if (tvName.getText() != null && tvName.getText().toString().isEmpty()) {
            showFieldError(tvName, getString(R.string.info_enter_name));
        } else
        if (tvName.getText() != null && tvName.getText().toString().length() > 50) {
            showFieldError(tvName, getString(R.string.error_name));
        } else {
            removeFieldError(tvName);
        }
    }

    /**
     * Same rules as the name check, with a limit of 100 characters.
     */
    private void validateRequest() {
        if (tvSongRequest.getText() != null && tvSongRequest.getText().toString().isEmpty()) {
            showFieldError(tvSongRequest, getString(R.string.info_enter_request));
        } else
        if (tvSongRequest.getText() != null && tvSongRequest.getText().toString().length() > 100) {
            showFieldError(tvSongRequest, getString(R.string.error_request));
        } else {
            removeFieldError(tvSongRequest);
        }
    }

    /**
     * Only runs for paid projects. The text is trimmed and parsed as a double. With a minimum of
     * 5, "4.5" shows error_amount_min with "5", "abc" shows error_amount, and "5" clears the
     * error.
     */
    private void validateAmount() {
        if (minAmount > 0) {
            if (tvAmount.getText() != null && tvAmount.getText().toString().isEmpty()) {
                showFieldError(tvSongRequest, getString(R.string.info_enter_amount));
            } else {
                double dValue = 0D;
                try {
                    if (tvAmount.getText() != null) {
                        dValue = Double.parseDouble(tvAmount.getText().toString().trim());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showFieldError(tvAmount, getString(R.string.error_amount));
                    return;
                }
                if (dValue < minAmount) {
                    showFieldError(tvAmount, getString(R.string.error_amount_min, amountFormat.format(minAmount)));
                } else {
                    removeFieldError(tvAmount);
                }
            }
        }
    }

    /**
     * Makes the spinner fit inside the submit button, 20dp shorter than its height. For example, a
     * 144px button at density 3 gives a 60px inset and an 84px spinner. The button's height is
     * read here, at first use, rather than in onCreateView, because it is only known once the view
     * is measured.
     */
    private void setupSignupProgressBar() {
        // Size the spinner to fit inside the submit button
        if (activity == null) {
            return;
        }
        int heightDpInset = 20;
        int heightPixInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDpInset, activity.getResources().getDisplayMetrics());
        int spinnerHeight = btnSubmit.getHeight() - heightPixInset;
        RelativeLayout.LayoutParams progressBarParams =
                (RelativeLayout.LayoutParams) mSignupProgressBar.getLayoutParams();
        progressBarParams.height = spinnerHeight;
        mSignupProgressBar.setLayoutParams(progressBarParams);

        // The white tint and a high Z value keep the spinner visible and drawn above the button.
        mSignupProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ViewCompat.setZ(mSignupProgressBar, 999);

        mIsSignupProgressBarSetup = true;
    }

    /**
     * Sizes the spinner on first use only, then marks a submission as in progress and replaces the
     * button label with the spinner.
     */
    private void showSignupProgressBar() {
        if (!mIsSignupProgressBarSetup) {
            setupSignupProgressBar();
        }
        mIsAttemptingSignup = true;
        btnSubmit.setText("");
        mSignupProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the in-progress flag and restores the label. Every failure path in the submit flow,
     * and postDataTaskComplete, ends here so that submit works again.
     */
    private void hideSignupProgressBar() {
        mIsAttemptingSignup = false;
        mSignupProgressBar.setVisibility(View.GONE);
        btnSubmit.setText(R.string.songRequestSubmit);
    }

    /**
     * The field must be a TextView, because of the cast. Besides the error text and a translucent
     * background tint, it hides the spinner, so any failed check also ends the in-progress state.
     */
    private void showFieldError(View field, String errorMessage) {
        TextView fieldTextView = (TextView) field;
        fieldTextView.setError(errorMessage);
        field.setBackgroundColor(Color.parseColor("#33f68792"));
        hideSignupProgressBar();
    }

    private void removeFieldError(View field) {
        field.setBackground(mDefaultEditTextDrawable);
    }

    /**
     * An empty or null value is rejected before the pattern is applied.
     */
    private static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks the fields in a fixed order: project, name, email, request, comments, then payment.
     * It stops at the first failure and focuses that field. Comments are optional but limited to
     * 500 characters. Only when all checks pass is a post or payment started.
     */
    private void validateFieldsBeforeSubmitting() {
        if (tvProjects.getText() == null || tvProjects.getText().toString().isEmpty()) {
            showFieldError(tvProjects, getString(R.string.info_enter_projects));
            tvProjects.requestFocus();
        } else
        if (tvName.getText() == null || tvName.getText().toString().isEmpty()) {
            showFieldError(tvName, getString(R.string.info_enter_name));
            tvName.requestFocus();
        } else if (tvName.getText() == null || tvName.getText().toString().length() > 50) {
            showFieldError(tvName, getString(R.string.error_name));
            tvName.requestFocus();
        } else
        if (tvEmailAddress.getText() == null || tvEmailAddress.getText().toString().isEmpty()) {
            showFieldError(tvEmailAddress, getString(R.string.info_enter_email));
            tvEmailAddress.requestFocus();
        } else
        if (tvEmailAddress.getText() == null || !isValidEmail(tvEmailAddress.getText().toString())) {
            showFieldError(tvEmailAddress, getString(R.string.error_email_invalid));
            tvEmailAddress.requestFocus();
        } else
        if (tvSongRequest.getText() == null || tvSongRequest.getText().toString().isEmpty()) {
            showFieldError(tvSongRequest, getString(R.string.info_enter_request));
            tvSongRequest.requestFocus();
        } else if (tvSongRequest.getText() == null || tvSongRequest.getText().toString().length() > 100) {
            showFieldError(tvSongRequest, getString(R.string.error_request));
            tvSongRequest.requestFocus();
        } else if (tvComments.getText() == null || tvComments.getText().toString().length() > 500) {
            showFieldError(tvComments, getString(R.string.error_comments));
            tvComments.requestFocus();
        } else {
            // Payment checks apply only when the selected project has a minimum above 0. Each
            // failure returns early so nothing is posted.
            if (minAmount > 0) {
                if (tvAmount.getText() == null || tvAmount.getText().toString().isEmpty()) {
                    showFieldError(tvAmount, getString(R.string.info_enter_amount));
                    tvAmount.requestFocus();
                    return;
                } else {
                    double dValue = 0D;
                    try {
                        if (tvAmount.getText() != null) {
                            dValue = Double.parseDouble(tvAmount.getText().toString().trim());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showFieldError(tvAmount, getString(R.string.error_amount));
                        tvAmount.requestFocus();
                        return;
                    }
                    if (dValue < minAmount) {
                        showFieldError(tvAmount, getString(R.string.error_amount_min, amountFormat.format(minAmount)));
                        tvAmount.requestFocus();
                        return;
                    }
                }
                // The card widget must hold a card here, whichever payment branch runs below.
                if (mCardInputWidget.getCard() == null) {
                    showSnack(getString(R.string.info_enter_card));
                    mCardInputWidget.requestFocus();
                    return;
                }
                // Both the merchant name and the merchant key must be stored and non-empty before
                // any payment is tried.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String strMerchantName = prefs.getString("OWNER_MERCHANT_NAME", "");
                String strMerchantKey = prefs.getString("OWNER_MERCHANT_KEY", "");
                if (strMerchantName.equalsIgnoreCase("") || strMerchantKey.equalsIgnoreCase("")) {
                    showFieldError(tvAmount, getString(R.string.info_merchant_not_setup));
                    return;
                }
            }

            // A second tap while a submission is in progress falls through here without doing
            // anything.
            if (!mIsAttemptingSignup) {
                if (activity != null) {
                    SoftKeyboardUtils.HideSoftKeyboard(activity);
                    showSignupProgressBar();
                }
                // Throws if the fragment has no context. Without a connection, the spinner is
                // reset and a snackbar is shown instead.
                if (CommonFunctions.HasInternetConnection(Objects.requireNonNull(getContext()))) {
                    if (minAmount > 0) {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            String strMerchantName = prefs.getString("OWNER_MERCHANT_NAME", "");
                            String strMerchantKey = prefs.getString("OWNER_MERCHANT_KEY", "");
                            if (bUseGooglePay) {
                                // The readiness request is built from the base configuration
                                // before transactionInfo and merchantInfo are added, so only the
                                // payment request carries them. The price sent is the project
                                // minimum formatted by amountFormat, in USD, not the typed amount.
                                JSONObject jsonRequest = baseConfigurationJson();
                                IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(jsonRequest.toString());
                                jsonRequest.put(
                                        "transactionInfo",
                                        new JSONObject()
                                                .put("totalPrice", amountFormat.format(minAmount))
                                                .put("totalPriceStatus", "FINAL")
                                                .put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE")
                                                .put("currencyCode", "USD")
                                );
                                jsonRequest.put(
                                        "merchantInfo",
                                        new JSONObject()
                                                .put("merchantName", strMerchantName)
                                );
                                // If the device is ready, the payment sheet is launched through
                                // AutoResolveHelper and its result arrives in onActivityResult
                                // under LOAD_PAYMENT_DATA_REQUEST_CODE. Otherwise error -100 is
                                // shown.
                                paymentsClient.isReadyToPay(request).addOnCompleteListener(activity, task -> {
                                    if (task.isSuccessful()) {
                                        PaymentDataRequest requestPayment = PaymentDataRequest.fromJson(jsonRequest.toString());
                                        if (activity != null) {
                                            AutoResolveHelper.resolveTask(
                                                    paymentsClient.loadPaymentData(requestPayment), activity, LOAD_PAYMENT_DATA_REQUEST_CODE);
                                        }
                                    } else {
                                        showPaymentError(-100);
                                    }
                                });
                            } else {
                                // Initializes Stripe with the stored merchant key as the
                                // publishable key and turns the widget's card into a token. On
                                // success, the token id is posted. On error, the spinner is reset
                                // and the library's message is shown.
                                if (mCardInputWidget != null && mCardInputWidget.getCard() != null) {
                                    PaymentConfiguration.init(activity.getApplicationContext(), strMerchantKey);
                                    Stripe stripe = new Stripe(activity.getApplicationContext(),
                                            PaymentConfiguration.getInstance(activity.getApplicationContext()).getPublishableKey());
                                    stripe.createCardToken(mCardInputWidget.getCard(), new ApiResultCallback<Token>() {
                                        @Override
                                        public void onSuccess(@NonNull Token token) {
                                            String strStripeToken = token.getId();
                                            performRequest(strStripeToken);
                                        }

                                        @Override
                                        public void onError(@NonNull Exception exxx) {
                                            hideSignupProgressBar();
                                            if (activity != null) {
                                                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                                                        .setTitle("Unable to Process Payment")
                                                        .setMessage(exxx.getMessage())
                                                        .setPositiveButton("OK", null).show();
                                            }
                                            exxx.printStackTrace();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            hideSignupProgressBar();
                            showPaymentError(-200);
                        }
                    } else {
                        // Free projects are posted straight away without a payment token.
                        performRequest(null);
                    }
                } else {
                    hideSignupProgressBar();
                    showSnack(getString(R.string.info_no_internet_connection));
                }
            }
        }
    }

    /**
     * Numbers used in this file: -100 means not ready to pay or an error with no status, -200
     * means the request could not be built, -300 means no payment data, and -400 means the token
     * could not be read. Other values are Wallet status codes.
     */
    private void showPaymentError(int iErrorId) {
        if (activity != null) {
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Payment Error")
                    .setMessage("Unable to Process Payment On This Device (" + iErrorId + ")")
                    .setPositiveButton("OK", null).show();
        }
    }

    private PaymentsClient paymentsClient;
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 1000;
    /**
     * Wallet API version 2.0 configuration with a single card payment method. It serves as the
     * readiness request as is, and as the base of the payment request.
     */
    private JSONObject baseConfigurationJson() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
    }

    /**
     * Allows Visa, Mastercard and Amex with both PAN-only and 3DS cryptogram authentication. The
     * tokenization specification comes from GooglePayConfig built with the stored merchant key, so
     * the Wallet returns a Stripe token.
     */
    private JSONObject getCardPaymentMethod() throws JSONException {
        String[] lstCardNetworks = new String [] { "VISA", "MASTERCARD", "AMEX" };
        String[] lstAllowedAuthMethods = new String[] { "PAN_ONLY", "CRYPTOGRAM_3DS" };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String strMerchantKey = prefs.getString("OWNER_MERCHANT_KEY", "");

        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        return cardPaymentMethod = cardPaymentMethod.put(
                        "tokenizationSpecification",
                        new GooglePayConfig(strMerchantKey).getTokenizationSpecification()
                )
                .put(
                        "parameters",
                        new JSONObject()
                                .put("allowedAuthMethods", new JSONArray(lstAllowedAuthMethods))
                                .put("allowedCardNetworks", new JSONArray(lstCardNetworks))
                );
    }

    /**
     * Gathers the trimmed form values, the ids from resources and the selected project into POST
     * parameters. The amount is sent as typed, even when empty. "stripe_token" is added only when
     * a token is given. The result comes back through postDataTaskComplete.
     */
    private void performRequest(final String strStripeToken) {
        if (activity == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userid", activity.getResources().getString(R.string.userid));
        params.put("username", activity.getResources().getString(R.string.username));
        params.put("projectid", strSelectedProjectId);
        params.put("name", tvName.getText() != null ? tvName.getText().toString().trim() : "");
        params.put("email", tvEmailAddress.getText() != null ? tvEmailAddress.getText().toString().trim() : "");
        params.put("song", tvSongRequest.getText() != null ? tvSongRequest.getText().toString().trim() : "");
        params.put("comments", tvComments.getText() != null ? tvComments.getText().toString().trim() : "");
        params.put("amount", tvAmount.getText() != null ? tvAmount.getText().toString().trim() : "");
        params.put("client_key", strClientKey);
        // The secret comes from CommonFunctions.getAPIKey under "BV_SECRET_KEY" and is sent
        // alongside the client key.
        String strSecretKey = CommonFunctions.getAPIKey(activity, "BV_SECRET_KEY");
        params.put("client_secret", strSecretKey);
        if (strStripeToken != null) {
            params.put("stripe_token", strStripeToken);
        }
        String[] strURL = {activity.getResources().getString(R.string.url_postSongRequest)};
        new PostDataTask(activity, this, params).execute(strURL);
    }

    /**
     * Saves the name and email for the next visit, then replaces the current screen with the
     * confirmation fragment. The host activity must be a BVActivity because of the cast. The
     * container depends on whether the bMiniPlayer resource is "Y".
     */
    private void showConfirmationFragment(String strConfirmText) {
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SONG_REQUEST_NAME", tvName.getText() != null ? tvName.getText().toString() : "");
            editor.putString("SONG_REQUEST_EMAIL", tvEmailAddress.getText() != null ? tvEmailAddress.getText().toString() : "");
            editor.apply();

            FragmentTransaction ft = ((BVActivity) activity).getSupportFragmentManager().beginTransaction();
            SongRequestConfirmFragment fragment = SongRequestConfirmFragment
                    .newInstance(tvSongRequest.getText() != null ? tvSongRequest.getText().toString() : "",
                            strConfirmText);
            if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                ft.replace(1996, fragment);
            } else {
                ft.replace(R.id.mainFrame, fragment);
            }

            ft.commit();
        }
    }

    /**
     * The spinner is hidden first, whatever the outcome. Success means a "status_code" equal to
     * the string "0". In that case the optional "confirm_text" is passed on, and it is empty when
     * absent.
     */
    @Override
    public void postDataTaskComplete(int resultCode, String strData) {
        hideSignupProgressBar();
        if (resultCode == PostDataTask.STATUS_OK) {
            try {
                String strContent = Http.formatJSON(strData);

                JSONObject jObject = new JSONObject(strContent);
                if (jObject.has("status") && jObject.getJSONObject("status").has("status_code")) {
                    if (jObject.getJSONObject("status").getString("status_code").equalsIgnoreCase(String.valueOf(0))) {
                        String strConfirmText = jObject.has("response") && jObject.getJSONObject("response").has("confirm_text") ?
                                jObject.getJSONObject("response").getString("confirm_text") : "";

                        showConfirmationFragment(strConfirmText);
                    } else {
                        // Builds the message from the code and an optional description. For
                        // example, code 12 with description "Closed" gives "12: Closed".
                        String strStatus = jObject.getJSONObject("status").getString("status_code");
                        if (jObject.has("status") && jObject.getJSONObject("status").has("status_desc")) {
                            strStatus += ": " + jObject.getJSONObject("status").getString("status_desc");
                        }
                        if (getView() != null) {
                            showSnack(strStatus);
                        }
                    }
                } else {
                    if (getView() != null) {
                        showSnack("Error Occurred With Response. Please Try Again");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showSnack("Error Occurred Processing Response. Please Check Email For Confirmation.");
            }
        } else {
            // Maps the task's failure codes to messages. Any code not listed shows "Error
            // Occurred".
            String strError = "Error Occurred";
            switch (resultCode) {
                case PostDataTask.STATUS_NO_INTERNET:
                    strError = "No Internet Connection.  Please try again";
                    break;
                case PostDataTask.STATUS_NO_URL:
                    strError = "An error occurred in the app.  Please close the app and try again.";
                    break;
                case PostDataTask.STATUS_NO_RESPONSE:
                    strError = "The server didn't response.  Please try again";
                    break;
            }
            showSnack(strError);
        }
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing is read from it.
     */
    public static SongRequestFragment newInstance() {
        Bundle args = new Bundle();

        SongRequestFragment fragment = new SongRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the upper bound of the index is checked. The selected index, the project name and the
     * project id are set before "min_amount" is parsed. If parsing throws, those stay changed
     * while minAmount keeps its previous value and the inputs are not toggled.
     */
    private void changeProject(int iPosition) {
        try {
            if (jProjects != null && jProjects.length() > iPosition) {
                iSelectedProject = iPosition;
                tvProjects.setText(jProjects.optJSONObject(iPosition).getString("project"));
                strSelectedProjectId = jProjects.optJSONObject(iSelectedProject).getString("projectid");
                minAmount = Double.parseDouble(jProjects.optJSONObject(iSelectedProject).getString("min_amount"));
                // For free projects, the amount is cleared and the card is wiped, and both inputs
                // are hidden and disabled, so neither is sent or checked. Otherwise they are shown
                // with the minimum as helper text, for example "Min Amount = $5".
                if (minAmount == 0) {
                    tvAmount.setText("");
                    tvAmount.setEnabled(false);
                    tlAmount.setBackgroundColor(Color.GRAY);
                    tlAmount.setVisibility(View.GONE);
                    tlAmount.setHelperText("Not Required");

                    mCardInputWidget.clear();
                    mCardInputWidget.setEnabled(false);
                    mCardInputWidget.setVisibility(View.GONE);
                    mCardInputWidget.setBackgroundColor(Color.GRAY);
                    mCardInputWidgetLine.setVisibility(View.GONE);
                } else {
                    tvAmount.setEnabled(true);
                    tlAmount.setBackgroundColor(Color.WHITE);
                    tlAmount.setVisibility(View.VISIBLE);
                    tlAmount.setHelperText("Min Amount = $" + amountFormat.format(minAmount));

                    mCardInputWidget.setEnabled(true);
                    mCardInputWidget.setVisibility(View.VISIBLE);
                    mCardInputWidget.setBackgroundColor(Color.WHITE);
                    mCardInputWidgetLine.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles two results. The project picker returns an index under "selected", with -1 meaning
     * no choice. The payment sheet returns payment data or a status.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOAD_PROJECTS) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                try {
                    int iSelected = data.getExtras().getInt("selected", -1);
                    if (iSelected != -1) {
                        changeProject(iSelected);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // A successful payment posts the token read from paymentMethodData.tokenizationData, and
        // missing data shows -300 while a failed read shows -400. A cancel only resets the
        // spinner. A sheet error shows its status code, or -100 when there is none.
        switch (requestCode) {
            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        if (paymentData != null) {
                            try {
                                JSONObject jPayment = new JSONObject(paymentData.toJson());
                                String strStripeToken = jPayment.getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token");
                                Log.i(this.getClass().getSimpleName(), "stripeToken received");
                                performRequest(strStripeToken);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                hideSignupProgressBar();
                                showPaymentError(-400);
                            }
                        } else {
                            hideSignupProgressBar();
                            showPaymentError(-300);
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        hideSignupProgressBar();
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        hideSignupProgressBar();
                        showPaymentError(status != null ? status.getStatusCode() : -100);
                        break;
                    default:
                        // Do nothing.
                }
                break;
            default:
                // Do nothing.
        }
    }

    /**
     * Does nothing when the fragment has no view. Otherwise it shows a long snackbar with its text
     * set to white.
     */
    private void showSnack(String strMessage) {
        if (getView() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getView()), strMessage, Snackbar.LENGTH_LONG);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
