/*
 * Shows a bottom-sheet currency picker with a filterable list, a search field and a side letter
 * index, and returns the chosen code to the caller. onCreate applies the theme and readies the
 * exchange-rate manager before super.onCreate makes the content: the binding, adapter and search
 * watcher set up in initContentView. The letter selector, layout listener and compact sizing are
 * set up after that. Touches on the letter index go through uiHandler to scroll the list, and list
 * scrolls move the highlighted letter back; isLetterScrollEnabled stops the two from overwriting
 * each other during a touch. A global layout listener measures the keyboard so the empty-state
 * view stays centred in the space above it.
 */
package com.transsion.calculator.currency.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.transsion.calculator.CalculatorUtils
import com.transsion.calculator.DimensionUtils
import com.transsion.calculator.ExchangeRateManager
import com.transsion.calculator.R
import com.transsion.calculator.currency.CurrencyActivity
import com.transsion.calculator.utils.CategoryPagerAdapter
import com.transsion.calculator.utils.ThemeUtils
import com.transsion.widgetsbottomsheet.bottomsheet.OSBaseBottomSheetDialog
import com.transsion.widgetslib.view.letter.LetterSelectorLayout
import app.binding.CurrencySearchBinding
import device.DeviceUtils
import java.util.Locale
import kotlin.math.max
import scroll.ScrollUtils

class CurrencySearchActivity : OSBaseBottomSheetDialog() {
    /**
     * Index shown by the side selector: a star first, then A to Z. The star never matches an entry
     * and always scrolls to index 0 in uiHandler.
     */
    private val letters = arrayOf("☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    private val viewModel: CurrencySearchViewModel by viewModels()
    private lateinit var binding: CurrencySearchBinding
    /**
     * Same list the adapter is built from, taken from viewModel.indexLetters in onCreate.
     * uiHandler searches it for a touched letter and returns early while it is empty.
     */
    private var currencies: List<String> = ArrayList()
    /**
     * Sort index from the launching intent's icon_num extra, echoed back unchanged in the result
     * intent.
     */
    private var iconNum = 0

    /**
     * Set by each text change so the scroll caused by refiltering does not hide the keyboard. The
     * scroll listener clears it after every callback.
     */
    private var isScrolling = false

    private var mLetterSelector: LetterSelectorLayout.Controller? = null

    /**
     * False while the letter index is being touched, so list scrolls do not overwrite the touched
     * letter. The delayed empty message handled in uiHandler turns it back on.
     */
    private var isLetterScrollEnabled = true

    /**
     * Runs on every list scroll. A user scroll hides the keyboard, unless it directly follows
     * typing or is a fling still settling. Then, unless the letter index is being touched, the
     * first letter of the entry at the first visible position becomes the highlighted letter. Any
     * exception, such as position -1 when nothing is visible, is printed and ignored.
     */
    private val scrollChangeListener = View.OnScrollChangeListener { _, _, _, _, _ ->
        try {
            if (!isScrolling) {
                if (binding.currencyList.scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(
                        binding.searchView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }
            if (!isLetterScrollEnabled) return@OnScrollChangeListener
            val manager = binding.currencyList.layoutManager as LinearLayoutManager
            val pos = manager.findFirstVisibleItemPosition()
            var letter = ""
            if (TextUtils.isEmpty(letter)) {
                if (viewModel.indexLetters == null || viewModel.indexLetters.size == 0) {
                    return@OnScrollChangeListener
                }
                // Example: an entry "euro" at the first visible position becomes "EURO", then "E".
                letter =
                    viewModel.indexLetters[pos].uppercase(Locale.getDefault())
                        .substring(0, 1)
            }
            mLetterSelector!!.setCurrentLetter(letter)
            binding.letterSelector.invalidate()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Reset after every callback, early returns included, so only the first scroll after a
            // text change skips hiding the keyboard.
            isScrolling = false
        }
    }

    /**
     * Returning true for every drag event consumes it, so the search view's own drag handling
     * never runs.
     */
    private val dragListener = View.OnDragListener { _, _ ->
        true
    }

    /**
     * Reads binding, so it must run after super.onCreate. The controller is attached to this
     * activity, given the listener and set up before the letters are loaded.
     */
    private fun initLetterSelector() {
        mLetterSelector = binding.letterSelector.createController(true, false)
        if (mLetterSelector != null) {
            mLetterSelector!!.attach(this)
            mLetterSelector!!.setListener(mLetterSelectorListener)
            mLetterSelector!!.setup()
        }
        initLetters()
    }

    /**
     * Puts the item at index at the very top of the list with no offset, whatever the current
     * position.
     */
    private fun scrollToPosition(index: Int) {
        val manager = binding.currencyList.layoutManager as LinearLayoutManager
        manager.scrollToPositionWithOffset(index, 0)
    }

    /**
     * Hands the star and A to Z to the controller as a new array and makes them visible.
     */
    private fun initLetters() {
        if (letters.isNotEmpty()) {
            val letterStrings = ArrayList<String>()
            for (letter in letters) {
                letterStrings.add(letter)
            }
            val letterArray = letterStrings.toTypedArray()
            mLetterSelector!!.setLetters(letterArray)
            mLetterSelector!!.setLettersVisible(true)
        }
    }

    /**
     * Both branches key their messages by moveY. A qualifying move (isMoveHigher with moveY 1 or
     * 3) stops scroll-driven highlighting, shows the letter at once and posts it so the list
     * scrolls. Any other event cancels pending messages with that what, queued letter scrolls
     * included, and posts an empty one 500 ms later. Highlighting therefore resumes only after
     * half a second with no further event of that kind.
     */
    private val mLetterSelectorListener = object : LetterSelectorLayout.Controller.OnLetterListener {
        override fun onLetterChanged(letter: String, moveX: Int, moveY: Int, isMoveHigher: Boolean) {
            if (isMoveHigher && (moveY == 1 || moveY == 3)) {
                isLetterScrollEnabled = false
                mLetterSelector?.setCurrentLetter(letter)
                uiHandler.obtainMessage(moveY, letter).sendToTarget()
            } else {
                uiHandler.removeMessages(moveY)
                uiHandler.sendEmptyMessageDelayed(moveY, SCROLL_DELAY_MS)
            }
        }

        override fun isEnabled(): Boolean {
            return true
        }
    }

    /**
     * The message's what only keys removal; obj decides the action. A letter scrolls to the first
     * entry of currencies whose upper-case form equals it exactly, the star scrolls to 0, and a
     * missing obj turns scroll-driven highlighting back on. Example: letter "D" with currencies
     * ["A", "a1", "d"] finds index 2 and scrolls there. Letter "Q" with no equal entry leaves the
     * list where it is.
     */
    private val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            var index = 0
            if (null != msg.obj) {
                val letter = msg.obj as String
                if (!letter.startsWith("☆", ignoreCase = true)) {
                    if (currencies.size == 0) {
                        return
                    }
                    index = -1
                    for (i in currencies.indices) {
                        val str = currencies[i]
                        if (str.uppercase(Locale.getDefault()) == letter) {
                            index = i
                            break
                        }
                    }
                    if (index < 0) {
                        return
                    }
                }
                scrollToPosition(index)
            } else {
                isLetterScrollEnabled = true
            }
        }
    }

    /**
     * Fires on every layout of the window, so the keyboard height and empty-view margin are
     * rechecked whenever the keyboard opens or closes.
     */
    private val globalLayoutListener =
        ViewTreeObserver.OnGlobalLayoutListener { handleLayoutChange(this) }
    /**
     * Pixels of the window below the visible frame, measured on each layout and kept across
     * recreation in the saved state.
     */
    private var keyboardHeight = 0
    /**
     * Centres the empty view between the letter selector's top and its bottom, or the keyboard's
     * top when visible is true. Example: top 100, bottom 900, keyboard 300 and empty height 200
     * give (600 - 100 - 200) / 2 = 150. With the keyboard hidden it is (900 - 100 - 200) / 2 =
     * 300. Does nothing while the empty view is hidden.
     */
    private fun updateEmptyViewMargin(visible: Boolean) {
        if (binding.emptyLayout.containerLayout.visibility == View.VISIBLE) {
            // subtract the keyboard height while the keyboard is shown
            val bottom: Float =
                binding.letterSelector.bottom.toFloat() - (if (visible) this.keyboardHeight else 0)
            // set top margin to make text vertically aligned center
            val paddingTop = max(
                0.0f,
                (bottom - binding.letterSelector.top - resources.getDimension(R.dimen.currency_emptyview_height)) / 2
            )
            val params = binding.emptyLayout.containerLayout.layoutParams as ConstraintLayout.LayoutParams
            // Set only when it changes: each layout calls here, and setting it lays the window out again.
            if (params.topMargin != paddingTop.toInt()) {
                params.topMargin = paddingTop.toInt()
                binding.emptyLayout.containerLayout.layoutParams = params
            }
        }
    }

    /**
     * The sheet reports itself to the base dialog as neither draggable nor collapsible.
     */
    override fun isDraggable(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * Switches the minimum heights of the letter selector and root layout between the compact and
     * normal dimensions. Both are read in pixels and truncated to Int.
     */
    fun setCompactMode(compactMode: Boolean ) {
        binding.letterSelector.setMinimumHeight(
            resources.getDimension(
                if (compactMode) {
                    R.dimen.currencysearch_list_height_compact
                } else {
                    R.dimen.currencysearch_list_height
                }
            ).toInt()
        )

        binding.rootLayout.setMinHeight(
            resources.getDimension(
                if (compactMode) {
                    R.dimen.currencysearch_total_height_compact
                } else {
                    R.dimen.currencysearch_total_height
                }
            ).toInt()
        )
    }

    /**
     * Recomputes compact mode with the same test as onCreate. The screen height in dp plus 50 is
     * converted to pixels and compared with the normal total height. Example: 500 dp at density 2
     * gives 1100 px, so a 1200 px total height selects compact.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setCompactMode(
            (resources.configuration.screenHeightDp + COMPACT_HEIGHT_OFFSET) * DimensionUtils.density < resources.getDimension(
                R.dimen.currencysearch_total_height
            )
        )
    }

    /**
     * The theme is set before super.onCreate so the content is inflated with it.
     */
    override fun onCreate( bundle: Bundle?) {
        DeviceUtils.setThemeByOs(
            this,
            R.style.Theme_Calculator_AppCompact_currencysearch_hios_port,
            R.style.Theme_Calculator_AppCompact_currencysearch_xos_port,
            R.style.Theme_Calculator_AppCompact_currencysearch_itelos_port
        )
        ThemeUtils.applyOsTheme(this)
        // The view model reads the manager while super.onCreate makes the content.
        ExchangeRateManager.getInstance().initialize(applicationContext)
        super.onCreate(bundle)
        // binding exists only after super.onCreate, so the letter selector and layout listener are
        // set up here.
        initLetterSelector()
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        currencies = viewModel.indexLetters

        setCompactMode(
            (resources.configuration.screenHeightDp + COMPACT_HEIGHT_OFFSET) * DimensionUtils.density
                    < resources.getDimension(R.dimen.currencysearch_total_height)
        )
    }

    /**
     * Removing the layout listener stops it calling back into this activity once it is destroyed.
     */
    override fun onDestroy() {
        CategoryPagerAdapter.release(this@CurrencySearchActivity)
        super.onDestroy()
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Restores the query text and its selection, then the last measured keyboard height.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.searchView.setQuery(savedInstanceState.getString(KEY_TEXT), false)
        binding.searchView.editText.setSelection(
            savedInstanceState.getInt(KEY_START), savedInstanceState.getInt(
                KEY_END
            )
        )
        keyboardHeight = savedInstanceState.getInt(KEY_KEYBOARD_HEIGHT)
    }

    override fun onResume() {
        super.onResume()
        // Reads the empty-state animation file and image folder from the current theme on each
        // resume. The array is recycled right after reading.
        val array = obtainStyledAttributes(
            intArrayOf(
                R.attr.empty_animate_json_file,
                R.attr.empty_animate_images_path
            )
        )
        val style = array.getString(JSON_ATTR_INDEX)
        val imagesPath = array.getString(IMAGES_ATTR_INDEX)
        array.recycle()
        binding.emptyLayout.emptyIconAnimation.setAnimation(style)
        binding.emptyLayout.emptyIconAnimation.setImageAssetsFolder(imagesPath)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the text, selection range and keyboard height under the KEY_* keys read back in
        // onRestoreInstanceState.
        outState.putString(KEY_TEXT, binding.searchView.editText.text.toString())
        outState.putInt(KEY_START, binding.searchView.editText.selectionStart)
        outState.putInt(KEY_END, binding.searchView.editText.selectionEnd)
        outState.putInt(KEY_KEYBOARD_HEIGHT, this.keyboardHeight)
    }

    override fun initContentView() {
        // Inflated against decorView so layout params are created, but not attached;
        // setContentLayout then places the root in the sheet.
        binding = DataBindingUtil.bind<CurrencySearchBinding>(
            LayoutInflater.from(this).inflate(
                R.layout.currency_search_layout, window.decorView as ViewGroup, false
            )
        )!!
        setContentLayout(binding.rootLayout).setTitle(R.string.change_currency_text)
        binding.setSearchViewModel(viewModel)
        binding.setLifecycleOwner(this)
        val adapter = CurrencyCountryAdapter(this)
        adapter.setCurrencyList(viewModel.indexLetters)

        // icon_num, defaulting to 0, sets the adapter's sort index and is also stored in iconNum
        // for the result.
        adapter.setSortIndex(
            intent.getIntExtra(
                "icon_num", 0
            ).also { iconNum = it })
        // A tap returns RESULT_OK with the tapped code under click_data and the unchanged
        // icon_num, then closes the sheet.
        adapter.setOnItemClickListener(object : CurrencyCountryAdapter.OnItemClickListener {
            override fun onItemClick(code: String) {
                val intent = Intent(this@CurrencySearchActivity, CurrencyActivity::class.java)
                intent.putExtra("click_data", code)
                intent.putExtra("icon_num", iconNum)
                setResult(Activity.RESULT_OK, intent)
                dismissDialog()
            }
        })

        // After each full data change, an empty adapter shows and centres the empty view. It then
        // shows either a static icon (Go version) or the restarted animation. A non-empty adapter
        // stops the animation and hides the view.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                if (adapter.getItemCount() == 0) {
                    binding.emptyLayout.containerLayout.visibility = View.VISIBLE
                    // Passing true subtracts the stored keyboardHeight. The layout listener
                    // recomputes the margin from a fresh measurement on the next layout.
                    updateEmptyViewMargin(true)
                    if (CalculatorUtils.isGoVersion()) {
                        binding.emptyLayout.emptyIconAnimation.visibility = View.GONE
                        CalculatorUtils.applyIconResource(
                            this@CurrencySearchActivity,
                            binding.emptyLayout.emptyIconItel,
                            R.drawable.ic_empty_itelos,
                            R.drawable.ic_empty_hios,
                            R.drawable.ic_empty_xos
                        )

                        binding.emptyLayout.emptyIconItel.visibility = View.VISIBLE
                    } else {
                        binding.emptyLayout.emptyIconAnimation.cancelAnimation()
                        binding.emptyLayout.emptyIconAnimation.playAnimation()
                    }
                } else {
                    if (!CalculatorUtils.isGoVersion()) {
                        binding.emptyLayout.emptyIconAnimation.cancelAnimation()
                    }
                    binding.emptyLayout.containerLayout.visibility = View.GONE
                }
            }
        })
        binding.currencyList.adapter = adapter
        binding.currencyList.layoutManager = LinearLayoutManager(this)
        // Scroll changes drive both keyboard hiding and the highlighted letter.
        binding.currencyList.setOnScrollChangeListener(scrollChangeListener)
        ScrollUtils.attach(binding.currencyList, 0)
        binding.letterSelector.invalidate()

        binding.searchView.getChildAt(0).background = null
        binding.searchView.setHint(R.string.search_hint_text)


        binding.searchView.setOnDragListener(dragListener)
        val textView = binding.searchView.getEditText()
        textView.addTextChangedListener(object : TextWatcher {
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
            }

            // Marks the coming scroll as caused by typing, refilters the adapter, and shows the
            // letter index only while the query is empty.
            override fun afterTextChanged(s: Editable?) {
                isScrolling = true
                adapter.setSearchText(s.toString())
                mLetterSelector!!.setLettersVisible(
                    s.toString() == ""
                )

            }
        })
        // Leaves the search field unfocused when the content is first built.
        binding.searchView.getEditText().clearFocus()
    }

    companion object {
        /**
         * Index of the original theme attr value for the json source file
         */
        private const val JSON_ATTR_INDEX = 0

        /**
         * Index of the original theme attr value for the images folder path
         */
        private const val IMAGES_ATTR_INDEX = 1


        /**
         * Bundle keys for the query, its selection bounds and the keyboard height.
         */
        private const val KEY_TEXT = "key_txt"
        private const val KEY_START = "key_start"
        private const val KEY_END = "key_end"
        private const val KEY_KEYBOARD_HEIGHT = "key_keyboard_height"

        /**
         * Delay after the last non-qualifying letter event before scroll-driven highlighting
         * resumes.
         */
        private const val SCROLL_DELAY_MS = 500L

        /**
         * Dp added to the screen height before it is compared with the full sheet height in the
         * compact test.
         */
        private const val COMPACT_HEIGHT_OFFSET = 50

        // the keyboard height is the part of the window below the visible frame
        private fun handleLayoutChange(activity: CurrencySearchActivity) {
            val r = Rect()
            val activityRoot: View = activity.window.decorView
            activityRoot.getWindowVisibleDisplayFrame(r)
            val visibleHeight = r.bottom - r.top
            // Example: a decor view 2400 px high with a visible frame from 0 to 1500 gives 900.
            // Any positive result is treated as a shown keyboard.
            activity.keyboardHeight = activity.window.decorView.height - visibleHeight
            activity.updateEmptyViewMargin(activity.keyboardHeight > 0)
        }

    }
}
