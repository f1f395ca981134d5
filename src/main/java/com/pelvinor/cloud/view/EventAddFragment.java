/*
 * Lets the user build a new event from a name, an optional type, start and end date-times and a
 * break time, then submits it to the cloud as an "add". onCreateView binds the layout views, loads
 * the stored event types into parallel name and code arrays, and wires the date, type and create
 * buttons. Start and end each go through a date dialog and then a time dialog. The listeners keep
 * the end later than the start and write the formatted text into the buttons and into startText
 * and endText. The create button launches AddEventTask, which reads the fields on the UI thread,
 * sends the request in the background, and on success switches to the event list.
 */
package com.pelvinor.cloud.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONArray;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.beacon.TimeStamp;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.BaseResponse2;

public class EventAddFragment extends BaseMainFragment {

    /**
     * Both stay null until their button is first pressed, so the listeners check the other one for
     * null before comparing.
     */
    private TimeStamp startDateTime;
    private TimeStamp endDateTime;

    private ProgressBar progressBar;

    private Button startButton;
    private Button endButton;
    private Button createButton;
    private Button typeButton;

    private EditText nameEditText;
    private EditText breakTimeEditText;

    /**
     * Break time in seconds as text. AddEventTask.onPreExecute writes it and doInBackground reads
     * it.
     */
    private String breakTime;

    private String startText;
    private String endText;

    /**
     * Index into typeNames and typeCodes, which are parallel arrays filled in the same loop. It
     * stays 0 until the user picks, so by default the first stored type is sent.
     */
    private int selectedTypeIndex;
    private String[] typeCodes;
    private String[] typeNames;

    private Dialog typeDialog;
    private AdapterView.OnItemClickListener typeItemClickListener;

    /**
     * Today's date, captured once when the date buttons are set up, with the 0-based month that
     * Calendar gives.
     */
    private int currentYear, currentMonth, currentDay;

    private EventAddFragment.AddEventTask addTask;

    /**
     * Holds the fragment only weakly, so a running request does not keep a closed screen in
     * memory. Each callback returns early once the reference has been cleared.
     */
    private static class AddEventTask extends AsyncTask<Integer, Integer, BaseResponse2> {

        /**
         * Read on the UI thread in onPreExecute, so the background step never touches the
         * EditText.
         */
        private String eventName = "";

        private final WeakReference<EventAddFragment> fragmentRef;

        AddEventTask(EventAddFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        protected BaseResponse2 doInBackground(Integer... ints) {

            // A null result makes onPostExecute show the generic config toast. The break-time
            // limit below also yields null: 1441 minutes is stored as 86460 seconds, which is over
            // 86400.
            if (fragmentRef.get() == null)
                return null;

            // Reject break times longer than one day (in seconds)
            if (Integer.valueOf(fragmentRef.get().breakTime) > 86400)
                return null;

            // with no event types stored the event is sent without a type
            DetailedEntry event = new DetailedEntry("", eventName, fragmentRef.get().selectedTypeIndex < fragmentRef.get().typeCodes.length
                    ? fragmentRef.get().typeCodes[fragmentRef.get().selectedTypeIndex] : "",
                    fragmentRef.get().startText, fragmentRef.get().endText, fragmentRef.get().breakTime);

            // Sends the entry with the "add" action; the first DetailedEntry argument is left
            // empty.
            return CloudApi.maintainEvent(fragmentRef.get().getActivity(), "add", event);
        }

        /**
         * Runs on the UI thread before doInBackground, so breakTime is already converted when the
         * background step reads it.
         */
        protected void onPreExecute() {

            if (fragmentRef.get() == null)
                return;

            ProgressBar progressBar = fragmentRef.get().progressBar;
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            eventName = fragmentRef.get().nameEditText == null || fragmentRef.get().nameEditText.getText() == null ? "" :
                    fragmentRef.get().nameEditText.getText().toString();

            // A null field or null text gives "0", and an empty string is handled just below. For
            // example, "15" becomes "900".
            fragmentRef.get().breakTime = fragmentRef.get().breakTimeEditText == null || fragmentRef.get().breakTimeEditText.getText() == null ? "0" :
                    fragmentRef.get().breakTimeEditText.getText().toString();
            // Break time is entered in minutes and sent in seconds
            if (fragmentRef.get().breakTime.length() > 0) fragmentRef.get().breakTime = String.valueOf(Integer.valueOf(fragmentRef.get().breakTime) * 60);
            else fragmentRef.get().breakTime = "0";
        }

        protected void onPostExecute(BaseResponse2 result) {

            if (fragmentRef.get() == null)
                return;

            if (fragmentRef.get().progressBar != null)
                fragmentRef.get().progressBar.setVisibility(View.GONE);

            // Success opens the list, a failed response shows its own error, and a null result
            // falls through to the toast.
            if (result != null && result.isSuccess()) {
                DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.msg_addition_success);
                EventListFragment eventListFragment = new EventListFragment();
                // Replaces this screen with a fresh event list under the tag "tab_d_identifier".
                fragmentRef.get().mainActivity.showFragment("tab_d_identifier", eventListFragment, false);
            } else if (result != null) {
                result.showError(fragmentRef.get().mainActivity);
            } else {
                Toast.makeText(fragmentRef.get().getActivity(), "Please check your config", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // DatePicker months are 0-based while TimeStamp holds them 1-based, so March arrives
            // as 2 and is saved as 3.
            datePicker.updateDate(year, month, day);
            // The time dialog opens at the stored hour and minute. show() does not block, so the
            // date below is saved before the time callback runs.
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), startTimeListener,
                    startDateTime.getHour(), startDateTime.getMinute(), true);
            dialog.show();
            startDateTime.setYear(year);
            startDateTime.setMonth(month + 1);
            startDateTime.setDay(day);
        }
    };

    private final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            startDateTime.setHour(hour);
            startDateTime.setMinute(minute);
            startText = startDateTime.format();
            startButton.setText(startText);
            // A new start pushes the end forward through setToMinuteAfter only if an end exists
            // and the start is no longer before it. An end that is still later is left as it is.
            if (endDateTime != null && !startDateTime.isBefore(endDateTime)) {
                endDateTime.setToMinuteAfter(startDateTime);
                endText = endDateTime.format();
                endButton.setText(endText);
            }
        }
    };

    private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            endDateTime.setYear(year);
            endDateTime.setMonth(month + 1);
            endDateTime.setDay(day);
            // An end date that is not after the start is rejected at once: the end is reset from
            // the start, a toast explains why, and the time dialog is skipped.
            if (startDateTime != null && !startDateTime.isBefore(endDateTime)) {
                DialogHelper.showToast(mainActivity, R.string.event_end_date_error);
                endDateTime.setToMinuteAfter(startDateTime);
                endText = endDateTime.format();
                endButton.setText(endText);
                return;
            }
            datePicker.updateDate(year, month, day);
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), endTimeListener,
                    endDateTime.getHour(), endDateTime.getMinute(), true);
            dialog.show();
        }
    };

    private final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            endDateTime.setHour(hour);
            endDateTime.setMinute(minute);
            // The check repeats here because a valid date can still give an end that is not after
            // the start, for example the same day with an earlier hour.
            if (startDateTime != null && !startDateTime.isBefore(endDateTime)) {
                DialogHelper.showToast(mainActivity, R.string.event_end_date_error);
                endDateTime.setToMinuteAfter(startDateTime);
            }
            endText = endDateTime.format();
            endButton.setText(endText);
        }
    };

	/*-********************************************************************************************
	 *********************************	Overrides/Overloads	   ********************************
	 **********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindViews must run first, because the setup methods use the bound buttons and the type
        // click listener it creates.
        View view = inflater.inflate(R.layout.event_add, container, false);
        bindViews(view);

        setupTypeSelector();
        setupDateButtons();
        setupCreateButton();

        return view;
    }

	/*-********************************************************************************************
	 *******************************	Local/Class/Abstract Functions   ****************************
	 **********************************************************************************************/

    private void setupDateButtons() {

        final Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH);
        currentDay = c.get(Calendar.DAY_OF_MONTH);

        startButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // The first press creates a timestamp for today. Later presses reopen the dialog
                // at the last chosen date.
                if (startDateTime == null) {
                    startDateTime = new TimeStamp(currentYear, currentMonth + 1, currentDay);
                }
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), startDateListener,
                        startDateTime.getYear(), startDateTime.getMonth() - 1, startDateTime.getDay());
                // Keeps days before today out of the picker.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // Like the start, the end defaults to today. Its hour and minute come from
                // TimeStamp until the time dialog sets them.
                if (endDateTime == null) {
                    endDateTime = new TimeStamp(currentYear, currentMonth + 1, currentDay);
                }
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), endDateListener,
                        endDateTime.getYear(), endDateTime.getMonth() - 1, endDateTime.getDay());
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
            }
        });
    }

    private void setupTypeSelector() {

        int numEventTypes;
        int i;

        try {
            // If reading or parsing throws before the listener is set, the empty catch leaves the
            // type button with no click listener.
            JSONArray types = StorageUtils.getEventTypes();
            if (types != null)
                numEventTypes = types.length();
            else
                numEventTypes = 0;
            typeNames = new String[numEventTypes];
            typeCodes = new String[numEventTypes];

            String locale = DeviceUtils.getSavedLocale(getActivity());
            for (i = 0; i < numEventTypes; i++) {
                // optString returns an empty name when the saved locale has no entry. A missing
                // "code" throws and ends the loop.
                typeNames[i] = types.getJSONObject(i).getJSONObject("name").optString(locale);
                typeCodes[i] = types.getJSONObject(i).getString("code");
            }

            typeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is stored so that typeItemClickListener can dismiss it after a
                    // pick.
                    typeDialog = DialogHelper.showListDialog(mainActivity, typeNames,
                            R.string.device_details_event, selectedTypeIndex, typeItemClickListener, null);
                }
            });
        } catch (Exception e) {
        }
    }

    private void setupCreateButton() {

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty name shows a message instead of sending. Each accepted click starts a
                // new AddEventTask.
                if (!nameEditText.getText().toString().isEmpty()) {

                    addTask = new EventAddFragment.AddEventTask(EventAddFragment.this);
                    EventAddFragment.this.addTask.execute();

                    // Hides the keyboard opened by the name field once the request is under way.
                    InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                } else {
                    DialogHelper.showMessageRes(new MessageDialog(mainActivity, 1),
                            R.string.event_no_name);
                }
            }
        });
    }

    private void bindViews(View view) {

        progressBar = view.findViewById(R.id.progressbar);
        nameEditText = view.findViewById(R.id.name);
        breakTimeEditText = view.findViewById(R.id.breaktime_et);
        startButton = view.findViewById(R.id.start);
        endButton = view.findViewById(R.id.end);
        createButton = view.findViewById(R.id.create);
        typeButton = view.findViewById(R.id.type);

        // Created here so it already exists when setupTypeSelector passes it to the list dialog.
        typeItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, final int position, long id) {
                // Picks are ignored while the type arrays were never built. Otherwise the position
                // indexes both arrays.
                if (typeCodes != null) {
                    selectedTypeIndex = position;
                    typeButton.setText(typeNames[position]);
                    typeDialog.dismiss();
                }
            }
        };
    }
}
