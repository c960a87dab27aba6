/*
 * Shows the messages of one thread in a list and lets the user post replies to it. On view
 * creation it reads the thread id and subject from the arguments, binds a RecyclerView to
 * threadMsgList and requests messages with lastId 0. Each pull-to-refresh sends the current lastId
 * and places the returned batch in front of the shown messages. Requests run on the io scheduler
 * and their consumers touch views on the main thread, returning early once the fragment is no
 * longer added. A successful reply resets lastId and the list, then loads the thread again from
 * the start.
 */
package com.welletix.user.fragments

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welletix.user.R
import com.welletix.user.adapter.ThreadMessageAdapter
import com.welletix.user.models.CommonModel
import com.welletix.user.models.ThreadMsgListResponse
import com.welletix.user.models.ThreadMsgResponse
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ThreadMessagesFragment : BaseFragment() {
    /**
     * Parsed from the "thread_id" argument string and stays 0 when it is absent; both the list and
     * the reply requests send it.
     */
    private var threadId=0
    private  var threadSubject=""
    lateinit var threadMsgAdapter:ThreadMessageAdapter
    /**
     * The same instance is handed to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    var threadMsgList=ArrayList<ThreadMsgListResponse>()
    /**
     * Scratch buffer used only while prepending a batch; it holds the previous contents while
     * threadMsgList is rebuilt.
     */
    var tempMsgList=ArrayList<ThreadMsgListResponse>()
    /**
     * Cursor sent with each list request: 0 on the first load and after a reply, otherwise the
     * last_id of the most recent non-empty response.
     */
    var lastId=0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_thread_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments?.getString("thread_subject") != null) {
            threadSubject = arguments?.getString("thread_subject").toString()
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text=threadSubject
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text=getString(R.string.tickets)
        }
        val layoutManager= LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).layoutManager=layoutManager
        if (arguments?.getString("thread_id") != null) {
            // toInt throws NumberFormatException for a non-numeric id; the "0" fallback never
            // applies because the check above already excludes null.
            threadId = (arguments?.getString("thread_id")?:"0").toInt()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).setOnRefreshListener {
            // Passing 1 makes the consumer scroll to the end of the newly fetched batch instead of
            // to the bottom of the list.
            getThreadMessages(1)
        }

        // The trailing lambda is the adapter's callback, and it does nothing here.
        threadMsgAdapter=ThreadMessageAdapter(requireActivity(),requireContext(),threadMsgList){
        }
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).adapter=threadMsgAdapter
        // The 100 ms delay lets the list lay out before scrolling; the isAdded check stops
        // requireView from throwing if the fragment was removed in the meantime.
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed({
            if (!isAdded) return@postDelayed
            requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).scrollToPosition(
                threadMsgAdapter.itemCount - 1
            )
        }, 100)
        getThreadMessages(0)
        requireView().findViewById<AppCompatEditText>(R.id.et_message).imeOptions=EditorInfo.IME_ACTION_DONE
        requireView().findViewById<AppCompatEditText>(R.id.et_message).setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Keep the newest message visible when the list shrinks (e.g. keyboard shown)
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
            .addOnLayoutChangeListener({ _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom < oldBottom) {
                    // Only a shrinking bottom edge, such as when the keyboard opens, triggers this
                    // re-scroll; growing layouts are ignored.
                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed({
                        if (!isAdded) return@postDelayed
                        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).scrollToPosition(
                            threadMsgAdapter.itemCount - 1
                        )
                    }, 100)
                }
            })
        requireView().findViewById<AppCompatImageView>(R.id.iv_send).setOnClickListener {
            // isEmpty rejects only null or zero-length text, so a message made of spaces is still
            // sent.
            if (!TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_message).text)) {
                replyToThread(requireView().findViewById<AppCompatEditText>(R.id.et_message).text.toString())
            }
        }
    }

    /*<------------------------------------------------------Thread messages call---------------------------------------------------------------->*/
    private fun getThreadMessages(swipeCall:Int) {
        // Without a connection no request is made and the refresh spinner is stopped here.
        if (Connectivity.isConnected(activity)) {
            listThreadMessage().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumerTicketMsg(swipeCall), consumerError())
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    private fun listThreadMessage(): Observable<ThreadMsgResponse> {
        // A new APIServices is built for every call; the response is a ThreadMsgResponse whose
        // data carries the list and last_id.
        return APIServices().apiInterface.listThreadMessages(threadId,lastId )
    }

    private fun consumerTicketMsg(swipeCall:Int): Consumer<ThreadMsgResponse> {
        // A null response is ignored without stopping the progress bar or the spinner.
        return Consumer { response: ThreadMsgResponse? ->
            if (!isAdded) return@Consumer
            if (response != null) {
                if (response.status == 200) {
                    // An empty batch only hides the progress bar and the spinner; lastId keeps its
                    // value, so the next refresh sends the same cursor.
                    if (response.data.list.isNotEmpty()){
                        requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility=View.GONE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
                        // Older messages go in front of the ones already shown
                        if (threadMsgList.size>0) {
                            // Example: with [m5, m6] on screen and a response of [m3, m4],
                            // tempMsgList becomes [m5, m6] and threadMsgList is rebuilt as [m3,
                            // m4, m5, m6].
                            tempMsgList.clear()
                            tempMsgList.addAll(threadMsgList)
                            threadMsgList.clear()
                            threadMsgList.addAll(response.data.list)
                            threadMsgList.addAll(tempMsgList)
                        }else{
                            threadMsgList.addAll(response.data.list)
                        }
                        threadMsgAdapter.notifyDataSetChanged()
                        // After a swipe the target is response.data.list.size-1, the last item of
                        // the prepended batch (index 1 in the example above), which sits next to
                        // the messages that were already shown; the first load scrolls to the
                        // bottom instead.
                        if (swipeCall==1){
                            requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed({
                                if (!isAdded) return@postDelayed
                                requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).scrollToPosition(
                                    response.data.list.size-1
                                )
                            }, 100)
                        }else{
                            requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed({
                                if (!isAdded) return@postDelayed
                                requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).scrollToPosition(
                                    threadMsgAdapter.itemCount - 1
                                )
                            }, 100)
                        }
                        // Set only after a non-empty batch, so the cursor moves forward only when
                        // messages actually arrived.
                        lastId = response.data.last_id
                    }else{
                        requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility=View.GONE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
                    }
                } else {
                    // A non-200 status shows the server's message and stops the progress bar and
                    // the refresh spinner.
                    requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility=View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
                    KneebuUtils.dismissProgressDialog()
                    KneebuUtils.showSnackBar(response.message,activity)
                }
            }

        }
    }

    private fun consumerError(): Consumer<Throwable> {
        return Consumer<Throwable> { e: Throwable ->
            if (!isAdded) return@Consumer
            // This handler stops the spinner but leaves pb_messages as it was.
            KneebuUtils.dismissProgressDialog()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
            Log.e("error", e.toString())
            KneebuUtils.showSnackBar(getString(R.string.something_went_wrong),activity)
        }
    }

    /*<------------------------------------------------------reply to message---------------------------------------------------------------->*/
    private fun replyToThread(threadMessage: String) {
        if (Connectivity.isConnected(activity)) {
            // Sends the text as it is; the input is cleared only after the server answers with
            // status 200.
            messageReplyToThread(threadMessage).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumerReplyMsg(), consumerReplyError())
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    private fun messageReplyToThread(threadMessage: String): Observable<CommonModel> {
        // The "user" literal is passed as the third argument of every reply.
        return APIServices().apiInterface.replyMsgToThread(threadId,threadMessage,"user")
    }

    private fun consumerReplyMsg(): Consumer<CommonModel> {
        return Consumer { response: CommonModel? ->
            if (!isAdded) return@Consumer
            if (response != null) {
                if (response.status == 200) {
                    // On success the box is cleared, the cursor reset and the list emptied and
                    // redrawn before the reload, so stale rows disappear at once;
                    // getThreadMessages(0) then scrolls to the newest message.
                    requireView().findViewById<AppCompatEditText>(R.id.et_message).text!!.clear()
                    lastId=0
                    threadMsgList.clear()
                    threadMsgAdapter.notifyDataSetChanged()
                    getThreadMessages(0)
                    requireView().findViewById<AppCompatEditText>(R.id.et_message).requestFocus()
                }else{
                    // On a non-200 status the typed text is left in the box, so the user can send
                    // it again.
                    KneebuUtils.showSnackBar(response.message,activity)
                }
            }

        }
    }

    private fun consumerReplyError(): Consumer<Throwable> {
        return Consumer<Throwable> { e: Throwable ->
            if (!isAdded) return@Consumer
            // A transport error only logs and shows a snackbar; the message text stays in the
            // input.
            Log.e("error", e.toString())
            KneebuUtils.showSnackBar(getString(R.string.something_went_wrong),activity)
        }
    }
}
