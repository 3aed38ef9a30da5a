/*
 * Gives the hour, minute and AM/PM spinners of a time picker one shared, tinted selection divider
 * once the superclass constructor has inflated them. Internal view ids and NumberPicker's private
 * mSelectionDivider field are reached by reflection.
 */
package com.altavo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class CustomTimePicker extends TimePicker {

	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Replace the selection divider of the internal number pickers with a tinted drawable.
		try {
			Class<?> idClass = Class.forName("com.android.internal.R$id");
			Field hour = idClass.getField("hour");
			Field minute = idClass.getField("minute");
			Field amPm = idClass.getField("amPm");


			NumberPicker hourPicker = findViewById(hour.getInt(null));
			NumberPicker minutePicker = findViewById(minute.getInt(null));
			NumberPicker amPmPicker = findViewById(amPm.getInt(null));

			Class<?> numberPickerClass = Class.forName("android.widget.NumberPicker");
			Field selectionDivider = numberPickerClass.getDeclaredField("mSelectionDivider");
			// setAccessible is needed because the field is private to NumberPicker.
			selectionDivider.setAccessible(true);

			Drawable d = context.getResources().getDrawable(2131236022);
			PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(2131099807), PorterDuff.Mode.MULTIPLY);
			d.setColorFilter(filter);


			// A listed exception stops the work at that step, so pickers set before it keep the
			// new divider and later ones keep their own.
			selectionDivider.set(hourPicker, d);
			selectionDivider.set(minutePicker, d);
			selectionDivider.set(amPmPicker, d);

		} catch (ClassNotFoundException | NoSuchFieldException
				| IllegalAccessException | IllegalArgumentException e) {
		}
	}
}
