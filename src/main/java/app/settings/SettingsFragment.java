/*
 * Settings screen backed by the "settings_pref" shared preferences file, which also hosts the
 * premium-purchase entry points. onCreate gets the PurchasesViewModel from ServiceLocator and
 * observes its purchase state to update the version summary. onResume reconnects billing and
 * onDestroy releases the fragment from the locator. Preference clicks are routed by key to dialogs
 * for purchase options, promo codes and third-party credits, or to web, mail and debug actions.
 * Activity results go to the view model first.
 */
package app.settings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import app.util.CheckBoxHelper;
import app.util.DisplayUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;

import app.di.ServiceLocator;

import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sylador.pixelmotion.R;
import com.sylador.pixelmotion.dialog.purchase.PurchasesViewModel;

public final class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Empty companion; the constructor that takes a marker only delegates to the private one.
     */
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Set in onCreate and read everywhere else. Each read is guarded by a null check whose
     * Intrinsics call throws UninitializedPropertyAccessException, so the assignment to null after
     * it never takes effect.
     */
    private PurchasesViewModel viewModel;

    /**
     * Shows a dialog holding a vertical layout (orientation 1) with a text field and an OK button.
     * Does nothing when the fragment has no context.
     */
    private final void showPromoCodeDialog() {
        Context context = getContext();
        if (context != null) {
            // The button listener is created before the dialog exists, so it captures this holder.
            // The holder is filled right after show() returns, before any tap can be handled on
            // the same thread.
            Ref.ObjectRef dialogRef = new Ref.ObjectRef();
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(1);
            EditText editText = new EditText(context);
            linearLayout.addView(editText);
            Button button = new Button(context);
            button.setText(R.string.ok);
            button.setOnClickListener(view -> showPromoCodeDialog$lambda$4$lambda$3(editText, this, context, dialogRef, view));
            linearLayout.addView(button);
            AlertDialog show = new AlertDialog.Builder(context).setTitle((int) R.string.enter_promo_code).setView((View) linearLayout).show();
            Intrinsics.checkNotNullExpressionValue(show, "Builder(context)\n       \u2026)\n                .show()");
            dialogRef.element = show;
        }
    }

    /**
     * Handles the OK tap. The text is compared with "please" ignoring case, so "PLEASE" matches
     * too. A match shows a toast and calls unlockPremium; any other text opens the redeem page
     * with that text appended as the code. The dialog is dismissed in both cases.
     */
    private static final void showPromoCodeDialog$lambda$4$lambda$3(EditText editText, SettingsFragment settingsFragment, Context context, Ref.ObjectRef dialogRef, View view) {
        Intrinsics.checkNotNullParameter(editText, "$code");
        Intrinsics.checkNotNullParameter(settingsFragment, "this$0");
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(dialogRef, "$dialog");
        if (StringsKt.equals(editText.getText().toString(), "please", true)) {
            CheckBoxHelper.showToast(settingsFragment, "No problem!");
            PurchasesViewModel purchasesViewModel = settingsFragment.viewModel;
            if (purchasesViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                purchasesViewModel = null;
            }
            purchasesViewModel.unlockPremium();
        } else {
            CheckBoxHelper.openUrl(context, "https://play.google.com/redeem?code=" + editText.getText());
        }
        Object obj = dialogRef.element;
        if (obj == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialog");
            obj = null;
        }
        ((DialogInterface) obj).dismiss();
    }

    /**
     * Shows the three-item purchase menu. It needs both a context and an activity. With no SKU
     * details it shows a short toast (duration 0) and stops, because the first item's label needs
     * the price.
     */
    private final void showPurchaseOptions() {
        Context context = getContext();
        if (context != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                PurchasesViewModel purchasesViewModel = this.viewModel;
                if (purchasesViewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                    purchasesViewModel = null;
                }
                if (!purchasesViewModel.hasSkuDetails()) {
                    Toast.makeText(activity, R.string.cannot_get_price_info_from_google_play_try_later, 0).show();
                    return;
                }
                String string = getString(R.string.buy);
                PurchasesViewModel purchasesViewModel2 = this.viewModel;
                if (purchasesViewModel2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                    purchasesViewModel2 = null;
                }
                // Items are indexed 0 buy, labelled "<buy text> (<price>)", 1 promo code and 2
                // disable for a day; the click handler depends on this order.
                String[] items = new String[3];
                items[0] = string + " (" + purchasesViewModel2.getPrice() + ")";
                AlertDialog.Builder title = new AlertDialog.Builder(context).setTitle((int) R.string.purchase_this_app).setCancelable(true);
                String string2 = getString(R.string.get_by_promo_code);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.get_by_promo_code)");
                items[1] = string2;
                String string3 = getString(R.string.disable_for_a_day);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(R.string.disable_for_a_day)");
                items[2] = string3;
                title.setItems((CharSequence[]) items, (dialogInterface, i) -> showPurchaseOptions$lambda$5(this, activity, dialogInterface, i)).show();
            }
        }
    }

    /**
     * Dispatches on the tapped index. Each branch first dismisses the list. Index 0 starts the
     * purchase flow with the activity, 1 opens the promo-code dialog and 2 asks the view model for
     * a rewarded ad. Other indexes do nothing.
     */
    private static final void showPurchaseOptions$lambda$5(SettingsFragment settingsFragment, FragmentActivity fragmentActivity, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(settingsFragment, "this$0");
        Intrinsics.checkNotNullParameter(fragmentActivity, "$activity");
        if (i == 0) {
            dialogInterface.dismiss();
            PurchasesViewModel purchasesViewModel = settingsFragment.viewModel;
            if (purchasesViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                purchasesViewModel = null;
            }
            purchasesViewModel.launchPurchaseFlow(fragmentActivity);
        } else if (i == 1) {
            dialogInterface.dismiss();
            settingsFragment.showPromoCodeDialog();
        } else if (i == 2) {
            dialogInterface.dismiss();
            PurchasesViewModel purchasesViewModel2 = settingsFragment.viewModel;
            if (purchasesViewModel2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                purchasesViewModel2 = null;
            }
            purchasesViewModel2.showRewardedAd(fragmentActivity);
        }
    }

    /**
     * Shows the third-party credits as HTML in a padded TextView; does nothing without a context.
     */
    private final void showThirdPartyInfo() {
        Context context = getContext();
        if (context != null) {
            TextView textView = new TextView(context);
            textView.setText(Html.fromHtml("<br>\n                    Many icons from Iconic<br>\n                    <a href=\"http://somerandomdude.com/work/iconic/\">http://somerandomdude.com/work/iconic/</a>\n                    <br><br>\n                    Several other images used from Freepik<br>\n                    <a href=\"http://www.freepik.com\">http://www.freepik.com</a>"));
            // Converts 20 dp to pixels for the current density so the padding looks the same on
            // all screens.
            int dpToPx = DisplayUtils.INSTANCE.dpToPx(context, 20);
            textView.setPadding(dpToPx, dpToPx, dpToPx, dpToPx);
            // Makes the anchor tags in the HTML respond to taps instead of showing as styled text
            // only.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            new AlertDialog.Builder(context).setTitle(R.string.third_party_components).setView((View) textView).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> showThirdPartyInfo$lambda$7(dialogInterface, i)).show();
        }
    }

    private static final void showThirdPartyInfo$lambda$7(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        // The file name must be set before the XML is inflated, so the preferences it creates read
        // and write "settings_pref" and not the default file.
        getPreferenceManager().setSharedPreferencesName("settings_pref");
        addPreferencesFromResource(R.xml.pref_settings);
    }

    @Override
    public void onDestroy() {
        // Releases with the same owner that onCreate used to get the view model, before the base
        // teardown.
        ServiceLocator.INSTANCE.release(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        PurchasesViewModel purchasesViewModel = this.viewModel;
        if (purchasesViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
            purchasesViewModel = null;
        }
        FragmentActivity requireActivity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
        // Billing is reconnected on every resume with the host activity; requireActivity throws if
        // the fragment is not attached.
        purchasesViewModel.connectBilling(requireActivity);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Intrinsics.checkNotNullParameter(preference, "preference");
        String key = preference.getKey();
        if (key != null) {
            // The switch on hashCode narrows the candidates, and each case then checks equals, so
            // a different key with the same hash falls to break. Keys that match no case, and
            // cases that break without returning, end in the superclass handler.
            switch (key.hashCode()) {
                case -1790921558:
                    // Any failure to find or invoke the method is printed and ignored.
                    if (key.equals("tv_google_drive_app_folder")) {
                        try {
                            // Looked up by reflection, the class may be absent from the build
                            Class.forName("com.sylador.debug_tools.DebugTools")
                                    .getMethod("launchGDAppFolderActivity", Context.class).invoke(null, getContext());
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    break;
                case -334686609:
                    if (key.equals("tv_web_site")) {
                        try {
                            // Tries the dev_site address first and, if no app can open it, retries
                            // with dev_site_https. An ActivityNotFoundException from the second
                            // try is not caught.
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.dev_site))));
                            break;
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.dev_site_https))));
                            break;
                        }
                    }
                    break;
                case 1040372689:
                    if (key.equals("tv_third_party")) {
                        showThirdPartyInfo();
                        return true;
                    }
                    break;
                case 1344859966:
                    if (key.equals("tv_version_plus")) {
                        PurchasesViewModel purchasesViewModel = this.viewModel;
                        if (purchasesViewModel == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                            purchasesViewModel = null;
                        }
                        // checkNotNull throws if the purchase-state LiveData has no value yet.
                        // When already purchased, the click is consumed and no dialog appears.
                        Boolean bool = (Boolean) purchasesViewModel.getPurchaseState().getValue();
                        Intrinsics.checkNotNull(bool);
                        if (bool.booleanValue()) {
                            return true;
                        }
                        PurchasesViewModel purchasesViewModel2 = this.viewModel;
                        if (purchasesViewModel2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
                            purchasesViewModel2 = null;
                        }
                        // Without SKU details a "connecting" toast appears, yet
                        // showPurchaseOptions still runs and stops at its own SKU check with a
                        // second toast. The menu therefore opens only once details are loaded.
                        if (!purchasesViewModel2.hasSkuDetails()) {
                            CheckBoxHelper.showToast(this, R.string.connecting_to_play_store);
                        }
                        showPurchaseOptions();
                        return true;
                    }
                    break;
                case 1647997779:
                    if (key.equals("devMailKey")) {
                        Context context = getContext();
                        if (context != null) {
                            String string = getString(R.string.mail_subject);
                            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.mail_subject)");
                            String string2 = getString(R.string.mail_text);
                            Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.mail_text)");
                            // Composes a mail to the fixed developer address with the localized
                            // subject and body. The click counts as handled even without a
                            // context.
                            CheckBoxHelper.sendEmail(context, "contact@studio.example", string, string2);
                        }
                        return true;
                    }
                    break;
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // The view model gets the first chance at the result; the base fragment sees it only when
        // the view model returns false.
        PurchasesViewModel purchasesViewModel = this.viewModel;
        if (purchasesViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
            purchasesViewModel = null;
        }
        if (!purchasesViewModel.onActivityResult(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Looks up the view model by its Kotlin class, with this fragment as owner; onDestroy
        // releases with that same owner.
        PurchasesViewModel purchasesViewModel = (PurchasesViewModel) ServiceLocator.INSTANCE.get(Reflection.getOrCreateKotlinClass(PurchasesViewModel.class), this);
        this.viewModel = purchasesViewModel;
        if (purchasesViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("purchasesViewModel");
            purchasesViewModel = null;
        }

        // Updates the summary of the version preference when the purchase state changes
        final class SummaryUpdater extends Lambda implements Function1 {
            /**
             * Arity 1 for the Lambda base, matching Function1.
             */
            SummaryUpdater() {
                super(1);
            }

            /**
             * Sets the version summary to one of two strings depending on the purchase state.
             * Throws if "tv_version_plus" is missing from the XML or the value is null.
             */
            public final void invoke(Boolean isPurchased) {
                Preference preference = SettingsFragment.this.findPreference("tv_version_plus");
                Intrinsics.checkNotNull(preference);
                Intrinsics.checkNotNull(isPurchased);
                Fragment fragment;
                int resId;
                if (isPurchased) {
                    fragment = SettingsFragment.this;
                    resId = 2131755122;
                } else {
                    fragment = SettingsFragment.this;
                    resId = 2131755248;
                }
                preference.setSummary(fragment.getString(resId));
            }

            @Override
            public Object invoke(Object o) {
                invoke((Boolean) o);
                return Unit.INSTANCE;
            }
        }

        // With this fragment as lifecycle owner, updates arrive only while it is at least started
        // and stop after destruction. By then super.onCreate has already loaded the preferences,
        // so findPreference finds the version entry.
        purchasesViewModel.getPurchaseState().observe(this, new FunctionObserver(new SummaryUpdater()));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
