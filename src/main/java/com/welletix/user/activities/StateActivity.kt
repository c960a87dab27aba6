/*
 * Lets the user pick a state of a country chosen earlier and hands the pick back to the calling
 * screen as an activity result. onCreate reads the country id from the intent and fetches that
 * country's states. Only a reply whose status is 200 builds the list and attaches the search
 * listener. Each keystroke then filters the fetched list. Tapping a row returns the state name and
 * code with RESULT_OK and closes the screen. stateAdapter is lateinit and is only set inside
 * setTheView, and the search listener is also attached there, so filtering never runs before the
 * adapter exists.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welletix.user.R
import com.welletix.user.adapter.StateAdapter
import com.welletix.user.models.GetStateModel
import com.welletix.user.models.StateList
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils.Companion.dismissProgressDialog
import com.welletix.user.utils.KneebuUtils.Companion.hideKeyboard
import com.welletix.user.utils.KneebuUtils.Companion.showProgressDialog
import com.welletix.user.utils.KneebuUtils.Companion.showSnackBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_state_code.*

class StateActivity : BaseActivity(){
    private lateinit var stateAdapter: StateAdapter
    private var jsonFor: String = "json_for_rest_state"
    // Stays 0 when the caller passes no "selected_country_id" extra, and that 0 is then sent to
    // the API as is.
    private var countryId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state_code)
        hideKeyboard(this, et_search_text)
        toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = getString(R.string.select_state)
        et_search_text.hint = getString(R.string.search_state)
        // This must come before getStateListAPI, because getStateList reads countryId when it
        // builds the request.
        countryId = intent.getIntExtra("selected_country_id", 0)
        getStateListAPI()
    }



    // Every change filters the full list captured at fetch time, not the previous matches, so
    // deleting characters widens the results again.
    private fun clickOnSearch(stateList: List<StateList>) {
        et_search_text.addTextChangedListener (object : TextWatcher{
            override fun afterTextChanged(editedText: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(typingString: CharSequence?, start: Int, before: Int, count: Int) {
                searchingList(typingString.toString(), stateList)
            }
        })
    }

    /**
     * Shows only the states whose label contains the search text, ignoring case.
     */

    private fun searchingList(searchingString: String, stateList: List<StateList>) {
        val filterList = ArrayList<StateList>()
        for (state in stateList) {
            // Both sides are lowercased, so "new" matches "New York". An empty search matches
            // every state, because any string contains "".
            if (state.label.toLowerCase().contains(searchingString.toLowerCase())) {
                filterList.add(state)
            }
        }
        stateAdapter.clearList()
        stateAdapter.setListItems(filterList)
        rv_state_name?.adapter = stateAdapter
    }

    /**
     * use this to set toolbar home as back
     */
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)

        }
    }

    /**
     * this for when back button will click then hide keyboard on back click
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The activity finishes without calling setResult, so the caller receives
            // RESULT_CANCELED and no state.
            android.R.id.home -> {
                hideKeyboard(this, rv_state_name)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * use to set the recycler view
     */
    private fun setTheView(stateList: List<StateList>) {
        rv_state_name.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(rv_state_name.context,DividerItemDecoration.VERTICAL)
        rv_state_name.addItemDecoration(dividerItemDecoration)
        // The constructor's lambda is left empty, and selection is handled through setOnItemClick
        // below.
        stateAdapter = StateAdapter(this) {
        }
        rv_state_name?.adapter = stateAdapter
        stateAdapter.setListItems(stateList)
        stateAdapter.setOnItemClick(object : StateAdapter.OnItemClick{
            // The result carries the chosen name and code under "send_state_name" and
            // "send_state_code".
            override fun onItemClick(stateName: String, stateCode: String) {
                val intent = Intent()
                intent.putExtra("send_state_name", stateName)
                intent.putExtra("send_state_code", stateCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
                onBackPressed()
            }
        })
        // The cursor is made visible once the search field is tapped.
        et_search_text.setOnClickListener {
            et_search_text.isCursorVisible = true
        }
        // The watcher is attached only after stateAdapter has been created above, which
        // searchingList relies on.
        clickOnSearch(stateList)




    }

    /**
     * this function use for all data from api
     */
    private fun getStateListAPI() {
        // When offline, only a snackbar is shown, no request is made and the list stays empty.
        if (Connectivity.isConnected(this)) {
            showProgressDialog(this,true)

            // The request runs on the IO scheduler and the reply is delivered on the main thread,
            // because the handlers touch views.
            getStateList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A reply that arrives after the activity is destroyed is ignored. isDestroyed
                    // exists only from API 17, so older devices always handle the reply.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !this.isDestroyed) {

                        if (it != null) {
                            when (it.status) {
                                // The check is on the status field in the response body, not on
                                // the HTTP code. Any other value shows the server's message.
                                200 -> {
                                    dismissProgressDialog()
                                    setTheView(it.data)
                                }

                                else -> {
                                    dismissProgressDialog()
                                    showSnackBar(it.message, this)
                                }
                            }
                        }
                    }
                }, Consumer {
                    // This runs for network or parsing failures and shows a generic message.
                    dismissProgressDialog()
                    Log.e("error", it.toString())
                    showSnackBar(getString(R.string.something_went_wrong), this)

                })
        } else {
            showSnackBar(getString(R.string.err_network_response), this)
        }
    }



    private fun getStateList() : Observable<GetStateModel> {
        // A new APIServices is built for each call, and the country id is passed as the request
        // parameter.
        return APIServices().apiInterface.getStateList(countryId)
    }


}
