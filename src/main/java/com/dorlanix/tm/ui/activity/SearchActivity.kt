/*
 * Shows past search keywords as tappable tags, and starts a goods search from a tag or from the
 * keyboard's search action by opening GoodsActivity with the keyword in the "text" extra. The
 * keywords list is shared with the tag adapter. Every change to it is made in place and followed
 * by notifyDataChanged. History is reloaded from the preference in onCreate and again in onResume.
 * A submitted keyword is put at the front of the list, duplicates are removed and the list is
 * saved back as JSON.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.obtainColor
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.search_activity.*
import java.util.HashSet
import java.util.LinkedList

/**
 * Search screen. Keyword history lives in keywords and is persisted as a JSON list under the
 * "historySearchKeyword" preference.
 */
class SearchActivity:AppCompatActivity() {
    var keywords: LinkedList<String> = LinkedList()
    /**
     * Holds the JSON form of keywords, and is set to "" when the history is cleared.
     */
    var searchHistory by Preference("historySearchKeyword","")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)
        cancel.setOnClickListener {
            finish()
        }
        // Loads history before the adapter is built, so the first layout already shows the saved
        // tags.
        getSearchKeyword()
        initHistorySearch()
    }

    private fun initHistorySearch(){
        // The adapter holds keywords itself, so mutating keywords and then calling notifyDataChanged
        // refreshes the tags.
        flowLayout.adapter=object : TagAdapter<String>(keywords){
            override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                val view = layoutInflater.inflate(R.layout.flow_tv,parent,false) as TextView
                view.text=t
                view.setOnClickListener {
                    // The tag's own text t is passed, whereas onTagClick below looks the keyword
                    // up by position in keywords.
                    startActivity(Intent(this@SearchActivity, GoodsActivity::class.java).putExtra("text", t))
                }
                view.setBackgroundResource(R.drawable.flow_tv_unchecked)
                view.setTextColor(obtainColor(R.color.title_text))
                return view
            }
        }
        flowLayout.setOnTagClickListener(object :TagFlowLayout.OnTagClickListener{
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                val intent = Intent(this@SearchActivity, GoodsActivity::class.java)
                intent.putExtra("text", keywords[position])
                startActivity(intent)
                return true
            }

        })
        delete.setOnClickListener {
            clearSearchKeyword()
            // clearSearchKeyword empties the same list the adapter holds, so the refresh shows no
            // tags.
            flowLayout.adapter.notifyDataChanged()
        }
        editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action launches anything, but true is returned for every action,
                // so all editor actions are consumed.
                when(actionId){
                    EditorInfo.IME_ACTION_SEARCH->{
                        // The keyword is saved before GoodsActivity opens, so returning here and
                        // resuming redraws the list with it at the front.
                        saveSearchKeyword(editSearch.text.toString())
                        val intent = Intent()
                        intent.setClass(this@SearchActivity, GoodsActivity::class.java)
                        intent.putExtra("text", editSearch.text.toString())
                        startActivity(intent)
                    }
                }
                return true
            }
        })

    }

    override fun onResume() {
        super.onResume()
        Log.e("Tag","onresume")
        // Re-reads the stored history and redraws the tags each time the screen resumes.
        getSearchKeyword()
        flowLayout.adapter.notifyDataChanged()
    }
    private fun getSearchKeyword(){
        val list = Gson().fromJson<LinkedList<String>?>(searchHistory,object :TypeToken<LinkedList<String>>(){}.type)
        // Gson yields null for an empty string, for example after clearing, so keywords then keeps its
        // current contents.
        if(list!=null){
            keywords.clear()
            keywords.addAll(list)
        }
    }
    private fun saveSearchKeyword(keyword : String){
        // Because duplicate removal keeps the first occurrence, a repeated keyword moves to the
        // front: [b, a] plus a gives [a, b, a], then [a, b].
        keywords.addFirst(keyword)
        removeDuplicatedElements(keywords)
        val size = keywords.size
        for(i in 0 until size){
            if(!(i<=5))
                keywords.removeAt(i)
        }
        // Duplicates are removed in place on keywords before saving, so the in-memory list matches
        // what is stored.
        searchHistory=Gson().toJson(removeDuplicatedElements(keywords))
    }
    private fun clearSearchKeyword(){
        keywords.clear()
        searchHistory=""
    }

    /** list去重*/
    private fun removeDuplicatedElements(list :  LinkedList<String>) :  LinkedList<String>{
        // Tracks keywords already seen. The iterator's remove deletes later copies in place during
        // the walk, and the same list instance is returned.
        val set = HashSet<String>()
        val iterator = list.listIterator()

        while (iterator.hasNext()){
            val tag = iterator.next()
            if(set.contains(tag)){
                /*如果set已经包含此项  则删掉*/
                iterator.remove()
            }else{
                /*否则添加此项*/
                set.add(tag)
            }
        }
        return list
    }
}
