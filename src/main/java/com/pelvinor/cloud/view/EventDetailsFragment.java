/*
 * Shows an existing event for editing and sends the edited values to the server. onCreateView
 * reads the event from the fragment arguments, then binds views, loads the stored event types,
 * wires the date and time pickers, fills the fields and wires the update button, in that order
 * because each later step uses views or type arrays set by an earlier one. The date and time
 * listeners keep startDateTime and endDateTime in step with the buttons, and they reset the end
 * from the start with setToMinuteAfter whenever the start is not before it. Pressing update runs
 * UpdateEventTask, which reads the form on the UI thread, posts an edit in the background and
 * returns to the event list on success.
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.beacon.TimeStamp;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONArray;

public class EventDetailsFragment  extends BaseMainFragment {
    private ProgressBar progressBar;
    private EditText nameEditText;
    private EditText breakTimeEditText;
    private Button startButton;
    private Button endButton;
    private Button updateButton;
    private Button typeButton;
    /**
     * Today's date, taken in setupDatePickers; currentMonth keeps Calendar's zero-based month, so
     * it gets +1 before it goes into a TimeStamp.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * Position in the parallel typeCodes and typeNames arrays. It stays 0 unless populateFields
     * finds the event's code or the user picks from the list, so with stored types and no match
     * the first stored code is what gets sent.
     */
    private int selectedTypeIndex;
    private Dialog typeDialog;
    /**
     * typeCodes and typeNames are filled together in loadEventTypes, so index i in one matches
     * index i in the other; both are empty when no types are stored.
     */
    private String[] typeCodes;
    private String[] typeNames;
    private String eventName = null;
    private String eventId;
    private String eventType;
    private String startTime;
    private String endTime;
    /**
     * Holds whole minutes as text from onCreateView until onPreExecute replaces it with seconds,
     * e.g. "90" becomes "5400".
     */
    private String breakTime;
    private TimeStamp startDateTime;
    private TimeStamp endDateTime;
    /**
     * Non-null while an update is running; the update button starts nothing new until
     * onPostExecute clears it.
     */
    private UpdateEventTask saveTask;
    private AdapterView.OnItemClickListener typeItemClickListener;

    /**
     * Static and holding only a weak reference, so a running request does not keep a closed
     * fragment alive; every step returns early once the fragment is gone.
     */
    private static class UpdateEventTask extends AsyncTask<Integer, Integer, BaseResponse2> {
        private final WeakReference<EventDetailsFragment> fragmentRef;
        /**
         * Copied from the name field in onPreExecute, so doInBackground never reads views off the
         * UI thread.
         */
        private String eventName = "";

        UpdateEventTask(EventDetailsFragment fragment) {
            super();
            fragmentRef = new WeakReference<EventDetailsFragment>(fragment);
        }
        
        @Override
        protected BaseResponse2 doInBackground(Integer... ints) {
            if(null == fragmentRef.get()) {return null;}
            // breakTime is already in seconds here, set by onPreExecute; anything above a day
            // (86400 seconds, i.e. 1440 minutes) returns null, which onPostExecute reports with
            // the config toast.
            int breakSeconds = Integer.valueOf(fragmentRef.get().breakTime);
            if(breakSeconds > 24*60*60 ) { return null; }
            DetailedEntry event = new DetailedEntry(fragmentRef.get().eventId, eventName,
                    // with no event types stored the event keeps its own type
                    fragmentRef.get().selectedTypeIndex < fragmentRef.get().typeCodes.length
                            ? fragmentRef.get().typeCodes[fragmentRef.get().selectedTypeIndex] : fragmentRef.get().eventType,fragmentRef.get().startTime,
                    fragmentRef.get().endTime, fragmentRef.get().breakTime);
            // Sends the event with the "edit" action; the returned response decides which message
            // onPostExecute shows.
            return CloudApi.maintainEvent(fragmentRef.get().getActivity(), "edit",event);
        }

        @Override
        protected void onPreExecute() {
            if(null == fragmentRef.get()) {return;}
            ProgressBar bar = fragmentRef.get().progressBar;
            if(null != bar) {
                bar.setVisibility(View.VISIBLE);
            }
            // Runs on the UI thread before doInBackground, so this is where the view text is read.
            if (null != fragmentRef.get().nameEditText && null != fragmentRef.get().nameEditText.getText()) {
                eventName = fragmentRef.get().nameEditText.getText().toString();
            }
            if (null != fragmentRef.get().breakTimeEditText && null != fragmentRef.get().breakTimeEditText.getText()) {
                fragmentRef.get().breakTime = fragmentRef.get().breakTimeEditText.getText().toString();
            }else{
                fragmentRef.get().breakTime = "0";
            }
            // break time is entered in minutes and sent in seconds
            if(fragmentRef.get().breakTime.length()>0)
                fragmentRef.get().breakTime = String.valueOf(Integer.valueOf(fragmentRef.get().breakTime)*60);
            else fragmentRef.get().breakTime = "0";
        }

        @Override
        protected void onPostExecute(BaseResponse2 result) {
            if(null == fragmentRef.get()) {return;}
            if(null != fragmentRef.get().progressBar) {
                fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
            // allow the update to be retried
            fragmentRef.get().saveTask = null;
            // On success the list fragment replaces this one and pendingReset is set on the
            // activity; an error response shows its own message, and a null result, as from a
            // break over a day, shows a short toast.
            if (result != null && result.isSuccess()) {
                DialogHelper.showToast(fragmentRef.get().mainActivity, R.string.msg_update_success);
                EventListFragment newFragment = new EventListFragment();
                fragmentRef.get().mainActivity.showFragment("tab_d_identifier", newFragment, false);
                fragmentRef.get().mainActivity.pendingReset = true;
            }else if(result != null){
                result.showError(fragmentRef.get().mainActivity);
            } else {
                Toast.makeText(fragmentRef.get().getActivity(), "Please check your config", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The time picker opens seeded with the current start hour and minute, and its
            // callback fires only after the user confirms, by which time the date fields below are
            // set. DatePicker months are zero-based, hence the +1 when storing.
            view.updateDate(year, monthOfYear, dayOfMonth);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), startTimeListener, startDateTime.getHour(),
                    startDateTime.getMinute(),true);
            timePickerDialog.show();
            startDateTime.setYear(year);
            startDateTime.setMonth(monthOfYear + 1);
            startDateTime.setDay(dayOfMonth);
        }
    };

    private final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            startDateTime.setHour(hourOfDay);
            startDateTime.setMinute(minute);
            startTime =  startDateTime.format();
            startButton.setText(startTime);
            // If the new start is not before the end, the end is reset from the start and its
            // button relabeled; an end that was never set is left alone.
            if(null != endDateTime && !startDateTime.isBefore(endDateTime)) {
                endDateTime.setToMinuteAfter(startDateTime);
                endTime =  endDateTime.format();
                endButton.setText(endTime);
            }
        }
    };

    private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endDateTime.setYear(year);
            endDateTime.setMonth(monthOfYear + 1);
            endDateTime.setDay(dayOfMonth);
            // An end date that is not after the start is rejected with a toast and reset from the
            // start, and no time picker opens; otherwise the user goes on to pick the end time.
            if(null != startDateTime && !startDateTime.isBefore(endDateTime)) {
                DialogHelper.showToast(mainActivity, R.string.event_end_date_error);
                endDateTime.setToMinuteAfter(startDateTime);
                endTime =  endDateTime.format();
                endButton.setText(endTime);
            }else{
                view.updateDate(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), endTimeListener, endDateTime.getHour(),
                        endDateTime.getMinute(),true);
                timePickerDialog.show();
            }
        }
    };

    private final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            endDateTime.setHour(hourOfDay);
            endDateTime.setMinute(minute);
            // Same check as for the date, applied after the time is set, so an end at or before
            // the start is replaced before it is formatted.
            if(null != startDateTime && !startDateTime.isBefore(endDateTime)) {
                DialogHelper.showToast(mainActivity, R.string.event_end_date_error);
                endDateTime.setToMinuteAfter(startDateTime);
            }
            endTime =  endDateTime.format();
            endButton.setText(endTime);
        }
    };

    private void setupDatePickers () {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DATE);

        startButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // With no start loaded, the picker opens on today; TimeStamp months are one-based,
                // so the month goes into it +1 and back into the picker -1.
                if(null == startDateTime) {
                    startDateTime = new TimeStamp(currentYear,currentMonth+1,currentDay);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), startDateListener,
                        startDateTime.getYear(), startDateTime.getMonth()-1, startDateTime.getDay());
                // Days before today cannot be picked, while today stays selectable because the
                // minimum is one second before now.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Defaults to today on its own, whatever the start holds.
                if(null == endDateTime) {
                    endDateTime = new TimeStamp(currentYear,currentMonth+1,currentDay);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), endDateListener,
                        endDateTime.getYear(), endDateTime.getMonth()-1, endDateTime.getDay());
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });
    }
    
    private void loadEventTypes() {
        // Any exception from the JSON reads ends the method, leaving entries after the failing one
        // null and the type button without a click listener.
        try {
            // Each stored type is read as a "code" string plus a "name" object keyed by locale;
            // optString gives an empty name when the saved locale has no entry.
            JSONArray array = StorageUtils.getEventTypes();
            int nameLength = 0;
            // A null array leaves both arrays at length zero, so later loops skip and the update
            // task falls back to eventType.
            if(null != array) { nameLength = array.length(); }
            typeNames = new String[nameLength];
            typeCodes = new String[nameLength];
            String locale = DeviceUtils.getSavedLocale(getActivity());
            for (int i = 0; i < nameLength; i++) {
                typeNames[i] = array.getJSONObject(i).getJSONObject("name").optString(locale);
                typeCodes[i] = array.getJSONObject(i).getString("code");
            }          
            typeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // typeItemClickListener and selectedTypeIndex are read at click time, so the
                    // highlighted row follows the latest choice.
                    typeDialog = DialogHelper.showListDialog(mainActivity, typeNames,  R.string.device_details_event,
                            selectedTypeIndex, typeItemClickListener, null);
                }
            });
        } catch (Exception e) {
        }
    }

 
    private void populateFields() {
        if(null!=eventName) {
            nameEditText.setText(eventName);
        }
        // Searches the stored codes for the event's type; the loop does not stop on a match, so
        // with duplicate codes the last one wins. loadEventTypes must run first or typeCodes is
        // null.
        if(null!=eventType && !eventType.isEmpty()) {
            for (int i = 0; i < typeCodes.length; i++) {
                if (typeCodes[i].equals(eventType)) {
                    selectedTypeIndex = i;
                    typeButton.setText(typeNames[i]);
                }
            }
        }
        // times arrive as "yyyy-MM-dd HH:mm..."
        if(null!=startTime && !startTime.isEmpty()) { 
            // The date part splits on "-" into year, month and day, and the time part on ":" into
            // hour and minute, e.g. a time part "09:30" gives hour 9 and minute 30; any later
            // fields are ignored. The month is taken as is, since TimeStamp is one-based.
            String[] dateTime = startTime.split(" ");
            String[] eventDate = dateTime[0].split("-");
            String[] eventTime = dateTime[1].split(":");
            startDateTime = new TimeStamp(Integer.parseInt(eventDate[0]), Integer.parseInt(eventDate[1]),
                    Integer.parseInt(eventDate[2]));
            startDateTime.setHour(Integer.parseInt(eventTime[0]));
            startDateTime.setMinute((Integer.parseInt(eventTime[1])));
            startButton.setText(startTime);
        }else{
            // Without a start time, startDateTime stays null until the start button creates one
            // from today.
            startButton.setText("None");
        }
        // Parsed the same way as the start time.
        if(null!=endTime && !endTime.isEmpty()) {
            String[] dateTime = endTime.split(" ");
            String[] eventDate = dateTime[0].split("-");
            String[] eventTime = dateTime[1].split(":");
            endDateTime = new TimeStamp(Integer.parseInt(eventDate[0]), Integer.parseInt(eventDate[1]),
                    Integer.parseInt(eventDate[2]));
            endDateTime.setHour(Integer.parseInt(eventTime[0]));
            endDateTime.setMinute((Integer.parseInt(eventTime[1])));
            endButton.setText(endTime);
        }else{
            endButton.setText("None");
        }
    }

    private void setupUpdateButton() {
        updateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only a non-empty name starts an update, and while saveTask is set, repeated taps
                // do nothing.
                if(!nameEditText.getText().toString().isEmpty()) {
                    if(null == saveTask) {
                        saveTask = new UpdateEventTask(EventDetailsFragment.this);
                        saveTask.execute();
                        // The keyboard is hidden once the task has started; a null manager is
                        // skipped.
                        InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if(null != imm) {
                            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                        }                     
                    }
                }else{
                    // An empty name only shows a message, and no request is sent.
                    DialogHelper.showMessageRes(new MessageDialog(mainActivity, 1), R.string.event_no_name);
                }
            }
        });
    }

    private void bindViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        nameEditText = (EditText) view.findViewById(R.id.name);
        breakTimeEditText = (EditText) view.findViewById(R.id.breaktime_et);
        startButton = (Button) view.findViewById(R.id.start);
        endButton = (Button) view.findViewById(R.id.end);
        updateButton = (Button) view.findViewById(R.id.update);
        typeButton = (Button) view.findViewById(R.id.type);
        // The title shows the name from the arguments, not later edits in the name field.
        TextView eventTitle = (TextView) view.findViewById(R.id.title);
        if( null != eventTitle) {
            eventTitle.setText(eventName);
        }
        // breakTime is in minutes here because onCreateView divided it before calling this method.
        breakTimeEditText.setText(breakTime);
        Button backButton = (Button) view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going back opens the list without setting pendingReset, unlike a successful
                // update.
                EventListFragment newFragment = new EventListFragment();
                mainActivity.showFragment("tab_d_identifier", newFragment, false);
            }
        });
        // Created here but used only by the list dialog that loadEventTypes' click listener opens;
        // it closes the dialog that click stored in typeDialog.
        typeItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (null != typeCodes) {
                    selectedTypeIndex = position;
                    typeButton.setText(typeNames[position]);
                    typeDialog.dismiss();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.event_details, container, false);
        // Each argument may be missing: breakTime defaults to "0" and the others stay null.
        Bundle bundle = getArguments();
        if(null != bundle) {
            eventId = bundle.getString("id");
            eventName =bundle.getString("name");
            eventType =bundle.getString("type");
            startTime =bundle.getString("start");
            endTime =bundle.getString("end");
            // Stored in seconds; the division below truncates, so 5400 becomes "90", while 90
            // becomes "1" and 30 becomes "0".
            breakTime = bundle.getString("breaktime","0");
        }
        // break time arrives in seconds and is shown in minutes
        breakTime = String.valueOf(Integer.valueOf(breakTime) / 60);
        // Views must be bound before the later steps touch them, and loadEventTypes must fill
        // typeCodes before populateFields searches it.
        bindViews(rootView);
        loadEventTypes();
        setupDatePickers();
        populateFields();
        setupUpdateButton();
        return rootView;
    }
}
