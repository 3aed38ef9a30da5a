/*
 * Swaps the selection divider of a date picker's month, day and year spinners for one tinted
 * drawable, reaching the platform's internal view ids and NumberPicker's private divider field
 * through reflection. All of it runs once, in the constructor, after the superclass has built its
 * child views.
 */
package com.altavo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class CustomDatePicker extends DatePicker {

	public CustomDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Replace the selection divider of the internal number pickers with a tinted drawable.
		try {
			Class<?> idClass = Class.forName("com.android.internal.R$id");
			Field month = idClass.getField("month");
			Field day = idClass.getField("day");
			Field year = idClass.getField("year");

			// The ids are static fields, so getInt(null) reads them without an instance.
			NumberPicker monthPicker = findViewById(month.getInt(null));
			NumberPicker dayPicker = findViewById(day.getInt(null));
			NumberPicker yearPicker = findViewById(year.getInt(null));

			Class<?> numberPickerClass = Class.forName("android.widget.NumberPicker");
			Field selectionDivider = numberPickerClass.getDeclaredField("mSelectionDivider");
			selectionDivider.setAccessible(true);

			// MULTIPLY scales each color channel of the drawable by this color.
			PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(2131099807), PorterDuff.Mode.MULTIPLY);

			Drawable d = context.getResources().getDrawable(2131236022);
			d.setColorFilter(filter);


			// All three pickers share this one drawable instance, so its color filter applies to
			// each of them.
			selectionDivider.set(monthPicker, d);
			selectionDivider.set(dayPicker, d);
			selectionDivider.set(yearPicker, d);

		} catch (ClassNotFoundException | NoSuchFieldException
				| IllegalAccessException | IllegalArgumentException e) {
		}
	}
}
