package com.welletix.user.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.navigation.NavigationView
import com.welletix.user.BuildConfig
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.fragments.AboutUsFragment
import com.welletix.user.fragments.ChangePasswordFragment
import com.welletix.user.fragments.ChatFragment
import com.welletix.user.fragments.ChatHistoryFragment
import com.welletix.user.fragments.HomeFragment
import com.welletix.user.fragments.MyProfileFragment
import com.welletix.user.fragments.MyServiceRequestsHomeFragment
import com.welletix.user.fragments.NotificationFragment
import com.welletix.user.fragments.PaymentMethodFragment
import com.welletix.user.fragments.ProfileDetailsFragment
import com.welletix.user.fragments.PromoDiscountFragment
import com.welletix.user.fragments.ThreadListFragment
import com.welletix.user.fragments.ThreadMessagesFragment
import com.welletix.user.models.AppVersionModel
import com.welletix.user.models.CommonModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import com.welletix.user.utils.LocaleHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*

/**
 * Host of every screen after sign-in: a toolbar with the drawer toggle, the drawer menu and
 * frameContainer, where all fragments are added. It opens on the categories, or on the screen a
 * tapped notification names, and runs the session calls: version check, language change and
 * logout.
 */
class HomeActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /** Language codes offered in the language dialog, in the order of languageNames. */
    private val languageCodes = arrayOf("en", "es", "it", "sv")
    // Each language is named in its own language, so any user can find theirs whatever the current
    // locale.
    private val languageNames = arrayOf("English", "Español", "Italiano", "Svenska")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        home_toolbar_title.text = getString(R.string.app_name)
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.app_name, R.string.app_name)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            // Added without a back stack entry, so the categories always stay at the bottom and
            // popping never removes them.
            supportFragmentManager.beginTransaction().add(R.id.frameContainer, HomeFragment()).commit()
            nav_view.setCheckedItem(R.id.nav_home)
            // Only on a fresh start, so a rotation doesn't open the notification screen again.
            openNotificationScreen()
        }

        // Runs on every onCreate, recreation included, until a check succeeds and clears the flag.
        if (KneebuApplication.pref.getBoolean("show_app_version_dialog", false)) {
            checkAppVersion()
        }
    }

    /**
     * Routes the extras of ReadNotificationActivity (all Strings) as NotificationFragment does for
     * a tapped row; the categories stay underneath, so Back returns to them.
     */
    private fun openNotificationScreen() {
        val notificationType = intent.getStringExtra("notification_type") ?: return
        val bundle = Bundle()
        val fragment: Fragment
        when (notificationType) {
            "chat" -> {
                bundle.putString("notification_type", notificationType)
                // A missing or non-numeric provider_id becomes 0.
                bundle.putInt("provider_id", (intent.getStringExtra("provider_id") ?: "").toIntOrNull() ?: 0)
                fragment = ChatFragment()
            }
            "support_reply" -> {
                val contactId = intent.getStringExtra("contact_id") ?: ""
                // An empty or "0" contact_id means there is no thread to open.
                if (contactId.isEmpty() || contactId == "0") return
                bundle.putString("thread_id", contactId)
                fragment = ThreadMessagesFragment()
            }
            // These are compared with string resources, so a type matches only when it equals the
            // resource text in the current language.
            getString(R.string.touch_back), getString(R.string.service_start), getString(R.string.request_accepted) -> {
                bundle.putInt("cat_id", (intent.getStringExtra("category_id") ?: "").toIntOrNull() ?: 0)
                bundle.putInt("provider_id", (intent.getStringExtra("sp_user_id") ?: "").toIntOrNull() ?: 0)
                fragment = ProfileDetailsFragment()
            }
            // Promotions open nothing, as in the notification list.
            getString(R.string.promotion) -> return
            else -> {
                // The extras hold no request id, so the other request notifications open the
                // request list, on the tab that recurring_type names.
                bundle.putString("notification_type", notificationType)
                bundle.putString("recurring_type", intent.getStringExtra("recurring_type") ?: "")
                fragment = MyServiceRequestsHomeFragment()
                nav_view.setCheckedItem(R.id.nav_my_requests)
            }
        }
        fragment.arguments = bundle
        // Put on the back stack so Back returns to the categories.
        supportFragmentManager.beginTransaction().addToBackStack(null)
                .add(R.id.frameContainer, fragment).commit()
    }

    /**
     * Each drawer entry first pops the back stack down to the categories, then adds its screen
     * above them.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer_layout.closeDrawer(GravityCompat.START)
        when (item.itemId) {
            R.id.nav_language -> {
                showLanguageDialog()
                // Returning false leaves the checked drawer item unchanged, since no screen opens.
                return false
            }
            R.id.nav_logout -> {
                doLogout()
                return false
            }
        }
        // Pops every entry. The categories stay, because they were added without an entry. The pop
        // is queued before the commit below, so the order holds.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val bundle = Bundle()
        var backStackName: String? = null
        val fragment: Fragment = when (item.itemId) {
            R.id.nav_my_requests -> MyServiceRequestsHomeFragment()
            R.id.nav_notifications -> NotificationFragment()
            R.id.nav_chat_history -> ChatHistoryFragment()
            R.id.nav_promo_notification -> PromoDiscountFragment()
            R.id.nav_contact_us -> ThreadListFragment()
            R.id.nav_my_profile -> MyProfileFragment()
            R.id.nav_payment_method -> {
                bundle.putString("task_for", "")
                PaymentMethodFragment()
            }
            R.id.nav_change_password -> {
                // ChangePasswordFragment pops the entry of this name once the password is changed.
                backStackName = ChangePasswordFragment::class.java.name
                ChangePasswordFragment()
            }
            // The page names are the ones the server knows for getpage.
            R.id.nav_about_us -> staticPage(bundle, "About Us")
            R.id.nav_terms -> staticPage(bundle, "Terms and Conditions")
            R.id.nav_privacy -> staticPage(bundle, "Privacy Policy")
            else -> return true
        }
        fragment.arguments = bundle
        // Only ChangePasswordFragment gets a name; the rest are unnamed entries.
        supportFragmentManager.beginTransaction().addToBackStack(backStackName)
                .add(R.id.frameContainer, fragment).commit()
        return true
    }

    private fun staticPage(bundle: Bundle, pageName: String): Fragment {
        bundle.putString("staticPageTitleKey", pageName)
        return AboutUsFragment()
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Results of screens started with the activity (the crop screen, PayPal) reach only the
     * activity, so they are passed on to every fragment; each one checks its own request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every added fragment gets the call, including those hidden under others.
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * No progress dialog here: the shared one belongs to the category call that runs at the same
     * time. A failed call leaves show_app_version_dialog set, so the next start checks again.
     */
    private fun checkAppVersion() {
        if (Connectivity.isConnected(this)) {
            getVersion()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null && response.status == 200) {
                            // Only the "android" entry counts. Without one, no dialog shows and
                            // the flag stays set.
                            val versioning = response.data.version.firstOrNull { it.app_type == "android" }
                                    ?: return@subscribe
                            // Below min_version the update is forced. Between min_version and
                            // curr_version it is only offered, with Cancel.
                            if (compareVersions(BuildConfig.VERSION_NAME, versioning.min_version) < 0) {
                                // The flag stays set, so every way into Home shows this again.
                                showUpdateDialog(getString(R.string.app_update_required), response.data.url, true)
                            } else {
                                // Cleared once the installed version reaches the minimum, so later
                                // starts skip the check.
                                KneebuApplication.pref.edit().putBoolean("show_app_version_dialog", false).apply()
                                if (compareVersions(BuildConfig.VERSION_NAME, versioning.curr_version) < 0) {
                                    showUpdateDialog(getString(R.string.app_update_available), response.data.url, false)
                                }
                            }
                        }
                    }, { error ->
                        Log.e("API error", error.toString())
                    })
        }
    }

    private fun getVersion(): Observable<AppVersionModel> {
        return APIServices().apiInterface.checkVersionOfApp()
    }

    /**
     * Compares dotted version names part by part as numbers ("2.10" > "2.9"); a missing part
     * counts as 0.
     */
    private fun compareVersions(first: String, second: String): Int {
        // Example: "2.10" vs "2.9" compares 10 with 9 and gives a positive result. "1.2" vs
        // "1.2.0" gives 0. A part like "3-beta" isn't a number and counts as 0.
        val a = first.split(".")
        val b = second.split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * A forced update can't be cancelled: its button opens the store and the dialog stays up.
     */
    private fun showUpdateDialog(message: String, url: String, forced: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setCancelable(!forced)
                .setPositiveButton(getString(R.string.update_now), null)
        if (!forced) {
            builder.setNegativeButton(getString(R.string.Cancel)) { dialog, _ -> dialog.dismiss() }
        }
        val dialog = builder.show()
        // The button exists only after show(). Replacing its listener keeps a forced dialog open
        // after the tap.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            try {
                // Throws ActivityNotFoundException when no app can open the URL. The dialog then
                // stays as it was.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            if (!forced) {
                dialog.dismiss()
            }
        }
    }

    private fun showLanguageDialog() {
        // A stored code not in the list gives -1, so no entry is preselected.
        val selected = languageCodes.indexOf(KneebuApplication.selectedLang ?: "en")
        AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.language))
                .setSingleChoiceItems(languageNames, selected) { dialog, which ->
                    dialog.dismiss()
                    // Picking the current language only closes the dialog, with no server call.
                    if (which != selected) {
                        doUpdateLanguage(languageCodes[which])
                    }
                }
                .show()
    }

    /**
     * The language is saved and applied only after the server accepts it; the open screens then
     * reload their texts on the refresh_language event.
     */
    private fun doUpdateLanguage(language: String) {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            updateLanguage(language)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Saved before the locale is applied, so selectedLang already
                                // returns the new code.
                                KneebuApplication.pref.edit().putString("locale_lang", language).apply()
                                LocaleHelper.updateNewLocale(this, language)
                                // The drawer titles come from resources, so the menu is inflated
                                // again in the new language.
                                nav_view.menu.clear()
                                nav_view.inflateMenu(R.menu.activity_home_drawer)
                                home_toolbar_title.text = getString(R.string.app_name)
                                // Fragments listening on GlobalBus reload their texts on this
                                // message.
                                GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_language)))
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@HomeActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", error.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@HomeActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    private fun updateLanguage(language: String): Observable<CommonModel> {
        val params = HashMap<String, String>()
        params["language"] = language
        return APIServices().apiInterface.updateLangAPI(params)
    }

    /**
     * After the server ends the session the user is marked logged off (the stored user stays, so
     * the login screen can fill in the e-mail) and the task is replaced by the login screen.
     */
    private fun doLogout() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            logout()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Only is_log_off is set. is_login and the stored user stay.
                                KneebuApplication.pref.edit().putBoolean("is_log_off", true).apply()
                                // Marks the user offline in the Firebase data before leaving.
                                FirebaseHelper.setOnlineStatus(0)
                                // CLEAR_TASK removes every screen behind, so Back can't return
                                // into the signed-in app.
                                startActivity(Intent(this@HomeActivity, LoginActivity::class.java)
                                        .putExtra("activity", "home_activity")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, this@HomeActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", error.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@HomeActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    private fun logout(): Observable<CommonModel> {
        return APIServices().apiInterface.logout()
    }
}
