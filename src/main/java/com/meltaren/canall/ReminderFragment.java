/*
 * Joins the reminder variables that are set into one text, one line each. On Set, it parses
 * reminder_time and opens the calendar's insert screen with the title, text and start time. Both
 * buttons close the fragment through Home. The one exception is a missing or unreadable time,
 * which leaves it open with a message.
 */
package com.meltaren.canall;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the scripts' reminder (reminder_title, reminder_time as yyyy-MM-dd HH:mm, reminder_text)
 * and sets it as a calendar event.
 */
public class ReminderFragment extends Fragment implements View.OnClickListener
{
	/**
	 * The order here is the display order. Unset variables are skipped, so they leave no blank
	 * lines.
	 */
	private static final String[] VARS = { "reminder_title", "reminder_time", "reminder_text" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.reminder, container, false);

		String text = "";
		for (String name : VARS)
		{
			String value = MobileApp.pApp.getScriptVarValue(name);
			if (value != null)
			{
				text += value + "\n";
			}
		}
		((TextView) view.findViewById(R.id.reminderText)).setText(text.trim());

		view.findViewById(R.id.reminderSet).setOnClickListener(this);
		view.findViewById(R.id.reminderClose).setOnClickListener(this);
		return view;
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.reminderSet)
		{
			String time = MobileApp.pApp.getScriptVarValue("reminder_time");
			// With a ParsePosition, parse returns null instead of throwing on bad text. A valid
			// time followed by extra characters still parses, because the rest is ignored.
			Date date = (time == null) ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time, new ParsePosition(0));

			if (date == null)
			{
				Toast.makeText(getActivity(), "The reminder has no valid time", Toast.LENGTH_SHORT).show();
				// Returning here skips the close at the end, so the fragment stays open.
				return;
			}

			Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
			intent.putExtra(CalendarContract.Events.TITLE, MobileApp.pApp.getScriptVarValue("reminder_title"));
			intent.putExtra(CalendarContract.Events.DESCRIPTION, MobileApp.pApp.getScriptVarValue("reminder_text"));
			// Milliseconds since the epoch. The time is read in the device's time zone, because
			// the format sets none.
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
			startActivity(intent);
		}
		// Reached by Close and by a successful Set. In the Set case, the close follows right after
		// the calendar activity starts.
		Home.pHome.closeReminder();
	}
}
