/*
 * Builds a schedule-editing card. Radio buttons pick the repeat mode, weekday pills toggle bits in
 * the day mask, minus and plus buttons step the interval, a chip opens a time picker, and two
 * checkboxes show the Wi-Fi and notification settings. Every control replaces repeat with a
 * copyWith result and then calls refresh, a ScheduleViewUpdater that is given the rows and value
 * views. refresh is assigned near the end of init, after all views exist, and only then is the
 * radio listener attached and the first refresh run.
 */
package app.shelf

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.sync.Palette
import io.github.xtratter.appshelf.MainActivity
import io.github.xtratter.appshelf.R
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class RepeatPicker(builder: CardBuilder, @JvmField val settings: Account, @JvmField val dateFormat: SimpleDateFormat) {
    /**
     * Working copy of the schedule; edits replace it, and the shown code never writes it back to
     * settings.
     */
    @JvmField var repeat: Schedule = settings.syncSchedule
    val root: LinearLayout
    @JvmField val wifiBox: CheckBox
    @JvmField val notifyBox: CheckBox

    /**
     * Assigned at the end of init; calling it earlier throws, which is why the handlers that call
     * it run only on user action.
     */
    lateinit var refresh: ScheduleViewUpdater

    init {
        with(builder) {
            root = createCard()
            val tint = ColorStateList.valueOf(Palette.accentColor)
            // Pairs each mode with its label; the mode is stored as the button's tag so the change
            // listener can read it back.
            val options = listOf(
                RepeatMode.OFF to R.string.rep_off, RepeatMode.DAILY to R.string.rep_daily,
                RepeatMode.WEEKDAYS to R.string.rep_weekdays, RepeatMode.EVERY_N to R.string.rep_every,
            )
            val radios = RadioGroup(activity)
            for (option in options) {
                radios.addView(
                    RadioButton(activity).apply {
                        id = View.generateViewId()
                        tag = option.first
                        setText(option.second)
                        textSize = 15f
                        setTextColor(Palette.textColor)
                        buttonTintList = tint
                        minHeight = (42f * density).toInt()
                        // Checks the button matching the saved mode; the change listener is
                        // attached only later, so this does not fire it.
                        if (repeat.repeat == option.first) isChecked = true
                    },
                )
            }
            root.addView(radios)

            val dayRow = LinearLayout(activity).apply {
                setPadding(0, (6f * density).toInt(), 0, (4f * density).toInt())
            }
            val dayViews = ArrayList<TextView>()
            val symbols = DateFormatSymbols.getInstance().shortWeekdays
            val firstDay = Calendar.getInstance().firstDayOfWeek
            for (i in 0 until 7) {
                // Calendar day number, starting from the locale's first day of the week
                val day = 1 + (firstDay - 1 + i) % 7
                val dayView = TextView(activity).apply {
                    tag = day
                    // shortWeekdays is indexed by Calendar day numbers, so tag and text agree;
                    // dots are dropped and the first two characters kept.
                    text = symbols[day].replace(".", "").replaceFirstChar { it.titlecase() }.take(2)
                    gravity = Gravity.CENTER
                    textSize = 13f
                    typeface = Palette.mediumTypeface
                    foreground = UpdateManager.rippleBackground(activity, 100f)
                    setOnClickListener {
                        // Day d owns bit d − 1; tapping Tuesday (3) flips bit 2, value 4, on or
                        // off.
                        repeat = repeat.copyWith(days = repeat.days xor (1 shl (day - 1)))
                        updateDayColors(dayViews, this@RepeatPicker, activity)
                        refresh()
                    }
                }
                dayViews.add(dayView)
                val dayParams = LinearLayout.LayoutParams(0, (38f * density).toInt(), 1f)
                // Gap only between pills, not before the first.
                if (i > 0) dayParams.leftMargin = (4f * density).toInt()
                dayRow.addView(dayView, dayParams)
            }
            updateDayColors(dayViews, this@RepeatPicker, activity)
            root.addView(dayRow)

            val everyValue = TextView(activity).apply {
                textSize = 15f
                setTextColor(Palette.textColor)
                gravity = Gravity.CENTER
            }
            val everyRow = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (6f * density).toInt(), 0, (4f * density).toInt())
                addView(
                    CardBuilder.chipButton(builder, "−") { stepRepeat(this@RepeatPicker, -1) },
                    LinearLayout.LayoutParams((52f * density).toInt(), (40f * density).toInt()),
                )
                addView(everyValue, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    CardBuilder.chipButton(builder, "+") { stepRepeat(this@RepeatPicker, 1) },
                    LinearLayout.LayoutParams((52f * density).toInt(), (40f * density).toInt()),
                )
            }
            root.addView(everyRow)

            val timeValue = createText(activity.getString(R.string.dav_time), 15f, Palette.textColor, 0f)
            // Opens the time picker at the current atMinute and stores the chosen minute; the
            // chip's label is left empty here.
            val setTime = CardBuilder.chipButton(builder, "") { activity.openSpecificTimePicker(repeat.atMinute) { repeat = repeat.copyWith(atMinute = it); refresh() } }
            val timeRow = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8f * density).toInt(), 0, 0)
                addView(timeValue, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(setTime, LinearLayout.LayoutParams((96f * density).toInt(), (40f * density).toInt()))
            }
            root.addView(timeRow)

            // Both boxes start from settings; they get no listeners here, so their state is only
            // read through the public fields.
            wifiBox = CheckBox(activity).apply {
                setText(R.string.dav_wifi)
                textSize = 15f
                setTextColor(Palette.textColor)
                buttonTintList = tint
                isChecked = settings.isWifiOnly()
                minHeight = (44f * density).toInt()
            }
            root.addView(wifiBox, builder.paramsWithTopMargin(4f))

            notifyBox = CheckBox(activity).apply {
                setText(R.string.dav_notify)
                textSize = 15f
                setTextColor(Palette.textColor)
                buttonTintList = tint
                isChecked = settings.notifyOnSync
                minHeight = (44f * density).toInt()
            }
            root.addView(notifyBox)

            val nextRun = createText("", 13.5f, Palette.secondaryTextColor, 6f)
            root.addView(nextRun)

            refresh = ScheduleViewUpdater(this@RepeatPicker, dayRow, everyRow, timeRow, everyValue, activity, setTime, nextRun)
            radios.setOnCheckedChangeListener(RepeatChangeListener(this@RepeatPicker))
            // First pass brings the rows into line with the initial schedule.
            refresh()
        }
    }

    companion object {
        /**
         * Colors each pill from the day bit named by its tag: accent fill and on-accent text when
         * set, outline otherwise.
         */
        @JvmStatic fun updateDayColors(list: ArrayList<TextView>, picker: RepeatPicker, activity: MainActivity) {
            for (dayView in list) {
                val selected = (picker.repeat.days and (1 shl (dayView.tag as Int - 1))) != 0
                dayView.setTextColor(if (selected) Palette.onAccentColor else Palette.textColor)
                dayView.background = UpdateManager.pill(activity, if (selected) Palette.accentColor else Palette.outlineColor, if (selected) 0 else Palette.withAlphaByte(51))
            }
        }

        @JvmStatic fun stepRepeat(picker: RepeatPicker, delta: Int) {
            // Keeps the interval within 2..60; from 60, plus stays at 60, and from 2, minus stays
            // at 2.
            picker.repeat = picker.repeat.copyWith(every = (picker.repeat.every + delta).coerceIn(2, 60))
            picker.refresh()
        }
    }
}
