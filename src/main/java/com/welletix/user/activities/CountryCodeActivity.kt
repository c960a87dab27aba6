/*
 * Lets the user pick a country from a searchable list and hands the choice back to the calling
 * activity as a result. onCreate reads the "for_country" extra. When it equals "for_country_name",
 * the list comes from a network call; otherwise it is parsed from a bundled JSON asset. Either
 * path ends in setTheView, which builds the adapter, wires the item click that packs the id, code,
 * name and short name into the result intent, and then attaches the search watcher. searchingList
 * relies on countryCodeAdapter, so setTheView must have run before any text change is handled.
 */
package com.welletix.user.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.welletix.user.R
import com.welletix.user.adapter.CountryCodeAdapter
import com.welletix.user.models.CountryCodeData
import com.welletix.user.models.GetCountryCodeModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_country_code.*
import java.io.IOException

class CountryCodeActivity : BaseActivity() {
    private lateinit var countryCodeAdapter: CountryCodeAdapter
    /**
     * Stays empty unless the launching intent carries "for_country". It is also handed to the
     * adapter, and only the exact value "for_country_name" selects the network source.
     */
    private var forCountryNameOrCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code)
        val mContext: Context = this@CountryCodeActivity
        val etSearch = findViewById(R.id.et_search_text) as AppCompatEditText

        KneebuUtils.hideKeyboard(mContext, etSearch)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        val tvTitle = findViewById(R.id.common_toolbar_title) as AppCompatTextView
        tvTitle.text = getString(R.string.select_country)
        et_search_text.hint = getString(R.string.search_country)
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()

        if (intent.getStringExtra("for_country") != null) {
            forCountryNameOrCode = intent.getStringExtra("for_country") ?: ""
        }

        if (forCountryNameOrCode == "for_country_name") {
            getCountryListAPI()
        } else {
            // The asset JSON is parsed as a GetCountryCodeModel, and its data list is copied into
            // a mutable list for the adapter.
            setTheView(Gson().fromJson(loadJSONFromAsset(), GetCountryCodeModel::class.java).data.toMutableList())
        }
    }

    private fun clickOnSearch(countryCodeList: MutableList<CountryCodeData>) {
        et_search_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Each keystroke re-filters the original full list rather than the list currently
                // shown, so deleting characters widens the results again. For example, typing "in"
                // and then removing the "n" filters by "i" over every country.
                searchingList(s.toString(), countryCodeList)
            }
        })

    }

    /**
     * This is a case-insensitive substring match on the name only, and matches keep their order in
     * the source list. An empty search string matches every entry, which restores the full list.
     */
    private fun searchingList(searchingString: String, countryCodeList: MutableList<CountryCodeData>) {
        val countryCodeData: MutableList<CountryCodeData> = ArrayList<CountryCodeData>()
        for (data in countryCodeList) {
            if (data.name.toLowerCase()
                    .contains(
                        searchingString.toLowerCase()
                    )
            ) {
                countryCodeData.add(data)
            }
        }
        countryCodeAdapter.clearList()
        countryCodeAdapter.setListItems(countryCodeData)
        rv_country_code_list.adapter = countryCodeAdapter
    }

    private fun setNavigationHomeAsUp() {
        // Show the Up button in the action bar.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // JSON reading into local
    private fun loadJSONFromAsset(): String? {
        var json: String? = null
        // Any IOException while opening or reading the asset yields null instead of a string.
        try {
            val inputStream = assets.open("json/country_list_json.json")
            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return json
    }

    private fun setTheView(countryCodeList: MutableList<CountryCodeData>) {
        val mContext: Context = this@CountryCodeActivity
        val mLayoutManager = LinearLayoutManager(mContext)
        rv_country_code_list.layoutManager = mLayoutManager
        // setTheView runs once on either path from onCreate, so only one divider decoration is
        // added.
        rv_country_code_list.addItemDecoration(
            DividerItemDecoration(
                rv_country_code_list.context,
                DividerItemDecoration.VERTICAL
            )
        )
        // The trailing lambda does nothing; selection is handled through setOnItemClick below.
        countryCodeAdapter =
            CountryCodeAdapter(mContext, forCountryNameOrCode) {

            }
        rv_country_code_list.adapter = countryCodeAdapter
        countryCodeAdapter.setListItems(countryCodeList)
        countryCodeAdapter.setOnItemClick(object : CountryCodeAdapter.OnItemClick {
            override fun onItemClick(
                countryId: Int,
                countryCode: String,
                countryName: String,
                countryShortName: String
            ) {
                // The result carries four extras: "country_code_id" as an Int, plus
                // "send_country_short_name", "send_country_code" and "send_country_name" as
                // strings. finish() then closes the picker right after RESULT_OK is set.
                val returnIntent = Intent()
                returnIntent.putExtra(
                    "country_code_id",
                    countryId
                )
                returnIntent.putExtra(
                    "send_country_short_name",
                    countryShortName
                )
                returnIntent.putExtra("send_country_code", countryCode)
                returnIntent.putExtra("send_country_name", countryName)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        })

        et_search_text.setOnClickListener {
            et_search_text.isCursorVisible = true
        }
        // The watcher is attached only after the adapter exists, because searchingList calls
        // countryCodeAdapter.
        clickOnSearch(countryCodeList)
    }

    private fun getCountryListAPI() {
        val mContext = this@CountryCodeActivity
        // When offline, only a snackbar is shown and the list stays empty; nothing retries.
        if (Connectivity.isConnected(mContext)) {
            KneebuUtils.showProgressDialog(mContext, true)
            getcountryList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: GetCountryCodeModel? ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // The response can arrive after the activity has been destroyed, and
                        // returning early avoids touching its views. isDestroyed exists only from
                        // API 17, hence the version guard.
                        if (isDestroyed) {

                            return@subscribe
                        }
                    }

                    if (response != null) {
                        // Only status 200 builds the list. Any other status shows the server's
                        // message and leaves the list empty.
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            setTheView(response.data.toMutableList())
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, this@CountryCodeActivity)

                        }
                    }

                }, { throwable: Throwable? ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@CountryCodeActivity)

                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)

        }
    }

    private fun getcountryList(): Observable<GetCountryCodeModel> {
        // A new APIServices is created on each call; the caller chooses the io thread for the
        // request and the main thread for the reply.
        return APIServices().apiInterface.getCountryList()
    }

}
