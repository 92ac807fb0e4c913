/*
 * Binds each CalendrierDTO in the list to a race row. Every bind overwrites the three texts, the
 * button's visibility and its click listener, because a recycled row still carries the values of
 * the race it showed before.
 */
package com.dravoro.sportup.calendrier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dravoro.sportup.R;

import java.util.List;

/**
 * One row a race: COURSE, DATE and "(DEP-LIEU)", with a registration button that opens the BI
 * address when the race is open for registration.
 */
public class DCCalendrierCourseAdapter extends BaseAdapter {

	private final Context context;
	private final List<CalendrierDTO> courses;

	public DCCalendrierCourseAdapter(Context context, List<CalendrierDTO> courses) {
		this.context = context;
		this.courses = courses;
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item_course, parent, false);
		}
		// final so the click listener below captures this row's race and not whatever the view
		// shows later.
		final CalendrierDTO course = courses.get(position);
		((TextView) view.findViewById(R.id.titre)).setText(course.getCourse());
		((TextView) view.findViewById(R.id.date)).setText(course.getDate());
		((TextView) view.findViewById(R.id.texte)).setText("(" + course.getDep() + "-" + course.getLieu() + ")");

		Button inscrire = (Button) view.findViewById(R.id.buttonInscrire);
		// GONE rather than INVISIBLE, so rows for races closed to registration lose the button's
		// space as well.
		inscrire.setVisibility(course.getInscription() ? View.VISIBLE : View.GONE);
		// Set anew on every bind, since a recycled row's old listener would otherwise open another
		// race's BI address.
		inscrire.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(course.getBi())));
			}
		});
		return view;
	}
}
